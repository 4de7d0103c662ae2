/*
 * Asks whether statistics should be collected for one congress and stores the answer through
 * LocalSettings. The answer is keyed by the congress name passed under CONGRESS_NAME_KEY. Either
 * button saves its choice and closes the window; nothing is handed back with setResult.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Dialog displaing question about enabling stats for congress when there is no
 * info about stats (during first update of every congress) note: this dialog IS
 * NOT return result to calling activity
 */
public class StatsQuestionDialog extends Activity {

	/**
	 * Intent extra key the caller must set to the congress name.
	 */
	public static final String CONGRESS_NAME_KEY = "cName";
	private Button disableButton;
	private Button enableButton;
	private TextView messageTv;
	String cName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats_question_dialog);

		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(params);

		Intent intent = getIntent();
		// Without a congress name there is nothing to store the answer under, so the window is
		// closed.
		if (intent != null && intent.hasExtra(CONGRESS_NAME_KEY)) {
			cName = intent.getStringExtra(CONGRESS_NAME_KEY);
		} else {
			finish();
		}

		messageTv = (TextView) findViewById(R.id.question_message);

		disableButton = (Button) findViewById(R.id.question_disable_button);
		enableButton = (Button) findViewById(R.id.question_enable_button);

		disableButton.setOnClickListener(disableClickListener);
		enableButton.setOnClickListener(enableClickListener);

	}

	View.OnClickListener disableClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Both listeners save under cName as read in onCreate: false here, true in
			// enableClickListener.
			LocalSettings.setStatsEnabled(getApplicationContext(), cName,
					false);
			StatsQuestionDialog.this.finish();
		}
	};

	View.OnClickListener enableClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			LocalSettings.setStatsEnabled(getApplicationContext(), cName, true);
			StatsQuestionDialog.this.finish();
		}
	};

}
