/*
 * Reads the conference agenda from a local SQLite schema and turns rows into model objects for the
 * agenda screens. Every method is static and takes an open SQLiteDatabase from the caller; none of
 * them closes that database. Each method runs one or more raw SELECTs and walks the resulting
 * cursors. Navigation goes from the days of a congress (getDays) to the conferences held on a
 * chosen day, then the sessions of one conference on that day, then the events of a session, and
 * finally the detail of one event. Helpers cover people, video streams and conference contacts.
 * The list methods return null, not an empty list, when their first query finds no rows, so
 * callers must check for null.
 */
package pl.bramevex.myconf.agenda.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.user.settings.UserConference;

/**
 * Holds no instance state and caches nothing, so every call queries the database passed in afresh.
 */
public class AgendaActivityProvider{
	/**
	 * Tag used for every debug log line written here, including the full SQL text of most queries.
	 */
	private final static String TAG = "AgendaActivityProvider";

	
	
	/**
	 * Returns the people linked to session id through session_person, each built from contactinfo
	 * id, name and family name, or null when the session has none. The cursor is walked by calling
	 * moveToFirst and then checking isAfterLast before each row, with an extra break when
	 * moveToNext fails; every reader below uses this same loop shape.
	 */
	@SuppressWarnings("unused")
	public static List<PersonModel> getChairs(Context context, int id, final SQLiteDatabase db){

			List<PersonModel> chairmansList = null;
			Cursor database_data = null;
			String[] sqlArgs = new String[1]; 
			sqlArgs[0] = String.valueOf(id);

			String query = "" +
					"select " + 
						"ci.id, " +
						"ci.name, " +
						"ci.familyname " +
					"from " +
						"contactinfo ci " +
						"join person p on (ci.id = p.contactinfo_id) " +
						"join session_person sp on (sp.person_id = p.id) " +
					"where sp.session_id = ?";

			Log.d(TAG,"QUERY 1 = "+query);
			database_data = db.rawQuery(query, sqlArgs);
			if(database_data.getCount() == 0){
				database_data.close();
				chairmansList = null;
			}else{
				if(database_data.getCount() != 0){
					chairmansList = new ArrayList<PersonModel>();
						database_data.moveToFirst();
						while(database_data.isAfterLast() == false){
							PersonModel chairmanss = new PersonModel(
									database_data.getInt(0), 
									database_data.getString(1), 
									database_data.getString(2));
							chairmansList.add(chairmanss);
							if(!database_data.moveToNext())break;
						}
					}
				database_data.close();
			}
			return chairmansList;
	}


	/**
	 * Looks up the video links attached to event id. The join to event_videostream has no ON
	 * clause, and the WHERE condition pairs the rows instead, so it acts as an inner join and only
	 * streams linked to this event come back. Returns null when the event has none.
	 */
	@SuppressWarnings("unused")
	public static List<Videostream> getStreams(Context context, int id, final SQLiteDatabase db){

		List<Videostream> streamsList = null;
		Cursor database_data = null;
		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		String query = "" +
				"select " + 
					"v.id, " +
					"v.videolink " +
				"from " +
					"videostream v " +
					"join event_videostream ev " +
				"where " +
					"v.id = ev.videostream_id " +
				"and " +
					"ev.event_id = ?";

		Log.d(TAG,"QUERY 1 = "+query);
		database_data = db.rawQuery(query, sqlArgs);
		if(database_data.getCount() == 0){
			database_data.close();
			streamsList = null;
		}else{
			if(database_data.getCount() != 0){
				streamsList = new ArrayList<Videostream>();
					database_data.moveToFirst();
					while(database_data.isAfterLast() == false){
						Videostream streamss = new Videostream(
								database_data.getInt(0), 
								database_data.getString(1));
						streamsList.add(streamss);
						if(!database_data.moveToNext())break;
					}
				}
			database_data.close();
		}
		return streamsList;
	}


	/**
	 * Works the same way as getStreams, but is keyed by a session id through session_videostream.
	 */
	@SuppressWarnings("unused")
	public static List<Videostream> getStreamsForSession(Context context, int id, final SQLiteDatabase db){

		List<Videostream> streamsList = null;
		Cursor database_data = null;
		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		String query = "" +
				"select " + 
					"v.id, " +
					"v.videolink " +
				"from videostream v join session_videostream sv " +
		    	"where v.id = sv.videostream_id " +
					"and sv.session_id = ?";

		Log.d(TAG,"QUERY 1 = "+query);
		database_data = db.rawQuery(query, sqlArgs);
		if(database_data.getCount() == 0){
			database_data.close();
			streamsList = null;
		}else{
			if(database_data.getCount() != 0){
				streamsList = new ArrayList<Videostream>();
					database_data.moveToFirst();
					while(database_data.isAfterLast() == false){
						Videostream streamss = new Videostream(
								database_data.getInt(0), 
								database_data.getString(1));
						streamsList.add(streamss);
						if(!database_data.moveToNext())break;
					}
				}
			database_data.close();
		}
		return streamsList;
	}


