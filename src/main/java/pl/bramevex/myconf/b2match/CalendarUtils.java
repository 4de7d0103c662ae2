/*
 * Reads the device's calendars and inserts, updates and deletes events in them through the
 * calendar content provider. Every provider call is wrapped so that a failure is printed and
 * turned into a null or empty result rather than thrown to the caller. Add and update build the
 * same columns through eventValues; only add also names the target calendar.
 */
package pl.bramevex.myconf.b2match;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;

/**
 * Helpers over the calendar provider (API level 14 and above) for the 'B2Match' meetings.
 */
public class CalendarUtils {

    /**
     * Returns the calendars of the device, or null when there are none.
     */
    public static UserCalendar[] getUserCalendars(Context ctx) {
        ArrayList<UserCalendar> calendars = new ArrayList<UserCalendar>();
        Cursor cursor = null;
        try {
            // Only the id and display-name columns are requested, and they are read back by index
            // 0 and 1 in that order.
            cursor = ctx.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                    null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // The numeric id becomes text because UserCalendar keeps it as a String.
                    calendars.add(new UserCalendar(String.valueOf(cursor.getLong(0)), cursor.getString(1)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed even when reading fails partway through.
            if (cursor != null) {
                cursor.close();
            }
        }
        // An empty list, whether from no calendars or from a failed query, gives null rather than
        // an empty array.
        if (calendars.isEmpty()) {
            return null;
        }
        return calendars.toArray(new UserCalendar[calendars.size()]);
    }

    /**
     * Returns the id of the new event, or null when it was not added.
     */
    public static Long addMeetingToPersonalCalendar(Context ctx, int calendarId, Long startTime, Long endTime,
                                                    String title, String location, String description,
                                                    String timeZoneId) {
        Long eventId = null;
        ContentValues values = eventValues(startTime, endTime, title, location, description, timeZoneId);
        // The calendar id is set only here; an update leaves the event in whatever calendar holds
        // it.
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        try {
            Uri uri = ctx.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
            if (uri != null) {
                // The event id is the last path segment of the returned URI; '.../events/57' gives
                // 57. A null URI leaves the result null.
                eventId = ContentUris.parseId(uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eventId;
    }

    public static void updateMeetingInPersonalCalendar(Context ctx, long eventId, Long startTime, Long endTime,
                                                       String title, String location, String description,
                                                       String timeZoneId) {
        ContentValues values = eventValues(startTime, endTime, title, location, description, timeZoneId);
        try {
            // The event is addressed by its URI with the id appended, so no selection arguments
            // are needed.
            ctx.getContentResolver().update(
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteMeetingFromPersonalCalendar(Context ctx, Long eventId) {
        // A null id, as returned by a failed add, is ignored.
        if (eventId != null) {
            try {
                ctx.getContentResolver().delete(
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId), null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static ContentValues eventValues(Long startTime, Long endTime, String title, String location,
                                             String description, String timeZoneId) {
        ContentValues values = new ContentValues();
        // Times are milliseconds since the epoch; a null start or end is stored as a null column
        // value.
        values.put(CalendarContract.Events.DTSTART, startTime);
        values.put(CalendarContract.Events.DTEND, endTime);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        // The event is stored with the given time zone id, together with the times above.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZoneId);
        return values;
    }

}
