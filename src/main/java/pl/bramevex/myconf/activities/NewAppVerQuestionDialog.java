/*
 * Asks the user whether to download a newer app version from the market. The layout's OK button
 * stores RESULT_OK, tries to open the market page through AppInfo and closes. The cancel button
 * stores RESULT_CANCELED and closes. onCreate hides the title, widens the window and attaches both
 * listeners to the layout buttons.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.AppInfo;

/**
 * Dialog showing information if you want to download new
 * app version from the market
 */

public class NewAppVerQuestionDialog extends Activity {
	
	private TextView messageTv;
	private Button cancelButton;
	private Button okButton;
	
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The result is set before finish so that the starting activity receives this code.
			NewAppVerQuestionDialog.this.setResult(RESULT_CANCELED);
			NewAppVerQuestionDialog.this.finish();
		}
	};
	
	View.OnClickListener okClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			NewAppVerQuestionDialog.this.setResult(RESULT_OK);
			// If no activity can handle the market request, a toast is shown instead, but the
			// result stays RESULT_OK and the dialog still finishes.
			try{
				AppInfo.showAppInMarket(NewAppVerQuestionDialog.this);
			} catch(ActivityNotFoundException e) {
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.no_activity_exception),
						Toast.LENGTH_SHORT).show();
			}
			
			NewAppVerQuestionDialog.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow();
		// The title feature has to be requested before setContentView, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_app_question_dialog);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The window is stretched to the full parent width.
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		
		messageTv = (TextView) findViewById(R.id.question_message);
		
		cancelButton = (Button) findViewById(R.id.question_cancel_button);
		cancelButton.setOnClickListener(cancelClickListener);
		okButton = (Button) findViewById(R.id.question_download_button);
		okButton.setOnClickListener(okClickListener);
	}
}
