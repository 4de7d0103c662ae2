/*
 * Keeps a per-congress personal planner of sessions, presentations and stands as integer IDs in
 * private SharedPreferences files named after the congress ID, and turns those IDs into day lists
 * and per-day schedules by querying the local SQLite conference database. Separate helpers read,
 * clear or prune the SQLite tables planner_session, planner_event and planner_stand, each guarded
 * by checkIfTableExists. The day and schedule queries first load the saved IDs, render them with
 * toWhereIn into an SQL IN list, and then join tsession, agenda and conference filtered by
 * congress. When a congress enables b2match and an account is configured, meetings parsed with
 * Gson from a JSON file read by B2matchFileAccess are merged into the day and schedule results.
 */
package pl.bramevex.myconf.planner.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.b2match.gson.B2MatchResponse;
import pl.bramevex.myconf.b2match.gson.Meeting;
import pl.bramevex.myconf.b2match.gson.Session;
import pl.bramevex.myconf.b2match.gson.SessionGroup;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.current.model.CurrentActivityProvider;
import pl.bramevex.myconf.current.model.CurrentB2matchEvent;
import pl.bramevex.myconf.current.model.CurrentEvent;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.stand.model.ExhibitionWithStandsModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.stand.model.StandModel;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

/**
 * Every member is static, so the class holds no state of its own; all persistent data lives in the
 * SharedPreferences files and in the database handle each caller passes in.
 */
public class PlannerActivityProvider {
    private static final String TAG = "PlannerActivityProvider";

    /**
     * Each suffix is appended to a congress ID to name one SharedPreferences file. For example,
     * congress 12 gives "12_session_planner", "12_event_planner" and "12_exhibition_planner".
     * Because each list has its own file, the same numeric ID can be saved as a session and as a
     * stand without the two entries colliding.
     */
    private static final String SESSION_PLANNER_SUFFIX = "_session_planner";
    private static final String EVENT_PLANNER_SUFFIX = "_event_planner";
    private static final String EXHIBITION_PLANNER_SUFFIX = "_exhibition_planner";

    private static String createMyAgendaSessionsFilename(int congressId) {
        return congressId + SESSION_PLANNER_SUFFIX;
    }

    private static String createMyAgendaPresentationsFilename(int congressId) {
        return congressId + EVENT_PLANNER_SUFFIX;
    }

    private static String createPlannerStandsFilename(int congressId) {
        return congressId + EXHIBITION_PLANNER_SUFFIX;
    }

