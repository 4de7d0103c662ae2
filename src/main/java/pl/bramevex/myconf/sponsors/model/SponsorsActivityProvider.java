/*
 * Reads sponsor and institution data from an SQLite database that the caller opens and passes in,
 * using parameterized raw queries, and builds model objects from the rows. Each method opens a
 * cursor, walks it from first to last row, and closes it before returning. An empty result gives
 * null rather than an empty collection, so callers must test for null. The conference, congress
 * and exhibition methods run one outer query and call a sponsor query for each row, so one call
 * can open many cursors in a row.
 */
package pl.bramevex.myconf.sponsors.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Hashtable;

import pl.bramevex.myconf.common.Log;

public class SponsorsActivityProvider {
	
	private static final String TAG = "SponsorsActivityProvider";
	
	/**
	 * Builds the full detail for one institution from two queries that share the same id argument.
	 * The first gathers its information entries and the second its own columns, logo location and
	 * contact. Returns null when the institution row is missing, even if information rows exist.
	 */
	public static ExtInstitutionModel getInstitution(int id, Context ctx, SQLiteDatabase db) {
		// Both queries bind this one-element array to their single placeholder, so the id is never
		// spliced into the SQL text.
		String [] args = new String[1];
		args[0] = String.valueOf(id);
		
		
		ArrayList<InfoModel> instInfoModelList = new ArrayList <InfoModel> ();
		// Links the institution to its information rows through institution_info, then info, then
		// information; rows come back in whatever order SQLite yields.
		String selectQuery = "SELECT inf.name, inf.description, inf.link " +
				"from information inf " +
				"join info i on (inf.id = i.information_id) " +
				"where i.id in (" +
				"select info_id from institution_info where institution_id = ?)";
				
		
		Log.d("getInstitution", "QUERY 1 = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		
		if (result.getCount() != 0) {
			result.moveToFirst();
			while (true) {
				if (result.isAfterLast()) {
					break;
				}
				instInfoModelList.add(
						new InfoModel(
								result.getString(0), // name, 
								result.getString(1), // description, 
								result.getString(2) // link
						));
				result.moveToNext();
			}
		} else{
			// With no information rows the model gets a null list rather than an empty one.
			instInfoModelList = null;
		}
		result.close();
		
		// Outer joins keep the institution row when it has no logo or no contact, in which case
		// those columns read as null.
		selectQuery = "select im.image_location, i.longname, i.description, i.link, " +
				"c.name, c.familyname, c.email, c.phone, c.link, c.id " +
				"from institution i " +
				"left outer join image_data im on (i.logo_id  = im.id) " +
				"left outer join contactinfo c on (i.contactinfo_id = c.id) " +
				"where i.id = ?";
		Log.d("getInstitution", "QUERY 2 = " + selectQuery);
		result = db.rawQuery(selectQuery, args);
		ExtInstitutionModel model = null;
		// Zero rows means no institution with this id. The first cursor is already closed here, so
		// only the second needs closing.
		if (result.getCount() == 0){
			result.close();
			return null;
		}
		else{
			result.moveToFirst();
			ContactInfoModel cim = null;
			// Column 9 is c.id, which the outer join leaves null only when no contactinfo row
			// matched, so the contact model stays null in that case.
			if(! result.isNull(9)) {
				// Mam contact info!
				cim = new ContactInfoModel(
						result.getString(4),	//c.name
						result.getString(5),	//c.familyname 
						result.getString(6),	//c.email
						result.getString(7),	//c.phone 
						result.getString(8));	//c.link
			}
			// Only the first row is read; since the query filters on i.id, at most one row is
			// expected.
			model = new ExtInstitutionModel(
				result.getString(0),	//location
				result.getString(1),	//longname 
				result.getString(2),	//description
				result.getString(3),	//link 
				instInfoModelList,		//institutionInfoModelList
				cim);		//contactInfoModel
			
			result.close();
			return model;
		}
    }
	
	/**
	 * Maps every institution id to its name and logo location, without filtering by sponsorship.
	 * Returns null when the table is empty.
	 */
	public static Hashtable<Integer, InstitutionModel> getSponsoringInstitutions(Context ctx, SQLiteDatabase db) {
		Hashtable<Integer, InstitutionModel> hTable = new Hashtable<Integer, InstitutionModel>();
		String selectQuery = "SELECT  inst.id,  inst.name, image_location FROM institution inst " +
				" LEFT OUTER JOIN image_data img on (inst.logo_id = img.id)"; 
		
		
		Log.d("SponsorsActivityProvider", "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, null);
		
		// The inner count check repeats this test and is always true in the else branch.
		if (result.getCount() == 0){
			result.close();
			hTable = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (true) {
					if (result.isAfterLast()) {
						break;
					}
					// Keys come from inst.id; if two rows shared an id, the later one would
					// replace the earlier entry in the table.
					hTable.put(result.getInt(0), // id, 
								new InstitutionModel(
										result.getString(1), // name,
										result.getString(2) // image_location
								));
					Log.d("SponsorsActivityProvider", String.valueOf(result.getInt(0)));
					Log.d("SponsorsActivityProvider", String.valueOf(result.getString(1)));
					Log.d("SponsorsActivityProvider", String.valueOf(result.getString(2)));
					result.moveToNext();
				}
			}
			Log.d("SponsorsActivityProvider", "Got " + hTable.size() + " sponsoring institutions");
			result.close();
		}
		return hTable;
	}

	/**
	 * Lists the sponsors of one cedescription in sort-order slot order, with ties broken by
	 * institution name ignoring case. Returns null when there are none.
	 */
	public static ArrayList<SponsorType> getExhibitionSponsors(Context ctx, int cedescriptionId, SQLiteDatabase db) {
		ArrayList<SponsorType> sponsorTypeList = new ArrayList<SponsorType>();

		String [] args = new String[1];
		args[0] = String.valueOf(cedescriptionId);
		// The measured time covers only the rawQuery call and not the reading of rows that
		// follows.
		long t1 = System.currentTimeMillis();
		// The institution join is used only for the name in ORDER BY. Being an outer join, it
		// still keeps sponsors whose institution row is missing.
		String selectQuery = "select s.institution_id, st.description from sponsor s " +
				"left outer join sponsortype st on (s.sponsortype_id = st.id) " +
				"left outer join institution i on (s.institution_id = i.id) " +
				"where s.cedescription_id = ? order by s.sortorder_id, i.name COLLATE NOCASE";
		Log.d("SponsorsActivityProvider", "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		long t2 = System.currentTimeMillis();
		long tdiff = t2 -t1;
		// Zero rows yields null, not an empty list; callers such as getExhibitionsWithSponsors
		// guard against that.
		if (result.getCount() == 0){
			result.close();
			sponsorTypeList = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (true) {
					if (result.isAfterLast()) {
						break;
					}
					sponsorTypeList.add(
							new SponsorType(
									result.getInt(0),  
									result.getString(1)
									));
					result.moveToNext();
				}
			}
			Log.d("SponsorsActivityProvider", "Got " + sponsorTypeList.size() + " sponsors of conference_id " + cedescriptionId);
			Log.d("SponsorsActivityProvider", "TIME, getConferenceSponsors = " + tdiff + "ms");
			result.close();
		}
		return sponsorTypeList;
	}
	
	/**
	 * Same row shape as getExhibitionSponsors, but ordered by sponsor type id with no name
	 * tiebreak, so sponsors of equal type come in SQLite's own order.
	 */
	public static ArrayList<SponsorType> getConferenceSponsors(Context ctx, int cedescriptionId, SQLiteDatabase db) {
		ArrayList<SponsorType> sponsorTypeList = new ArrayList<SponsorType>();

		String [] args = new String[1];
		args[0] = String.valueOf(cedescriptionId);
		long t1 = System.currentTimeMillis();
		// The outer join keeps sponsors without a type; their description is null.
		String selectQuery = "select s.institution_id, st.description from sponsor s " +
				"left outer join sponsortype st on (s.sponsortype_id = st.id) " +
				"where s.cedescription_id = ? order by st.id";
		Log.d("SponsorsActivityProvider", "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		long t2 = System.currentTimeMillis();
		long tdiff = t2 -t1;
		if (result.getCount() == 0){
			result.close();
			sponsorTypeList = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (true) {
					if (result.isAfterLast()) {
						break;
					}
					sponsorTypeList.add(
							new SponsorType(
									result.getInt(0),  
									result.getString(1)
									));
					result.moveToNext();
				}
			}
			Log.d("SponsorsActivityProvider", "Got " + sponsorTypeList.size() + " sponsors of conference_id " + cedescriptionId);
			Log.d("SponsorsActivityProvider", "TIME, getConferenceSponsors = " + tdiff + "ms");
			result.close();
		}
		return sponsorTypeList;
	}
	
	/**
	 * Gathers sponsors of every conference in one congress by going from sponsor to cedescription
	 * to conference. A sponsor tied to two conferences of the congress appears twice.
	 */
	public static ArrayList<SponsorType> getCongressSponsors(Context ctx, int congressId, SQLiteDatabase db) {
		ArrayList<SponsorType> sponsorTypeList = new ArrayList<SponsorType>();

		String [] args = new String[1];
		args[0] = String.valueOf(congressId);
		long t1 = System.currentTimeMillis();
		// The inner joins drop sponsors whose cedescription has no conference row, so
		// exhibition-only sponsors are excluded.
		String selectQuery = "select s.institution_id, st.description from sponsor s " +
				"left outer join sponsortype st on (s.sponsortype_id = st.id) " +
				"join cedescription ce on (s.cedescription_id = ce.id) " +
				"join conference conf on (conf.cedescription_id = ce.id) " +
				"where conf.congress_id = ? order by st.id";
		Log.d("SponsorsActivityProvider", "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		long t2 = System.currentTimeMillis();
		long tdiff = t2 -t1;
		if (result.getCount() == 0){
			result.close();
			sponsorTypeList = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (true) {
					if (result.isAfterLast()) {
						break;
					}
					sponsorTypeList.add(
							new SponsorType(
									result.getInt(0),  
									result.getString(1)
									));
					result.moveToNext();
				}
			}
			Log.d("SponsorsActivityProvider", "Got " + sponsorTypeList.size() + " sponsors of conference_id " + congressId);
			Log.d("SponsorsActivityProvider", "TIME, getConferenceSponsors = " + tdiff + "ms");
			result.close();
		}
		return sponsorTypeList;
	}
	
	/**
	 * Runs the same query, with the same ordering, as getExhibitionSponsors; only the log text
	 * differs.
	 */
	public static ArrayList<SponsorType> getCongressSponsors2(Context ctx, int cedescriptionId, SQLiteDatabase db) {
		ArrayList<SponsorType> sponsorTypeList = new ArrayList<SponsorType>();

		String [] args = new String[1];
		args[0] = String.valueOf(cedescriptionId);
		long t1 = System.currentTimeMillis();
		String selectQuery = "select s.institution_id, st.description from sponsor s " +
				"left outer join sponsortype st on (s.sponsortype_id = st.id) " +
				"left outer join institution i on (s.institution_id = i.id) " +
				"where s.cedescription_id = ? order by s.sortorder_id, i.name COLLATE NOCASE";
		Log.d("SponsorsActivityProvider", "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		long t2 = System.currentTimeMillis();
		long tdiff = t2 -t1;
		if (result.getCount() == 0){
			result.close();
			sponsorTypeList = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (true) {
					if (result.isAfterLast()) {
						break;
					}
					sponsorTypeList.add(
							new SponsorType(
									result.getInt(0),  
									result.getString(1)
									));
					result.moveToNext();
				}
			}
			Log.d("SponsorsActivityProvider", "Got " + sponsorTypeList.size() + " sponsors of cedescription_id " + cedescriptionId);
			Log.d("SponsorsActivityProvider", "TIME, getConferenceSponsors = " + tdiff + "ms");
			result.close();
		}
		return sponsorTypeList;
	}
	
	/**
	 * Lists every conference of a congress with its sponsors. A conference is kept even when its
	 * sponsor list is null.
	 */
	public static ArrayList<ConferenceModel> getConfereces(Context ctx, int congressId, SQLiteDatabase db) {
		ArrayList<ConferenceModel> conferences = new ArrayList<ConferenceModel>();

		String [] args = new String[1];
		args[0] = String.valueOf(congressId);
		String selectQuery = "select ce.id, c.id, ce.name from conference c " +
				"join cedescription ce on (c.cedescription_id = ce.id) where c.congress_id = ?";
		Log.d("SponsorsActivityProvider", "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0){
			result.close();
			conferences = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (true) {
					if (result.isAfterLast()) {
						break;
					}
					// Column 1, the conference id, becomes the model id, while column 0, the
					// cedescription id, selects the sponsors. For example, a conference with id 5
					// and cedescription 12 gets id 5 and the sponsors of cedescription 12.
					conferences.add(
							new ConferenceModel(
									result.getInt(1),
									result.getString(2),
									getConferenceSponsors(ctx, result.getInt(0), db)
									));
					result.moveToNext();
				}
			}
			Log.d("SponsorsActivityProvider", "Got " + conferences.size() + " conferences of congress_id " + congressId);
			result.close();
		}
		return conferences;
	}
	
