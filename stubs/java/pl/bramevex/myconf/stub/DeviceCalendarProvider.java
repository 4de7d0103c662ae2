// A stand-in for the device's calendar provider (CalendarContract): stores calendars and their events.
package pl.bramevex.myconf.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Tables calendars and events (CalendarContract column names) in the database calendar_standin.db of
 * the app's data folder, under content://com.android.calendar/calendars[/id] and /events[/id]. A new
 * device has two local calendars, "Personal" and "Work". Query, insert, update and delete work on a
 * table or one row.
 */
public class DeviceCalendarProvider extends ContentProvider {

	static final int CALENDARS = 1, CALENDAR = 2, EVENTS = 3, EVENT = 4;
	static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "calendars/#", CALENDAR);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
		MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT);
	}

	SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), "calendar_standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT,"
						+ " account_name TEXT, account_type TEXT, calendar_access_level INTEGER DEFAULT 700,"
						+ " visible INTEGER DEFAULT 1)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
						+ " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
						+ " eventTimezone TEXT, allDay INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
				for (String name : new String[] { "Personal", "Work" }) {
					ContentValues calendar = new ContentValues();
					calendar.put("calendar_displayName", name);
					calendar.put("account_name", "device");
					calendar.put("account_type", CalendarContract.ACCOUNT_TYPE_LOCAL);
					db.insert("calendars", null, calendar);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CALENDARS:
		case CALENDAR:
			return "calendars";
		case EVENTS:
		case EVENT:
			return "events";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** The selection, limited to the row of the URI when it names one. */
	static String where(Uri uri, String selection) {
		int match = MATCHER.match(uri);
		if (match != CALENDAR && match != EVENT)
			return selection;
		String row = "_id = " + ContentUris.parseId(uri);
		return selection == null ? row : row + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return helper.getReadableDatabase().query(table(uri), projection, where(uri, selection), selectionArgs, null,
				null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives null in this stub, unlike the platform's calendar provider, which
		// reports a MIME type for the event URIs it serves.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// This stub stores any values as given and checks no columns, unlike the platform's
		// calendar provider, which rejects a new event without calendar_id, dtstart or
		// eventTimezone by throwing IllegalArgumentException.
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
	}
}
