/*
 * Reads the sessions running at a given local time from the SQLite agenda tables, limited to a set
 * of conferences, and builds CurrentSession objects for them. Each list method runs one main query
 * for the matching sessions and calls getSessionPlace for each row while walking that cursor. It
 * then runs further queries per session to fill in speakers and tracks. getCurrentSessions yields
 * one entry per session and conference pair, carrying that conference's id and name.
 * getCurrentSessions2 yields each session once and joins the names of all its conferences.
 */
package pl.bramevex.myconf.current.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.user.settings.UserConference;

public class CurrentActivityProvider {

	private static final String TAG = "CurrentActivityProvider";
	
	/**
	 * Return list of current sessions
	 */
	public static ArrayList<CurrentSession> getCurrentSessions(Context ctx, ArrayList<UserConference> conferenceIds, 
			String localTime, SQLiteDatabase db) {
		// When the main query finds no rows the method returns null rather than an empty list, so
		// callers must check for null.
		ArrayList<CurrentSession> currentSessions = new ArrayList<CurrentSession>();		
		// The single bind slot first holds the local time and is later overwritten with each
		// session id, so the same array feeds every follow-up query.
		String[] args = new String[] {localTime};
		
		// Conference ids are spliced into the SQL text rather than bound; for ids 3 and 7 the loop
		// yields "3, 7", skipping the separator after the last element.
		String confIds = "";
		for(int i = 0; i < conferenceIds.size(); i++)
		{
			confIds += String.valueOf(conferenceIds.get(i).getConferenceId());
			
			if(i != conferenceIds.size()-1)
				confIds += ", ";
		}
		
		// localTime is normalised by strftime to 'YYYY-MM-DD HH:MM:SS' and compared as text with
		// start_time and end_time, so both columns must use that layout; between includes both
		// ends. Without distinct, a session on the agendas of two listed conferences comes back as
		// two rows.
		String selectQuery = "select s.id, c.id, s.name, ce.name, s.start_time, s.end_time " +
							 "from tsession s join agenda a on (s.id = a.session_id) "
						   + "join conference c on (c.id = a.conference_id) "
						   + "left outer join cedescription ce on (c.cedescription_id = ce.id) "
						   + "where strftime('%Y-%m-%d %H:%M:%S', ?) between s.start_time and s.end_time "
						   + "and c.id in (" + confIds +")";		
		Log.d(TAG, "QUERY = " + selectQuery);				
		Cursor result = db.rawQuery(selectQuery, args);				
		if (result.getCount() == 0) {
			result.close();
			currentSessions = null;
		}
		else {			
	    	if (result.getCount() != 0) {
	    		result.moveToFirst();	    		
	    		while (!result.isAfterLast()) {	    			
	    			// Column 0 is the session id and column 1 the conference id; the place is read
	    			// by a second query while this cursor is still open, and empty speaker and
	    			// track lists are created so the loops below can add to them.
	    			currentSessions.add(new CurrentSession(result.getInt(0), result.getInt(1), result.getString(2), 
	    					result.getString(3), result.getString(4), result.getString(5),
	    					getSessionPlace(ctx, result.getInt(0), db), new ArrayList<PersonModel>(), new ArrayList<TrackModel>()));				    			
	    			if (!result.moveToNext())	    				
	    				break;	    				    			
	    		}	    		
	    	}	    	
	    	Log.d(TAG, "Got " + currentSessions.size() + " current sessions ");	    	
	    	result.close();
			// Speakers are found by going from session_person to person to contactinfo for first
			// and family name.
			selectQuery = "select ci.name, ci.familyname from contactinfo ci"
					+ " join person p on (ci.id = p.contactinfo_id)"
					+ " join session_person sp on (sp.person_id = p.id)"
					+ " where sp.session_id = ? ";
			String selectQuery2 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) where st.session_id = ? ";
			
			for(CurrentSession simpleSessionModel : currentSessions)
			{
				args[0] = String.valueOf(simpleSessionModel.getSessionId());
				Log.d(TAG, "QUERY 2 = " + selectQuery);	
				result = db.rawQuery(selectQuery, args);				
				if (result.getCount() == 0) {
					result.close();;
					// A session with no speakers ends up with a null list rather than the empty
					// one created above; tracks are handled the same way below.
					simpleSessionModel.setSessionPersons(null);
				}
		    	if (result.getCount() != 0) {
		    		result.moveToFirst();	    		
		    		while (!result.isAfterLast()) {
		    			    			
		    			simpleSessionModel.getSessionPersons().add(new PersonModel(result.getString(0), result.getString(1)));
		    			
		    			if (!result.moveToNext())
		    				break;						    			
		    		}	    		
		    	}
				result.close();
				
				Log.d(TAG, "QUERY 2 = " + selectQuery2);
				result = db.rawQuery(selectQuery2, args);
				if (result.getCount() == 0) {
					result.close();
					simpleSessionModel.setTrackList(null);
				}
		    	if (result.getCount() != 0) {
		    		result.moveToFirst();	    		
		    		while (!result.isAfterLast()) {
		    			    			
		    			simpleSessionModel.getTrackList().add(new TrackModel(result.getInt(0), result.getString(1)));
		    			
		    			if (!result.moveToNext())
		    				break;						    			
		    		}	    		
		    	}
		    	result.close();
			}
	    }
	    
