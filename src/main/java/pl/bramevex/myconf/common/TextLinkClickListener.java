/*
 * Callback for a tapped link in a text view, given the view and the clicked text.
 */
package pl.bramevex.myconf.common;

import android.view.View;

public interface TextLinkClickListener
{
	public void onTextLinkClick(View textView, String clickedString);
}
