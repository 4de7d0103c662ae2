/*
 * Shows a plain-text string as styled HTML inside a transparent WebView. The text first goes
 * through prepareAHrefs, which turns each whitespace-separated URL into an anchor. It is then
 * wrapped in a fixed style header and loaded as UTF-8 HTML. Link taps are passed to other apps
 * through ACTION_VIEW instead of loading inside the view.
 */
package pl.bramevex.myconf.common.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import pl.bramevex.myconf.R;

public class WebViewFormatted extends WebView {

	/**
	 * Inline style sheet placed before the body: it defines a font face read from the app's assets
	 * and applies it to the body with justified black text.
	 */
	private static final String HTML_PREFIX = "<html>" +
			"<style type=\"text/css\">" +
			"@font-face {" +
			"font-family: MyFont; " +
			"font-style: bold; " +
			"src: url(\"file:///android_asset/font/Roboto-Light.ttf\")" +
			"}" +
			" body {" +
			" font-family: MyFont;" +
			" font-size: medium;" +
			" text-align: justify;" +
			" color: black;" +
			"}" +
			"</style>" +
			"<body>";
	private static final String HTML_POSTFIX = "</body></html>";
	private static final String MIME_TYPE = "text/html";
	private static final String ENCODING = "utf-8";

	public WebViewFormatted(Context context) {
		super(context);
	}
	
	public WebViewFormatted(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WebViewFormatted(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Always returns true. The background is made transparent so the surrounding layout shows
	 * behind the text.
	 */
	public boolean setWellFormattedContent(@NonNull String content) {
		setBackgroundColor(Color.TRANSPARENT);
		loadFormattedContent(wrapWithHtml(prepareAHrefs(content)));
		setOpenLinksInExternalBrowser();

		return true;
	}

	private void loadFormattedContent(String htmlContent) {
		loadDataWithBaseURL(null, htmlContent, MIME_TYPE, ENCODING, null);
	}

	private void setOpenLinksInExternalBrowser() {
		this.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					getContext().startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getContext(), getContext().getString(R.string.activity_not_found_exception_msg), Toast.LENGTH_LONG).show();
				} catch (Exception e) {
				}

				// Returning true stops the WebView from navigating on its own, so the page stays
				// in place even when no app could be launched.
				return true;
			}
		});
	}

	private String prepareAHrefs(String content) {
		String[] parts = content.split("\\s");
		StringBuilder formattedContent = new StringBuilder();

		for (String item : parts) {
			try {
				// A token counts as a link only when java.net.URL accepts it, which needs a
				// protocol it knows, so a bare www address stays as text.
				URL url = new URL(item);
				formattedContent.append("<a href=\"" + url + "\">" + url + "</a> ");
			} catch (MalformedURLException malformedURLException) {
				formattedContent.append(item + " ");
			}
		}

		return formattedContent.toString();
	}

	private String wrapWithHtml(String content) {
		return HTML_PREFIX + content + HTML_POSTFIX;
	}
}
