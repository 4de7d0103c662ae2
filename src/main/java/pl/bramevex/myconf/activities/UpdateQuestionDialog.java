/*
 * Asks whether to download or update congress data and reports the answer as an activity result.
 * onCreate reads optional extras. The message is added only when "update_size" is present, and
 * "download_new" picks the download wording over the update wording. The download button returns
 * RESULT_OK, carrying "congress_index" and "congress_date" back when they were supplied.
 * Cancelling, or a delivered configuration change, returns RESULT_CANCELED.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.myconf.R;

/**
 * Common-use dialog for question about downloading new data from server
 * 
 */
public class UpdateQuestionDialog extends Activity {

	private Button cancelButton;
	private Button okButton;
	private TextView messageTv;
	/**
	 * -1 means no index was passed; okClickListener then returns RESULT_OK without data.
	 */
	private int congressIndex = -1;
	private boolean downloadNewCongress = false;
	private Long availableDateMS = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// When this callback is delivered, the question is cancelled and closed rather than kept
		// open.
		super.onConfigurationChanged(newConfig);
		setResult(RESULT_CANCELED);
		finish();
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_question_dialog);

		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(params);

		messageTv = (TextView) findViewById(R.id.question_message);

		cancelButton = (Button) findViewById(R.id.question_cancel_button);
		cancelButton.setOnClickListener(cancelClickListener);

		okButton = (Button) findViewById(R.id.question_download_button);
		okButton.setOnClickListener(okClickListener);
		
		Bundle b = getIntent().getExtras();
		
		// With no extras the message stays empty and okClickListener returns a bare RESULT_OK.
		if (b != null && !b.isEmpty()) {

			if (b.containsKey("congress_date")) {
				availableDateMS = b.getLong("congress_date");
			}
			
			if (b.containsKey("update_size")) {

				if (b.containsKey("download_new")) {
					downloadNewCongress = b.getBoolean("download_new");
				}

				// A missing or false "download_new" gives the update wording.
				if (downloadNewCongress == false) {
					messageTv.append(getString(R.string.update_question));
				} else {
					messageTv.append(getString(R.string.download_question));
				}

			
			}

			if (b.containsKey("congress_index")) {

				congressIndex = b.getInt("congress_index");
			}

		}

	}
	
	View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			setResult(RESULT_CANCELED);
			finish();

		}
	};

	View.OnClickListener okClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			if (congressIndex != -1) {
				
				Intent intent = new Intent().putExtra("congress_index",
						congressIndex);
				
				// The date is added only when the caller passed "congress_date", so receivers must
				// treat it as optional.
				if (availableDateMS != null){
					intent.putExtra("congress_date", availableDateMS);
				}
				setResult(RESULT_OK, intent);
			} else {

				setResult(RESULT_OK);
			}
			finish();

		}
	};

}
