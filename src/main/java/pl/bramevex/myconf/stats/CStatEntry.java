/*
 * One statistics record whose private fields are set only through the nested StatsBuilder. The
 * builder's constructor fills uuid, platform and app version from local settings and app info, the
 * chained setters add action, congress and server, and build stamps the current time.
 */
package pl.bramevex.myconf.stats;

import android.content.Context;

import pl.bramevex.myconf.common.AppInfo;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * One statistics entry; its fields are the JSON sent to the stats server.
 */
public class CStatEntry
{
	private String action;
	private int congress;
	private String server;
	private String uuid;
	private String platform;
	private String appVersion;
	private long time;

	public int getCongress()
	{
		return congress;
	}

	public static class StatsBuilder
	{
		private CStatEntry entry = new CStatEntry();

		public StatsBuilder(Context ctx, CurrentCongress cc)
		{
			entry.uuid = LocalSettings.getStatsUUID(ctx, cc.getCongressObject().getName());
			entry.platform = "android";
			entry.appVersion = AppInfo.getAppVersion(ctx);
		}

		public StatsBuilder action(String action)
		{
			entry.action = action;
			return this;
		}

		public StatsBuilder congress(int congress)
		{
			entry.congress = congress;
			return this;
		}

		public StatsBuilder server(String server)
		{
			entry.server = server;
			return this;
		}

		public CStatEntry build()
		{
			// build returns the builder's single entry rather than a copy, so a second call hands
			// back the same object with a new time.
			entry.time = System.currentTimeMillis();
			return entry;
		}
	}
}
