/*
 * Runs free-text searches over the conference SQLite database and builds result models for
 * sessions, events and people. The session and event searches first fetch one page of matching
 * rows using LIKE patterns, a limit and an offset. They then run three more queries per hit, keyed
 * on its session id, to attach persons, tracks and a joined conference name, and finally sort the
 * page. The people search reads one row per person, role and session and folds these rows into a
 * list kept sorted by binary search, so each contact appears once with all its roles. Every method
 * works on a database the caller has already opened.
 */
package pl.bramevex.myconf.search.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.current.model.CurrentActivityProvider;
import pl.bramevex.myconf.current.model.CurrentEvent;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.speakers.model.PersonSearchModel;
import pl.bramevex.myconf.stand.model.PersonModel;

/**
 * Static helpers only; the log tag is the sole field.
 */
public class SearchActivityProvider {
	
	private final static String TAG = "SearchActivityProvider";

	/**
	 * Sessions
	 */
	public static ArrayList<CurrentSession> searchSessions(Context ctx, int congressId, String text, int from, int limit, SQLiteDatabase db) {
		ArrayList<CurrentSession> currentSessions = new ArrayList<CurrentSession>();
		// The text is wrapped in % wildcards and bound as a parameter, so "gen" matches any name,
		// description or abstract containing it; SQLite's LIKE ignores ASCII case by default.
		String search = "%"+text+"%";
		// The order follows the placeholders: three search patterns, then the congress id.
		String [] argsSearch = new String []{ search, search, search, String.valueOf(congressId) };
		// Reused below as the single bound argument of the per-session queries; its one slot is
		// overwritten with each session id before use.
		String [] args = new String []{ String.valueOf(congressId) };
		// distinct removes repeats when a session sits in several agenda rows; limit and offset
		// select the page, e.g. from 20 and limit 10 return matches 21 to 30 in start time order.
		String selectQuery = "select distinct s.id, s.name, s.start_time, s.end_time from tsession s join agenda a on (s.id = a.session_id) join conference c on (c.id = a.conference_id) where (s.name like ? or s.description like ? or s.abstract like ?) and c.congress_id = ? order by s.start_time limit "+ limit +" offset "+ from;
		Log.d(TAG, "QUERY = "+selectQuery);
		
		Cursor result = db.rawQuery(selectQuery, argsSearch);
		
		if (result.getCount() == 0) {
			result.close();
		}
		if (result.getCount() != 0) {
			result.moveToFirst();
			while (!result.isAfterLast()) {
				// Each session starts with empty person and track lists that the loop below fills,
				// and its place is looked up separately through CurrentActivityProvider.
				currentSessions.add(new CurrentSession(result.getInt(0), -1, result.getString(1), null, result.getString(2), result.getString(3), CurrentActivityProvider.getSessionPlace(ctx, result.getInt(0), db), new ArrayList<PersonModel>(), new ArrayList<TrackModel>()));
				if (!result.moveToNext()) break;
			}
		}
		Log.d(TAG, "Got "+currentSessions.size()+" current sessions ");
		result.close();
		
		// All three follow-up queries take one argument, the session id.
		selectQuery = "select ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ";
		String selectQuery2 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) where st.session_id = ? ";
		String selectQuery3 = "select ce.name from conference c left outer join cedescription ce on (c.cedescription_id = ce.id) join agenda a on (c.id = a.conference_id) where a.session_id = ? ";
		
		// One round of three queries per found session, so a page of n sessions costs 3n further
		// queries.
		for (CurrentSession simpleSessionModel:currentSessions) {
			args[0] = String.valueOf(simpleSessionModel.getSessionId());
			Log.d(TAG, "QUERY 2 = "+selectQuery);
			result = db.rawQuery(selectQuery, args);
			if (result.getCount() == 0) {
				result.close();
				// A session with no persons ends up with a null person list rather than an empty
				// one, so readers must check for null.
				simpleSessionModel.setSessionPersons(null);
			}
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (!result.isAfterLast()) {
					simpleSessionModel.getSessionPersons().add(new PersonModel( result.getString(0),  result.getString(1) ));
					if (!result.moveToNext()) break;
				}
			}
			result.close();
			
