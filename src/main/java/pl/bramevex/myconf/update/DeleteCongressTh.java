/*
 * Deletes one congress's local data on a worker thread. Under the congress's read lock, with its
 * database open, it removes images, the push-message preferences file and the Twitter channel and
 * hashtag preferences, and unsubscribes from its push channel. After the database is closed and
 * the lock released, it deletes the database and removes the congress's version, user conferences
 * and loaded entry from local settings. Exceptions are logged, and the handler is then notified.
 */
package pl.bramevex.myconf.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.parse.ParsePush;

import java.io.File;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.news.TwitterProvider;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Klasa odpowiedzialna za usuwanie kongresu z lokalnej pamięci telefonu
 */

public class DeleteCongressTh extends Thread {
	Handler activityUIHandler;
	Context ctx;
	AvailableCongresses ac;
	
	public DeleteCongressTh(AvailableCongresses availableCong,Handler ha,Context ctx)
	{
		ac = availableCong;
		activityUIHandler= ha;
		this.ctx = ctx;
		
	}
	
	/**
	 * The handler gets CONGRESS_DELETED exactly once, from finally, whether deletion succeeded or
	 * threw, so the message alone does not tell the two apart.
	 */
	public void run()
		{
			Message dbmsg = activityUIHandler.obtainMessage();
			dbmsg.what = CongressManagerActivity.CONGRESS_DELETED;
			try {
				// The lock is keyed by congress name, so the database is deleted only after this
				// read lock is released.
				ReentrantReadWriteLock lock = LockMultiton.getInstance(ac.getName());
				ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
				readLock.lock();
				try {

				DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,ac.getName());
				SQLiteDatabase db = dbHelper.openDatabase();
				try {
				ImageUpdate iu = new ImageUpdate(ac.getName() + "_images", ctx, db);

				iu.removeImages();

				// For congress id 7 this resolves to <data dir>/shared_prefs/MSGID7.xml.
				String pushFileName = ctx.getFilesDir().getParent()+"/shared_prefs/MSGID"+ac.getId()+".xml";

				File fileWithPushes = new File(pushFileName);
				if (fileWithPushes != null && fileWithPushes.exists()) {
					boolean result = fileWithPushes.delete();
					if(!result) Log.d(DeleteCongressTh.class.getSimpleName(), pushFileName + " failed to remove");
				}

				// usunięcie danych dotyczących oficjalnego kanału i hashtagów (o ile istnieją)
				TwitterProvider tp = TwitterProvider.getInstance();
				int localId = ac.getLocalId();

				String fileWithChannel;

				// The channel and tags are read from the open database, so this must run before
				// closeDatabase in the finally.
				fileWithChannel = tp.getOfficialChannel(ctx, localId, db);

				if( fileWithChannel != null){
					// For localId 3 and channel "abc" the preferences name is "3_abc_TWM". It is
					// cleared through the editor before the file is deleted, which also empties
					// the cached in-memory instance.
					String fileName = localId + "_" + fileWithChannel + "_TWM";
					SharedPreferences prefs = ctx.getSharedPreferences(fileName, 0);

					SharedPreferences.Editor edit = prefs.edit();
					edit.clear();
					edit.commit();

					fileName = ctx.getFilesDir().getParent() + "/shared_prefs/" + fileName + ".xml";
					File f = new File(fileName);
					f.delete();
				}

				List<String> tags = tp.getTags(ctx, localId, db);
				if(tags != null){
					for(String tag : tags){
						if( tag != null){
							String fileName = localId + "_" + tag + "_HTWM";
							SharedPreferences prefs = ctx.getSharedPreferences(fileName, 0);

							SharedPreferences.Editor edit = prefs.edit();
							edit.clear();
							edit.commit();

							fileName = ctx.getFilesDir().getParent() + "/shared_prefs/" + fileName + ".xml";
							File f = new File(fileName);
							f.delete();
						}
					}
				}

				// For id 7 the channel is "ID7". The unsubscribe runs in the background and its
				// result is not awaited.
				String conferenceChannel = "ID" + ac.getId();
				ParsePush.unsubscribeInBackground(conferenceChannel);

				} finally {
				dbHelper.closeDatabase();
				}
				} finally {
				readLock.unlock();
				}
				// If any earlier step throws, these removals are skipped and the congress stays
				// recorded as loaded.
				DataBaseHelper.deleteDB(ctx, ac.getName());

				LocalSettings.remCongressDeltaVersion(ctx, ac.getName());

				LocalSettings.deleteUserConferenceOfParticularCongress(ctx, ac.getId());

				LocalSettings.remLoadedCongress(ctx, ac);

			}
			catch(Exception excStartBarcode)
			{
				// An exception with a null message is logged as an empty string.
				Log.e("DeleteCongressTh",excStartBarcode.getMessage() != null ? excStartBarcode.getMessage() : "");
			} finally {
				if (dbmsg != null) {
					activityUIHandler.sendMessage(dbmsg);
				}
			}
			
			}

}
