/*
 * Defines the local SQLite schema for the conference data and the helper that builds it. Creating
 * a MyConfDatabase makes an archiveDbHelper for the file named by DATABASE_NAME. Calling
 * initializeDB opens that file through the helper. If the file does not exist yet,
 * SQLiteOpenHelper calls onCreate, which runs every statement in DATABASE_CREATE in array order.
 * The nested helper is static, so it holds no reference to the outer object and reads only its
 * static constants.
 */
package pl.bramevex.myconf.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyConfDatabase {
	/**
	 * File name passed to SQLiteOpenHelper; Android resolves it inside the app's own database
	 * folder.
	 */
	private static final String DATABASE_NAME = "myconference.db"; 
	/**
	 * SQLiteOpenHelper records this number in the file. onUpgrade runs only when a later value
	 * here is higher than the recorded one.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Each element is a single CREATE TABLE statement, because execSQL runs one statement per
	 * call. Tables such as agenda, event_person and session_event hold only pairs or triples of
	 * ids that link rows of other tables. No primary or foreign keys are declared, so repeated ids
	 * are not rejected by the schema. In SQLite, VARCHAR2 (n) gets text affinity and its length is
	 * not enforced.
	 */
	private static final String DATABASE_CREATE[] = { 
	"CREATE TABLE agenda" +
	"     (" +
	"      conference_id INTEGER  NOT NULL ," +
	"      session_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE cedescription" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      description VARCHAR2 (1024) ," +
	"      longname VARCHAR2 (1024) ," +
	"      logo BLOB ," +
	"      event_date DATE ," +
	"      name VARCHAR2 (255) ," +
	"      organizer_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE cedescription_person" +
	"     (" +
	"      cedescription_id INTEGER  NOT NULL ," +
	"      person_id INTEGER ," +
	"      personrole_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE conference" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      cedescription_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE congres_info" +
	"     (" +
	"      info_id INTEGER  NOT NULL ," +
	"      congress_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE congress" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      name VARCHAR2 (255) ," +
	"      start_time DATE ," +
	"      end_time DATE ," +
	"      contactinfo_id INTEGER  NOT NULL ," +
	"      location_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE congress_conference" +
	"     (" +
	"      congress_id INTEGER  NOT NULL ," +
	"      conference_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE congress_exhibition" +
	"     (" +
	"      congress_id INTEGER  NOT NULL ," +
	"      exhibition_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE contactinfo" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      name VARCHAR2 (255) ," +
	"      familyname VARCHAR2 (255) ," +
	"      email VARCHAR2 (255) ," +
	"      phone VARCHAR2 (255) ," +
	"      link VARCHAR2 (255)" +
	"     ) ;",
	 
	"CREATE TABLE event" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      start_time DATE ," +
	"      end_time DATE ," +
	"      place_id INTEGER ," +
	"      abstract VARCHAR2 (255) ," +
	"      rating INTEGER ," +
	"      comment VARCHAR2 (255) ," +
	"      note VARCHAR2 (255)" +
	"     ) ;",
	 
	"CREATE TABLE event_person" +
	"     (" +
	"      personrole_id INTEGER  NOT NULL ," +
	"      person_id INTEGER  NOT NULL ," +
	"      event_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE event_videostream" +
	"     (" +
	"      event_id INTEGER  NOT NULL ," +
	"      videostream_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE exhibition" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      cedescription_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE exhibition_person" +
	"     (" +
	"      exhibition_id INTEGER  NOT NULL ," +
	"      person_id INTEGER  NOT NULL ," +
	"      personrole_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE exhibition_stand" +
	"     (" +
	"      exhibition_id INTEGER  NOT NULL ," +
	"      stand_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE info" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      infotype_id INTEGER  NOT NULL ," +
	"      information_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE information" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      name VARCHAR2 (255) ," +
	"      description VARCHAR2 (255) ," +
	"      link VARCHAR2 (255)" +
	"     ) ;",
	 
	"CREATE TABLE infotype" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      description VARCHAR2 (255)" +
	"     ) ;",
	 
	"CREATE TABLE institution" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      longname VARCHAR2 (255) ," +
	"      name VARCHAR2 (255) ," +
	"      logo BLOB ," +
	"      description VARCHAR2 (1024) ," +
	"      link VARCHAR2 (255) ," +
	"      contactinfo_id INTEGER ," +
	"      bigdata BLOB" +
	"     ) ;",
	 
	"CREATE TABLE linkinfo" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      name VARCHAR2 (255) ," +
	"      link VARCHAR2 (255) ," +
	"      description VARCHAR2 (255)" +
	"     ) ;",
	 
	"CREATE TABLE location" +
	"     (" +
	"      id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE map" +
	"     (" +
	"      id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE person" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      contactinfo_id INTEGER  NOT NULL ," +
	"      photo BLOB" +
	"     ) ;",
	 
	"CREATE TABLE personrole" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      description VARCHAR2 (255)" +
	"     ) ;",
	 
	"CREATE TABLE place" +
	"     (" +
	"      id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE plan" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      map_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE plan_region" +
	"     (" +
	"      plan_id INTEGER  NOT NULL ," +
	"      region_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE region" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      coordinates VARCHAR2 (255)" +
	"     ) ;",
	 
	"CREATE TABLE session" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      session_type_id INTEGER  NOT NULL ," +
	"      name VARCHAR2 (255) ," +
	"      description VARCHAR2 (1024) ," +
	"      chair_id INTEGER  NOT NULL ," +
	"      abstract VARCHAR2 (255) ," +
	"      place_id INTEGER ," +
	"      start_time DATE ," +
	"      end_time INTEGER" +
	"     ) ;",
	 
	"CREATE TABLE session_event" +
	"     (" +
	"      session_id INTEGER  NOT NULL ," +
	"      event_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE session_type" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      description VARCHAR2 (255)" +
	"     ) ;",
	 
	"CREATE TABLE sortorder" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      description VARCHAR2 (255)" +
	"     ) ;",
	 
	"CREATE TABLE sponsor" +
	"     (" +
	"      institution_id INTEGER  NOT NULL ," +
	"      sponsortype_id INTEGER  NOT NULL ," +
	"      sortorder_id INTEGER  NOT NULL ," +
	"      cedescription_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE stand" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      institution_id INTEGER  NOT NULL ," +
	"      contactinfo_id INTEGER  NOT NULL ," +
	"      location_id INTEGER  NOT NULL ," +
	"      region_id INTEGER  NOT NULL ," +
	"      logo BLOB ," +
	"      description VARCHAR2 (255)" +
	"     ) ;",
	 
	"CREATE TABLE stand_person" +
	"     (" +
	"      stand_id INTEGER  NOT NULL ," +
	"      person_id INTEGER  NOT NULL ," +
	"      personrole_id INTEGER  NOT NULL" +
	"     ) ;",
	 
	"CREATE TABLE videostream" +
	"     (" +
	"      id INTEGER  NOT NULL ," +
	"      videolink VARCHAR2 (255) ," +
	"      linkinfo_id INTEGER  NOT NULL" +
	"     ) ;"
	};
	
	/**
	 * Created once in the constructor and used for every open of the database file.
	 */
	private archiveDbHelper dbHelper;
	private Context context;
	

	/**
	 * Only stores the context and builds the helper; no file is opened or created until
	 * initializeDB runs.
	 */
	public MyConfDatabase(Context _context) {
		context = _context;
		// A null cursor factory makes SQLite use its default cursors.
		dbHelper = new archiveDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Forces the first open so that onCreate or onUpgrade runs now rather than on a later query.
	 */
	public void initializeDB() {
		// The returned handle is dropped, but SQLiteOpenHelper keeps the opened database cached
		// for later getReadableDatabase or getWritableDatabase calls.
		dbHelper.getReadableDatabase();
	}
	
	/**
	 * Static nested class, so it can be created without a MyConfDatabase instance.
	 */
	public static class archiveDbHelper extends SQLiteOpenHelper {

		public archiveDbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Called by SQLiteOpenHelper only when the database file is first created, inside a
		 * transaction it commits afterwards.
		 */
		@Override
		public void onCreate(SQLiteDatabase _db) {
			// Order follows the array. If any statement throws, the transaction is not committed
			// and the next open runs onCreate again.
			for (String sql_comm : DATABASE_CREATE) {
				_db.execSQL(sql_comm);
			}
		}

		/**
		 * Runs the DROP statement built from DATABASE_NAME, then rebuilds the tables by calling
		 * onCreate on the same connection.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			_db.execSQL("DROP DATABASE IF EXISTS " + DATABASE_NAME);
			onCreate(_db);
		}
		
	}
}
