/*
 * Downloads a congress edition's B2Match JSON and parses it with Gson into B2MatchResponse. When
 * the caller asks for it, the user's meetings are then mirrored into a device calendar, and
 * finally the raw JSON is saved through B2matchFileAccess. updateB2match drives the flow.
 * synchronizeCalendar walks session groups, sessions and meetings and sends each meeting to
 * addMeetingToCalendar or updateMeetingInCalendar, depending on whether LocalSettings already
 * holds a calendar event id for it. Both of those turn the meeting's begin and end text into epoch
 * milliseconds through calculateUTCTime, which reuses the single formatter field. Meetings missing
 * from the response are afterwards deleted from the calendar and from LocalSettings.
 */
package pl.bramevex.myconf.b2match;

import android.content.Context;
import android.os.Build;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.b2match.gson.B2MatchResponse;
import pl.bramevex.myconf.b2match.gson.Meeting;
import pl.bramevex.myconf.b2match.gson.Session;
import pl.bramevex.myconf.b2match.gson.SessionGroup;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Class created for:
 * - parsing 'B2Match' feature data,
 * - updating user personal calendar data.
 *
 * This class is using Gson library to update and parse 'B2Match' feature files.
 *
 *
 */
public class GsonB2Match {


    /**
     * Format used to manipulate the date data imported from B2Match system.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss'Z'");


    /**
     * Method used to read b2match data file(s) and to update user (if enabled in application settings) calendar
     * with data of importance for the user.
     * @param ctx Activity context.
     * @param cName Cong. name
     * @param cEditionName Congress edition name.
     */
    public void updateB2match(Context ctx, String cName, String cEditionName, Boolean syncWithUserCalendar,
                              String userCalendarId, CurrentCongress currentCongress) {
        // Without an edition name no request is made and nothing is saved; a null body from
        // getB2matchJson likewise leaves the saved file untouched.
        if (cEditionName != null) {
            String tempJson = getB2matchJson(ctx, cEditionName, currentCongress);
            if (tempJson != null) {
                B2MatchResponse b2MatchResponse = new Gson().fromJson(tempJson, B2MatchResponse.class);
                // Sync runs only when the flag is true and an id is given; the id must be a
                // decimal integer, otherwise Integer.parseInt throws NumberFormatException out of
                // this method and the file save below does not happen.
                if (syncWithUserCalendar != null && syncWithUserCalendar && userCalendarId != null) {
                    synchronizeCalendar(ctx, Integer.parseInt(userCalendarId), cName, b2MatchResponse);
                }
                B2matchFileAccess b2matchFileAccess = B2matchFileAccess.getInstance();
                // The raw JSON text is saved, not the parsed object, and only after the calendar
                // step has run.
                b2matchFileAccess.saveJsonToFile(ctx, cName, tempJson);
            }
        }
    }


