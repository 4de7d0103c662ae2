/*
 * Posts one download stat and records the outcome in local settings. Success clears the congress's
 * pending entry, and failure stores the JSON under the congress id so
 * SendAllPendingDownloadStatTask can resend it. The static send method is shared with
 * SynchronizeLogsTask, which posts to a different path.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.HttpConnector.HttpPostResponse;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Sends the JSON of one download stat; when it does not get through, it is kept among the pending
 * download stats and sent again by SendAllPendingDownloadStatTask.
 */
public class SendDownloadStatTask extends AsyncTask<String, Void, Boolean>
{
	static final String DOWNLOAD_PATH = "/StatsProxy/resources/stats/download";

	Context ctx;
	int congressId;

	public SendDownloadStatTask(Context ctx, int congressId)
	{
		this.ctx = ctx;
		this.congressId = congressId;
	}

	@Override
	protected Boolean doInBackground(String... params)
	{
		// Only params[0] is used, and it must hold the JSON body.
		String json = params[0];
		if (send(ctx, DOWNLOAD_PATH, json))
		{
			LocalSettings.removePendingDownloadsStats(ctx, String.valueOf(congressId));
			return true;
		}
		LocalSettings.addPendingDownloadsStats(ctx, String.valueOf(congressId), json);
		return false;
	}

	/**
	 * POSTs the JSON to the stats server; true only for a 2xx answer.
	 */
	static boolean send(Context ctx, String path, String json)
	{
		// When offline, send returns false without storing anything itself; each caller decides
		// what to keep for later.
		if (!HttpConnector.isOnline(ctx))
			return false;
		String[] servers = { ctx.getString(R.string.stats_server) };
		Header[] headers = { new BasicHeader("Content-Type", "application/json;charset=UTF-8") };
		HttpPostResponse response = HttpConnector.sendPost(path, servers, headers, json);
		// A null response means no server answered. Statuses 200 and 204 count as success, while
		// 304 does not.
		if (response.getResponse() == null)
			return false;
		int status = response.getResponse().getStatusLine().getStatusCode();
		return status >= 200 && status < 300;
	}
}
