/*
 * Looks up, checks and starts installing a newer database for one congress. The current version is
 * read from "/sqlites/<congress name>/version", tried across the configured servers. The saved
 * version comes from LocalSettings. isUpdateAvailable hands the comparison to CheckUpdateAT.
 * updateCongressToLastVersion chains that check into an UpdateCongressAT run for the version it
 * reports. UpdateCongressAT calls back into this object: it reads the package-private servers and
 * availableCongresses fields, fetches the version, and uses unzipAndSaveTempCongressSqlite to
 * stage the decompressed database as a file before swapping it in.
 */
package pl.bramevex.myconf.update;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.DataFormatException;

import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.ZipUtil;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class Delta3UpdateDownloader implements Delta3UpdateDownloaderInterface {
	
	/**
	 * Name passed to Context.getDir for the app-private folder where unzipped databases wait until
	 * UpdateCongressAT renames them over the live database.
	 */
	final public static String TEMP_SQLITE_DIRECTORY_NAME="tmpsqlites";
	final AvailableCongresses availableCongresses;
	public AvailableCongresses getAvailableCongresses() {
		return availableCongresses;
	}

	public String[] getServers() {
		return servers;
	}

	/**
	 * Used for both the version lookup and the archive download, and read directly by
	 * UpdateCongressAT.
	 */
	final String[] servers;
	
	public Delta3UpdateDownloader(AvailableCongresses availableCongresses,
			String[] servers) {
		super();
		this.availableCongresses = availableCongresses;
		this.servers = servers;
	}
	
	
	/**
	 * Builds a path relative to the servers and lets HttpConnector try them. For congress "abc"
	 * the path is "/sqlites/abc/version". The body is returned untrimmed, so UpdateCongressAT
	 * trims it before comparing.
	 */
	protected String getCurrentCongressVersion(String [] servers, Context ctx) throws Delta3VersionException{
		
		final String congressVersionUrl="/sqlites/"+availableCongresses.getName()+"/version";
		ByteArrayOutputStream baos = HttpConnector.tryToGetContent(congressVersionUrl, servers);
		// A null body means no server answered usefully. It becomes a checked
		// Delta3VersionException, so callers never get a null version.
		if(baos==null)
		{
			throw new Delta3VersionException(congressVersionUrl+" returned null");
		}
		String content=baos.toString();
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.v(this.getClass().getCanonicalName(),"getCurrentCongressVersion");
		return content;
	}
	
	/**
	 * Reads the version that UpdateCongressAT stores only after a successful database swap, keyed
	 * by congress name.
	 */
	public String getSavedCongressVersion(Context ctx){
		return LocalSettings.getCongressDeltaVersion(ctx, availableCongresses.getName());
	}
	/**
	 * Check on the background if update is available and pass the result to the given listener.
	 */
	public void isUpdateAvailable(Context ctx, CheckUpdateAT.OnCheckListener onCheckListener)
			throws Delta3VersionException {
		 
		// Returns at once; the outcome reaches the listener later from the background task.
		CheckUpdateAT checkUpdateAT=new CheckUpdateAT(ctx, this, onCheckListener);
		checkUpdateAT.execute(new Void[]{});		
		
	}

	public void updateCongressToLastVersion(final Context ctx,
			final UpdateCongressAT.OnProgressUpdateListener onProgressUpdateListener,
			final UpdateCongressAT.OnFinishListener onFinishListener,final Date congressDate) throws Delta3Exception {
		// The download starts only when the check reports an available update with a non-null
		// version. That version is passed on, so UpdateCongressAT skips its own lookup. Any other
		// result calls onCancel. A Delta3UpdateException from starting the download is only
		// printed, with no finish callback.
		isUpdateAvailable(ctx, new CheckUpdateAT.OnCheckListener() {
			
			public void onCheck(CheckUpdateAT.UpdateResult updateResult) {
				if(updateResult!=null && updateResult.getCurrentVersion()!=null && updateResult.isAvailable())
				{
					try{
					updateCongressToTheVersion(ctx, updateResult.getCurrentVersion(),onProgressUpdateListener,onFinishListener,congressDate);
					} catch (Delta3UpdateException e) {
						e.printStackTrace();
						
					}
				}
				else if(onFinishListener!=null)
					onFinishListener.onCancel();
			}
			
		});
		
	}

	
	public void updateCongressToTheVersion(Context ctx,String version, 
			UpdateCongressAT.OnProgressUpdateListener onProgressUpdateListener,
			UpdateCongressAT.OnFinishListener onFinishListener,Date congressDate) throws Delta3UpdateException {
		
		// A fresh task is built on every call because an AsyncTask instance can execute only once.
		UpdateCongressAT updateCongressAT=new UpdateCongressAT(ctx, this, version,onProgressUpdateListener,onFinishListener,congressDate);
		updateCongressAT.execute(new Void[]{});
	}

	
	
	/**
	 * Decompresses the whole archive in memory and writes it to <tmpsqlites
	 * folder>/tmp_<congress>_<version>, then returns that absolute path. Any unzip failure,
	 * whether IO or data format, becomes a Delta3UpdateException naming the congress and version.
	 */
	protected String unzipAndSaveTempCongressSqlite(Context ctx,ByteArrayOutputStream baos,String congressName,String versionName) throws Delta3UpdateException
	{
		ByteArrayOutputStream unzippedBaos=null;
		try {
			unzippedBaos = unzipSqliteFile(baos);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Delta3UpdateException("Could not unzipp sqlite file. Congress: "+congressName+" version: "+versionName);
		}
		final String fileName=getTempFileName(congressName, versionName);
		final File fileDirectory = ctx.getDir(TEMP_SQLITE_DIRECTORY_NAME,	Context.MODE_PRIVATE);
		final String destination=fileDirectory.getAbsolutePath()+File.separator+ fileName;
		final File file = new File(destination);

		OutputStream out=null;
		try {
			// FileOutputStream truncates an existing file, so a repeated download of the same
			// version overwrites the earlier temp file.
			out = new BufferedOutputStream(new FileOutputStream(file));
			unzippedBaos.writeTo(out);
		} catch (IOException e) {
			e.printStackTrace();
			throw new Delta3UpdateException("Could not save temporary unzipped sqlite file. Congress: "+congressName+" version: "+versionName+" file to write: "+destination);
		} finally{
			// Closing in finally releases the file handle even when the write failed. A failure
			// while closing is only printed, and the path is still returned.
			try {
				if(out!=null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return destination;
	}


	/**
	 * Get a temporary file name without parent folder path
	 */
	private String getTempFileName(String congressName, String versionName) {
		// For "abc" and "12" this gives "tmp_abc_12".
		final String fileName="tmp_"+congressName+"_"+versionName;
		return fileName;
	}

	private ByteArrayOutputStream unzipSqliteFile(ByteArrayOutputStream baos) throws IOException, DataFormatException
	{
		return ZipUtil.unzip(baos.toByteArray());
	}
}
