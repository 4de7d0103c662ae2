/*
 * Static query helpers that read people from a SQLite database into model objects. Each method
 * runs a raw query, walks the cursor from the first row and closes it before returning. The two
 * list methods return null rather than an empty list when no row matches, so callers must check
 * for null. The single-record methods also return null when the id matches nothing. Only getPeople
 * uses the Context, to read localized role labels.
 */
package pl.bramevex.myconf.speakers.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;

public class SpeakersActivityProvider  {
	private static final String TAG = "SpeakersActivityProvider";

	/**
	 * Finds people linked to events with role id 2 whose family name contains the given text,
	 * ordered by family name.
	 */
	public static ArrayList<SpeakerModel> getSpeakersSearchable(Context ctx, SQLiteDatabase db, String whereStatement) {

		ArrayList<SpeakerModel> speakerModelList = new ArrayList<SpeakerModel>();

		String selectQuery = "";
		Cursor result = null;

		// The surrounding % signs make LIKE match anywhere in the name, so "ski" matches
		// "Kowalski". The text is bound as an argument, not pasted into the SQL.
		String[] args = new String[] { "%" + whereStatement + "%" };
		// Distinct collapses the repeated rows a person gets from being linked to several events.
		// Rows with no contact info have a null family name, and null never matches LIKE, so those
		// rows are dropped.
		selectQuery = "select distinct p.contactinfo_id,  i.image_location, ci.name, ci.familyname, ci.email "
				
					+"from event_person ep "
					+"join person p on (ep.person_id = p.id) "
					+ "left outer join contactinfo ci on (p.contactinfo_id = ci.id) "
					+ "left outer join image_data i on (p.photo_id = i.id) "
					
					+"where ep.personrole_id = 2 "
					+ "and ci.familyname like ? "
					+"order by ci.familyname asc";

		Log.d(TAG, "QUERY = " + selectQuery);
		result = db.rawQuery(selectQuery, args);

		// No match gives null, not an empty list.
		if (result.getCount() == 0) { // brak rekordu
			result.close();
			speakerModelList = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();

				while (!result.isAfterLast()) {

					// Column order differs from parameter order: column 1 (image) goes to the
					// fourth parameter, columns 2 and 3 are the names, and column 4 is the email.
					speakerModelList.add(new SpeakerModel(result
							.getInt(0), result.getString(2), result
							.getString(3), result.getString(1), result.getString(4)));

					// moveToNext returns false past the last row, so this break ends the loop at
					// the same point the isAfterLast check would.
					if (!result.moveToNext())
						break;
				}
			}
			Log.d(TAG, "Got " + speakerModelList.size() + " speakers ");
			result.close();
		}
		return speakerModelList;

	}
	
	
	/**
	 * Loads people attached to events or sessions; rows of the same contact
	 * are merged into one model that collects all of the person's roles.
	 */
	
	public static ArrayList<PersonSearchModel> getPeople (Context ctx, SQLiteDatabase db) {
	
		ArrayList<PersonSearchModel> personModelList = new ArrayList<PersonSearchModel>();

		String selectQuery = "";
		Cursor result = null;

		String[] args = new String[0];
		// A person gets one row for each pairing of event link and session link, so the same
		// contact repeats. The where clause keeps only people with at least one event or session.
		// The returned list ends up ordered by contact id because of the merge below, not by the
		// query's family-name order.
		selectQuery = "select p.contactinfo_id,  i.image_location, ci.name, ci.familyname, ci.phone, ci.link, pr.id, pr.description, sp.session_id "
					
					+"from contactinfo ci "
					+ "join person p on (ci.id = p.contactinfo_id) "
					+"left outer join event_person ep on (ep.person_id = p.id) "
					+"left outer join personrole pr on (pr.id = ep.personrole_id) "
					+ "left outer join image_data i on (p.photo_id = i.id) "
					+"left outer join session_person sp on (p.id = sp.person_id) "
					+"where ep.event_id is not null or sp.session_id is not null "
					+"order by ci.familyname asc";

		Log.d(TAG, "QUERY = " + selectQuery);
		result = db.rawQuery(selectQuery, args);

		// No matching row gives null, not an empty list.
		if (result.getCount() == 0) { // brak rekordu
			result.close();
			personModelList = null;
		} else {
			if (result.getCount() != 0) {
						
				result.moveToFirst();
								
				String  name, familyname; 
				
				
				while (!result.isAfterLast()) {
					
					// A null name becomes an empty string, and whitespace is trimmed.
					name = (result.getString(2)!=null) ? result.getString(2).trim() : "";
					familyname = (result.getString(3)!=null) ? result.getString(3).trim() : "";
					
					
					String phone = result.getString(4);
    				if (phone!=null && phone.length()>0) {
    					// Keeps only the text before the first "<br />", so "123<br />456" becomes
    					// "123".
    					int index = phone.indexOf("<br />");
    					if (index > -1) {
    						phone = phone.substring(0, index);
    					}
				    }
    				
					// Email is not selected here, so it is passed as null.
					PersonSearchModel personModel = new PersonSearchModel (result.getInt(0), 
							name, familyname, result.getString(1),
							null, phone, result.getString(5));
					
					// The binary search is valid only because the list stays sorted by contact id,
					// and each new model is inserted at the point the search reports.
					int personIndex = Collections.binarySearch(
							personModelList, personModel, 
							new PersonSearchModel.CompPeople());
							
					boolean addNewContactInfo = false;
					
					if (personIndex < 0) {   // nie ma wiec dodajemy do listy
						// A miss returns -(insertion point) - 1, so -(r + 1) recovers the
						// insertion point; for example, -3 gives 2.
						personIndex = Math.abs(personIndex+1);		      
						addNewContactInfo = true;
					}
					else {  // jest
						// The existing model is reused, so this row's roles are added to it and
						// the freshly built instance is dropped.
						personModel = personModelList.get(personIndex);
					}	
					
					
					// Role ids 1 and 2 map to localized labels, and other ids use the role table's
					// description. A row with only a session link has a null role id and adds
					// nothing here.
					if (!result.isNull(6)) {
						if (result.getInt(6)==1) {
						   personModel.addRole(ctx.getResources().getString(R.string.event_description_label_author));
						} else {
							if (result.getInt(6)==2) {
								personModel.addRole(ctx.getResources().getString(R.string.event_description_label_speaker));
							} else {
								if (!result.isNull(7)) {
								  personModel.addRole(result.getString(7));
								}
							}
						}
					}
	    			
					// Any session link adds the literal label "Chair"; the set keeps one copy
					// however many sessions there are.
					if (!result.isNull(8))
					   personModel.addRole("Chair");
					
					if (addNewContactInfo) {
					    personModelList.add(personIndex, personModel);
					}
				
					if (!result.moveToNext())
						break;
				}
			}
			Log.d(TAG, "Got " + personModelList.size() + " people ");
			result.close();
		}
		return personModelList;

	}

	/**
	 * Loads all contact fields for one contact info id. If several persons share that contact,
	 * only the first row is used; returns null when none match.
	 */
	public static SpeakerModel getSpeakerInfo(Context ctx, int	contactId, SQLiteDatabase db) {		
		
		SpeakerModel speakerInfo = null;
		Cursor result = null;
		String[] args = new String[1];
		args[0] = String.valueOf(contactId);

		String selectQuery = "select p.contactinfo_id,  i.image_location, ci.name, ci.familyname, "
					+"ci.email, ci.phone, ci.link "
				
					+"from person p "
					+"left outer join contactinfo ci on (p.contactinfo_id = ci.id) "
					+ "left outer join image_data i on (p.photo_id = i.id) "
					
					+"where ci.id = ?";

		Log.d(TAG, "QUERY = " + selectQuery);
		result = db.rawQuery(selectQuery, args);

		if (result.getCount() > 0) {
			
			result.moveToFirst();
			speakerInfo = new SpeakerModel(result
				.getInt(0), result.getString(2), result
				.getString(3), result.getString(1), result.getString(4),
				result.getString(5), result.getString(6));
			
		}
		result.close();
		return speakerInfo;

	}
	
	/**
	 * Reads email, phone and link straight from the contact table, passed in that order to the
	 * model; returns null when the id is absent.
	 */
	public static SimpleContactModel getContactInfo(Context ctx,
			int contactId, SQLiteDatabase db) {
		
		Cursor result = null;
		String selectQuery = "";
		String[] args = new String[1];
		args[0] = String.valueOf(contactId);

		selectQuery = "select email, phone, link from contactinfo where id = ? ";

		Log.d(TAG, "QUERY = " + selectQuery);
		result = db.rawQuery(selectQuery, args);

		SimpleContactModel model = null;
		
		if (result.getCount() == 0) {
			result.close();
		} else {
			result.moveToFirst();			
			model = new SimpleContactModel(result.getString(0), result
					.getString(1), result.getString(2));
			result.close();
		}
		return model;

	}
	
		
	
}
