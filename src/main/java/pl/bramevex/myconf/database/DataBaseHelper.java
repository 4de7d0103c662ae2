package pl.bramevex.myconf.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.bramevex.myconf.common.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DataBaseHelper";
    
    public static String DB_EMPTY_NAME = "emptydb.zip";
    public String rootFolder;
    
    private SQLiteDatabase mDatabase;
    private AtomicInteger mOpenCounter = new AtomicInteger();
    
    /**
     * Private, so callers go through getInstance. rootFolder is the folder of the database file:
     * "/x/databases/conf.db" gives "/x/databases".
     */
    private DataBaseHelper(Context context , String tempDBName ) {
		super(context, tempDBName , null, 1);
		String dbFolder = context.getDatabasePath(tempDBName).getAbsolutePath();
		rootFolder = dbFolder.substring(0, dbFolder.lastIndexOf(File.separatorChar));
    }

	/**
	 * Each call builds a new helper, and a null or empty name returns null. The open counter
	 * belongs to one helper, so openDatabase and closeDatabase must be called on the same object.
	 */
	public static synchronized DataBaseHelper getInstance(Context context, String dbName) {
        DataBaseHelper sInstance = null; 
        // Uzywam Application Context
        if (dbName!=null && dbName.length() > 0) {
        	sInstance = new DataBaseHelper(context.getApplicationContext(),dbName);
        }
        return sInstance;
    }
	
    /**
     * Reference-counted. Only the first caller opens the handle, and later callers share it.
     */
    public synchronized  SQLiteDatabase openDatabase() {
        if(mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            mDatabase = this.getReadableDatabase();
        }
        return mDatabase;
    }

    /**
     * Each call must match one earlier openDatabase. Only the call that brings the count back to 0
     * closes the shared handle.
     */
    public synchronized  void closeDatabase() {
        if(mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();

        }
    }
    
	/**
	 * No schema is built here. The database file is expected to be copied in by createDataBase.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// nop. nothing here ;)
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// nop. nothing here ;)
		
	}
    
    /**
     * Copies the zipped asset only when the file cannot be opened, and keeps an existing file as
     * it is. An IOException from the copy is rethrown as an Error, which the caller does not have
     * to declare.
     */
    public void createDataBase(Context ctx, String tempDBName) throws IOException {
        Log.i(TAG,"Checking if DataBase exists in filesystem..");
        boolean dbExist = checkDataBase(ctx,tempDBName);
	    if (dbExist) {
	        //do nothing - database already exist
	    	Log.i(TAG,"DataBase already exist in filesystem");
	    } else {
	    	try {
	    			Log.i(TAG,"Copying DataBase from assets...");
	    			copyDataBase(ctx,tempDBName);
	    			Log.i(TAG,"Copying finished.");
	    	} catch (IOException e) {
	    		Log.e(TAG,"Error copying database");
	    		throw new Error("Error copying database");
	     	}
	    }
    }

    
    private boolean checkDataBase(Context ctx, String tempDBName) {
    	SQLiteDatabase checkDB = null;
    	try {
    	    String myPath = ctx.getDatabasePath(tempDBName).getAbsolutePath();
    	    // Opening read-only throws SQLiteException when the file is missing or unreadable.
    	    // That leaves checkDB null and the result false.
    	    checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	} catch (SQLiteException e) {
    		// database don't exist yet.
    		Log.d(TAG,"checkDataBase(), Database does't exist yet");
		}
    	if (checkDB != null) {
    		checkDB.close();
    	}
    	return checkDB != null ? true : false;
    }
    
    /**
     * Copies the database from the zip file in the local assets-folder
     * to the system database folder, from where it can be accessed and handled.
     **/
    private void copyDataBase(Context ctx, String tempDBName) throws IOException {
    	
    	File file = new File(rootFolder);
    	if (!file.exists()) 	 // sprawdza, czy ścieżka istnieje
			file.mkdirs(); // tworzy ścieżkę
    	else
    		file.delete();
    	file.mkdirs();
    	
        // The asset opened is tempDBName plus ".zip".
        try {
            //Open the zip file in the assets
            ZipInputStream zis = new ZipInputStream(ctx.getAssets().open(tempDBName + ".zip"));
            //get all the zip entries from the file and individually copy them to the file system
            
            ZipEntry ze = zis.getNextEntry();
            while(ze!=null) {
              //Establish the output file name and open the output stream
            	String databasePath = ctx.getDatabasePath(tempDBName).getAbsolutePath();
                // Every file entry is written to the same database path, so with several entries
                // the last one wins.
                File newFile = new File(databasePath);
                if (newFile.exists())
                	newFile.delete();
                
                if (!ze.isDirectory()) {    
                  FileOutputStream fileOutput = new FileOutputStream(databasePath);

                  BufferedOutputStream fout = new BufferedOutputStream(fileOutput,2048);
                  //Copy the bits from the zip entry to the output file
                  byte[] buffer = new byte[2048];
                  int read = 0;
                  // read returns -1 at the end of the current entry, not at the end of the whole
                  // zip.
                  while ((read = zis.read(buffer, 0, buffer.length)) != -1) {
                     fout.write(buffer, 0, read);
                  }
                  fout.flush();

                  fout.close();
                } else {
                	newFile.mkdirs();
                }
                
                //Get the next file in the zip (when available)
	            zis.closeEntry();
	            ze = zis.getNextEntry();
            }
            zis.close();

        } catch (IOException e1) {
            e1.printStackTrace();    
            throw e1;
        }
     
	}
    
    @Override
    public synchronized void close() {
            // Closes the shared handle no matter what the open counter holds.
            if(mDatabase != null)
                    mDatabase.close();
            super.close();
    }
    
    /**
     * Returns true only when the named database was actually deleted.
     */
    public static boolean deleteDB(Context ctx, String dbName ) {
    	boolean result = false;
    	
    	result = ctx.deleteDatabase(dbName);
    	
    	return result;
    }
    
}
