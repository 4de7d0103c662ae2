/*
 * Downloads a congress database archive and installs it as the live database file. With no version
 * given, it compares the saved version against the server's and stops when they match. Otherwise
 * it fetches "/sqlites/<name>/<version>.compress", has the downloader unzip it to a temp file,
 * renames that file over the database path under the write lock, and records the version. Progress
 * goes 0, 80, 90, 100. Every early exit calls cancel(true), so onCancelled delivers onCancel
 * instead of onFinish.
 */
package pl.bramevex.myconf.update;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class UpdateCongressAT extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG="UpdateCongressAT";
	Context ctx=null;
	Delta3UpdateDownloader delta3UpdateDownloader=null;
	String version=null;
	OnProgressUpdateListener onProgressUpdateListener=null;
	OnFinishListener onFinishListener=null;
	Date congDate;
	
	

	
	public UpdateCongressAT(Context ctx,
			Delta3UpdateDownloader delta3UpdateDownloader, String version,
			OnProgressUpdateListener onProgressUpdateListener,
			OnFinishListener onFinishListener,Date congDate) {
		super();
		this.ctx = ctx;
		this.delta3UpdateDownloader = delta3UpdateDownloader;
		// Trimmed because the version text may carry whitespace; null means the version is looked
		// up in doInBackground.
		this.version = (version!=null)?version.trim():version;
		this.onProgressUpdateListener = onProgressUpdateListener;
		this.onFinishListener = onFinishListener;
		this.congDate=congDate;
	}
	
	
	
	public UpdateCongressAT(Context ctx,
			Delta3UpdateDownloader delta3UpdateDownloader) {
		// Delegates to the three-argument constructor with a null version and no listeners.
		this(ctx, delta3UpdateDownloader,null);
	}


	
	public UpdateCongressAT(Context ctx,
			Delta3UpdateDownloader delta3UpdateDownloader,
			OnProgressUpdateListener onProgressUpdateListener,
			OnFinishListener onFinishListener) {
		this(ctx, delta3UpdateDownloader, null,
				onProgressUpdateListener, onFinishListener,null);
	}

	

	public UpdateCongressAT(Context ctx,
			Delta3UpdateDownloader delta3UpdateDownloader, String version) {
		this(ctx, delta3UpdateDownloader, version, null, null,null);
	}

	



	@Override
	protected Boolean doInBackground(Void... params) {
		publishProgress(0);
		if(version==null)
		{
		//if version was not set get current congress version
			try {
				 String savedVersion=delta3UpdateDownloader.getSavedCongressVersion(ctx);
				 version=delta3UpdateDownloader.getCurrentCongressVersion(delta3UpdateDownloader.servers, ctx);
				 //weird - get space character from version file
				 version=version.trim();
				 // Equal versions mean nothing to download. The task is cancelled, so the listener
				 // receives onCancel even though true is returned.
				 if(savedVersion.equals(version))
				 {
					 cancel(true);
					 return true; //there is no new deltas
				 }
			} catch (Delta3UpdateDownloaderInterface.Delta3VersionException e) {
				e.printStackTrace();	
				cancel(true);
				return false;
			}
		}
		
		// For congress "abc" and version "12" this is "/sqlites/abc/12.compress".
		final String congressDownloadUrl="/sqlites/"+delta3UpdateDownloader.availableCongresses.getName()+"/"+version+".compress";
		ByteArrayOutputStream baos = HttpConnector.tryToGetContent(congressDownloadUrl, delta3UpdateDownloader.servers);
		if(baos==null)
		{
			cancel(true);
			return false;
		}
		publishProgress(80);
		String tempFilePath;
		try {
			//Unzip downloaded file
			tempFilePath = delta3UpdateDownloader.unzipAndSaveTempCongressSqlite(ctx,baos,delta3UpdateDownloader.availableCongresses.getName(), version);
			publishProgress(90);
			
			// Keyed by congress name, the same name replaceDB uses as the database name. It
			// therefore waits for any MakeChangesOnDBAT reader of that database to finish.
			ReentrantReadWriteLock.WriteLock writeLock = LockMultiton.getInstance(delta3UpdateDownloader.availableCongresses.getName()).writeLock();
			try{
				writeLock.lock();
			boolean moved=replaceDB(ctx,delta3UpdateDownloader.availableCongresses.getName(),tempFilePath);
			// The version is recorded only after the file is in place, so a failed rename keeps
			// the old version and a later check retries. The failed temp file is deleted.
			if(moved){
				LocalSettings.setCongressDeltaVersion(ctx, version, delta3UpdateDownloader.availableCongresses.getName());
			}
			else
				{
					new File(tempFilePath).delete();
				}
			}
			
			finally{
				writeLock.unlock();
			}
				
		} catch (Delta3UpdateDownloaderInterface.Delta3UpdateException e) {	
			e.printStackTrace();
			cancel(true);
			return false;
		}
		
		publishProgress(100);
		return true;
	}
	
	public interface OnProgressUpdateListener
	{
		void onProgressUpdate(int progress);
	}
	
	public interface OnFinishListener
	{
		void onFinish(boolean isUpdateSuccess,Date congDate, AvailableCongresses ac);
		void onCancel();
	}


	@Override
	protected void onCancelled(Boolean aBoolean) {
		if(onFinishListener!=null)
		{
		
		onFinishListener.onCancel();

		}
		else
		{
			Log.e(TAG,"onCancelled: onFinishListener is null");
		}
	}



	@Override
	protected void onPostExecute(Boolean updated) {
		
		if(onFinishListener!=null)
		{
		onFinishListener.onFinish(updated,this.congDate,delta3UpdateDownloader.availableCongresses);
		}
		else
		{
			Log.e(TAG,"onPostExecute: onFinishListener is null");
		}
	}



	@Override
	protected void onProgressUpdate(Integer... values) {
		OnProgressUpdateListener onProgressUpdateListener = null;
		if(this.onProgressUpdateListener!=null)
		{
			onProgressUpdateListener =this.onProgressUpdateListener;
		}
		if(onProgressUpdateListener!=null)
		{
			onProgressUpdateListener.onProgressUpdate(values[0]);
		}
	}
	

	
	/**
	 * Derives the database folder from getDatabasePath, creating it on first install, then renames
	 * the temp file onto the database file. For ".../databases/abc" the folder is ".../databases".
	 * The result is whatever File.renameTo reports.
	 */
	private boolean replaceDB(Context ctx, String dbName, String tempDBPath)
	{
		boolean result=false;

		//databases
		String dbFolder=ctx.getDatabasePath(dbName).getAbsolutePath();
		String dbRootFolder=dbFolder.substring(0, dbFolder.lastIndexOf(File.separator));
		File file=new File(dbRootFolder);
		if(!file.exists())
		{
			file.mkdirs();
		}
		String innerFileName=ctx.getDatabasePath(dbName).getAbsolutePath();

		File dbFile = new File(innerFileName);
		File tempDBFile= new File(tempDBPath);		
	
		result=tempDBFile.renameTo(dbFile);	
		
		return result;
	}
}
