/*
 * Static read helpers that run SQL against the given SQLite database and map the rows for one
 * congress id into model objects. getCongressModel is the composite: it reads the congress row,
 * then calls getCongressContactInfo and getCongressInfo with the same id and database to fill the
 * model. Each method binds the id as a string argument and closes its cursor before returning. The
 * list queries return null, not an empty list, when no rows match.
 */
package pl.bramevex.myconf.congress.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.model.SimpleConfModel;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;

public class CongressActivityProvider {
	private static final String TAG = "CongressAcrivityProvider";

	/**
	 * Returns one CongressInfo for each info row linked to the congress through congress_info
	 * whose type has other = 2. The left outer join keeps an info row even when it has no matching
	 * information record; its name, description and link then come back null.
	 */
	public static ArrayList<CongressInfo> getCongressInfo(Context ctx, int congressId, SQLiteDatabase db) {
		ArrayList<CongressInfo> congressInfos = new ArrayList<>();

		final String[] args = new String[]{String.valueOf(congressId)};
		final String selectQuery =
				"select info.name, info.description, info.link, it.description from info i " +
						"join infotype it on (i.infotype_id = it.id) " +
						"left outer join information info on (i.information_id = info.id) " +
						"join congress_info ci on (i.id = ci.info_id) " +
						"where ci.congress_id = ? AND it.other = 2";
		Log.d(TAG, "QUERY = " + selectQuery);

		Cursor result = db.rawQuery(selectQuery, args);

		if (result.getCount() == 0) {
			result.close();
			return null;
		} else {
			// Walks the cursor from its first row and stops when moveToNext reports no further
			// row.
			for (result.moveToFirst(); !result.isAfterLast(); ) {
				// The type description (column 3) is passed first, ahead of the name, the
				// description and the link.
				congressInfos.add(new CongressInfo(
						result.getString(3),
						result.getString(0),
						result.getString(1),
						result.getString(2)));

				if (!result.moveToNext()) {
					break;
				}
			}
			result.close();
		}

		return congressInfos;
	}

	/**
	 * Returns null when the congress has no contact row. Otherwise only the first matching
	 * contactinfo row is used.
	 */
	public static ContactInfoModel getCongressContactInfo(Context ctx, int congressId, SQLiteDatabase db) {
		ContactInfoModel contactInfoModel = null;

		final String[] args = new String[]{String.valueOf(congressId)};
		final String selectQuery =
				"select name, familyname, email, phone, link from contactinfo " +
						"where id in (select contactinfo_id from congress where id = ?)";
		Log.d(TAG, "QUERY = " + selectQuery);

		Cursor result = db.rawQuery(selectQuery, args);

		if (result.getCount() == 0) {
			result.close();
		} else {
			result.moveToFirst();
			contactInfoModel = new ContactInfoModel(
					result.getString(0),
					result.getString(1),
					result.getString(2),
					result.getString(3),
					result.getString(4));
			result.close();
		}

		return contactInfoModel;
	}

	public static CongressModel getCongressModel(Context ctx, int congressId, SQLiteDatabase db) {
		CongressModel congressModel = null;

		final String[] args = new String[]{String.valueOf(congressId)};
		final String selectQuery =
				"select c.name, c.start_time, c.end_time, i.image_location " +
						"from congress c " +
						"left outer join image_data i on (c.logo_id = i.id) " +
						"where c.id = ?";
		Log.d(TAG, "QUERY = " + selectQuery);

		Cursor result = db.rawQuery(selectQuery, args);

		if (result.getCount() == 0) {
			result.close();
		} else {
			result.moveToFirst();
			// Both nested lookups run while this cursor is still open, and either may return null,
			// so the model's contact info and info list can both be null.
			congressModel = new CongressModel(
					result.getString(0),
					result.getString(1),
					result.getString(2),
					result.getString(3),
					getCongressContactInfo(ctx, congressId, db),
					getCongressInfo(ctx, congressId, db));
			result.close();
		}

		return congressModel;
	}

	/**
	 * Returns null both when the congress does not exist and when it has no logo, because the left
	 * join then yields a null location.
	 */
	public static String getCongressLogo(Context ctx, int congressId, SQLiteDatabase db) {
		String logo = null;

		final String[] args = new String[]{String.valueOf(congressId)};
		final String selectQuery =
				"select i.image_location " +
						"from congress c " +
						"left outer join image_data i on (c.logo_id = i.id) " +
						"where c.id = ?";
		Log.d(TAG, "QUERY = " + selectQuery);

		Cursor result = db.rawQuery(selectQuery, args);

		if (result.getCount() == 0) {
			result.close();
		} else {
			result.moveToFirst();
			logo = result.getString(0);
			result.close();

		}

		return logo;
	}

	public static ArrayList<SimpleConfModel> getCongressConferences(Context ctx, int congressId, SQLiteDatabase db) {
		ArrayList<SimpleConfModel> conferences = new ArrayList<>();

		final String[] args = new String[]{String.valueOf(congressId)};
		// Joining agenda keeps only conferences that have at least one agenda entry, and distinct
		// collapses the repeated rows that this join produces.
		final String selectQuery =
				"select distinct cd.longname, c.id from cedescription cd " +
						"join conference c on (cd.id = c.cedescription_id) " +
						"join agenda a on (c.id = a.conference_id) " +
						"where c.congress_id = ?";
		Log.d(TAG, "QUERY = " + selectQuery);

		Cursor result = db.rawQuery(selectQuery, args);

		if (result.getCount() == 0) {
			result.close();
			return null;
		} else {
			for (result.moveToFirst(); !result.isAfterLast(); ) {
				conferences.add(new SimpleConfModel(result.getInt(1),result.getString(0)));
				if (!result.moveToNext()) {
					break;
				}
			}
			result.close();
		}

		return conferences;
	}


}
