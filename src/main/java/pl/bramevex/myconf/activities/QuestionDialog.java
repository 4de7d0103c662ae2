/*
 * Shows a generic two-button confirmation dialog whose message and button labels come from intent
 * extras. Pressing OK can send a broadcast whose action is named by an extra, optionally carrying
 * a b2match id, and then returns RESULT_OK. Cancel returns RESULT_CANCELED without broadcasting.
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

public class QuestionDialog extends Activity {

	/**
	 * Extra keys that callers use to fill the dialog. B2MATCH_ID_MSG is also the key of the extra
	 * put on the outgoing broadcast.
	 */
	public static final String MESSAGE_MSG = "message";
	public static final String BROADCAST_INTENT_MSG = "broadcast_intent";
	public static final String OK_BUTTON_MSG = "ok_button";
	public static final String CANCEL_BUTTON_MSG = "cancel_button";
	public static final String B2MATCH_ID_MSG = "b2match_id";

	private TextView messageTv;
	private Button cancelButton;
	private Button okButton;
	private String message;
	private String okButtonText;
	private String cancelButtonText;
	private String broadcastIntentFilter = null;
	private String b2matchId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		this.getWindow();
		// The no-title feature has to be requested before the content view is set, so it comes
		// before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update_question_dialog);

		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// Stretches the dialog window to the full screen width.
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		this.getWindow().setAttributes(params);

		this.messageTv = (TextView) this.findViewById(R.id.question_message);
		this.cancelButton = (Button) this.findViewById(R.id.question_cancel_button);
		this.okButton = (Button) this.findViewById(R.id.question_download_button);

		// Check extras
		Bundle extras = this.getIntent().getExtras();
		// Any key that is absent leaves the default text from the layout in place.
		if (extras != null && !extras.isEmpty()) {

			if (extras.containsKey(MESSAGE_MSG)) {
				this.message = extras.getString(MESSAGE_MSG);
				this.messageTv.setText(message);
			}

			if (extras.containsKey(OK_BUTTON_MSG)) {
				this.okButtonText = extras.getString(OK_BUTTON_MSG);
				this.okButton.setText(okButtonText);
			}
			if (extras.containsKey(CANCEL_BUTTON_MSG)) {
				this.cancelButtonText = extras.getString(CANCEL_BUTTON_MSG);
				this.cancelButton.setText(cancelButtonText);
			}

			if (extras.containsKey(BROADCAST_INTENT_MSG)) {
				// Without this extra, pressing OK sends no broadcast and only finishes the dialog.
				this.broadcastIntentFilter = extras.getString(BROADCAST_INTENT_MSG);
			}

			if (extras.containsKey(B2MATCH_ID_MSG)) {
				this.b2matchId = extras.getString(B2MATCH_ID_MSG);
			}
		}

		// Set cancel button listener
		this.cancelButton.setOnClickListener(cancelClickListener);

		// Ok button listener
		this.okButton.setOnClickListener(okClickListener);

	}

	// Ok button listener
	View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// If broadcast intent specified - send intent
			if (broadcastIntentFilter != null) {
				// Send broadcast with update
				Intent reply = new Intent();
				// The receiver is matched by this action string alone; no component or data is set
				// on the intent.
				reply.setAction(broadcastIntentFilter);

				// If b2match ID was specified - add to intent
				if (b2matchId != null)
					reply.putExtra(B2MATCH_ID_MSG, b2matchId);

				QuestionDialog.this.sendBroadcast(reply);
			}

			// The caller gets RESULT_OK whether or not a broadcast was sent.
			setResult(RESULT_OK);
			finish();
		}
	};

	// Cancel button listener
	View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Finishing with RESULT_CANCELED lets a caller that started the dialog for a result
			// tell a refusal apart from OK.
			setResult(RESULT_CANCELED);
			finish();
		}
	};

}
