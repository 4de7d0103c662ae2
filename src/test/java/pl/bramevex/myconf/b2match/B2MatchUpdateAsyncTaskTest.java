/*
 * Checks that saving a B2Match account fetches that participant's meetings from the StubServer
 * and, when a calendar is chosen, writes one device calendar event per meeting. A later launch
 * re-reads the changed meetings and then moves, deletes or adds events to match. Each test copies
 * the B2Match data into the temporary folder, drives the account dialog through
 * B2MatchAccountDialogTest helpers, and reads results back through the meeting-to-event id map in
 * LocalSettings and the calendar provider.
 */
package pl.bramevex.myconf.b2match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.TreeMap;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.B2MatchAccountDialogTest;
import pl.bramevex.myconf.activities.SplashScreenView;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class B2MatchUpdateAsyncTaskTest {
	/**
	 * Shares the congress name with B2MatchAccountDialogTest, so the LocalSettings and file
	 * lookups here read what that dialog saved.
	 */
	static final String CNAME = B2MatchAccountDialogTest.CNAME;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void stopStub() {
		// A test that fails before starting the server leaves stub null, so the guard stops
		// teardown from hiding the real failure.
		if (stub != null)
			stub.stop();
	}

	/**
	 * Turns a Madrid wall-clock time in June 2016 into epoch millis, the form the calendar's
	 * dtstart and dtend columns hold. For example, madrid(15, 9, 0) is 09:00 CEST, which is 07:00
	 * UTC.
	 */
	static long madrid(int day, int hour, int minute) {
		return ZonedDateTime.of(2016, 6, day, hour, minute, 0, 0, ZoneId.of("Europe/Madrid")).toInstant().toEpochMilli();
	}

	/** Meeting id → "title|start|end|location|description" of its event in the device calendar. */
	Map<String, String> events() {
		// The TreeMap keeps meeting ids sorted, so keySet().toString() gives a stable "[101, 102,
		// 104]".
		Map<String, String> byMeeting = new TreeMap<String, String>();
		for (Map.Entry<String, Long> m : LocalSettings.getB2matchMeetingsCalIds(ctx, CNAME).entrySet())
			try (Cursor c = ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
					new String[] { "title", "dtstart", "dtend", "eventLocation", "description" }, "_id = ?",
					new String[] { String.valueOf(m.getValue()) }, null)) {
				// A mapped id with no matching event row is left out, so a deleted event shows up
				// as a missing key.
				if (c.moveToNext())
					byMeeting.put(m.getKey(), c.getString(0) + "|" + c.getLong(1) + "|" + c.getLong(2) + "|"
							+ c.getString(3) + "|" + c.getString(4));
			}
		return byMeeting;
	}

	int eventCount() {
		// Counts every event in the provider, not just the mapped ones, so stray or duplicate
		// events would change the total.
		try (Cursor c = ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	static void restart() {
		// Replays the launch from splash through the congress manager into the agenda. The idle
		// lets the background B2Match update finish before the test asserts.
		Robolectric.buildActivity(SplashScreenView.class).setup();
		AppRun.next(CongressManagerActivity.class);
		AppRun.next(AgendaSherlockFragmentActivity.class);
		AppRun.idle(1500);
	}

	@Test
	public void meetingsAreAddedUpdatedAndRemovedInTheChosenCalendar() throws Exception {
		File data = B2MatchAccountDialogTest.b2matchData(tmp.getRoot());
		stub = StubServer.start(data);
		// Saves account AB12 with calendar choice 0; the other test passes -1 to turn syncing off.
		B2MatchAccountDialogTest.save(B2MatchAccountDialogTest.startToTheDialog().get(), "AB12", 0);

		Map<String, String> events = events();
		assertEquals("[101, 102, 104]", events.keySet().toString());
		// The expected location joins the hall and the table with no separator. The description
		// holds the session, the partner, the meeting type and a closing import line.
		assertEquals("Meeting with Jonas Berg|" + madrid(15, 9, 0) + "|" + madrid(15, 9, 20) + "|Hall BTable 3|"
				+ "Research partnering, day 1\nJonas Berg (Lund Language Lab)\nProject cooperation\n\nImported from b2match",
				events.get("101"));
		assertTrue(events.get("102").startsWith("Meeting with Maria Rossi|" + madrid(15, 9, 30) + "|"));
		assertEquals(3, eventCount());
		// Kept so the test can later prove that the moved meeting updated this same event row
		// instead of creating a new one.
		long event101 = LocalSettings.getMeetingCalId(ctx, CNAME, "101");

		// the organisers move meeting 101, cancel 102 and add 105
		File meetings = new File(data, "b2match/meetings.json");
		// String.replace changes every match, so each pattern has to match only the meeting it
		// targets. The last replacement inserts a whole new meeting object in front of 104.
		String json = new String(Files.readAllBytes(meetings.toPath()), "UTF-8")
				.replace("\"2016-06-15T09:00:00\", \"end\": \"2016-06-15T09:20:00\"",
						"\"2016-06-15T12:00:00\", \"end\": \"2016-06-15T12:20:00\"")
				.replace("\"participants\": [\"EF56\", \"AB12\"]", "\"participants\": [\"EF56\", \"CD34\"]")
				.replace("\"id\": \"104\"", "\"id\": \"105\", \"participants\": [\"EF56\", \"AB12\"], \"begin\": \"2016-06-17T10:00:00\","
						+ " \"end\": \"2016-06-17T10:30:00\", \"location\": \"Room 2\", \"table\": \"Table 9\", \"type\": \"Visit\"},"
						+ " {\"id\": \"104\"");
		Files.write(meetings.toPath(), json.getBytes("UTF-8"));
		// Restarting runs the update task again against the rewritten file.
		restart();

		events = events();
		assertEquals("[101, 104, 105]", events.keySet().toString());
		// The same event id shows the event was updated in place.
		assertEquals(event101, LocalSettings.getMeetingCalId(ctx, CNAME, "101"));
		assertTrue(events.get("101").startsWith("Meeting with Jonas Berg|" + madrid(15, 12, 0) + "|" + madrid(15, 12, 20)));
		assertTrue(events.get("105").startsWith("Meeting with Maria Rossi|" + madrid(17, 10, 0) + "|"));
		// The count stays at three: the cancelled meeting's event was deleted and the new
		// meeting's event was added.
		assertEquals(3, eventCount());
		// The cached meetings file is rewritten as well, so it now holds the new meeting's date.
		assertTrue(B2matchFileAccess.getInstance().readJsonFromFile(ctx, CNAME).contains("2016-06-17T10:00:00"));
	}

	@Test
	public void withoutSyncOnlyTheMeetingsAreSavedAndAnUnknownIdSavesNothing() throws Exception {
		stub = StubServer.start(B2MatchAccountDialogTest.b2matchData(tmp.getRoot()));
		B2MatchAccountDialog dialog = B2MatchAccountDialogTest.startToTheDialog().get();
		// ZZ99 is unknown to the server, and -1 turns off calendar sync.
		B2MatchAccountDialogTest.save(dialog, "ZZ99", -1);
		// Exactly one agenda request is sent for the unknown id.
		assertEquals(1, stub.received("/B2Match/agenda/ZZ99").size());
		// Nothing is cached for an unknown id.
		assertNull(B2matchFileAccess.getInstance().readJsonFromFile(ctx, CNAME));

		// Sets the account directly with sync off and no calendar, so the next launch fetches CD34
		// without any dialog.
		LocalSettings.setB2matchAccount(ctx, CNAME, "CD34", false, null);
		restart();
		assertEquals(1, stub.received("/B2Match/agenda/CD34").size());
		assertTrue(B2matchFileAccess.getInstance().readJsonFromFile(ctx, CNAME).contains("\"Ana Lopez\""));
		// With sync off, the meetings are saved but no events are written.
		assertEquals(0, eventCount());
	}
}
