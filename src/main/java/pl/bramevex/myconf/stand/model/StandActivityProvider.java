/*
 * Reads stand and exhibition data for a congress from the given SQLite database and turns the rows
 * into this package's model objects. The list methods run one query for a congress's exhibitions,
 * then one stand query per exhibition, and mark each stand visited from planner data.
 * getStandDescription gathers one stand's details from six separate queries before it builds a
 * StandDescriptionModel. Empty results are usually reported as null rather than as empty lists, so
 * callers must null-check. isVotingEnabled turns any failure into false.
 */
package pl.bramevex.myconf.stand.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;

public class StandActivityProvider {
	private static final String TAG = "StandActivityProvider";

	/**
	 * Returns every stand linked to the congress's exhibitions, ordered by stand number and then
	 * name, or null if there are none. A stand linked to several exhibitions appears once per link
	 * because of the exhibition_stand join. Visited comes from the left join on planner_stand: a
	 * null stand_id in column 3 means no planner row.
	 */
	public static ArrayList<StandModel> getStands(Context ctx, int congressId,
			SQLiteDatabase db) {
		ArrayList<StandModel> stands = new ArrayList<StandModel>();

		String[] args = { String.valueOf(congressId) };
		String selectQuery = "SELECT s.id, s.name, i.image_location, ps.stand_id, s.stand_no from exhibition e join exhibition_stand es on (e.id = es.exhibition_id) join stand s on (es.stand_id = s.id) left outer join planner_stand ps on (s.id = ps.stand_id) left outer join image_data i on (s.logo_id = i.id)  where e.congress_id = ? order by s.stand_no, s.name";

		Log.d(TAG, "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0) {
			// empty set
			result.close();
			// Null, not an empty list, tells callers that there are no stands.
			stands = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (!result.isAfterLast()) {

					// Column 4 is s.stand_no; column 3 is read only by the visited test below.
					StandModel sm = new StandModel(result.getInt(0),
							result.getString(1), result.getString(2), result.getString(4));
					if (result.isNull(3)) {
						sm.setVisited(false);
					} else {
						sm.setVisited(true);
					}
					stands.add(sm);

					// moveToNext returns false after the last row, so the break ends the loop just
					// as isAfterLast would.
					if (!result.moveToNext())
						break;
				}
			}

			Log.d(TAG, "Got " + stands.size() + " stands of congress_id "
					+ congressId);
			result.close();
		}

