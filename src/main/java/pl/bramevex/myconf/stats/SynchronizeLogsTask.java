/*
 * Joins the non-empty lines of a congress's log file, one JSON object each, into a single JSON
 * array and posts it to the logs path. The file is deleted and the sync time saved only after a
 * 2xx answer, so a failed upload is retried with the same file next time.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Sends the stored logs of a congress (param: congress name) as one JSON array and deletes them
 * once the server took them.
 */
public class SynchronizeLogsTask extends AsyncTask<String, Void, Void>
{
	static final String LOGS_PATH = "/StatsProxy/resources/stats/logs";

	Context ctx;

	public SynchronizeLogsTask(Context ctx)
	{
		this.ctx = ctx;
	}

	@Override
	protected Void doInBackground(String... params)
	{
		String congressName = params[0];
		if (!LocalSettings.isStatsEnabled(ctx, congressName))
			return null;
		File logFile = AddNewLogTask.getLogFile(ctx, congressName);
		if (!logFile.exists())
			return null;
		StringBuilder logs = new StringBuilder("[");
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.length() == 0)
					continue;
				// A length above 1 means something already follows the opening bracket, so a comma
				// is needed; the lines "a", "" and "b" become "[a,b]".
				if (logs.length() > 1)
					logs.append(",");
				logs.append(line);
			}
			reader.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
		// If only "[" is left, the file held nothing but empty lines, so nothing is sent and the
		// file stays.
		if (logs.length() == 1)
			return null;
		logs.append("]");
		if (SendDownloadStatTask.send(ctx, LOGS_PATH, logs.toString()))
		{
			logFile.delete();
			LocalSettings.setStatsLastSyncTime(ctx, congressName, System.currentTimeMillis());
		}
		return null;
	}
}