	/**
	 * Works like getConfereces but keeps only conferences that have at least one sponsor.
	 */
	public static ArrayList<ConferenceModel> getConferecesWithSponsors(Context ctx, int congressId, SQLiteDatabase db) {
		ArrayList<ConferenceModel> conferences = new ArrayList<ConferenceModel>();

		String [] args = new String[1];
		args[0] = String.valueOf(congressId);
		String selectQuery = "select ce.id, c.id, ce.name from conference c " +
				"join cedescription ce on (c.cedescription_id = ce.id) where c.congress_id = ?";
		Log.d("SponsorsActivityProvider", "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0){
			result.close();
			conferences = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (true) {
					if (result.isAfterLast()) {
						break;
					}
					// Uses the sortorder-and-name ordering rather than the sponsor-type ordering
					// that getConfereces uses.
					ArrayList<SponsorType> st = getCongressSponsors2(ctx, result.getInt(0), db);
					// Conferences without sponsors are skipped, so the list can end up empty but
					// not null. For example, three conferences where one has no sponsors give two
					// entries, and if none has sponsors the result is an empty list.
					if (st != null && st.size() > 0) {
					conferences.add(
							new ConferenceModel(
									result.getInt(1),
									result.getString(2),
									st
									));
					}
					result.moveToNext();
				}
			}
			Log.d("SponsorsActivityProvider", "Got " + conferences.size() + " conferences of congress_id " + congressId);
			result.close();
		}
		return conferences;
	}
	
	/**
	 * Wraps a single congress as one ConferenceModel whose sponsors are those of all its
	 * conferences. Returns null if the congress is missing and an empty list if it has no
	 * sponsors.
	 */
	public static ArrayList<ConferenceModel> getCongressesWithSponsors(Context ctx, int congressId, SQLiteDatabase db) {
		ArrayList<ConferenceModel> conferences = new ArrayList<ConferenceModel>();

		String [] args = new String[1];
		args[0] = String.valueOf(congressId);
		// cong.id is selected twice so the row has the same column layout as the conference
		// queries: column 1 is the model id and column 2 the name.
		String selectQuery = "select cong.id, cong.id, cong.name from congress cong " +
				"where cong.id = ?";
		Log.d("SponsorsActivityProvider", "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0){
			result.close();
			conferences = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (true) {
					if (result.isAfterLast()) {
						break;
					}
					// The sponsor lookup uses the method's argument, not the row, so each row gets
					// the same sponsor list.
					ArrayList<SponsorType> st = getCongressSponsors(ctx, congressId, db);
					if (st != null && st.size() > 0) {
					conferences.add(
							new ConferenceModel(
									result.getInt(1),
									result.getString(2),
									st
									));
					}
					result.moveToNext();
				}
			}
			Log.d("SponsorsActivityProvider", "Got " + conferences.size() + " conferences of congress_id " + congressId);
			result.close();
		}
		return conferences;
	}
	
	/**
	 * Lists exhibitions whose congress_id equals the argument, each with its sponsors looked up by
	 * cedescription id. An exhibition is kept even when its sponsor list is null.
	 */
	public static ArrayList<ExhibitionModel> getExhibitions(Context ctx, int cedescriptionId, SQLiteDatabase db) {
		ArrayList<ExhibitionModel> exhibitions = new ArrayList<ExhibitionModel>();

		String [] args = new String[1];
		args[0] = String.valueOf(cedescriptionId);
		String selectQuery = "select ce.id, e.id, ce.name from exhibition e " +
				"join cedescription ce on (e.cedescription_id = ce.id) where e.congress_id = ?";
		Log.d("SponsorsActivityProvider", "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0){
			result.close();
			exhibitions = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (true) {
					if (result.isAfterLast()) {
						break;
					}
					// As with conferences, column 1 becomes the exhibition model id and column 0
					// the cedescription used for the sponsor lookup.
					exhibitions.add(
							new ExhibitionModel(
									result.getInt(1),
									result.getString(2),
									getExhibitionSponsors(ctx, result.getInt(0), db)
									));
					result.moveToNext();
				}
			}
			Log.d("SponsorsActivityProvider", "Got " + exhibitions.size() + " exhibitions of congress_id " + cedescriptionId);
			result.close();
		}
		return exhibitions;
	}
	
	/**
	 * Works like getExhibitions but keeps only exhibitions that have at least one sponsor.
	 */
	public static ArrayList<ExhibitionModel> getExhibitionsWithSponsors(Context ctx, int cedescriptionId, SQLiteDatabase db) {
		ArrayList<ExhibitionModel> exhibitions = new ArrayList<ExhibitionModel>();

		String [] args = new String[1];
		args[0] = String.valueOf(cedescriptionId);
		String selectQuery = "select ce.id, e.id, ce.name from exhibition e " +
				"join cedescription ce on (e.cedescription_id = ce.id) where e.congress_id = ?";
		Log.d("SponsorsActivityProvider", "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0){
			result.close();
			exhibitions = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (true) {
					if (result.isAfterLast()) {
						break;
					}
					ArrayList<SponsorType> st = getExhibitionSponsors(ctx, result.getInt(0), db);
					// A null or empty sponsor list leaves the exhibition out, so all skipped gives
					// an empty list, not null.
					if (st != null && st.size() > 0) {
						exhibitions.add(
								new ExhibitionModel(
										result.getInt(1),
										result.getString(2),
										st
										));
					}
						result.moveToNext();
					}
				}
			Log.d("SponsorsActivityProvider", "Got " + exhibitions.size() + " exhibitions of congress_id " + cedescriptionId);
			result.close();
		}
		return exhibitions;
	}
}