			Log.d(TAG, "QUERY 3 = "+selectQuery2);
			result = db.rawQuery(selectQuery2, args);
			if (result.getCount() == 0) {
				result.close();
				// Likewise, the track list is null when the session has no track.
				simpleSessionModel.setTrackList(null);
			}
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (!result.isAfterLast()) {
					simpleSessionModel.getTrackList().add(new TrackModel( result.getInt(0),  result.getString(1) ));
					if (!result.moveToNext()) break;
				}
			}
			result.close();
			
			Log.d(TAG, "QUERY 4 = "+selectQuery3);
			result = db.rawQuery(selectQuery3, args);
			if (result.getCount() != 0) {
				String conferenceNameTEMP = "";
				result.moveToFirst();
				while (!result.isAfterLast()) {
					// Names are collected as "A, B, " and the trailing separator is cut below,
					// giving "A, B"; with no rows the conference name is left unset.
					conferenceNameTEMP = conferenceNameTEMP + result.getString(0)+", ";
					if (!result.moveToNext()) break;
				}
				if (conferenceNameTEMP!=null && conferenceNameTEMP.length()>2)
					simpleSessionModel.setConferenceName(conferenceNameTEMP.substring(0, conferenceNameTEMP.length()-2));
			}
			result.close();
		}

		// Re-sorts only this page by CurrentSession's own ordering, not the whole result set.
		if (currentSessions!=null) Collections.sort(currentSessions);
		
		return currentSessions;
	}
	
	
	/**
	 * Events
	 */
	public static ArrayList<CurrentEvent> searchEvents(Context ctx, int congressId, String text, int from, int limit, SQLiteDatabase db) {
		ArrayList<CurrentEvent> currentSessions = new ArrayList<CurrentEvent>();
		String search = "%"+text+"%";
		// Two patterns, for title and abstract, then the congress id.
		String [] argsSearch = new String []{ search, search, String.valueOf(congressId) };
		String [] args = new String []{ String.valueOf(congressId) };
		// Each event row also carries its session's times so that missing event times can be
		// filled in; distinct drops repeats caused by several agenda rows.
		String selectQuery = "select distinct e.id, s.id, e.title, e.start_time, e.end_time, s.start_time, s.end_time from event e join tsession s on (e.session_id = s.id) join agenda a on (s.id = a.session_id) join conference c on (c.id = a.conference_id) where (e.title like ? or e.abstract like ?) and c.congress_id = ? order by e.start_time, s.start_time limit "+ limit +" offset "+ from;
		Log.d(TAG, "QUERY = "+selectQuery);
		
		Cursor result = db.rawQuery(selectQuery, argsSearch);
		
		if (result.getCount() == 0) {
			result.close();
		}
		if (result.getCount() != 0) {
			result.moveToFirst();
			while (!result.isAfterLast()) {
				String event_startTime = result.getString(3);
				String event_endTime = result.getString(4);
				String session_startTime = result.getString(5);
				String session_endTime = result.getString(6);
				// An event without its own times inherits the session's, e.g. a null end time
				// becomes the session end time.
				if (event_startTime == null) event_startTime = session_startTime;
				if (event_endTime == null) event_endTime = session_endTime;
				
				// The place is looked up by the session id in column 1, not by the event id.
				currentSessions.add(new CurrentEvent(result.getInt(0), result.getInt(1), -1, result.getString(2), null, event_startTime, event_endTime, CurrentActivityProvider.getSessionPlace(ctx, result.getInt(1), db), new ArrayList<PersonModel>(), new ArrayList<TrackModel>()));
				if (!result.moveToNext()) break;
			}
		}
		result.close();
		
		selectQuery = "select ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ";
		String selectQuery2 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) where st.session_id = ? ";
		String selectQuery3 = "select ce.name from conference c left outer join cedescription ce on (c.cedescription_id = ce.id) join agenda a on (c.id = a.conference_id) where a.session_id = ? ";
		
		// Each CurrentEvent is iterated as a CurrentSession, so the person, track and conference
		// lookups match those in searchSessions and are keyed by each event's getSessionId.
		for (CurrentSession simpleSessionModel:currentSessions) {
			args[0] = String.valueOf(simpleSessionModel.getSessionId());
			Log.d(TAG, "QUERY 2 = "+selectQuery);
			result = db.rawQuery(selectQuery, args);
			if (result.getCount() == 0) {
				result.close();
				simpleSessionModel.setSessionPersons(null);
			}
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (!result.isAfterLast()) {
					simpleSessionModel.getSessionPersons().add(new PersonModel( result.getString(0),  result.getString(1) ));
					if (!result.moveToNext()) break;
				}
			}
			result.close();
			
			Log.d(TAG, "QUERY 3 = "+selectQuery2);
			result = db.rawQuery(selectQuery2, args);
			if (result.getCount() == 0) {
				result.close();
				simpleSessionModel.setTrackList(null);
			}
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (!result.isAfterLast()) {
					simpleSessionModel.getTrackList().add(new TrackModel( result.getInt(0),  result.getString(1) ));
					if (!result.moveToNext()) break;
				}
			}
			result.close();
			
			Log.d(TAG, "QUERY 4 = "+selectQuery3);
			result = db.rawQuery(selectQuery3, args);
			if (result.getCount() != 0) {
				String conferenceNameTEMP = "";
				result.moveToFirst();
				while (!result.isAfterLast()) {
					conferenceNameTEMP = conferenceNameTEMP + result.getString(0)+", ";
					if (!result.moveToNext()) break;
				}
				if (conferenceNameTEMP!=null && conferenceNameTEMP.length()>2)
					simpleSessionModel.setConferenceName(conferenceNameTEMP.substring(0, conferenceNameTEMP.length()-2));
			}
			result.close();
		}

		if (currentSessions!=null) Collections.sort(currentSessions);
		
		return currentSessions;
	}

	
	/**
	 * People contact info
	 */
	public static ArrayList<PersonSearchModel> getPeople(Context ctx, SQLiteDatabase db, String text) {
		ArrayList<PersonSearchModel> personModelList = new ArrayList<PersonSearchModel>();	
		String search = "%"+text+"%";
		// There is only one placeholder: the pattern is matched against the combined colstosearch
		// column.
		String [] argsSearch = new String []{ search };
		
		// Only persons linked to an event or a session. Rows repeat per role and per session and
		// are merged below. In SQLite, || with a null operand yields null, so a null name or family
		// name keeps that person from matching.
		String selectQuery = "select p.contactinfo_id,  i.image_location, ci.name, ci.familyname, ci.phone, ci.link, pr.id, pr.description, sp.session_id, ci.name||' '||ci.familyname||' '||ifnull(ci.phone,'') as colstosearch from contactinfo ci join person p on (ci.id = p.contactinfo_id) left outer join event_person ep on (ep.person_id = p.id) left outer join personrole pr on (pr.id = ep.personrole_id) left outer join image_data i on (p.photo_id = i.id) left outer join session_person sp on (p.id = sp.person_id) where (ep.event_id is not null or sp.session_id is not null) and colstosearch like ? order by ci.familyname asc";
		Log.d(TAG, "QUERY = "+selectQuery);
		
		Cursor result = db.rawQuery(selectQuery, argsSearch);
		if (result.getCount() == 0) {
			result.close();
			// No match yields null rather than an empty list.
			personModelList = null;
		} else {
			if (result.getCount() != 0) {
				result.moveToFirst();
				while (!result.isAfterLast()) {
					String name, familyname;
					if (result.getString(2) != null)
						name = result.getString(2).trim();
				    else name = "";
					if (result.getString(3) != null)
						familyname = result.getString(3).trim();
				    else familyname = "";
				    String phone = result.getString(4);
				    if (phone != null) {
				    	if (phone!= null && phone.length() > 0) {
					    	// Only the part of the phone text before the first "<br />" is kept,
					    	// e.g. "123<br />456" becomes "123".
					    	int index = phone.indexOf("<br />");
					    	if (index > -1) phone = phone.substring(0, index);
					    }
				    }
				    boolean addNewContactInfo = false;
					PersonSearchModel personModel = new PersonSearchModel(result.getInt(0), name, familyname, result.getString(1), null, phone, result.getString(5));
					// The list stays sorted by CompPeople, so a repeated person row is found here
					// and merged instead of being added again.
					int personIndex = Collections.binarySearch(personModelList, personModel, new PersonSearchModel.CompPeople());
					if (personIndex < 0) {
						// A miss returns minus the insertion point minus one; e.g. -3 gives
						// Math.abs(-3 + 1) = 2, the slot that keeps the list in order.
						personIndex = Math.abs(personIndex + 1);
						addNewContactInfo = true;
					} else {
						personModel = personModelList.get(personIndex);
					}
					// Role id 1 maps to the localized author label and 2 to the speaker label; any
					// other id uses the role description if it is present.
					if (!result.isNull(6)) {
						if (result.getInt(6) == 1)
							personModel.addRole(ctx.getResources().getString(R.string.event_description_label_author));
						else if (result.getInt(6) == 2)
							personModel.addRole(ctx.getResources().getString(R.string.event_description_label_speaker));
						else if (!result.isNull(7))
							personModel.addRole(result.getString(7));
					}
					// A non-null session id means the row came from session_person, and such a row
					// is labelled Chair.
					if (!result.isNull(8)) {
						personModel.addRole("Chair");
					}
					if (addNewContactInfo) {
						// The new model is inserted only after this row's roles have been added to
						// it.
						personModelList.add(personIndex, personModel);
					}
					if (!result.moveToNext()) break;
				}
			}
			Log.d(TAG, "Got "+personModelList.size()+" people ");
			result.close();
		}
	    
		return personModelList;
	}
	
}