	    return currentSessions;
	}		
		
	/**
	 * Return list of current sessions
	 */
	public static ArrayList<CurrentSession> getCurrentSessions2(Context ctx, ArrayList<UserConference> conferenceIds, 
			String localTime, SQLiteDatabase db) {
		// As in getCurrentSessions, a main query with no rows makes the method return null instead
		// of an empty list.
		ArrayList<CurrentSession> currentSessions = new ArrayList<CurrentSession>();		
		String[] args = new String[] {localTime};
		
		String confIds = "";
		for(int i = 0; i < conferenceIds.size(); i++)
		{
			confIds += String.valueOf(conferenceIds.get(i).getConferenceId());
			
			if(i != conferenceIds.size()-1)
				confIds += ", ";
		}
		
		// distinct over session columns only collapses a session shared by several listed
		// conferences into one row; its conference names are gathered later per session.
		String selectQuery = "select distinct s.id, s.name, s.start_time, s.end_time " +
						 	 "from tsession s join agenda a on (s.id = a.session_id) "
						 	 + "join conference c on (c.id = a.conference_id) "							
						 	 + "where strftime('%Y-%m-%d %H:%M:%S', ?) between s.start_time and s.end_time "
						 	 + "and c.id in (" + confIds +")";
		Log.d(TAG, "QUERY = " + selectQuery);				
		Cursor result = db.rawQuery(selectQuery, args);				
		if (result.getCount() == 0) {			
			result.close();
			currentSessions = null;
		}
		else {						
	    	if (result.getCount() != 0) {
	    		result.moveToFirst();	    		
	    		while (!result.isAfterLast()) {	    			
	    			// The conference id is -1 and the name null here because one session can
	    			// belong to several conferences.
	    			currentSessions.add(new CurrentSession(result.getInt(0), -1, result.getString(1),
	    					null, result.getString(2), result.getString(3),
	    					getSessionPlace(ctx, result.getInt(0), db), new ArrayList<PersonModel>(), new ArrayList<TrackModel>()));				    			
	    			if (!result.moveToNext())	    				
	    				break;	    				    			
	    		}	    		
	    	}	    	
	    	Log.d(TAG, "Got " + currentSessions.size() + " current sessions ");	    	
	    	result.close();
			selectQuery = "select ci.name, ci.familyname from contactinfo ci"
					+ " join person p on (ci.id = p.contactinfo_id)"
					+ " join session_person sp on (sp.person_id = p.id)"
					+ " where sp.session_id = ? ";
			
			String selectQuery2 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) where st.session_id = ? ";
			
			// Finds every conference whose agenda holds the session, not only the ones passed in;
			// the left join keeps conferences without a description row.
			String selectQuery3 = "select ce.name from conference c "
								+ "left outer join cedescription ce on (c.cedescription_id = ce.id) "
								+ "join agenda a on (c.id = a.conference_id) where a.session_id = ? ";
			
			for(CurrentSession simpleSessionModel : currentSessions)
			{
				args[0] = String.valueOf(simpleSessionModel.getSessionId());
				Log.d(TAG, "QUERY 2 = " + selectQuery);	
				result = db.rawQuery(selectQuery, args);				
				if (result.getCount() == 0) {
					simpleSessionModel.setSessionPersons(null);
				}
		    	if (result.getCount() != 0) {
		    		result.moveToFirst();	    		
		    		while (!result.isAfterLast()) {
		    			    			
		    			simpleSessionModel.getSessionPersons().add(new PersonModel(result.getString(0), result.getString(1)));
		    			
		    			if (!result.moveToNext())
		    				break;						    			
		    		}	    		
		    	}
				result.close();
				
				Log.d(TAG, "QUERY 3 = " + selectQuery2);
				result = db.rawQuery(selectQuery2, args);
				if (result.getCount() == 0) {
					result.close();
					simpleSessionModel.setTrackList(null);
				}
		    	if (result.getCount() != 0) {
		    		result.moveToFirst();	    		
		    		while (!result.isAfterLast()) {
		    			    			
		    			simpleSessionModel.getTrackList().add(new TrackModel(result.getInt(0), result.getString(1)));
		    			
		    			if (!result.moveToNext())
		    				break;						    			
		    		}	    		
		    	}
		    	result.close();
		    	// Collect the names of all conferences the session belongs to, comma separated
		    	Log.d(TAG, "QUERY 4 = " + selectQuery3);
				result = db.rawQuery(selectQuery3, args);				
				if (result.getCount() != 0) {
					String conferenceNameTEMP = "";
		    		result.moveToFirst();		    		
		    		while (!result.isAfterLast()) {
		    			    			
		    			conferenceNameTEMP += result.getString(0) + ", ";		    			
		    			
		    			if (!result.moveToNext())
		    				break;						    			
		    		}
		    		
		    		// Each name had ", " appended, so "A" and "B" build "A, B, " and cutting the
		    		// last two characters gives "A, B"; a single empty name gives ", ", which
		    		// fails the length check and leaves the name null.
		    		if(conferenceNameTEMP != null && conferenceNameTEMP.length() > 2)
		    			simpleSessionModel.setConferenceName(conferenceNameTEMP.substring(0, conferenceNameTEMP.length()-2));
		    	}
				
		    	result.close();
			}
	    }
	    
	    return currentSessions;
	}	
	/**
	 * Return place name of current session
	 */
	public static String getSessionPlace(Context ctx, int sessionId, SQLiteDatabase db) {	
		
		// Joins the session to its place via place_id and returns the first row's name, or null
		// when the session is unknown or has no matching place.
		String[] args = new String[] {String.valueOf(sessionId)};

		String selectQuery = "select p.name from tsession s join place p on (s.place_id = p.id) where s.id = ?";
		Log.d(TAG, "QUERY = " + selectQuery);							
		Cursor result = db.rawQuery(selectQuery, args);		
		String s = null;
		if (result.getCount() == 0) {
			result.close();
			s = null;
		}
		else {
	    	result.moveToFirst();
	    	s = result.getString(0);
	    	result.close();
	    }	    
	    return s;
	}	
}
