/*
 * A TextView in Roboto Regular taken from the app's assets. init runs after each of the three
 * parent constructors, so every creation path applies it.
 */
package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class RobotoTextView extends TextView {

	public RobotoTextView(Context context) {
		super(context);
		init(context);
	}

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RobotoTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Creates a Typeface per view from 'font/Roboto-Regular.ttf', which must exist in assets.
		setTypeface(Typeface.createFromAsset(context.getAssets(), "font/Roboto-Regular.ttf"));
	}
}