	/**
	 * Lists the distinct calendar days on which agenda sessions of the user's chosen conferences
	 * in congress id start, as yyyy-MM-dd strings produced by SQLite date(), sorted ascending.
	 * Only start_time is used, so a session that runs past midnight adds only its first day.
	 * Returns null when nothing matches.
	 */
	public static ArrayList<String> getDays(Context context, int id, ArrayList<UserConference> userConferenceList, final SQLiteDatabase db){
		ArrayList<String> daysList = new ArrayList<String>();
		Cursor dataBase_data;


		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		// conferences
		String conferences_ids = "";
		// Builds the IN list by hand from the user's conference ids; for example, ids 3 and 7 give
		// "3, 7". Only the congress id is a bound parameter, and this list is written into the SQL
		// text.
		for(int i=0; i<userConferenceList.size(); i++){
			conferences_ids = conferences_ids + String.valueOf(userConferenceList.get(i).getConferenceId());

			if(i != userConferenceList.size()-1){
				conferences_ids = conferences_ids + ", ";
			}		
		}

		// The inner select keeps conferences that belong to the congress and are also in the
		// user's list. DISTINCT turns several sessions on one day into a single entry.
		String query = "" +
				"select " +
					"distinct date(s.start_time) as date " +
				"from " +
					"tsession s " +
					"join agenda a on (s.id = a.session_id) " +
		     	"where " +
					"conference_id " +
				"in " +
					"(select id from conference where congress_id = ? and id in ("+conferences_ids+")) " +
				"order by date asc ";

		
		Log.d(TAG,"QUERY 1 = "+query);
		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			dataBase_data.close();
			daysList = null;
		}else{
			if(dataBase_data.getCount() != 0){
					dataBase_data.moveToFirst();
					while(dataBase_data.isAfterLast() == false){

						daysList.add(dataBase_data.getString(0));

						if(!dataBase_data.moveToNext())break;
					}
				}
			Log.d(TAG,"Got "+daysList.size()+" unique days of congress "+id);
			dataBase_data.close();
		}
		return daysList;
	}

	/**
	 * Returns the user's conferences of congress id whose agenda covers date, given as yyyy-MM-dd.
	 * The first query picks the candidate conferences. Then, for each one, a second query finds
	 * the date of its earliest session start and its latest session end, and the conference is
	 * kept when date falls inside that span. Returns null when there is no candidate, but an empty
	 * list when candidates exist and none falls on that day.
	 */
	public static ArrayList<SimpleConfModel> getConferencesOfDay(Context context, int id, String date, ArrayList<UserConference> userConferenceList, final SQLiteDatabase db){
		ArrayList<SimpleConfModel> conferenceList = new ArrayList<SimpleConfModel>();
		Cursor dataBase_data;

		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		// conferences
		String conferences_ids = "";
		// Builds the same hand-made IN list as getDays, with ids separated by ", ".
		for(int i=0; i<userConferenceList.size(); i++){
			conferences_ids = conferences_ids + String.valueOf(userConferenceList.get(i).getConferenceId());

			if(i != userConferenceList.size()-1){
				conferences_ids = conferences_ids + ", ";
			}		
		}

		// The left join keeps a conference that has no cedescription row; its name then comes back
		// null.
		String query = "" +
				"select " +
					"conf.id, " +
					"ce.name " +
				"from " +
					"conference conf " +
					"left outer join cedescription ce on (conf.cedescription_id = ce.id) " +
				"where " +
					"congress_id = ? " +
					"and conf.id in ( "+conferences_ids+" )";

		Log.d(TAG,"QUERY 1 = "+query);
		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			dataBase_data.close();
			conferenceList = null;
		}else{
			// Parses only the date part, which is what SQLite date() returns, so times of day
			// never affect the comparison.
			SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd"); 
			if(dataBase_data.getCount() != 0){
				dataBase_data.moveToFirst();
				
				while(dataBase_data.isAfterLast() == false){
					
					// Only the outer span counts: a conference with sessions on the first and
					// third days of a range is also treated as held on the second day.
					query = "" +
							"select date(min(s.start_time)), date(max(s.end_time)) " +
					     	"from tsession s join agenda a on (s.id = a.session_id) " +
					    	"where a.conference_id = ?";
					
					Log.d(TAG,"QUERY 2 = "+query);
					// sqlArgs is reused here. The outer query has already run with the congress
					// id, so its single slot can now carry the current conference id.
					sqlArgs[0] = String.valueOf(dataBase_data.getInt(0));
					Cursor dataBase_data2 = db.rawQuery(query, sqlArgs);
					// An aggregate without GROUP BY always yields one row, so this branch runs
					// even for a conference with no sessions. In that case min and max are null
					// and the parse below fails.
					if(dataBase_data2.getCount() != 0){
						dataBase_data2.moveToFirst();
						
						// Any failure, including a null or malformed date, is printed and skips
						// only this conference; the loop goes on to the next one.
						try{
							Date startDate = dateFormater.parse(dataBase_data2.getString(0)); 
							Date endDate = dateFormater.parse(dataBase_data2.getString(1)); 
							Date expectedDate = dateFormater.parse(date);
							// The test is inclusive, start <= date <= end. For sessions spanning
							// three days, a request for any of the three keeps the conference, and
							// a request for the day after the last does not.
							if(startDate.compareTo(expectedDate) <= 0 && endDate.compareTo(expectedDate) >= 0){
								// tutaj mamy conferencje z tego dnia
								conferenceList.add(new SimpleConfModel(dataBase_data.getInt(0), dataBase_data.getString(1)));
							}
							
						}catch(Exception ex){
							ex.printStackTrace();
						}
						
					}
					// Closed on every pass, so no per-conference cursor stays open while the loop
					// goes on.
					dataBase_data2.close();

					if(!dataBase_data.moveToNext())break;
				}
			}
			Log.d(TAG,"Got "+conferenceList.size()+" conferences at "+date+" and congress: "+id);
			dataBase_data.close();
		}
		return conferenceList;
	}

	/**
	 * Returns the sessions of conference id in congress congressId that run on currentDate, each
	 * with its people and tracks filled in. A session is kept when currentDate lies between the
	 * dates of its start and end, ends included, so a multi-day session shows on every day it
	 * spans. Rows are ordered by start, end, track and name. Returns null when no session matches.
	 */
	public static ArrayList<SimpleSessionModel> getSessionsOfConference(Context context, int id, String currentDate, int congressId, final SQLiteDatabase db){
		ArrayList<SimpleSessionModel> sessionsList = new ArrayList<SimpleSessionModel>();
		Cursor dataBase_data;

		// Values must follow the order of the ? markers: congress id first, then the date. The
		// conference id is written into the SQL text instead of being bound.
		String[] sqlArgs = new String[2]; 
		sqlArgs[0] = String.valueOf(congressId);
		sqlArgs[1] = currentDate;
		// DISTINCT over the selected columns keeps one row per session even when session_track
		// gives several tracks, because the track is not selected; that join only feeds the
		// ordering. The left joins keep sessions that have no place or no track.
		String query = ""+
		"SELECT distinct " +
			"s.id, " +
			"s.start_time, " +
			"s.end_time, " +
			"p.name, " +
			"s.name " +
		"from " +
			"tsession s " +
			"left outer join place p on (s.place_id = p.id) " +
			"left outer join session_track st on (s.id=st.session_id) " +
		"where " +
			"s.id in " +
			"(select a.session_id " +
				"from conference c " +
				"join agenda a on (c.id = a.conference_id) " +
				"where c.id = "+id+" and c.congress_id = ?) " +
		"and " +
			"strftime('%Y-%m-%d', ?) " +
			"between date(s.start_time) and date(s.end_time) " +
		"order " +
			"by s.start_time, s.end_time, st.track_id, s.name" ;



		Log.d(TAG,"QUERY 1 = "+query);
		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			dataBase_data.close();
			sessionsList = null;
		}else{
			if(dataBase_data.getCount() != 0){
				dataBase_data.moveToFirst();
				while(dataBase_data.isAfterLast() == false){

					// The person and track lists start empty and are filled by the per-session
					// queries below.
					SimpleSessionModel simpleSession = new SimpleSessionModel(
							dataBase_data.getInt(0), 
							dataBase_data.getString(1), 
							dataBase_data.getString(2), 
							new ArrayList<PersonModel>(), 
							dataBase_data.getString(3),
							new ArrayList<TrackModel>(),
							dataBase_data.getString(4));
					sessionsList.add(simpleSession);
					if(!dataBase_data.moveToNext())break;
				}
			}
			Log.d(TAG,"Got "+sessionsList.size()+" sessions");
			dataBase_data.close();


			// Second phase: for each session collected above, query2 fetches its people and query3
			// its tracks, both bound to the session id. The results are appended through the
			// model's getters.
			String query2 = ""+
			"select " +
				"ci.id, " +
				"ci.name, " +
				"ci.familyname " +
			"from " +
				"contactinfo ci " +
				"join person p on (ci.id = p.contactinfo_id) " +
				"join session_person sp on (sp.person_id = p.id) " +
			"where " +
				"sp.session_id = ? " ;
			String query3 = 
			"select " +
				"t.id, " +
				"t.description " +
			"from " +
				"track t " +
				"join session_track st on (t.id = st.track_id) " +
			"where " +
				"st.session_id = ? " ;

			// Runs two extra queries per session, so a day with n sessions costs 2n more round
			// trips.
			for(SimpleSessionModel simpleSessionModel : sessionsList){

				String[] sqlArgs2 = new String[1]; 
				sqlArgs2[0] = String.valueOf(simpleSessionModel.getId());

				Log.d(TAG,"QUERY 2 = "+query2);
				dataBase_data = db.rawQuery(query2, sqlArgs2);
				if(dataBase_data.getCount() == 0){
					dataBase_data.close();
					simpleSessionModel.setSessionPersons(null);
				}
				if(dataBase_data.getCount() != 0){
						dataBase_data.moveToFirst();
						while(dataBase_data.isAfterLast() == false){
							simpleSessionModel.getSessionPersons().add(new PersonModel(dataBase_data.getInt(0), dataBase_data.getString(1), dataBase_data.getString(2)));
							if(!dataBase_data.moveToNext())break;
						}
					}
				dataBase_data.close();


				Log.d(TAG,"QUERY 2 = "+query3);
				dataBase_data = db.rawQuery(query3, sqlArgs2);
				if(dataBase_data.getCount() == 0){
					dataBase_data.close();
					simpleSessionModel.setTracksList(null);
				}
				if(dataBase_data.getCount() != 0){
						dataBase_data.moveToFirst();
						while(dataBase_data.isAfterLast() == false){
							simpleSessionModel.getTracksList().add(new TrackModel(dataBase_data.getInt(0), dataBase_data.getString(1)));
							if(!dataBase_data.moveToNext())break;
						}
					}
				dataBase_data.close();
			}
			dataBase_data.close();
		}
		return sessionsList;
	}

	/**
	 * Variant of getSessionsOfConference that also keeps only sessions whose name contains text.
	 * People here are built from name and family name only, without contactinfo id, and the
	 * ordering leaves out end_time.
	 */
	public static ArrayList<SimpleSessionModel> getSessionsOfConferenceSearchable(Context context, int id, String currentDate, int congressId, final SQLiteDatabase db, String text){
		ArrayList<SimpleSessionModel> sessionsList = new ArrayList<SimpleSessionModel>();
		Cursor dataBase_data;
		String[] sqlArgs = new String[3]; 

		// Values follow the ? order: congress id, then the LIKE pattern, then the date. Wrapping
		// text in % gives a substring match, so "key" matches "Keynote", since SQLite LIKE ignores
		// ASCII case by default. A % or _ inside text also acts as a wildcard.
		sqlArgs[0] = String.valueOf(congressId);
		// search text is bound as a parameter
		sqlArgs[1] = "%"+text+"%";
		sqlArgs[2] = currentDate;
		String query = ""+
		"SELECT distinct " +
			"s.id, " +
			"s.start_time, " +
			"s.end_time, " +
			"p.name, " +
			"s.name " +
		"from " +
			"tsession s " +
			"left outer join place p on (s.place_id = p.id) " +
			"left outer join session_track st on (s.id=st.session_id) " +
		"where " +
			"s.id in " +
			"(select a.session_id " +
				"from conference c " +
				"join agenda a on (c.id = a.conference_id) " +
				"where c.id = "+id+" and c.congress_id = ?) " +
			"and s.name like ? "+
			"and strftime('%Y-%m-%d', ?) " +
			"between date(s.start_time) and date(s.end_time) " +
		"order " +
			"by s.start_time, st.track_id, s.name" ;


		Log.d(TAG,"QUERY 1 = "+query);
		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			dataBase_data.close();
			sessionsList = null;
		}else{
			if(dataBase_data.getCount() != 0){
				dataBase_data.moveToFirst();
				while(dataBase_data.isAfterLast() == false){

					SimpleSessionModel simpleSession = new SimpleSessionModel(
							dataBase_data.getInt(0), 
							dataBase_data.getString(1), 
							dataBase_data.getString(2), 
							new ArrayList<PersonModel>(), 
							dataBase_data.getString(3),
							new ArrayList<TrackModel>(),
							dataBase_data.getString(4));
					sessionsList.add(simpleSession);
					if(!dataBase_data.moveToNext())break;
				}
			}
			Log.d(TAG,"Got "+sessionsList.size()+" sessions");
			dataBase_data.close();


			// This selects no id, which fits the two-argument PersonModel constructor used below.
			String query2 = ""+
			"select " +
				"ci.name, " +
				"ci.familyname " +
			"from " +
				"contactinfo ci " +
				"join person p on (ci.id = p.contactinfo_id) " +
				"join session_person sp on (sp.person_id = p.id) " +
			"where " +
				"sp.session_id = ? " ;
			String query3 = 
			"select " +
				"t.id, " +
				"t.description " +
			"from " +
				"track t " +
				"join session_track st on (t.id = st.track_id) " +
			"where " +
				"st.session_id = ? " ;

			for(SimpleSessionModel simpleSessionModel : sessionsList){

				String[] sqlArgs2 = new String[1]; 
				sqlArgs2[0] = String.valueOf(simpleSessionModel.getId());

				Log.d(TAG,"QUERY 2 = "+query2);
				dataBase_data = db.rawQuery(query2, sqlArgs2);
				if(dataBase_data.getCount() == 0){
					dataBase_data.close();
					simpleSessionModel.setSessionPersons(null);
				}
				if(dataBase_data.getCount() != 0){
						dataBase_data.moveToFirst();
						while(dataBase_data.isAfterLast() == false){
							simpleSessionModel.getSessionPersons().add(new PersonModel(dataBase_data.getString(0), dataBase_data.getString(1)));
							if(!dataBase_data.moveToNext())break;
						}
					}
				dataBase_data.close();


				Log.d(TAG,"QUERY 2 = "+query3);
				dataBase_data = db.rawQuery(query3, sqlArgs2);
				if(dataBase_data.getCount() == 0){
					dataBase_data.close();
					simpleSessionModel.setTracksList(null);
				}
				if(dataBase_data.getCount() != 0){
					dataBase_data.moveToFirst();
					while(dataBase_data.isAfterLast() == false){
						simpleSessionModel.getTracksList().add(new TrackModel(dataBase_data.getInt(0), dataBase_data.getString(1)));
						if(!dataBase_data.moveToNext())break;
					}
				}
				dataBase_data.close();
			}
			dataBase_data.close();
		}
		return sessionsList;
	}

	/**
	 * Loads the detail of session id. The constructor receives, in order, name, abstract,
	 * description, image path, region coordinates, start, end and place name. Returns null when no
	 * session has that id.
	 */
	public static SessionModel getSessionInfo(Context context, int id, final SQLiteDatabase db){
		Cursor dataBase_data;
		SessionModel session;

		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		// The left-join chain place, region, map, image_data still yields a row when any link is
		// missing; the columns after the gap are then null.
		String query = "" +
		"select " +
			"s.name, " +
			"s.abstract, " +
			"s.description, " +
			"i.image_location, " +
			"r.coordinates, " +
			"s.start_time, " +
			"s.end_time, " +
			"p.name " +
		"from " +
			"tsession s " +
			"left outer join place p on (s.place_id = p.id) " +
			"left outer join region r on (p.region_id = r.id) " +
			"left outer join map m on (r.map_id = m.id) " +
			"left outer join image_data i on (m.image_data_id = i.id) " +
		"where " +
			"s.id = ? " ;

		Log.d(TAG,"QUERY = "+query);
		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			dataBase_data.close();
			session = null;
		}else{
			dataBase_data.moveToFirst();
			session = new SessionModel(
					dataBase_data.getString(0), 
					dataBase_data.getString(1),
					dataBase_data.getString(2), 
					dataBase_data.getString(3), 
					dataBase_data.getString(4), 
					dataBase_data.getString(5), 
					dataBase_data.getString(6), 
					dataBase_data.getString(7));								
			dataBase_data.close();

		}
		return session;
	}

	/**
	 * Returns the events of session id ordered by sort_index, or null when the session has none.
	 */
	public static ArrayList<SimpleEventModel> getEventsOfSession(Context context, int id, final SQLiteDatabase db){
		ArrayList<SimpleEventModel> eventsList = new ArrayList<SimpleEventModel>();
		Cursor dataBase_data;
		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		String query = "" +
		"select " +
			"id, " +
			"start_time, " +
			"end_time, " +
			"title, " +
			"sort_index, "+
			"rating "+
		"from " +
			"event " +
		"where " +
			"session_id = ? " +
		"order " +
			"by sort_index asc"; 


		Log.d(TAG,"QUERY 1 = "+query);
		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			dataBase_data.close();
			eventsList = null;
		}else{
			if(dataBase_data.getCount() != 0){
				dataBase_data.moveToFirst();

				while(dataBase_data.isAfterLast() == false){

					// Each event gets an empty person list, then column 4 (sort_index) as an int
					// and column 5 (rating) as a float.
					eventsList.add(new SimpleEventModel(
							dataBase_data.getInt(0), 
							dataBase_data.getString(1), 
							dataBase_data.getString(2), 
							dataBase_data.getString(3),
							new ArrayList<PersonModel>(),
							dataBase_data.getInt(4),
							dataBase_data.getFloat(5)));
					if(!dataBase_data.moveToNext())break;
				}
			}
			Log.d(TAG,"Got "+eventsList.size()+" events of session: "+id);
			dataBase_data.close();
		}
		return eventsList;
	}
	
	
	/**
	 * Returns events a contact takes part in, sorted by title. id is compared with
	 * person.contactinfo_id, so it is a contactinfo id, not a person id. DISTINCT merges the rows
	 * when the contact is linked to one event more than once, for example in two roles.
	 */
	public static ArrayList<EventModel> getPersonEvents(Context context, int id, final SQLiteDatabase db){
		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		ArrayList<EventModel> eventsList = new ArrayList<EventModel>();

		Cursor dataBase_data;
		String query;
		
		query = 
		"select distinct " +
			"e.id, " +
			"e.start_time, " +
			"e.end_time, " +
			"e.title " +
		"from " +
			"event e " +
			"join event_person ep on (e.id = ep.event_id) " +
			"join person p on (p.id = ep.person_id) " +
		"where " +
			"p.contactinfo_id = ? " +
		"order by " +
			"e.title";
		dataBase_data = db.rawQuery(query, sqlArgs);
		
			if(dataBase_data.getCount() == 0){
				dataBase_data.close();
				eventsList = null;
			}else{
				if(dataBase_data.getCount() != 0){
					dataBase_data.moveToFirst();
					
					while(dataBase_data.isAfterLast() == false){

						// The event id is read as a string, and the last three constructor
						// arguments are null; only id, times and title are filled.
						EventModel event = new EventModel(
								dataBase_data.getString(0), 
								dataBase_data.getString(1), 
								dataBase_data.getString(2), 
								dataBase_data.getString(3), 
								null,
								null, 
								null);
						
						eventsList.add(event);
						if(!dataBase_data.moveToNext())break;
					}
				}
				dataBase_data.close();
			}
		dataBase_data.close();
		return eventsList;
	}	
	

	/**
	 * Returns the sessions a contact is linked to through session_person, keyed by contactinfo id
	 * like getPersonEvents and sorted by name. Only id and name are set. Without DISTINCT, each
	 * matching link row yields its own entry.
	 */
	public static ArrayList<SessionExtendedModel> getPersonSessions(Context context, int id, final SQLiteDatabase db){
		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		ArrayList<SessionExtendedModel> sessionsList = new ArrayList<SessionExtendedModel>();

		Cursor dataBase_data;
		String query;
		
		query = 
		"select " +
			"s.id, " +
			"s.name " +
		"from " +
			"tsession s " +
			"join session_person sp on (s.id = sp.session_id) " +
			"join person p on (sp.person_id = p.id) " +
		"where " +
			"p.contactinfo_id = ? " +
		"order by " +
			"s.name";
		dataBase_data = db.rawQuery(query, sqlArgs);
		
			if(dataBase_data.getCount() == 0){
				dataBase_data.close();
				sessionsList = null;
			}else{
				if(dataBase_data.getCount() != 0){
					dataBase_data.moveToFirst();
					
					while(dataBase_data.isAfterLast() == false){

						SessionExtendedModel session = new SessionExtendedModel(
								dataBase_data.getInt(0), 
								dataBase_data.getString(1), 
								null,
								null, 
								null, 
								null,
								null,
								null,
								null);
						
						sessionsList.add(session);
						if(!dataBase_data.moveToNext())break;
					}
				}
				dataBase_data.close();
			}
		return sessionsList;
	}	
	
	
	/**
	 * Builds one event's detail in three steps: people with personrole_id 2 go into eventSpeakers,
	 * people with personrole_id 1 go into eventAuthors, and then the event row itself is read. All
	 * three queries bind the same event id, so sqlArgs is reused unchanged. Returns null when the
	 * event row is missing, even if people were found.
	 */
	public static EventModel getEventInfo(Context context, int id, final SQLiteDatabase db){
		Cursor dataBase_data;
		EventModel event;
		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		ArrayList<PersonModel> eventSpeakers = new ArrayList<PersonModel>();
		ArrayList<PersonModel> eventAuthors = new ArrayList<PersonModel>();
		String query;

		// Selecting from contactinfo with id IN (...) returns each contact at most once, however
		// many person or event_person rows point to it.
		query = "" +
		"select " +
			"name, " +
			"familyname " +
		"from " +
			"contactinfo " +
		"where " +
			"id in " +
			"( " +
			"select " +
				"contactinfo_id " +
			"from " +
			"person " +
			"where " +
				"id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 2 )" +
			"" +
			")"; 

		Log.d(TAG,"QUERY 1 = "+query);

		dataBase_data = db.rawQuery(query, sqlArgs);
		// A role with no people gives null rather than an empty list, and EventModel receives that
		// null as is.
		if(dataBase_data.getCount() == 0){
			eventSpeakers = null;
		}else{
			if(dataBase_data.getCount() != 0){
				dataBase_data.moveToFirst();
				while(dataBase_data.isAfterLast() == false){
					eventSpeakers.add(new PersonModel(dataBase_data.getString(0), dataBase_data.getString(1)));
					if(!dataBase_data.moveToNext())break;
				}
			}
		}
		dataBase_data.close();
		if(eventSpeakers != null)Log.d(TAG,"Got "+eventSpeakers.size()+" authors of event "+id);
		else Log.d(TAG,"eventSpeakers == null");

		query = "" +
		"select " +
			"name, " +
			"familyname " +
		"from " +
			"contactinfo " +
		"where " +
			"id in " +
			"( " +
				"select " +
					"contactinfo_id " +
				"from " +
					"person " +
				"where " +
					"id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 1 )" +
			")"; 

		Log.d(TAG,"QUERY 1 = "+query);

		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			eventAuthors = null;
		}else{
			if(dataBase_data.getCount() != 0){
				dataBase_data.moveToFirst();
				while(dataBase_data.isAfterLast() == false){
					eventAuthors.add(new PersonModel(dataBase_data.getString(0), dataBase_data.getString(1)));
					if(!dataBase_data.moveToNext())break;
				}
			}
		}
		dataBase_data.close();
		if(eventAuthors != null)Log.d(TAG,"Got "+eventAuthors.size()+" authors of event "+id);
		else Log.d(TAG,"eventAuthors == null");

		query = "" +
		"select " +
			"start_time, " +
			"end_time, " +
			"title, " +
			"abstract " +
		"from " +
			"event " +
		"where " +
			"id = ?";


		Log.d(TAG,"QUERY 3 = "+query);
		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			dataBase_data.close();
			event = null;
		}else{
			dataBase_data.moveToFirst();
			event = new EventModel(
					dataBase_data.getString(0), 
					dataBase_data.getString(1), 
					dataBase_data.getString(2), 
					dataBase_data.getString(3), 
					eventSpeakers, 
					eventAuthors);
			dataBase_data.close();
		}
		return event;
	}

	/**
	 * Extended form of getEventInfo. People carry their contactinfo id, and the event also gets
	 * every other role (personrole_id above 2) with its people, the event's documents and its
	 * session id. The role list must be read before the per-role person queries, which loop over
	 * it.
	 */
	public static EventModel getEventInfo2(Context context, int id, final SQLiteDatabase db){
		Cursor dataBase_data;
		EventModel event;
		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		ArrayList<PersonModel> eventSpeakers = new ArrayList<PersonModel>(); // prezentujacy

		ArrayList<PersonModel> eventAuthors = new ArrayList<PersonModel>(); // autorzy
		
		ArrayList<OtherEventPersonrole> eventOtherPersonroles = new ArrayList<OtherEventPersonrole>();
		
		ArrayList<OtherEventPersons> eventOtherPersons = new ArrayList<OtherEventPersons>();
		
		ArrayList<DocumentModel> eventDocumentLinks = new ArrayList<DocumentModel>();
		
		
		
		String query;

		query = "" +
		"select " +
			"id, " +
			"name, " +
			"familyname " +
		"from " +
			"contactinfo " +
		"where " +
			"id in " +
			"( " +
			"select " +
				"contactinfo_id " +
			"from " +
			"person " +
			"where " +
				"id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 2 )" +
			"" +
			")"; 

		Log.d(TAG,"QUERY 1 = "+query);

		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			eventSpeakers = null;
		}else{
			if(dataBase_data.getCount() != 0){
				dataBase_data.moveToFirst();
				while(dataBase_data.isAfterLast() == false){
					eventSpeakers.add(new PersonModel(dataBase_data.getInt(0), dataBase_data.getString(1), dataBase_data.getString(2)));
					if(!dataBase_data.moveToNext())break;
				}
			}
		}
		dataBase_data.close();
		if(eventSpeakers != null)Log.d(TAG,"Got "+eventSpeakers.size()+" authors of event "+id);
		else Log.d(TAG,"eventSpeakers == null");

		query = "" +
		"select " +
			"id, " +
			"name, " +
			"familyname " +
		"from " +
			"contactinfo " +
		"where " +
			"id in " +
			"( " +
				"select " +
					"contactinfo_id " +
				"from " +
					"person " +
				"where " +
					"id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 1 )" +
			")"; 

		Log.d(TAG,"QUERY 1 = "+query);

		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			eventAuthors = null;
		}else{
			if(dataBase_data.getCount() != 0){
				dataBase_data.moveToFirst();
				while(dataBase_data.isAfterLast() == false){
					eventAuthors.add(new PersonModel(dataBase_data.getInt(0), dataBase_data.getString(1), dataBase_data.getString(2)));
					if(!dataBase_data.moveToNext())break;
				}
			}
		}
		dataBase_data.close();
		if(eventAuthors != null)Log.d(TAG,"Got "+eventAuthors.size()+" authors of event "+id);
		else Log.d(TAG,"eventAuthors == null");

		// Finds the distinct other roles used on this event; each one becomes a group below. When
		// there are none, eventOtherPersonroles and eventOtherPersons both become null, which also
		// skips the loop.
		query = "" +
		"select distinct " +
			"id, "+
			"description "+
		"from " +
			"personrole pr " +
		"where " +
			"id in " +
			"(" +
			"select " +
				"ep.personrole_id " +
			"from " +
			"event_person ep " +
			"where " +
				"event_id = ? and personrole_id > 2 " + 
			"" +
			")"; 

		Log.d(TAG,"QUERY 1 = "+query);

		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			eventOtherPersonroles = null;
			eventOtherPersons = null;
		}else{
			if(dataBase_data.getCount() != 0){
				dataBase_data.moveToFirst();
				while(dataBase_data.isAfterLast() == false){
					eventOtherPersonroles.add(new OtherEventPersonrole(dataBase_data.getInt(0),dataBase_data.getString(1)));
					if(!dataBase_data.moveToNext())break;
				}
			}
		}
		dataBase_data.close();
		
		if(eventOtherPersonroles!= null)Log.d(TAG,"Got "+eventOtherPersonroles.size()+" other personroles of event "+id);
		else Log.d(TAG,"eventOtherPersonroles == null");
		if(eventOtherPersonroles!= null){
			for(int i=0;i<eventOtherPersonroles.size();i++){
				// Two values, event id then role id, in the order of the ? markers.
				String[] sqlArgs2 = new String[2]; 
				sqlArgs2[0] = String.valueOf(id);
				sqlArgs2[1] = String.valueOf(eventOtherPersonroles.get(i).getPersonroleId());
				
				ArrayList<PersonModel> eventPersons = new ArrayList<PersonModel>();
				
				query = "" +
				"select " +
					"id, " +
					"name, " +
					"familyname " +
				"from " +
					"contactinfo " +
				"where " +
					"id in " +
					"( " +
						"select " +
							"contactinfo_id " +
						"from " +
							"person " +
						"where " +
							"id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = ? )" +
					")"; 

				Log.d(TAG,"QUERY 1 = "+query);

				dataBase_data = db.rawQuery(query, sqlArgs2);
				if(dataBase_data.getCount() == 0){
					eventPersons = null;
				}else{
					if(dataBase_data.getCount() != 0){
						dataBase_data.moveToFirst();
						while(dataBase_data.isAfterLast() == false){
							eventPersons.add(new PersonModel(dataBase_data.getInt(0), dataBase_data.getString(1), dataBase_data.getString(2)));
							if(!dataBase_data.moveToNext())break;
						}
					}
					// A group is added only when the role has at least one contact. A role whose
					// persons match no contactinfo row is left out of eventOtherPersons.
					eventOtherPersons.add(new OtherEventPersons(eventOtherPersonroles.get(i).getPersonroleId(),eventOtherPersonroles.get(i).getPersonroleDescription(), eventPersons));
				}
				dataBase_data.close();
				
				if(eventPersons != null)Log.d(TAG,"Got "+eventPersons.size()+" eventPersons of event "+id);
				else Log.d(TAG,"eventPersons == null");
				
				
			}
		}
		dataBase_data.close();
		// Documents are name and link pairs keyed by event_id; when there are none, the list
		// becomes null.
		query = "" +
			"select " +
				"name, " +
				"link " +
			"from " +
				"document " +
			"where " +
				"event_id = ? " +
		"";
		Log.d(TAG,"QUERY 1 = "+query);
		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			eventDocumentLinks = null;
		}else{
			if(dataBase_data.getCount() != 0){
				dataBase_data.moveToFirst();
				while(dataBase_data.isAfterLast() == false){
					eventDocumentLinks.add(new DocumentModel(dataBase_data.getString(0), dataBase_data.getString(1)));
					if(!dataBase_data.moveToNext())break;
				}
			}
		}
		dataBase_data.close();
		
		if(eventDocumentLinks != null)Log.d(TAG,"Got "+eventDocumentLinks.size()+" documents of event "+id);
		else Log.d(TAG,"eventDocumentLinks == null");
		
		// session_id is read as a string and stored with setSessionId after the model is built.
		query = "" +
		"select " +
			"start_time, " +
			"end_time, " +
			"title, " +
			"abstract, " +
			"session_id " +
		"from " +
			"event " +
		"where " +
			"id = ?";


		Log.d(TAG,"QUERY 3 = "+query);
		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			dataBase_data.close();
			event = null;
		}else{
			dataBase_data.moveToFirst();
			// Any people, other-role or document list that came back empty is passed here as null.
			event = new EventModel(
					dataBase_data.getString(0), 
					dataBase_data.getString(1), 
					dataBase_data.getString(2), 
					dataBase_data.getString(3), 
					eventSpeakers, 
					eventAuthors,
					eventOtherPersons,
					eventDocumentLinks);
			
			event.setSessionId(dataBase_data.getString(4));
			dataBase_data.close();
		}
		return event;
	}	
	

	/**
	 * Returns contacts (name, family name, email, phone, link) of the institutions attached to the
	 * cedescription of conference id through cedescription_institution, or null when there are
	 * none.
	 */
	@SuppressWarnings("unused")
	public static ArrayList<ContactInfoModel> getConferencePersons(Context context, int id, final SQLiteDatabase db){
		ArrayList<ContactInfoModel> personsList = new ArrayList<ContactInfoModel>();
		Cursor dataBase_data;
		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		String query = "" +
		"select " +
			"ci.name, " +
			"ci.familyname, " +
			"ci.email, " +
			"ci.phone, " +
			"ci.link " +
		"from " +
			"cedescription ce " +
			"join cedescription_institution cei on (ce.id = cei.cedescription_id) " +
			"join institution i on (i.id = cei.institution_id) " +
			"join contactinfo ci on (i.contactinfo_id = ci.id) " +
		"where " +
			"ce.id in (select cedescription_id from conference where id = ?)";

		Log.d(TAG,"QUERY = "+query);
		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			dataBase_data.close();
			personsList = null;
		}else{
			if(dataBase_data.getCount() != 0){
				dataBase_data.moveToFirst();
				while(dataBase_data.isAfterLast() == false){

					personsList.add(
							new ContactInfoModel(
									dataBase_data.getString(0),
									dataBase_data.getString(1), 
									dataBase_data.getString(2),
									dataBase_data.getString(3),
									dataBase_data.getString(4)));
					if(!dataBase_data.moveToNext())break;
				}
			}
			Log.d(TAG,"Got "+personsList.size()+" contacts");
			dataBase_data.close();
		}
		return personsList;
	}

	/**
	 * Loads the description of conference id: long name, logo image path, start and end dates, and
	 * description. It adds the institution contacts by calling getConferencePersons with the same
	 * id. Returns null when the conference has no cedescription row.
	 */
	public static ConferenceModel getConferenceInfo(Context context, int id, int congressId, final SQLiteDatabase db){
		Cursor dataBase_data;
		ConferenceModel conference;
		String[] sqlArgs = new String[1]; 
		sqlArgs[0] = String.valueOf(id);

		String query = "" +
		"select " +
			"ce.id, " +
			"ce.longname, " +
			"i.image_location, " +
			"ce.start_date, " +
			"ce.end_date, " +
			"ce.description " +
		"from " +
			"cedescription ce " +
			"left outer join image_data i on (ce.logo_id = i.id) " +
		"where " +
			"ce.id in (select cedescription_id from conference where id = ?) ";


		Log.d(TAG,"QUERY = "+query);
		dataBase_data = db.rawQuery(query, sqlArgs);
		if(dataBase_data.getCount() == 0){
			dataBase_data.close();
			conference = null;
		}else{
			dataBase_data.moveToFirst();
			// Column 0 (ce.id) is skipped, and construction starts at column 1. The contacts
			// argument is null when the conference has no institutions, and it comes from a second
			// query that runs while this cursor is still open.
			conference = new ConferenceModel(
					dataBase_data.getString(1), 
					dataBase_data.getString(2),
					dataBase_data.getString(3), 
					dataBase_data.getString(4), 
					dataBase_data.getString(5), 
					getConferencePersons(context, id, db));
			dataBase_data.close();
			
		}
		return conference;
	}

}
