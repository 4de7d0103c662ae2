/*
 * Reacts to the update-notification broadcast: when it carries a positive size extra, opens the
 * update question dialog and passes that size on as update_size.
 */
package pl.bramevex.myconf.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.bramevex.myconf.activities.UpdateQuestionDialog;

public class UpdateNotificationReceiver extends BroadcastReceiver
{
	public static final String CUSTOM_INTENT = "pl.bramevex.myconf.UPDATE_NOTIFICATION";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (action != null && action.equals(CUSTOM_INTENT))
		{
			int size = intent.getIntExtra("size", 0);
			if (size > 0)
			{
				Intent intentUpdate = new Intent(context, UpdateQuestionDialog.class);
				intentUpdate.putExtra("update_size", size);
				// Starting an activity from a receiver's context, which is not an activity, needs
				// a new task.
				intentUpdate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentUpdate);
			}
		}
	}
}
