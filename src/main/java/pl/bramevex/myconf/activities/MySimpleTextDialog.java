package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;

/**
 * Dialog for showing information defined my passed messages<br>
 * The header and the message are passed as the "header" and "message"
 * extras of the starting intent.
 *
 */
public class MySimpleTextDialog extends Activity {
	/** Handle to store passed header */
	private String headerText;
	/** Handle to store passed message */
	private String messageText;
	/** holds the TextView message reference */
	private WebView messageTV;
	/** holds the TextView header reference */
	private TextView headerTV;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_simple_text_dialog);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		// Message
		messageTV = (WebView)findViewById(R.id.custom_dialog_message);
		// Header
		headerTV = (TextView)findViewById(R.id.custom_dialog_header);
		
		// Set passed Objects by the intent
		Bundle b = getIntent().getExtras();
		if (null!=b){
			// Try to get header from parameters
			if (b.containsKey("header")){
				headerText = b.getString("header");
			}
			// Try to get message from parameters
			if (b.containsKey("message")){
				messageText = b.getString("message");
			}
		}
		
		headerTV.setText(headerText);
		
		fixDefaultBackground(messageTV);
		// The message is inserted as HTML markup, not escaped text; a missing "message" extra
		// becomes the word "null".
		messageTV.loadDataWithBaseURL(null,
				"<html><body style='text-align:justify;color:black'>" + messageText + "</body></html>", "text/html",
				"utf-8", null);
	}
	
	/**
	 * Method to make WebView transparent
	 * 
	 * @param webView
	 *            to be made transparent
	 */
	private void fixDefaultBackground(View webView) {
		Method method = null;
		try {
			Class<WebView> c = WebView.class;
			Class<?>[] parameters = new Class[] { int.class, Paint.class };
			// setLayerType exists only from API 11 on; this check keeps the direct call below from
			// running on older WebView versions.
			method = c.getMethod("setLayerType", parameters);
		} catch (NoSuchMethodException e) {
			Log.w("WebView", "This implementation of WebView doesn't contain setLayerType method");
		}

		// Use a software layer when the method is available
		if (null != method) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// Transparent on every version, with or without the software layer.
		webView.setBackgroundColor(Color.TRANSPARENT);
	}
}
