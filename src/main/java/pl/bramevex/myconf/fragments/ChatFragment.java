/*
 * Shows a web chat room in a WebView, using nickname, user id, congress id, type and room id from
 * the fragment arguments. On resume it measures the display, loads the chat page URL built from
 * those values and a half-screen autoscroll offset, and keeps the WebView taking focus on touch.
 * While a page loads, a progress bar replaces the WebView. When loading finishes, JavaScript calls
 * initChatroom with the escaped nickname and id, plus android22fix on SDKs below 11.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import pl.bramevex.myconf.R;

/**
 * The WebView, progress bar and autoscroll offset are set in onCreateView and onResume.
 */
public class ChatFragment extends Fragment {
	
	private String nickname;
	private String userUUID;
	private int congressId;
	private String type;
	private int roomId;
	
	private WebView chatView;
	private ProgressBar progressBar;
	
	/**
	 * Used as the autoscroll value whenever the display height cannot be measured.
	 */
	private int autoscrollHeightOffset = 300;
	
	/**
	 * The bundle keys here must match those read in onCreate.
	 */
	public static ChatFragment newInstance(String nickName, String userUUID, int cid, String type, int rid) {
		
		ChatFragment fragment = new ChatFragment();
		Bundle args = new Bundle();
		
		args.putString("nickname",nickName);
		args.putString("uuid", userUUID);
		args.putInt("congressid", cid);
		args.putString("type", type);
		args.putInt("roomid", rid);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle b = getArguments();
		// Each value is read only if its key is present. Missing ints stay 0 and missing strings
		// stay null.
		if(b!=null && !b.isEmpty()){
			if (b.containsKey("nickname")) {
				nickname = b.getString("nickname");
			}
			if (b.containsKey("uuid")) {
				userUUID = b.getString("uuid");
			}
			if (b.containsKey("congressid")) {
				congressId = b.getInt("congressid");
			}
			if (b.containsKey("type")) {
				type = b.getString("type");
			}
			if (b.containsKey("roomid")) {
				roomId = b.getInt("roomid");
			}
		}
	}
	
	/** Escapes a value for use inside a single-quoted JavaScript string */
	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		// Backslashes are doubled first, so those added before quotes are not doubled again. For
		// example, a'b becomes a\'b.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.chat_fragment, container, false);
		
		progressBar = (ProgressBar) v.findViewById(R.id.chat_progress_large);
		
		chatView = (WebView) v.findViewById(R.id.chat_webview);
		// JavaScript must be enabled for the javascript: URLs in onPageFinished to run.
		chatView.getSettings().setJavaScriptEnabled(true);
		chatView.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				super.onPageStarted(view, url, favicon);
			
				progressBar.setVisibility(View.VISIBLE);
				// The WebView stays hidden while a page loads, and only the progress bar shows.
				view.setVisibility(View.GONE);
				
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				
				// Nickname and user id are escaped to fit inside the single-quoted arguments; the
				// third argument is always empty.
				final String callJavascript = "javascript:initChatroom('"+escapeJs(nickname)+"','"+escapeJs(userUUID)+"','');";
				
				// Loading a javascript: URL runs the script in the page that just finished.
				view.loadUrl(callJavascript);
				
				
				/* workaround script for old WebView versions */
		        if (Build.VERSION.SDK_INT < 11) {
		        	// Extra call made only below SDK 11.
		        	final String callJavascriptBugfix = "javascript:android22fix();"; 
		        	view.loadUrl(callJavascriptBugfix);
		        }
				
				progressBar.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				
				
			}
			
		});
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setAutoScrollHeightOffset();
		
		// The URL is the chat_server string resource plus /chat/openchat/congressId/type/roomId,
		// with the autoscroll offset and css=mobile as query parameters.
		chatView.loadUrl(getString(R.string.chat_server) + "/chat/openchat/"+congressId+"/"+type+"/"+roomId+"?autoscroll="+autoscrollHeightOffset+"&css=mobile");
		// Focus is requested so the page can take keyboard input.
		chatView.requestFocus(View.FOCUS_DOWN);

		/* hack that forces the webView to maintain focus so the keyboard popups up after a touch event on the input field */
	    chatView.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
	        public boolean onTouch(View v, MotionEvent event) {
	    		switch (event.getAction()) {
	                case MotionEvent.ACTION_DOWN:
	                case MotionEvent.ACTION_UP:
	                    // Regaining focus on each touch lets the keyboard appear for the page's
	                    // input field.
	                    if (!v.hasFocus()) {
	                        v.requestFocus();
	                    }
	                    break;
	            }
	            // Returning false lets the WebView still handle the touch itself.
	            return false;
	        }
	    });
		
	}
	
	/**
	 * Sets auto scroll offset to half the display height
	 */
	@SuppressWarnings("deprecation")
	private void setAutoScrollHeightOffset() {

		try {
			// Any failure here, such as a detached fragment with no activity, is swallowed and the
			// previous offset is kept.
			WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			int displayHeight;
			// Display.getSize exists from HONEYCOMB_MR2 on; older SDKs use the deprecated
			// getHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point size = new Point();
				display.getSize(size);
				displayHeight = size.y;
			} else {
				displayHeight = display.getHeight();
			}
			// A display 1920 pixels tall gives an offset of 960.
			autoscrollHeightOffset = displayHeight/2;
		}
		catch (Exception e) {
			
		}

	}
	
	
}
