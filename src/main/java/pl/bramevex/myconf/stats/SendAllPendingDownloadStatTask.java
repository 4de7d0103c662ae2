/*
 * Resends every pending download stat on a background thread, under the congress-id keys that
 * SendDownloadStatTask stores them with. It drops an entry only when its POST got a 2xx answer, so
 * failures wait for the next run.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Sends every pending download stat again and removes those that got through.
 */
public class SendAllPendingDownloadStatTask extends AsyncTask<Void, Void, Void>
{
	Context ctx;

	public SendAllPendingDownloadStatTask(Context ctx)
	{
		this.ctx = ctx;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		Map<String, String> pending = LocalSettings.getAllPendingDownloadsStats(ctx);
		for (Map.Entry<String, String> entry : pending.entrySet())
		{
			if (SendDownloadStatTask.send(ctx, SendDownloadStatTask.DOWNLOAD_PATH, entry.getValue()))
				LocalSettings.removePendingDownloadsStats(ctx, entry.getKey());
		}
		return null;
	}
}
