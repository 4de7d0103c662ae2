/*
 * Builds activity log lines as JSON strings and, on a background thread, appends them to a
 * per-congress file in the app's private "stats" directory. SynchronizeLogsTask later reads that
 * file and RemoveLogsTask deletes it, and both find it through getLogFile, so the file naming
 * lives in one place.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Appends one activity log (params: congress name, log) to the congress's log file, one log a
 * line, unless stats are disabled for that congress.
 */
public class AddNewLogTask extends AsyncTask<String, Void, Void>
{
	Context ctx;

	public AddNewLogTask(Context ctx)
	{
		this.ctx = ctx;
	}

	public static String prepareLog(int congressId, int objectId, String objectType, int action, String uuid)
	{
		JSONObject log = new JSONObject();
		try
		{
			log.put("congress", congressId);
			log.put("id", objectId);
			log.put("type", objectType);
			log.put("action", action);
			log.put("uuid", uuid);
			log.put("time", System.currentTimeMillis());
		}
		catch (JSONException e)
		{
			// A failed put is only printed, and whatever fields were already set are still
			// returned as the log string.
			e.printStackTrace();
		}
		return log.toString();
	}

	static File getLogFile(Context ctx, String congressName)
	{
		return new File(ctx.getDir("stats", Context.MODE_PRIVATE), congressName);
	}

	@Override
	protected Void doInBackground(String... params)
	{
		String congressName = params[0];
		if (!LocalSettings.isStatsEnabled(ctx, congressName))
			return null;
		try
		{
			// The true flag opens the file for appending. The trailing newline keeps one JSON
			// object per line, which is how SynchronizeLogsTask splits the file.
			FileOutputStream fos = new FileOutputStream(getLogFile(ctx, congressName), true);
			fos.write((params[1] + "\n").getBytes("UTF-8"));
			fos.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}
}