		return stands;
	}

	/**
	 * Lists the congress's exhibitions by long name, each with its stands sorted
	 * case-insensitively by name and then by stand number. congressId selects the exhibitions,
	 * while globalCongressId is passed only to the planner lookup that sets visited. Returns null
	 * when the congress has no exhibitions.
	 */
	public static ArrayList<ExhibitionWithStandsModel> getStandsPerExhibition(
			Context ctx, int congressId, SQLiteDatabase db, int globalCongressId) {
		ArrayList<ExhibitionWithStandsModel> exhibitions = new ArrayList<ExhibitionWithStandsModel>();

		String[] args = { String.valueOf(congressId) };
		// The left join keeps exhibitions that have no cedescription row; their name is then null.
		String selectQuery = "select e.id, ce.longname from exhibition e left outer join cedescription ce on (e.cedescription_id = ce.id) where e.congress_id = ? order by ce.longname";

		Log.d(TAG, "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0) {
			// empty set
			result.close();
			exhibitions = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (!result.isAfterLast()) {

					exhibitions.add(new ExhibitionWithStandsModel(result
							.getInt(0), result.getString(1)));

					if (!result.moveToNext())
						break;
				}
			}

			Log.d(TAG, "Got " + exhibitions.size() + " exhibitions ");
			result.close();

			// Fetched once and reused for every exhibition, so the planner lookup is not repeated
			// per stand.
			HashSet<Integer> plannerStands = PlannerActivityProvider
					.getAllPlannerStandsHashSet(globalCongressId, ctx);

			for (ExhibitionWithStandsModel exhibition : exhibitions) {
				String[] args2 = { String.valueOf(exhibition.getExhibitionId()) };

				ArrayList<StandModel> stands = new ArrayList<StandModel>();

				String selectQuery2 = "SELECT s.id, s.name, i.image_location, s.stand_no from exhibition_stand es  join stand s on (es.stand_id = s.id) left outer join image_data i on (s.logo_id = i.id)  where es.exhibition_id = ? order by s.name collate nocase, s.stand_no";

				Log.d(TAG, "QUERY = " + selectQuery2);
				Cursor result2 = db.rawQuery(selectQuery2, args2);
				// An exhibition with no stands gets a null list, not an empty one; unlike the
				// search method, this method keeps such exhibitions in the result.
				if (result2.getCount() == 0) {
					// empty set
					result2.close();
					stands = null;
				}

				if (result2.getCount() != 0) {
					result2.moveToFirst();
					while (!result2.isAfterLast()) {

						StandModel sm = new StandModel(result2.getInt(0),
								result2.getString(1), result2.getString(2), result2.getString(3));
						// The int stand id is autoboxed to Integer for the HashSet lookup.
						if (!plannerStands.contains(sm.getStandId())) {
							sm.setVisited(false);
						} else {
							sm.setVisited(true);
						}
						stands.add(sm);

						if (!result2.moveToNext())
							break;
					}
				}

				exhibition.setStands(stands);

				result2.close();

			}

		}

		return exhibitions;
	}

	/**
	 * Walks exhibitions and stands the same way getStandsPerExhibition does, but each stand query
	 * adds optional substring filters on stand name, stand number and institution long name. Null
	 * or blank filter strings are ignored. Exhibitions left with no matching stand are removed, so
	 * the list may come back empty; null is returned only when the congress has no exhibitions.
	 */
	public static ArrayList<ExhibitionWithStandsModel> searchStandsPerExhibition(
			Context ctx, int congressId, String standName, String standNo,
			String institutionName, SQLiteDatabase db, int globalCongressId) {
		ArrayList<ExhibitionWithStandsModel> exhibitions = new ArrayList<ExhibitionWithStandsModel>();

		String[] args = { String.valueOf(congressId) };
		String selectQuery = "select e.id, ce.longname from exhibition e left outer join cedescription ce on (e.cedescription_id = ce.id) where e.congress_id = ? order by ce.longname";

		Log.d(TAG, "QUERY = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0) {
			// empty set
			result.close();
			exhibitions = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (!result.isAfterLast()) {

					exhibitions.add(new ExhibitionWithStandsModel(result
							.getInt(0), result.getString(1)));

					if (!result.moveToNext())
						break;
				}
			}

			Log.d(TAG, "Got " + exhibitions.size() + " exhibitions ");
			result.close();

			HashSet<Integer> plannerStands = PlannerActivityProvider
					.getAllPlannerStandsHashSet(globalCongressId, ctx);

			for (ExhibitionWithStandsModel exhibition : exhibitions) {

				ArrayList<StandModel> stands = new ArrayList<StandModel>();
				String selectParamsPart = "";
				String institutionFromPart = "";

				// Bind values must follow the order of the ? marks in the query: exhibition id
				// first, then the name, number and institution filters as appended below. Example:
				// standName "ab", a blank standNo and institutionName "Uni" give {id, "%ab%",
				// "%Uni%"} and add " and s.name LIKE ? " plus the institution clause.
				ArrayList<String> argsList = new ArrayList<String>();
				argsList.add(String.valueOf(exhibition.getExhibitionId()));

				if (standName != null && standName.trim().length() > 0) {
					// The untrimmed value is wrapped in % so it matches anywhere in the column; by
					// default SQLite LIKE ignores case for ASCII letters.
					argsList.add("%" + standName + "%");
					selectParamsPart += " and s.name LIKE ? ";

				}

				if (standNo != null && standNo.trim().length() > 0) {
					argsList.add("%" + standNo + "%");
					selectParamsPart = selectParamsPart + " and s.stand_no LIKE ? ";
				}

				if (institutionName != null
						&& institutionName.trim().length() > 0) {
					argsList.add("%" + institutionName + "%");
					// Puts institution into the FROM list as a comma join ahead of the exhibition
					// joins; the where clause below links it through s.institution_id.
					institutionFromPart = institutionFromPart
							+ " institution inst, ";
					selectParamsPart = selectParamsPart
							+ " and inst.id = s.institution_id and inst.longname LIKE ? ";
				}

				String[] args2 = new String[argsList.size()];
				argsList.toArray(args2);

				String selectQuery2 = "SELECT s.id, s.name, i.image_location, s.stand_no "
						+ "from "
						+ institutionFromPart
						+ "exhibition e join exhibition_stand es on (e.id = es.exhibition_id) "
						+ "join stand s on (es.stand_id = s.id) "
						+ "left outer join image_data i on (s.logo_id = i.id) "
						+ " where es.exhibition_id = ? " + selectParamsPart
						+ " order by s.name collate nocase, s.stand_no";

				Log.d(TAG, "QUERY = " + selectQuery2);
				Cursor result2 = db.rawQuery(selectQuery2, args2);
				if (result2.getCount() == 0) {
					// empty set
					result2.close();
					// Null marks this exhibition for removal in the final loop.
					stands = null;
				}

				if (result2.getCount() != 0) {
					result2.moveToFirst();
					while (!result2.isAfterLast()) {

						StandModel sm = new StandModel(result2.getInt(0),
								result2.getString(1), result2.getString(2), result2.getString(3));
						if (!plannerStands.contains(sm.getStandId())) {
							sm.setVisited(false);
						} else {
							sm.setVisited(true);
						}
						stands.add(sm);

						if (!result2.moveToNext())
							break;
					}
				}

				Log.d(TAG, "Got " + (stands != null ? stands.size() : 0)
						+ " stands of congress_id " + congressId);

				exhibition.setStands(stands);

				result2.close();

			}

			// Walks backwards so that removing an element does not shift the indexes still to be
			// checked.
			for (int i = exhibitions.size() - 1; i >= 0; i--) {
				if (exhibitions.get(i).getStands() == null) {
					// dropping exhibitions without stands
					exhibitions.remove(i);
				}
			}
		}

		return exhibitions;
	}

	/**
	 * Collects a stand's info entries, people, contact, map region and logo, and finally its name,
	 * description and number, each from its own query keyed by the stand id. Only the last query
	 * decides the outcome: if the stand row is missing, the method returns null even when the
	 * earlier queries found data. Lists that came back empty are passed on as null.
	 */
	public static StandDescriptionModel getStandDescription(int id,
			Context ctx, SQLiteDatabase db) {
		StandDescriptionModel model = null;

		String[] args = { String.valueOf(id) };
		// get stand infos
		String selectQuery = "";
		ArrayList<InfoModel> infoModelList = new ArrayList<InfoModel>();
		// Info rows are reached from stand_info through info to information; the query sets no
		// order.
		selectQuery = "SELECT inf.name, inf.description, inf.link from information inf join info i on (inf.id = i.information_id) where i.id in (select info_id from stand_info where stand_id = ?)";

		Log.d(TAG, "QUERY 1 = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0) {
			// empty set
			infoModelList = null;
		} else if (result.getCount() != 0) {
			result.moveToFirst();
			while (!result.isAfterLast()) {

				infoModelList.add(new InfoModel(result.getString(0), result
						.getString(1), result.getString(2)));

				if (!result.moveToNext())
					break;
			}
		}

		result.close();

		// get stand persons

		selectQuery = "SELECT c.name, c.familyname from contactinfo c join person p on (p.contactinfo_id = c.id) where p.id in (select person_id from stand_person where stand_id  =  ?)";
		Log.d(TAG, "QUERY 2 = " + selectQuery);
		result = db.rawQuery(selectQuery, args);
		ArrayList<PersonModel> standPersonList = new ArrayList<PersonModel>();
		if (result.getCount() == 0) {
			// empty set
			standPersonList = null;
		} else if (result.getCount() != 0) {
			result.moveToFirst();
			while (!result.isAfterLast()) {

				standPersonList.add(new PersonModel(result.getString(0), result
						.getString(1)));

				if (!result.moveToNext())
					break;
			}
		}

		result.close();

		// contact info:

		selectQuery = "select name, familyname, email, phone, link from contactinfo where id in (select contactinfo_id from stand where id = ?)";
		Log.d(TAG, "QUERY 3 = " + selectQuery);
		result = db.rawQuery(selectQuery, args);
		ContactInfoModel contactInfoModel = null;
		if (result.getCount() == 0) {
			// empty set
			contactInfoModel = null;
		} else {
			// Only the first matching contactinfo row is used.
			result.moveToFirst();

			contactInfoModel = new ContactInfoModel(result.getString(0),
					result.getString(1), result.getString(2),
					result.getString(3), result.getString(4));

		}

		result.close();

		selectQuery = "select r.coordinates, i.image_location from region r join map m on (r.map_id = m.id) join image_data i on (m.image_data_id = i.id) where r.id in (select region_id from stand where id = ?)";
		Log.d(TAG, "QUERY 4 = " + selectQuery);
		result = db.rawQuery(selectQuery, args);
		String coordinates = null;
		String mapImage = null;
		// Without a region, coordinates and mapImage stay null, and StandDescriptionModel then
		// builds no coordinate container.
		if (result.getCount() == 0) {
			// empty set
			// nothing - coordinates NULL
		} else {
			result.moveToFirst();

			coordinates = result.getString(0);
			mapImage = result.getString(1);
		}

		result.close();

		String standLogo = null;

		selectQuery = "select image_location from image_data where id in (select logo_id from stand where id = ?)";
		Log.d(TAG, "QUERY 5 = " + selectQuery);
		result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0) {
			// empty set
			standLogo = null;
		} else {
			result.moveToFirst();

			standLogo = result.getString(0);

		}

		result.close();

		// finaly stand name and description

		selectQuery = "select name, abstract, id, stand_no from stand where id = ?";
		Log.d(TAG, "QUERY 4 = " + selectQuery);
		result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0) {
			// empty set
			result.close();
			model = null;
		} else {
			result.moveToFirst();

			String standName = result.getString(0);
			String description = result.getString(1);
			String stand_no = result.getString(3);

			result.close();
			model = new StandDescriptionModel(standLogo, standName,
					description, infoModelList, standPersonList,
					contactInfoModel, mapImage, coordinates, stand_no);

		}

		return model;
	}

	/**
	 * Returns the ids of every exhibition linked to the stand in exhibition_stand, or null when
	 * there are none; the array length equals the row count.
	 */
	public static int[] getStandExhibitionAffiliation(int id, Context ctx,
			SQLiteDatabase db) {
		int[] retArray = null;

		String[] args = { String.valueOf(id) };

		// get exhibitions the stand belongs to
		String selectQuery = "";
		selectQuery = "SELECT exh.exhibition_id from exhibition_stand exh where exh.stand_id = ?";
		Log.d(TAG, "QUERY 1 = " + selectQuery);
		Cursor result = db.rawQuery(selectQuery, args);
		if (result.getCount() == 0) {
			// empty set
		} else if (result.getCount() != 0) {
			retArray = new int[result.getCount()];
			int rowCounter = 0;
			result.moveToFirst();
			while (!result.isAfterLast()) {

				// rowCounter cannot pass the end of the array, since the array was sized from this
				// cursor's getCount.
				retArray[rowCounter++] = result.getInt(0);

				if (!result.moveToNext())
					break;
			}
		}

		result.close();

		return retArray;
	}

	/**
	 * Reads extra_json from the exhibition_extra row with this id and returns true only if the
	 * JSON has an object "vote" whose "allow" value reads as "1". A missing row, JSON that is null
	 * or can't be parsed, or absent keys all end in false, because every exception is swallowed.
	 */
	public static boolean isVotingEnabled(int id, Context ctx, SQLiteDatabase db) {
		boolean retValue = false;
		
		try {
			

			String[] args = { String.valueOf(id) };

			// get extra json of the exhibition
			String selectQuery = "";
			selectQuery = "SELECT exh_e.extra_json from exhibition_extra exh_e where exh_e.id = ?";
			Log.d(TAG, "QUERY 1 = " + selectQuery);
			Cursor result = db.rawQuery(selectQuery, args);
			if (result.getCount() > 0) {

				result.moveToFirst();
				String exhibiton_extra_json = result.getString(0);
				result.close();
				
				JSONObject jsonObject = new JSONObject(exhibiton_extra_json);
				
				
				// org.json getString also converts a numeric 1 to "1", so both the string and the
				// number form enable voting.
				retValue = jsonObject.getJSONObject("vote").getString("allow").equals("1")?true:false;
				
			} 
			
			result.close();
			
		} catch (Exception e) {
			
		}

		return retValue;
	}

}
