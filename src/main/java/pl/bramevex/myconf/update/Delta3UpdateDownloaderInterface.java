/*
 * Defines the asynchronous update operations together with a checked exception family.
 * Delta3VersionException reports failed version lookups. Delta3UpdateException reports failed
 * unzipping or saving of a database. Both extend Delta3Exception, so one catch covers either.
 */
package pl.bramevex.myconf.update;

import android.content.Context;

import java.util.Date;

public interface Delta3UpdateDownloaderInterface  {

	void isUpdateAvailable(Context ctx,	CheckUpdateAT.OnCheckListener onCheckListener)	throws Delta3VersionException;

	/**
	 * Declared with the base exception, so an implementation may throw either subtype here.
	 */
	void updateCongressToLastVersion(Context ctx, UpdateCongressAT.OnProgressUpdateListener onProgressUpdateListener,	UpdateCongressAT.OnFinishListener onFinishListener,Date congressDate) throws Delta3Exception;

	void updateCongressToTheVersion(Context ctx,String version,UpdateCongressAT.OnProgressUpdateListener onProgressUpdateListener,	UpdateCongressAT.OnFinishListener onFinishListener,Date congressDate) throws Delta3Exception;

	@SuppressWarnings("serial")
	public class Delta3Exception extends Exception{

		public Delta3Exception(String msg) {
			super(msg);	
		}
	
	}
	@SuppressWarnings("serial")
	public class Delta3VersionException extends Delta3Exception{

		public Delta3VersionException(String msg) {
			super(msg);	
		}
	
	}
	@SuppressWarnings("serial")
	public class Delta3UpdateException extends Delta3Exception{

		public Delta3UpdateException(String msg) {
			super(msg);	
		}
	
	}
}
