/*
 * Unit tests of AgendaActivityProvider's static queries against the SQLite database that TestDb
 * prepares. Config swaps in a plain Application so the app's own startup is not run. setUp opens a
 * fresh database for every test, so rows inserted in one test are not seen by another. Almost
 * every query returns null rather than an empty list when nothing matches, and the tests assert
 * that null throughout.
 */
package pl.bramevex.myconf.agenda.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pl.bramevex.myconf.TestDb.CONGRESS;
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
import java.util.List;

import pl.bramevex.myconf.TestDb;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.stand.model.PersonModel;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AgendaActivityProviderTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		db = TestDb.open();
	}

	@Test
	public void daysOfFollowedConferencesOnly() {
		// Only days on which the followed conference has sessions are listed. Conference 101 has
		// none on the 17th, and 102 ends on that day.
		assertEquals(Arrays.asList("2016-06-15", "2016-06-16", "2016-06-18"),
				AgendaActivityProvider.getDays(ctx(), CONGRESS, confs(101), db));
		assertEquals(Arrays.asList("2016-06-15", "2016-06-16", "2016-06-17"),
				AgendaActivityProvider.getDays(ctx(), CONGRESS, confs(102), db));
		// An unknown congress id gives null, not an empty list.
		assertNull(AgendaActivityProvider.getDays(ctx(), 1, confs(101, 102), db));
	}

	@Test
	public void conferencesOfDayCoverTheirWholeRange() {
		// 101 runs 15..18 June with no session on the 17th, but its range covers it; 102 ends on the 17th
		assertEquals(Arrays.asList("Main Programme", "Workshops and Panels"), map(
				AgendaActivityProvider.getConferencesOfDay(ctx(), CONGRESS, "2016-06-17", confs(101, 102), db),
				SimpleConfModel::getConfName));
		// The 18th lies inside conference 101's range only.
		assertEquals(Arrays.asList(101), map(
				AgendaActivityProvider.getConferencesOfDay(ctx(), CONGRESS, "2016-06-18", confs(101, 102), db),
				SimpleConfModel::getConfId));
	}

	@Test
	public void sessionsOfConferenceAndDayInTimeOrder() {
		// The day argument here carries a time as well. Later in the test, a day with no sessions
		// for 101 gives null.
		List<SimpleSessionModel> s = AgendaActivityProvider.getSessionsOfConference(ctx(), 101, "2016-06-15 14:00:00", CONGRESS, db);
		// 1002 and 1003 share their times and sort by track; 2003 (conference 102) is left out
		assertEquals(Arrays.asList(1001, 1002, 1003), map(s, SimpleSessionModel::getId));
		// Places come back in the same order as the sessions.
		assertEquals(Arrays.asList("Aula Magna", "Room A", "Room B"), map(s, SimpleSessionModel::getPlace));
		assertEquals(new HashSet<>(Arrays.asList("Rossi", "Ortega")),
				new HashSet<>(map(s.get(0).getSessionPersons(), PersonModel::getLastName)));
		// A session with no tracks gives a null track list, not an empty one.
		assertNull(s.get(0).getTracksList());
		assertEquals("Variation and Change", s.get(1).getTracksList().get(0).getDescription());
		assertNull(AgendaActivityProvider.getSessionsOfConference(ctx(), 101, "2016-06-17", CONGRESS, db));
	}

	@Test
	public void searchableSessionsMatchNameWithinConferenceAndDay() {
		assertEquals(Arrays.asList(1003), map(AgendaActivityProvider.getSessionsOfConferenceSearchable(
				ctx(), 101, "2016-06-15", CONGRESS, db, "multi"), SimpleSessionModel::getId));
		assertEquals(Arrays.asList(1005), map(AgendaActivityProvider.getSessionsOfConferenceSearchable(
				ctx(), 101, "2016-06-18", CONGRESS, db, "Plenary"), SimpleSessionModel::getId));
		// The search stays inside the given conference and day, so this name finds nothing there
		// and the result is null.
		assertNull(AgendaActivityProvider.getSessionsOfConferenceSearchable(ctx(), 101, "2016-06-15", CONGRESS, db, "Workshop"));
	}

	@Test
	public void chairsAndStreams() {
		assertEquals(new HashSet<>(Arrays.asList(15, 18)),
				new HashSet<>(map(AgendaActivityProvider.getChairs(ctx(), 2002, db), PersonModel::getId)));
		assertEquals(2, AgendaActivityProvider.getStreams(ctx(), 5001, db).size());
		// Id 5002 has no streams, which gives null.
		assertNull(AgendaActivityProvider.getStreams(ctx(), 5002, db));
		assertEquals(Arrays.asList("https://video.example.org/ss21/closing-plenary.mp4"),
				map(AgendaActivityProvider.getStreamsForSession(ctx(), 1005, db), Videostream::getUri));
		assertNull(AgendaActivityProvider.getStreamsForSession(ctx(), 1002, db));
	}

	@Test
	public void eventsOfSessionBySortIndex() {
		// The inserted event has the highest id but sort index 0, so it must come first. This
		// shows ordering is by sort_index, not id.
		db.execSQL("insert into event (id, session_id, title, sort_index) values (?, ?, ?, ?)",
				new Object[] {5099, 1002, "Introduction", 0});
		assertEquals(Arrays.asList(5099, 5002, 5003, 5004),
				map(AgendaActivityProvider.getEventsOfSession(ctx(), 1002, db), SimpleEventModel::getId));
		// An unknown session gives null.
		assertNull(AgendaActivityProvider.getEventsOfSession(ctx(), 9999, db));
	}

	@Test
	public void eventPersonsByRoleAndDocuments() {
		EventModel e = AgendaActivityProvider.getEventInfo2(ctx(), 5003, db);
		assertEquals("Code-Switching in Market Conversations", e.getTitle());
		// The session id comes back as a String.
		assertEquals("1002", e.getSessionId());
		assertEquals(Arrays.asList("Lin"), map(e.getEventSpeakers(), PersonModel::getLastName));
		assertEquals(Arrays.asList("Lin"), map(e.getEventAuthors(), PersonModel::getLastName));
		// Persons in other roles are grouped under their role description, each group holding its
		// persons.
		assertEquals("Discussant", e.getEventOtherPersons().get(0).getPersonroleDescription());
		assertEquals("Rossi", e.getEventOtherPersons().get(0).getEventPersons().get(0).getLastName());
		// An event without documents gives null for its links.
		assertNull(e.getEventDocumentLinks());

		e = AgendaActivityProvider.getEventInfo2(ctx(), 5002, db);
		assertEquals(Arrays.asList("Becker"), map(e.getEventSpeakers(), PersonModel::getLastName));
		assertEquals(new HashSet<>(Arrays.asList("Becker", "Mensah")),
				new HashSet<>(map(e.getEventAuthors(), PersonModel::getLastName)));
		// Event 5002 has no persons in other roles, so that list is null.
		assertNull(e.getEventOtherPersons());
		assertEquals(2, e.getEventDocumentLinks().size());
	}

	@Test
	public void personEventsAndSessionsByContactId() {
		// Mei Lin: contactinfo 13, person 3
		assertEquals(Arrays.asList("Code-Switching in Market Conversations", "Identity Talk in Online Communities",
				"Keynote: Sociolinguistics and the Public", "Teacher Attitudes towards Regional Varieties"),
				map(AgendaActivityProvider.getPersonEvents(ctx(), 13, db), EventModel::getTitle));
		// Lookups take the contact-info id. The person id of the same person finds nothing.
		assertNull(AgendaActivityProvider.getPersonEvents(ctx(), 3, db));
		// Pablo Ortega: contactinfo 18, chairs 1001, 1004 and 2002
		assertEquals(Arrays.asList(1004, 1001, 2002),
				map(AgendaActivityProvider.getPersonSessions(ctx(), 18, db), SessionExtendedModel::getSessionId));
	}

	@Test
	public void conferenceInfoWithInstitutionContacts() {
		ConferenceModel c = AgendaActivityProvider.getConferenceInfo(ctx(), 101, CONGRESS, db);
		assertEquals("SS21 Main Programme", c.getLongName());
		// The logo path is relative and begins with the congress database name.
		assertEquals("e_ss21_2016_images/conf_main.png", c.getLogoPath());
		assertEquals(new HashSet<>(Arrays.asList("Moreno", "Hughes")),
				new HashSet<>(map(c.getContactInfoModels(), ContactInfoModel::getFamilyname)));
	}
}
