package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import pl.bramevex.myconf.R;

/**
 * Progress dialog with a percentage value approximated to the integer value
 * 
 *
 */
public class MyProgressDialog extends Activity {

	/** holds the ProgressBar reference */
	private ProgressBar prb;
	/** holds the TextView reference */
	private TextView messageTV;
	/** Handle to store passed message */
	private String messageText;
	
	/** Message type */ 
	public static final int REFRESH_PROGRESS_INFO = 0x10;
	
	/**
	 * Intent to broadcast to send by calling method <code>sendbroadcast</code><br>
	 * Tells that some counting has been done, so it's time to update progress bar
	 */
	public static final String CONGRESS_MANAGER_PROGRESS_UPDATE = "update_better_progress";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.my_progress_dialog);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		// Message
		messageTV = (TextView)findViewById(R.id.progress_dialog_message);
		// ProgressBar
		prb = (ProgressBar)findViewById(R.id.progress_dialog_progressbar);
		
		// Set passed Objects by the intent
		Bundle b = getIntent().getExtras();
		if (null!=b){
			// Try to get message from parameters
			if (b.containsKey("message")){
				messageText = b.getString("message");
			}
		}
		
		messageTV.setText(messageText);
	}
	
	/**
	 * Just finish this activity
	 */
	public void dismiss(){
        // Also called when the "dismiss_my_dialog" broadcast arrives.
        this.finish();
	}
	
	/**
	* Receiver to dismiss dialog
	*/
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {
			 // Any activity may close this dialog by broadcasting this action.
			 if (intent.getAction().equals("dismiss_my_dialog")) {
				 dismiss();
			 }
		}
	};
	
	/**
	 * receiver to update progress bar
	 */
	private BroadcastReceiver mUpdateProgressReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {
			 if (intent.getAction().equals(CONGRESS_MANAGER_PROGRESS_UPDATE)) {
				 Bundle bundle = intent.getExtras();
				 // The extras must carry the ints "counter" and "fileLines"; missing keys read as
				 // 0 and leave the text unchanged.
				 if (bundle != null) {
					 // From the first update on, the text passed in the intent is replaced by this
					 // fixed string.
					 messageText = context.getString(R.string.progress_string_updating_local_storage);
					 Message dbmsg = activityUIHandler.obtainMessage();
					 dbmsg.what = REFRESH_PROGRESS_INFO;
					 dbmsg.setData(bundle);
					 activityUIHandler.sendMessage(dbmsg);
				 }
			 }
		}
	};

	/**
	 * Created with the activity on the main thread, so handleMessage can update the views.
	 */
	public Handler activityUIHandler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case REFRESH_PROGRESS_INFO:
				Bundle msgData = msg.getData();
				int counter = msgData.getInt("counter");
				int fileLines = msgData.getInt("fileLines");
				
				// The zero checks avoid dividing by zero; counter 37 of 120 lines shows "30 %",
				// truncated rather than rounded.
				if ((0!=counter)&&(0!=fileLines)){
					messageTV.setText(messageText + "\r\n" + (int)((double)counter/(double)fileLines*100) + " %");
				}
				
				break;
			default:
			}
		}
	};

	@Override
	protected void onResume() {
		
			// if intent was registered by previous intent, this may throw exception
			try{
				unregisterReceiver(mIntentReceiver);
				unregisterReceiver(mUpdateProgressReceiver);
			} catch (Exception e){
			}
			registerReceiver(mIntentReceiver, new IntentFilter("dismiss_my_dialog"));
			registerReceiver(mUpdateProgressReceiver, new IntentFilter(CONGRESS_MANAGER_PROGRESS_UPDATE));
		
			super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering a receiver that is not registered throws, so the exception is ignored.
		try {
			unregisterReceiver(mIntentReceiver);
			unregisterReceiver(mUpdateProgressReceiver);
		} catch (Exception e){
		}
		super.onDestroy();
	}

}
