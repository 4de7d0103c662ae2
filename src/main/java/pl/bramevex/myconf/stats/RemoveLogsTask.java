/*
 * Deletes a congress's stored log file on a background thread, finding it through
 * AddNewLogTask.getLogFile. A missing file is simply left missing.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Deletes the stored logs of a congress (param: congress name).
 */
public class RemoveLogsTask extends AsyncTask<String, Void, Void>
{
	Context ctx;

	public RemoveLogsTask(Context ctx)
	{
		this.ctx = ctx;
	}

	@Override
	protected Void doInBackground(String... params)
	{
		AddNewLogTask.getLogFile(ctx, params[0]).delete();
		return null;
	}
}
