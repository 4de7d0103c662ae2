/*
 * Builds an insert-event intent and starts it from the given activity, so nothing is written until
 * the user confirms in the calendar app. The extra keys depend on the API level: CalendarContract
 * constants from level 14, and plain string keys with an edit action before that. Both public
 * entry points share createIntent and differ only in whether a location is added.
 */
package pl.bramevex.myconf.planner.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.CalendarContract;

/**
 * Hands a new calendar entry to the device calendar app through an intent; the user saves it there.
 */
public class CalendarPlanner {

	/**
	 * Adds the location after createIntent because the shared builder takes no location, and
	 * startActivity throws ActivityNotFoundException when no installed app handles the intent.
	 */
	public static void addCalendarEventByIntent(String title, String description, String location, Long beginMs, Long endMs,
			Activity a) {
		Intent intent = createIntent(title, description, beginMs, endMs);
		// The key must match the branch createIntent took, since both test the same SDK level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
		} else {
			intent.putExtra("eventLocation", location);
		}
		a.startActivity(intent);
	}

	/**
	 * Same flow as addCalendarEventByIntent, but the event carries no location extra.
	 */
	public static void addCalendarEventByIntent2(String title, String description, Long beginMs, Long endMs, Activity a) {
		a.startActivity(createIntent(title, description, beginMs, endMs));
	}

	/**
	 * A null beginMs or endMs leaves that time extra unset rather than putting a zero, while title
	 * and description are put even when null.
	 */
	private static Intent createIntent(String title, String description, Long beginMs, Long endMs) {
		Intent intent;
		// CalendarContract exists only from API level 14, so older devices take the else branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
			intent.putExtra(CalendarContract.Events.TITLE, title);
			intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
			if (beginMs != null) {
				intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginMs.longValue());
			}
			if (endMs != null) {
				intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMs.longValue());
			}
		} else {
			// Before level 14 the event is described by its item MIME type and literal extra names
			// instead of a content URI.
			intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", title);
			intent.putExtra("description", description);
			if (beginMs != null) {
				intent.putExtra("beginTime", beginMs.longValue());
			}
			if (endMs != null) {
				intent.putExtra("endTime", endMs.longValue());
			}
		}
		return intent;
	}
}