    /**
     * The ID is stored under its decimal string as the key and as the int value, so adding the
     * same session twice overwrites one entry and the list never holds duplicates. commit() writes
     * synchronously, but its result is ignored and the method returns true whether or not the
     * write succeeded.
     */
    public static boolean addToMyAgendaSessions(int congressId, int sessionId, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(createMyAgendaSessionsFilename(congressId),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(String.valueOf(sessionId), sessionId);
        editor.commit();

        return true;
    }

    /**
     * Removing a key that is not present leaves the file unchanged. As with adding, the method
     * returns true regardless of what commit() reports.
     */
    public static boolean deleteFromMyAgendaSessions(int congressId, int sessionId, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(createMyAgendaSessionsFilename(congressId),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.valueOf(sessionId));
        editor.commit();

        return true;
    }

    /**
     * Returns null rather than an empty array when the file has no entries; toWhereIn turns that
     * null into "()". The values come from getAll(), so their order is whatever the map yields,
     * not insertion order. The unchecked cast relies on every entry in this file having been
     * written as an int by addToMyAgendaSessions.
     */
    public static Integer[] getAllMyAgendaSessions(int congressId, Context ctx) {
        Integer[] sIds = null;
        SharedPreferences prefs = ctx.getSharedPreferences(createMyAgendaSessionsFilename(congressId),
                Context.MODE_PRIVATE);
        Map<String, Integer> mapOfSessions = (Map<String, Integer>) prefs.getAll();

        if (mapOfSessions != null && !mapOfSessions.isEmpty()) {
            Collection<Integer> values = mapOfSessions.values();
            sIds = values.toArray(new Integer[mapOfSessions.size()]);
        }

        return sIds;
    }

    /**
     * Membership is decided by the key alone, the decimal string of the ID, without reading the
     * stored value.
     */
    public static boolean isSessionInMyAgenda(int congressId, int sessionId, Context ctx) {
        boolean result = false;

        SharedPreferences prefs = ctx.getSharedPreferences(createMyAgendaSessionsFilename(congressId),
                Context.MODE_PRIVATE);
        if (prefs.contains(String.valueOf(sessionId))) {
            result = true;
        }

        return result;
    }

    /**
     * Works the same way as the session list, but writes to the separate "_event_planner" file for
     * the congress.
     */
    public static boolean addToMyAgendaPresentations(int congressId, int presentationId, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(createMyAgendaPresentationsFilename(congressId),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(String.valueOf(presentationId), presentationId);
        editor.commit();

        return true;
    }

    public static boolean deleteFromMyAgendaPresentations(int congressId, int presentationId, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(createMyAgendaPresentationsFilename(congressId),
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.valueOf(presentationId));
        editor.commit();

        return true;
    }

    /**
     * Like the session variant, this returns null rather than an empty array when nothing is saved
     * for the congress.
     */
    public static Integer[] getAllMyAgendaPresentations(int congressId, Context ctx) {
        Integer[] pIds = null;
        SharedPreferences prefs = ctx.getSharedPreferences(createMyAgendaPresentationsFilename(congressId),
                Context.MODE_PRIVATE);
        Map<String, Integer> mapOfPresentations = (Map<String, Integer>) prefs.getAll();

        if (mapOfPresentations != null && !mapOfPresentations.isEmpty()) {
            Collection<Integer> values = mapOfPresentations.values();
            pIds = values.toArray(new Integer[mapOfPresentations.size()]);
        }

        return pIds;
    }

    public static boolean isPresentationInMyAgenda(int congressId, int presentationId, Context ctx) {
        boolean result = false;

        SharedPreferences prefs = ctx.getSharedPreferences(createMyAgendaPresentationsFilename(congressId),
                Context.MODE_PRIVATE);
        if (prefs.contains(String.valueOf(presentationId))) {
            result = true;
        }

        return result;

    }

    /**
     * This overload reads the SQLite table planner_session instead of SharedPreferences. It
     * returns null both when the table does not exist and when the table is empty; otherwise it
     * returns the IDs in cursor order.
     */
    public static List<Integer> getAllMyAgendaSessions(Context ctx, SQLiteDatabase db) {
        List<Integer> sessionsList = null;
        boolean tableExists = checkIfTableExists("planner_session", ctx, db);

        if (!tableExists) {
            return sessionsList;
        }

        String query = "select session_id from planner_session";

        Cursor result = null;

        result = db.rawQuery(query, null);

        if (result.getCount() > 0) {
            sessionsList = new ArrayList<Integer>();
            // moveToFirst positions the cursor on the first row before the do-while loop. The
            // isAfterLast check stops the loop before a read if the cursor is already past the
            // end.
            result.moveToFirst();
            do {
                if (result.isAfterLast()) {
                    break;
                }

                Integer id = (Integer) result.getInt(0);
                sessionsList.add(id);
            } while (result.moveToNext());
            result.close();
            return sessionsList;
        }
        result.close();
        return sessionsList;
    }

    /**
     * Mirrors the session reader for planner_event.event_id: null when the table is missing or
     * empty, otherwise the IDs in cursor order.
     */
    public static List<Integer> getAllMyAgendaPresentations(Context ctx, SQLiteDatabase db) {
        List<Integer> presentationList = null;
        boolean tableExists = checkIfTableExists("planner_event", ctx, db);

        if (!tableExists) {
            return presentationList;
        }

        String query = "select event_id from planner_event";

        Cursor result = db.rawQuery(query, null);

        if (result.getCount() > 0) {
            presentationList = new ArrayList<Integer>();
            result.moveToFirst();
            do {
                if (result.isAfterLast()) {
                    break;
                }

                Integer id = (Integer) result.getInt(0);
                presentationList.add(id);
            } while (result.moveToNext());
            result.close();
            return presentationList;
        }
        result.close();
        return presentationList;
    }

    /**
     * Empties planner_session but keeps the table itself. An SQLException is only logged, so the
     * caller cannot tell whether the rows were removed.
     */
    public static void deleteAllOldMyAgendaSessions(Context ctx, SQLiteDatabase db) {
        boolean tableExists = checkIfTableExists("planner_session", ctx, db);

        if (tableExists) {
            String deleteStatement = "delete from planner_session";
            try {
                db.execSQL(deleteStatement);
            } catch (SQLException e) {
                Log.d(TAG, "Something wrong with the sql statement. Delete operation has been not executed");
            }
        }
    }

    /**
     * Same as the session variant, applied to planner_event.
     */
    public static void deleteAllOldMyAgendaPresentations(Context ctx, SQLiteDatabase db) {
        boolean tableExists = checkIfTableExists("planner_event", ctx, db);

        if (tableExists) {
            String deleteStatement = "delete from planner_event";
            try {
                db.execSQL(deleteStatement);
            } catch (SQLException e) {
                Log.d(TAG, "Something wrong with the sql statement. Delete operation has been not executed");
            }
        }
    }

    /**
     * Returns the ID of a conference, among the user's conferences, whose agenda contains the
     * session, or -1 when none does. The conference IDs are joined with ", ", so conferences 3 and
     * 7 give "in (3, 7)". Only the session ID is bound as a parameter; the list is built into the
     * SQL text.
     */
    public static int checkRightsToSession(Context ctx, int sessionId, ArrayList<UserConference> conferenceIds,
            SQLiteDatabase db) {
        int conferenceId = -1;
        String[] args = new String[] { String.valueOf(sessionId) };
        String confIds = "";

        for (int i = 0; i < conferenceIds.size(); i++) {
            confIds += String.valueOf(conferenceIds.get(i).getConferenceId());
            if (i != conferenceIds.size() - 1) {
                confIds += ", ";
            }
        }

        String selectQuery = "select c.id from tsession s join agenda a on (a.session_id = s.id) join conference c on (c.id = a.conference_id) "
                + "where c.id in (" + confIds + ") and s.id = ?";

        Log.d(TAG, "QUERY = " + selectQuery);

        Cursor result = db.rawQuery(selectQuery, args);
        if (result.getCount() == 0) {
            result.close();
            return conferenceId;
        } else {
            // Only the first row is read. When several of the user's conferences share the
            // session, which one is returned depends on SQLite row order, because the query has no
            // ORDER BY.
            result.moveToFirst();
            conferenceId = result.getInt(0);
            result.close();
            return conferenceId;
        }

    }

    /**
     * A thin wrapper over isSessionInMyAgenda with the parameters in a different order; it reads
     * SharedPreferences and never touches the database.
     */
    public static boolean checkSessionInPlanner(Context ctx, int sessionId, int congressId) {
        boolean result = false;
        result = isSessionInMyAgenda(congressId, sessionId, ctx);
        return result;
    }

    /**
     * Returns null when no tsession row has the ID. Otherwise it returns a two-element array of
     * the stored start_time and end_time strings; if several rows matched, the last row read would
     * win.
     */
    public static String[] getSessionStartEndDate(Context ctx, int sessionId, SQLiteDatabase db) {
        String[] dates = new String[2];
        String[] args = new String[] { String.valueOf(sessionId) };
        String selectQuery = "select start_time, end_time from tsession where id = ?";
        Log.d(TAG, "QUERY = " + selectQuery);
        Cursor result = db.rawQuery(selectQuery, args);
        if (result.getCount() == 0) {
            result.close();
            return null;
        } else {
            if (result.getCount() != 0) {
                for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                    dates[0] = result.getString(0);
                    dates[1] = result.getString(1);
                }
            }
            result.close();
        }
        return dates;
    }

    /**
     * Deletes planner_session rows whose session_id no longer appears in tsession and returns how
     * many were removed. Any exception is logged and reported as 0 deletions.
     */
    public static int deleteUnavailableSessionFromPlanner(Context ctx, SQLiteDatabase db) {
        int delete = 0;
        try {
            delete = db.delete("planner_session", "session_id not in (select id from tsession)", null);
        } catch (Exception e) {
            Log.e(TAG, "Deleting sessions, SQL error. Exc.msg:" + e.getMessage());
            return 0;
        }
        Log.d(TAG, "Sessions has been deleted, number of deleted session: " + delete);
        return delete;
    }

    /**
     * Renders IDs as a parenthesised SQL list: {4, 9, 15} becomes "(4,9,15)". Null or empty input
     * gives "()", which SQLite accepts and which matches no row.
     */
    private static String toWhereIn(Integer[] ids) {
        StringBuilder sbS = new StringBuilder("(");
        try {
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    sbS.append(ids[i]);
                    if (i != ids.length - 1) {
                        sbS.append(",");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sbS.append(")");

        return sbS.toString();
    }

    /**
     * Two congress IDs play different roles: congressId selects the SharedPreferences file of
     * saved sessions, while localCongressId is bound against conference.congress_id. The method
     * returns distinct "YYYY-MM-DD" start dates in ascending order, or null when no saved session
     * matches. Only the start date is used, so a session spanning two days contributes just its
     * first day.
     */
    public static ArrayList<String> getDays(Context ctx, int localCongressId, int congressId, SQLiteDatabase db) {
        ArrayList<String> days = new ArrayList<String>();
        String[] args = new String[] { String.valueOf(localCongressId) };
        String sWhereIn = toWhereIn(PlannerActivityProvider.getAllMyAgendaSessions(congressId, ctx));

        String selectQuery = "select distinct date(s.start_time) as date "
                + "from tsession s join agenda a on (a.session_id = s.id) join conference c on (c.id = a.conference_id) "
                + " where s.id in " + sWhereIn + " and congress_id = ? order by date asc ";

        Log.d(TAG, "QUERY 1 = " + selectQuery);

        Cursor result = db.rawQuery(selectQuery, args);
        if (result.getCount() == 0) {
            result.close();
            return null;
        } else {
            if (result.getCount() != 0) {
                for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                    days.add(result.getString(0)); // date
                }
            }
            Log.d(TAG, "Got " + days.size() + " unique days of scheduled sessions " + localCongressId);
            result.close();
        }

        return days;
    }

    /**
     * Builds the schedule for one day, given as "YYYY-MM-DD". It first collects saved sessions
     * that overlap the day, then saved presentations, then looks up persons, tracks and conference
     * names for each entry, then appends b2match meetings that begin on that day, and finally
     * sorts the whole list.
     */
    public static ArrayList<CurrentSession> getCurrentScheduledSessions(Context ctx, int localCongressId,
            int congressId, String day, SQLiteDatabase db, CurrentCongress currentCongress) {
        ArrayList<CurrentSession> currentSessions = new ArrayList<CurrentSession>();
        String[] args = new String[] { String.valueOf(localCongressId) };
        String sWhereIn = toWhereIn(PlannerActivityProvider.getAllMyAgendaSessions(congressId, ctx));
        String pWhereIn = toWhereIn(PlannerActivityProvider.getAllMyAgendaPresentations(congressId, ctx));
        String dayArg = String.valueOf(day);
        String[] sessionArgs = new String[] { dayArg, String.valueOf(localCongressId) };
        // The event query has four day placeholders, one per OR branch, followed by the congress
        // ID, and this array supplies them in exactly that order.
        String[] eventArgs = new String[] { dayArg, dayArg, dayArg, dayArg, String.valueOf(localCongressId) };

        // A session is included when the day falls between its start date and end date, inclusive.
        // For example, a session running from day D into day D+1 appears in the schedules of both
        // days.
        String selectQuery = "select distinct s.id, s.name, s.start_time, s.end_time from "
                + "tsession s join "
                + "agenda"
                + " a on (s.id = a.session_id) join "
                + "conference"
        +" c on (c.id = a.conference_id) where s.id in " 
                + sWhereIn
                + " and strftime('%Y-%m-%d', ?) between date(s.start_time) and date(s.end_time)"
                + " and c.congress_id = ? order by s.start_time";

        // Whenever an event lacks a start or an end time, the matching bound of its parent session
        // is used in its place. The four OR branches cover both times null, both present, only the
        // end present, and only the start present.
        String selectEventQuery = "select distinct e.id, s.id, e.title, e.start_time, e.end_time, s.start_time, s.end_time from "
            + "event"
            + " e join "
            + "tsession"
            + " s on (e.session_id = s.id) join "
            + "agenda"
            + " a on (s.id = a.session_id) join "
            + "conference"
            + " c on (c.id = a.conference_id)"
                + " where e.id in "
                + pWhereIn
                + " and ((e.start_time is null and e.end_time is null and strftime('%Y-%m-%d', ?"
                + ") between date(s.start_time) and date(s.end_time)) "
                + "or (e.start_time is not null and e.end_time is not null and strftime('%Y-%m-%d', ?"
                + ") between date(e.start_time) and date(e.end_time)) "
                + "or (e.start_time is null and e.end_time is not null and strftime('%Y-%m-%d', ?"
        +") between date(s.start_time) and date(e.end_time)) "
                + "or (e.start_time is not null and e.end_time is null and strftime('%Y-%m-%d', ?"
            +") between date(e.start_time) and date(s.end_time)))"
                + " and c.congress_id = ? order by e.start_time, s.start_time";


        Log.d(TAG, "QUERY = " + selectQuery);

        Cursor result = db.rawQuery(selectQuery, sessionArgs);
        if (result.getCount() == 0) {
            result.close();
        }
        if (result.getCount() != 0) {
            // The conference ID is set to -1 and the null argument is left empty; the conference
            // name is filled in later by the per-item lookups. The place comes from
            // CurrentActivityProvider.getSessionPlace for the session ID.
            for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                // sesionId, conferenceId , title, date, place, sessionPersons,
                // trackList
                currentSessions.add(new CurrentSession(result.getInt(0), -1, result.getString(1), null, result
                        .getString(2), result.getString(3), CurrentActivityProvider.getSessionPlace(ctx,
                        result.getInt(0), db), new ArrayList<PersonModel>(), new ArrayList<TrackModel>()));
            }
        }

        Log.d(TAG, "Got " + currentSessions.size() + " current sessions ");
        result.close();

        result = db.rawQuery(selectEventQuery, eventArgs);
        if (result.getCount() == 0) {
            result.close();
        }
        if (result.getCount() != 0) {

            for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                // presentationId, sesionId, conferenceId , title, date, place,
                // sessionPersons, trackList
                String event_startTime = result.getString(3);
                String event_endTime = result.getString(4);
                String session_startTime = result.getString(5);
                String session_endTime = result.getString(6);

                // These fallbacks give the event the same times the SQL filter used, so a
                // presentation with no times of its own is shown and sorted with its parent
                // session's times.
                if (event_startTime == null) {
                    event_startTime = session_startTime;
                }

                if (event_endTime == null) {
                    event_endTime = session_endTime;
                }

                // A CurrentEvent is built with the presentation ID and the parent session ID, and
                // its place is looked up through the parent session (column 1).
                currentSessions.add(new CurrentEvent(result.getInt(0), result.getInt(1), -1, result.getString(2),
                        null, event_startTime, event_endTime, CurrentActivityProvider.getSessionPlace(ctx,
                                result.getInt(1), db), new ArrayList<PersonModel>(), new ArrayList<TrackModel>()));
            }
        }

        result.close();

        // The variable selectQuery is reused for the person lookup. This lookup and the next two
        // each take a single session_id placeholder, filled through args, which still holds
        // localCongressId until the loop overwrites it.
        selectQuery = "select ci.name, ci.familyname from contactinfo"
                + " ci join person p on (ci."
                + "id = p.contactinfo_id) join "
                + "session_person sp on (sp."
                + "person_id = p.id"
                + ") where sp.session_id = ? ";
        String selectQuery2 = "select t.id, t."
                + "description from track t join "
                + "session_track st on (t.id"
                + " = st.track_id) where st."
                + "session_id = ? ";
        String selectQuery3 = "select ce.name from "
                + "conference c left outer join "
                + "cedescription ce on (c."
                + "cedescription_id = ce.id) join "
                + "agenda a on (c.id"
                + " = a.conference_id) where a."
                + "session_id = ? ";

        // Every entry, sessions and events alike, is enriched using the value its getSessionId()
        // returns; args[0] is overwritten on each pass.
        for (CurrentSession simpleSessionModel : currentSessions) {
            args[0] = String.valueOf(simpleSessionModel.getSessionId());

            Log.d(TAG, "QUERY 2 = " + selectQuery);

            result = db.rawQuery(selectQuery, args);
            // When no persons are found, the entry's person list is replaced with null rather than
            // left empty, so consumers see either null or a non-empty list. The same holds for the
            // track list below.
            if (result.getCount() == 0) {
                result.close();
                simpleSessionModel.setSessionPersons(null);
            }
            if (result.getCount() != 0) {
                for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                    simpleSessionModel.getSessionPersons().add(
                            new PersonModel(result.getString(0), result.getString(1)));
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
                for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                    simpleSessionModel.getTrackList().add(
                            new TrackModel(result.getInt(0), result.getString(1)));
                }
            }
            result.close();

            Log.d(TAG, "QUERY 4 = " + selectQuery3);
            result = db.rawQuery(selectQuery3, args);
            // Conference names are joined with ", " and the trailing separator is then cut off.
            // For example, names A and B give "A, B, ", which becomes "A, B". When there is no
            // row, the conference name is left untouched.
            if (result.getCount() != 0) {
                String conferenceNameTEMP = "";
                for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                    conferenceNameTEMP += result.getString(0) + ", ";
                }

                if (conferenceNameTEMP != null && conferenceNameTEMP.length() > 2) {
                    simpleSessionModel.setConferenceName(conferenceNameTEMP.substring(0,
                            conferenceNameTEMP.length() - 2));
                }
            }
            result.close();
        }
        
        // The b2match merge runs only when the congress's getAndP map has "b2match" set to "true"
        // and LocalSettings reports a configured account. Any exception inside this block is
        // swallowed, so the entries from the database are still returned, with any meetings
        // appended before the failure.
        try {
            AvailableCongresses availableCongresses = currentCongress.getCongressObject();
            if(availableCongresses.getAndP() != null 
                    && availableCongresses.getAndP().containsKey("b2match") 
                    && availableCongresses.getAndP().get("b2match").equals("true")
                    && LocalSettings.isB2matchAccountConfigured(ctx, availableCongresses.getName())) {
                String cName = availableCongresses.getName();
                String b2matchjson = B2matchFileAccess.getInstance().readJsonFromFile(ctx, cName);


                JsonReader reader = new JsonReader(new StringReader(b2matchjson));
                reader.setLenient(true);

                B2MatchResponse response = new Gson().fromJson(reader, B2MatchResponse.class);
                Map<String,SessionGroup> sessionGroups = response.getSession_groups();

                if(sessionGroups != null) {
                    String sessionGroupId;
                    Set<String> sgIds = sessionGroups.keySet();
                    Iterator<String> iterKeys = sgIds.iterator();
                    while(iterKeys.hasNext()) {

                        sessionGroupId = iterKeys.next();

                        SessionGroup sg = sessionGroups.get(sessionGroupId);

                        Session[] sessions = sg.getSessions();

                        if(sessions != null) {
                            Meeting[] meetings;
                            Meeting meeting;
                            String meetingBeginDate, meetingEndDate, startTime, endTime;
                            for (Session s : sessions) {
                                meetings = s.getMeetings();

                                if(meetings != null) {
                                    for (int i = 0; i < meetings.length; i++) {
                                        meeting = meetings[i];
                                        meetingBeginDate = meeting.getBegin();

                                        // A meeting belongs to the day when the first ten
                                        // characters of its begin string equal the day. Its start
                                        // is cut to 19 characters and the first "T" is replaced by
                                        // a space, so "YYYY-MM-DDTHH:MM:SS+zone" becomes
                                        // "YYYY-MM-DD HH:MM:SS", the format used by the SQLite
                                        // times. A begin string shorter than 19 characters throws,
                                        // which ends the merge through the outer catch.
                                        if (meetingBeginDate != null && meetingBeginDate.length() >= 10 
                                                && meetingBeginDate.substring(0, 10).equals(day)) {
                                            startTime = meetingBeginDate.substring(0, 19).replaceFirst("T", " ");
                                            endTime = null;
                                            meetingEndDate = meeting.getEnd();
                                            // The end time stays null when the meeting has no end;
                                            // otherwise it is reformatted the same way as the
                                            // start.
                                            if (meetingEndDate != null && meetingEndDate.length() > 0) {
                                                endTime = meetingEndDate.substring(0, 19).replaceFirst("T", " ");
                                            }
                                            CurrentB2matchEvent currentB2matchEvent = new CurrentB2matchEvent(startTime, endTime, s.getTitle(), meeting);
                                            currentSessions.add(currentB2matchEvent);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }

        if (currentSessions != null) {
            // The sort relies on the natural ordering of CurrentSession, which covers sessions,
            // events and b2match meetings together in one list.
            Collections.sort(currentSessions);
        }

        return currentSessions;
    }

    /**
     * Unlike the session and presentation adders, this returns the actual result of commit().
     * Re-adding a stand overwrites its single entry.
     */
    public static boolean addStandToPlanner(int congressId, int standId, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(createPlannerStandsFilename(congressId),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(String.valueOf(standId), standId);
        return editor.commit();
    }

    /**
     * Returns commit()'s result; removing a stand that was never added is a no-op.
     */
    public static boolean deleteStandFromPlanner(int congressId, int standId, Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(createPlannerStandsFilename(congressId),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.valueOf(standId));
        return editor.commit();
    }

    /**
     * Returns null when no stand is saved for the congress, and the values otherwise, in map
     * iteration order.
     */
    public static Integer[] getAllPlannerStands(int congressId, Context ctx) {
        Integer[] sIds = null;

        SharedPreferences prefs = ctx.getSharedPreferences(createPlannerStandsFilename(congressId),
                Context.MODE_PRIVATE);
        Map<String, Integer> mapOfStands = (Map<String, Integer>) prefs.getAll();

        if (mapOfStands != null && !mapOfStands.isEmpty()) {
            Collection<Integer> values = mapOfStands.values();
            sIds = values.toArray(new Integer[mapOfStands.size()]);
        }

        return sIds;
    }

    /**
     * Never returns null: an empty file gives an empty set. Each stored value is unboxed and
     * re-added, so the set holds the same IDs as getAllPlannerStands.
     */
    public static HashSet<Integer> getAllPlannerStandsHashSet(int congressId, Context ctx) {
        HashSet<Integer> sIds = new HashSet<Integer>();

        SharedPreferences prefs = ctx.getSharedPreferences(createPlannerStandsFilename(congressId),
                Context.MODE_PRIVATE);
        Map<String, Integer> mapOfStands = (Map) prefs.getAll();

        if (mapOfStands != null && !mapOfStands.isEmpty()) {
            Collection<Integer> values = (Collection) mapOfStands.values();
            for (Iterator<Integer> iter = values.iterator(); iter.hasNext();) {
                int val = iter.next();
                sIds.add(val);
            }
        }

        return sIds;
    }

    /**
     * congressId filters exhibition.congress_id, while globalCongressId selects the
     * SharedPreferences file of saved stands. Returns null when the congress has no exhibitions;
     * otherwise it returns, ordered by longname, only those exhibitions that hold at least one
     * saved stand, with each of their stands flagged as visited.
     */
    public static ArrayList<ExhibitionWithStandsModel> getVisitedStandsPerExhibition(Context ctx, int congressId,
            SQLiteDatabase db, int globalCongressId) {
        ArrayList<ExhibitionWithStandsModel> exhibitions = new ArrayList<ExhibitionWithStandsModel>();
        String[] args = new String[] { String.valueOf(congressId) };
        String selectQuery = "select e.id, ce.longname"
                + " from exhibition e left outer join "
                + "cedescription ce on (e."
                + "cedescription_id = ce.id"
                + ") where e.congress_id = ? "
                + "order by ce.longname";

        Log.d(TAG, "QUERY = " + selectQuery);

        Cursor result = db.rawQuery(selectQuery, args);
        if (result.getCount() == 0) {
            result.close();
            return null;
        } else {
            if (result.getCount() != 0) {
                for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                    // exhibitionId, exhibitionTitle
                    exhibitions.add(new ExhibitionWithStandsModel(result.getInt(0), result.getString(1)));
                }
            }
            Log.d(TAG, "Got " + exhibitions.size() + " exhibitions ");
            result.close();

            Integer[] plannerStands = getAllPlannerStands(globalCongressId, ctx);
            // Saved stands become a comma list such as "5, 8, 13". With no saved stands the list
            // is empty, the IN clause matches nothing, every exhibition is removed below, and the
            // result is an empty list rather than null.
            StringBuilder plannerStandsWhereSB = new StringBuilder("");
            if (plannerStands != null && plannerStands.length > 0) {
                plannerStandsWhereSB.append(plannerStands[0]).toString();
                for (int i = 1; i < plannerStands.length; i++) {
                    plannerStandsWhereSB.append(", ").append(plannerStands[i]);
                }
            }

            for (ExhibitionWithStandsModel exhibition : exhibitions) {
                String[] args2 = new String[] { String.valueOf(exhibition.getExhibitionId()) };

                ArrayList<StandModel> stands = new ArrayList<StandModel>();
                String selectQuery2 = "SELECT s.id, s.name, i.image_location, s.stand_no"
                        + " from exhibition e join exhibition_stand es  on (e.id = es.exhibition_id)"
                        + " join stand s on (es.stand_id = s.id)"
                        + " left outer join image_data i on (s.logo_id = i.id) "
                        + " where es.exhibition_id = ? and s.id in ("
                        + plannerStandsWhereSB.toString() + ") "
                        + "order by s.name collate nocase, s.stand_no";

                Log.d(TAG, "QUERY = " + selectQuery2);

                Cursor result2 = db.rawQuery(selectQuery2, args2);
                if (result2.getCount() == 0) {
                    result2.close();
                    // A null stand list marks the exhibition for removal by the backward loop
                    // below.
                    stands = null;
                }
                if (result2.getCount() != 0) {
                    for (result2.moveToFirst(); !result2.isAfterLast(); result2.moveToNext()) {
                        // id, name, logoURL, standNo
                        StandModel sm = new StandModel(result2.getInt(0), result2.getString(1), result2
                                .getString(2), result2.getString(3));
                        sm.setVisited(true);
                        stands.add(sm);
                    }
                }
                exhibition.setStands(stands);
                result2.close();
            }
            // The loop walks backwards so that removing an index does not shift entries that have
            // not yet been checked.
            for (int i = exhibitions.size() - 1; i >= 0; i--) {
                ExhibitionWithStandsModel exh = exhibitions.get(i);
                if (exh.getStands() == null) {
                    exhibitions.remove(i);
                }
            }
        }

        return exhibitions;
    }

    /**
     * Mirrors the session reader for planner_stand.stand_id: null when the table is missing or
     * empty.
     */
    public static List<Integer> getAllOldPlannerStands(Context ctx, SQLiteDatabase db) {
        List<Integer> standsList = null;
        boolean tableExists = checkIfTableExists("planner_stand", ctx, db);

        if (!tableExists) {
            return standsList;
        }

        String query = "select stand_id from planner_stand";

        Cursor result = null;

        result = db.rawQuery(query, null);

        if (result.getCount() > 0) {
            standsList = new ArrayList<Integer>();
            result.moveToFirst();
            do {
                if (result.isAfterLast()) {
                    break;
                }

                Integer id = (Integer) result.getInt(0);
                standsList.add(id);
            } while (result.moveToNext());
            result.close();
            return standsList;
        }
        result.close();

        return standsList;
    }

    /**
     * Empties planner_stand if it exists; SQL errors are only logged.
     */
    public static void deleteAllOldPlannerStands(Context ctx, SQLiteDatabase db) {
        boolean tableExists = checkIfTableExists("planner_stand", ctx, db);

        if (tableExists) {
            String deleteStatement = "delete from planner_stand";
            try {
                db.execSQL(deleteStatement);
            } catch (SQLException e) {
                Log.d(TAG, "Something wrong with the sql statement. Delete operation has been not executed");
            }
        }
    }

    /**
     * A wrapper over isPresentationInMyAgenda, so it checks the SharedPreferences file, not the
     * planner_event table.
     */
    public static boolean checkEventInPlanner(Context ctx, int eventId, int congressId) {
        boolean result = false;
        result = isPresentationInMyAgenda(congressId, eventId, ctx);
        return result;
    }

    /**
     * Inserts into the SQLite planner_event table, not the SharedPreferences file that
     * checkEventInPlanner reads. insert() returns -1 on failure, which is logged and reported to
     * the user with a short toast.
     */
    public static boolean addEventToPlanner(Context ctx, int eventId, SQLiteDatabase db) {
        boolean added = false;
        ContentValues newValues = new ContentValues(2);
        newValues.put("event_id", eventId);
        if (db.insert("planner_event", null, newValues) != -1) {
            Log.d(TAG, "Event: " + eventId + "added to planner");
            added = true;
        } else {
            Log.e(TAG, "Error adding event: " + eventId);
            Toast.makeText(ctx, "Sorry, event can't be added", Toast.LENGTH_SHORT).show();
        }
        return added;
    }

    /**
     * Returns true when sqlite_master has any row whose tbl_name equals the given name. Indexes
     * and triggers carry their table's name in that column, so such a row implies the table
     * exists.
     */
    public static boolean checkIfTableExists(String tableName, Context ctx, SQLiteDatabase db) {
        boolean result = false;
        Cursor cursor = db
                .rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                        new String[] { String.valueOf(tableName) });
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                result = true;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Deletes planner_event rows whose event_id is not found in event and returns the count, or 0
     * after logging any exception.
     */
    public static int deleteUnavailableEventFromPlanner(Context ctx, SQLiteDatabase db) {
        int delete = 0;
        try {
            delete = db.delete("planner_event", "event_id not in (select id from event)", null);
        } catch (Exception e) {
            Log.e(TAG, "Deleting events, SQL error. Exc.msg:" + e.getMessage());
            return 0;
        }
        Log.d(TAG, "Events has been deleted, number of deleted events: " + delete);
        return delete;
    }

    /**
     * For each saved presentation row, the day is the event's start date or, when the event has no
     * start time, its session's start date. Event dates are added only when binarySearch does not
     * find them, and the list is re-sorted after each insert. Session dates are appended directly,
     * without that search or re-sort. Returns null when no row matches.
     */
    public static ArrayList<String> getEventDays(Context ctx, int localCongressId, int congressId,
            SQLiteDatabase db) {
        ArrayList<String> days = new ArrayList<String>();
        String[] args = new String[] { String.valueOf(localCongressId) };
        String pWhereIn = toWhereIn(PlannerActivityProvider.getAllMyAgendaPresentations(congressId, ctx));

        String selectQuery = "select distinct date(e.start_time) as date, date(ts.start_time) as session_date from event e join tsession ts on (ts.id = e.session_id) join agenda a on (a.session_id = ts.id) join conference c on (c.id = a.conference_id) where e.id in "
                + pWhereIn + " and congress_id = ? order by date asc ";

        Log.d(TAG, "QUERY 1 = " + selectQuery);

        Cursor result = db.rawQuery(selectQuery, args);
        if (result.getCount() == 0) {
            result.close();
            return null;
        } else {
            if (result.getCount() != 0) {
                for (result.moveToFirst(); !result.isAfterLast(); result.moveToNext()) {
                    String result_event = result.getString(0);
                    if (result_event == null) {
                        days.add(result.getString(1)); // session date
                    } else if (result_event != null) {
                        int date_index = Collections.binarySearch(days, result_event);
                        if (date_index < 0) { //doesn't exist in the list, so insert string and sort it
                            days.add(result_event);
                            Collections.sort(days);
                        }
                    }

                }
            }
            Log.d(TAG, "Got " + days.size() + " unique days of scheduled events " + congressId);
            result.close();
        }

        return days;
    }


    /**
     * Returns null when b2match is not enabled for the congress, no account is configured, the
     * response has no session groups, or any exception occurs. Otherwise it returns the distinct
     * meeting begin dates, possibly an empty list.
     */
    public static ArrayList<String> getB2matchDays(Context ctx, int congressId, CurrentCongress currentCongress) {
        ArrayList<String> days = null;

        try {
            AvailableCongresses availableCongresses = currentCongress.getCongressObject();
            if (availableCongresses.getAndP() != null
                    && availableCongresses.getAndP().containsKey("b2match")
                    && availableCongresses.getAndP().get("b2match").equals("true")
                    && LocalSettings.isB2matchAccountConfigured(ctx, availableCongresses.getName())) {
                String cName = availableCongresses.getName();
                String b2matchjson = B2matchFileAccess.getInstance().readJsonFromFile(ctx, cName);

                JsonReader reader = new JsonReader(new StringReader(b2matchjson));
                reader.setLenient(true);

                B2MatchResponse response = new Gson().fromJson(reader, B2MatchResponse.class);

                Map<String, SessionGroup> sessionGroups = response.getSession_groups();

                String sessionGroupId, day;
                int date_index;

                if(sessionGroups != null) {
                    days = new ArrayList<String>();
                    // Only the first ten characters of a begin string that match the digit shape
                    // NNNN-NN-NN count as a day. The list is re-sorted after every insert, so each
                    // binarySearch runs on a sorted list and finds duplicates reliably.
                    Pattern pattern = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
                    Set<String> sgIds = sessionGroups.keySet();
                    Iterator<String> iterKeys = sgIds.iterator();

                    while(iterKeys.hasNext()) {
                        sessionGroupId = iterKeys.next();

                        SessionGroup sg = sessionGroups.get(sessionGroupId);

                        Session[] sessions = sg.getSessions();

                        if(sessions != null) {
                            Meeting[] meetings;
                            for (Session s : sessions) {
                                meetings = s.getMeetings();

                                if(meetings != null) {
                                    for (int i = 0; i < meetings.length; i++) {
                                        String meetingBeginDate = meetings[i].getBegin();

                                        if (meetingBeginDate != null && meetingBeginDate.length() >= 10) {
                                            day = meetingBeginDate.substring(0, 10);

                                            Matcher matcher = pattern.matcher(day);
                                            if (matcher.matches()) {
                                                date_index = Collections.binarySearch(days, day);
                                                if (date_index < 0) {
                                                    days.add(day);
                                                    Collections.sort(days);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {

        }

        return days;
    }

}
