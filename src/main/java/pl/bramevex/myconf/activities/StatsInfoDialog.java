/*
 * Shows a full-width window with no title about anonymous statistics, and closes it when its OK
 * button is pressed.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import pl.bramevex.myconf.R;

/**
 * Displays basic info about collecting user anonymous statistics
 * 
 */
public class StatsInfoDialog extends Activity {
	
	private Button okButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow();
		// Window features must be requested before setContentView adds content, otherwise the call
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats_info_dialog);
		
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// Stretches the dialog-style window to the full screen width.
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		this.getWindow().setAttributes(params);
		
		okButton = (Button) findViewById(R.id.stats_ok_button);
		
		okButton.setOnClickListener(okClickListener);
	}
	
	View.OnClickListener okClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			StatsInfoDialog.this.finish();	
		}
	};

}
