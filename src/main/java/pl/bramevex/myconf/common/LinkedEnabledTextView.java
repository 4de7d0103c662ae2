/*
 * TextView that holds a TextLinkClickListener given through setOnTextLinkClickListener. It offers
 * only the (Context, AttributeSet) constructor used when inflating from layout XML.
 */
package pl.bramevex.myconf.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LinkedEnabledTextView extends TextView {
	
	TextLinkClickListener mListener;
	public void setOnTextLinkClickListener(TextLinkClickListener newListener){
		mListener = newListener;
	}
	
	public LinkedEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
