/*
 * Asks the user how to remove a congress's b2match data. Both buttons start the same background
 * task, which deletes the congress's b2match account settings and its stored JSON file. The
 * buttons differ only in the calendar flag, which is true for OK and false for cancel. Each button
 * then closes the dialog without waiting for the task. Without a congress name extra, the activity
 * finishes at once.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class DelB2MatchQuestionDialog extends Activity{

	private TextView messageTv;
	private Button cancelButton;
	private Button okButton;
	public static final String CONGRESS_NAME_KEY = "cName";
	String cName;

	View.OnClickListener cancelClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//remove meetings
			new DelMeetingsFromCalAsyncTask(cName, false, getApplicationContext()).execute();
			// Finishing does not stop the task, which holds the application context rather than
			// this activity.
			finish();

		}
	};

	View.OnClickListener okClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//remove meetings and from user's calendar
			new DelMeetingsFromCalAsyncTask(cName, true, getApplicationContext()).execute();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.del_b2match_question_dialog);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(CONGRESS_NAME_KEY)) {
			cName = intent.getStringExtra(CONGRESS_NAME_KEY);
		} else {
			// finish only schedules closing, so onCreate still continues and wires the buttons;
			// cName stays null, so any task started does nothing.
			finish();
		}


		messageTv = (TextView)findViewById(R.id.question_message);
		cancelButton = (Button)findViewById(R.id.question_cancel_button);
		okButton = (Button)findViewById(R.id.question_download_button);

		cancelButton.setOnClickListener(cancelClickListener);
		okButton.setOnClickListener(okClickListener);	

	}

	public class DelMeetingsFromCalAsyncTask extends AsyncTask<Void, Void, Void> {

		String cName;
		boolean deleteFromUserCal = false;
		Context ctx;

		public DelMeetingsFromCalAsyncTask(String cName, boolean deleteFromUserCal, Context ctx) {
			this.cName = cName;
			this.deleteFromUserCal = deleteFromUserCal;
			this.ctx = ctx;
		}

		@Override
		protected Void doInBackground(Void... params) {

			// A null name or context turns the task into a no-op instead of a failed delete.
			if (ctx != null && cName != null) {
				LocalSettings.deleteB2matchAccount(ctx, cName, deleteFromUserCal);
				B2matchFileAccess.getInstance().deleteFileWithJson(ctx, cName);	
			}
			return null;
		}

	}

}