    /**
     * Returns the response body as a string, or null when the congress has no b2match_url entry or
     * the read yields no stream; the edition name is appended to the configured URL with no
     * separator added.
     */
    private String getB2matchJson(Context ctx, String cEdition, CurrentCongress currentCongress) {
        String b2MatchJson = null;
        AvailableCongresses availableCongresses = currentCongress.getCongressObject();
        if (availableCongresses.getAndP() != null && availableCongresses.getAndP().containsKey("b2match_url")) {
            String urlTmp = availableCongresses.getAndP().get("b2match_url");
            ByteArrayOutputStream baos = HttpConnector.readBytes(urlTmp + cEdition);
            if (baos != null) {
                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                b2MatchJson = baos.toString();
                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return b2MatchJson;
    }


    /**
     * Adds or updates an event for every meeting in the response, recording each meeting id seen,
     * then deletes the events of stored meeting ids that were not seen, so the calendar ends up
     * matching the response.
     */
    private void synchronizeCalendar(Context ctx, int userCalendarId, String cName, B2MatchResponse b2MatchResponse) {
        // The calendar provider API exists from API level 14; below that the whole sync, deletions
        // included, is skipped.
        if (Build.VERSION.SDK_INT >= 14) { //Android v4.0.x API Level 14
            if (b2MatchResponse != null) {
                // Keys collect every meeting id met in this response; the values are unused.
                HashMap<String, Void> meetingsKeysTemp = new HashMap<String, Void>();
                Map<String, SessionGroup> map = b2MatchResponse.getSession_groups();
                if (map != null) {
                    Iterator<String> iterator = map.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        SessionGroup sg = map.get(key);
                        Session[] sessions = sg.getSessions();
                        if (sessions != null) {
                            for (Session session : sessions) {
                                Meeting[] meetings = session.getMeetings();
                                if (meetings != null) {
                                    for (Meeting meeting : meetings) {
                                        String meetingTimeZone = null;
                                        try {
                                            String meetingTime = meeting.getBegin();
                                            // Takes the text between the first 'Z' and the first
                                            // space of the begin value as the zone id; substring
                                            // throws when there is no space or the space comes
                                            // before the 'Z', and then the zone stays null, which
                                            // makes the add and update calls below do nothing for
                                            // this meeting.
                                            meetingTimeZone = meetingTime.substring(meetingTime.indexOf('Z') + 1, meetingTime.indexOf(' '));
                                        } catch (Exception e) { }

                                        // -1 means no calendar event id is stored for this meeting
                                        // id under this congress name.
                                        long calId = LocalSettings.getMeetingCalId(ctx, cName, meeting.getId());
                                        if (calId != -1) {
                                            updateMeetingInCalendar(ctx, calId, meeting, session.getTitle(),
                                                    meetingTimeZone);
                                        } else {
                                            addMeetingToCalendar(ctx, userCalendarId, meeting, session.getTitle(),
                                                    meetingTimeZone, cName);
                                        }

                                        // The id is recorded even when the zone could not be read,
                                        // so a meeting skipped this time is not deleted below.
                                        meetingsKeysTemp.put(meeting.getId(), null);
                                    }
                                }

                            }
                        }
                    }
                }

                //check if there were removed some meetings and delete them from user personal calendar
                Map<String, Long> b2matchMeetingsCalIdsMap = LocalSettings.getB2matchMeetingsCalIds(ctx, cName);
                // Ids are removed from LocalSettings in a second loop, after the walk over the
                // stored map's key set has finished, so nothing is taken out of storage while that
                // walk is running.
                ArrayList<String> meetingsToRemoveFromSharedPrefs = new ArrayList<String>();
                if (b2matchMeetingsCalIdsMap != null) {
                    for (String meetingId : b2matchMeetingsCalIdsMap.keySet()) {
                        // If the response had no session groups, no ids were recorded, so every
                        // stored meeting of this congress is deleted here.
                        if (!meetingsKeysTemp.containsKey(meetingId)) {
                            CalendarUtils.deleteMeetingFromPersonalCalendar(ctx, b2matchMeetingsCalIdsMap.get(meetingId));
                            meetingsToRemoveFromSharedPrefs.add(meetingId);
                        }
                    }
                    for (String meetingId : meetingsToRemoveFromSharedPrefs) {
                        LocalSettings.removeMeetingCalId(ctx, cName, meetingId);
                    }
                }

            }

        }
    }

    /**
     * Builds the event text from the meeting, creates a new event in the chosen calendar and
     * stores the returned event id against the meeting id, so the next sync updates that event
     * instead of adding a second one; nothing is created when the zone is null.
     */
    private void addMeetingToCalendar(Context ctx, int userCalendarId, Meeting meeting, String sessionTitle,
                                      String conferenceTimeZone, String cName) {
        if (conferenceTimeZone != null) {
            Long startTime = calculateUTCTime(meeting.getBegin(), conferenceTimeZone);
            Long endTime = calculateUTCTime(meeting.getEnd(), conferenceTimeZone);
            String title = ctx.getString(R.string.meeting_with_) + meeting.getPartner().getName();
            String description = sessionTitle + "\n" + meeting.getPartner().getName() + " ("
                    + meeting.getPartner().getOrganisation() + ")" + "\n"
                    + meeting.getType() + "\n" + "\n" + ctx.getString(R.string.from_b2match);
            // Location and table are joined with no separator, and a null part counts as empty;
            // for example location "Hall A" and table "12" give "Hall A12".
            String location = (meeting.getLocation() != null ? meeting.getLocation() : "") +
                    (meeting.getTable() != null ? meeting.getTable() : "");

            // Start and end are absolute epoch milliseconds, so the event's zone is given as UTC.
            Long newCalEventID = CalendarUtils.addMeetingToPersonalCalendar(ctx, userCalendarId,
                    startTime, endTime, title, location, description,
                    TimeZone.getTimeZone("UTC").getID());

            // A null id leaves no mapping, so the meeting goes to addMeetingToCalendar again on
            // the next sync.
            if (newCalEventID != null) {
                LocalSettings.addMeetingCalId(ctx, cName, meeting.getId(), newCalEventID);
            }
        }
    }


    /**
     * Overwrites times, title, location and description of an existing event with the same text
     * addMeetingToCalendar builds; the stored id mapping is left unchanged.
     */
    private void updateMeetingInCalendar(Context ctx, long calEventID, Meeting meeting, String sessionTitle,
                                      String conferenceTimeZone) {
        if (conferenceTimeZone != null) {
            Long startTime = calculateUTCTime(meeting.getBegin(), conferenceTimeZone);
            Long endTime = calculateUTCTime(meeting.getEnd(), conferenceTimeZone);
            String title = ctx.getString(R.string.meeting_with_) + meeting.getPartner().getName();
            String description = sessionTitle + "\n" + meeting.getPartner().getName() + " ("
                    + meeting.getPartner().getOrganisation() + ")" + "\n"
                    + meeting.getType() + "\n" + "\n" + ctx.getString(R.string.from_b2match);
            String location = (meeting.getLocation() != null ? meeting.getLocation() : "") +
                    (meeting.getTable() != null ? meeting.getTable() : "");

            CalendarUtils.updateMeetingInPersonalCalendar(ctx, calEventID, startTime, endTime, title, location,
                    description, TimeZone.getTimeZone("UTC").getID());
        }
    }

    /**
     * Keeps the text up to and including the first 'Z' and parses that wall-clock time in the
     * given zone rather than as UTC, returning epoch milliseconds, or null when the text is null,
     * lacks that shape or fails to parse.
     */
    private Long calculateUTCTime(String timeToConvert, String conferenceTimeZone) {
        Long result = null;
        try {
            String timeWithoutTimeZone = timeToConvert.substring(0, timeToConvert.indexOf('Z') + 1);
            // The shared formatter's zone is reset on every call, so each parse uses the zone
            // passed in; TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
            formatter.setTimeZone(TimeZone.getTimeZone(conferenceTimeZone));
            Date date = formatter.parse(timeWithoutTimeZone);
            result = date.getTime();
        } catch (Exception ex) { }
        return result;
    }



}
