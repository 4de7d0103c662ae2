/*
 * Checks which sessions CurrentActivityProvider finds running at a given time in the followed
 * conferences of the test database. getCurrentSessions returns one entry per running session with
 * its conference, or null when none runs; getCurrentSessions2 returns the sessions with their
 * place, persons and tracks filled in.
 */
package pl.bramevex.myconf.current.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pl.bramevex.myconf.TestDb.confs;
import static pl.bramevex.myconf.TestDb.ctx;
import static pl.bramevex.myconf.TestDb.map;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import pl.bramevex.myconf.TestDb;
import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.stand.model.PersonModel;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CurrentActivityProviderTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		// A fresh database for each test, so rows one test adds never reach another.
		db = TestDb.open();
	}

	@Test
	public void sessionsRunningAtTimeInFollowedConferences() {
		// Compared as sets, so the order the provider returns doesn't matter; session ids are
		// mapped from the results.
		assertEquals(new HashSet<>(Arrays.asList(1002, 1003)), new HashSet<>(map(
				CurrentActivityProvider.getCurrentSessions(ctx(), confs(101, 102), "2016-06-15 11:15:00", db),
				CurrentSession::getSessionId)));
		// both ends are included
		assertEquals(2, CurrentActivityProvider.getCurrentSessions(ctx(), confs(101), "2016-06-15 12:30:00", db).size());
		// When no session runs, the result is null, not an empty list.
		assertNull(CurrentActivityProvider.getCurrentSessions(ctx(), confs(101, 102), "2016-06-15 10:45:00", db));
		// 15:30 only 2003 of conference 102 runs; a time without seconds is normalised
		assertNull(CurrentActivityProvider.getCurrentSessions(ctx(), confs(101), "2016-06-15 15:30", db));
		// Only the time without seconds changes, so the result matches the full form of the same
		// time.
		CurrentSession s = CurrentActivityProvider.getCurrentSessions(ctx(), confs(102), "2016-06-15 15:30", db).get(0);
		assertEquals(2003, s.getSessionId());
		assertEquals(102, s.getConferenceId());
		assertEquals("Workshops and Panels", s.getConferenceName());
	}

	@Test
	public void distinctCurrentSessionsWithDetails() {
		CurrentSession s = CurrentActivityProvider.getCurrentSessions2(ctx(), confs(101, 102), "2016-06-16 14:30:00", db).get(0);
		assertEquals("Workshop: Corpus Methods in Sociolinguistics", s.getSessionName());
		// getCurrentSessions2 gives -1 as the conference id but still fills in the conference
		// name.
		assertEquals(-1, s.getConferenceId());
		assertEquals("Workshops and Panels", s.getConferenceName());
		assertEquals("Room C", s.getSessionPlace());
		assertEquals(Arrays.asList("Becker"), map(s.getSessionPersons(), PersonModel::getLastName));
		assertEquals(Arrays.asList("Methods"), map(s.getTrackList(), TrackModel::getDescription));
	}
}
