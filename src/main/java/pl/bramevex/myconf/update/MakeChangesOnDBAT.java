/*
 * Runs image extraction for one database in the background, then reports to a UI Handler. It holds
 * the shared read lock for dbName, opens the database through DataBaseHelper, runs ImageUpdate
 * into "<dbName>_images", and closes it. The message is always sent from the finally block and
 * carries the OK code only if the work got that far without an exception.
 */
package pl.bramevex.myconf.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.database.DataBaseHelper;

public class MakeChangesOnDBAT extends AsyncTask<Void, Void, Void> {

	String dbName; 
	Handler activityUIHandler;
	Context ctx;

	public MakeChangesOnDBAT(String dbName, Handler activityUIHandler,
			Context ctx) {
		super();
		this.dbName = dbName;
		this.activityUIHandler = activityUIHandler;
		this.ctx = ctx;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Message dbmsg= activityUIHandler.obtainMessage();
		// Preset to the error code, so any exception leaves the error code in place.
		dbmsg.what = SherlockFragmentActivityMy.UPDATE_SQL_STATEMENTS_ERROR_HANDLER;
		try{
			// The read lock lets several readers proceed together but waits while UpdateCongressAT
			// holds the write lock for the same name during a file swap.
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(dbName).readLock();
			readLock.lock();
		    try {
		    	DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,dbName);
				SQLiteDatabase db=dbHelper.openDatabase();

				ImageUpdate iu=new ImageUpdate(dbName+"_images",ctx,db);
				iu.saveImages();
				
				dbmsg.what = SherlockFragmentActivityMy.UPDATE_SQL_STATEMENTS_OK_HANDLER;

				dbHelper.closeDatabase();
		    } finally {
		        readLock.unlock();
		    }
		} catch (Exception e) {

			Log.e("MakeChangesOnDBAT", e.getMessage());

		} finally {
			if(dbmsg!=null) activityUIHandler.sendMessage(dbmsg);
		}

		return null;
	}

}
