/*
 * Builds a no-connection alert with two buttons: one opens the system wireless settings, the other
 * only closes the dialog.
 */
package pl.bramevex.myconf.congressmanager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;

public class InternetAlertDialogFragment extends DialogFragment {

	public static InternetAlertDialogFragment newInstance() 
	{
		InternetAlertDialogFragment frag = new InternetAlertDialogFragment();
		
		return frag;
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
		return new AlertDialog.Builder(getActivity())
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle( getResources().getText(R.string.congress_warning_no_connection_title).toString() )
		.setMessage( getResources().getText(R.string.congress_warning_no_connection_message).toString() )
		.setNeutralButton( getResources().getText(R.string.internet_settings).toString(),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
				try
				{
					// If starting the settings screen fails, the exception is only logged under
					// the CongressManagerActivity tag and the dialog closes as usual.
					Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
					startActivity(intent);
				}
				catch (Exception exc)
				{
					Log.e(CongressManagerActivity.class.getSimpleName(), exc.getMessage());
				}
				}
			}
		)
		.setNegativeButton( getResources().getText(R.string.internet_cancel).toString(),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// nothin'...
				}
			}
		)
		.create();
	}
}
