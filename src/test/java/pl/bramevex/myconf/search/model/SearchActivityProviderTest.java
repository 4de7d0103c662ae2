/*
 * Checks SearchActivityProvider's text searches for sessions, events and people against the
 * fixture database that TestDb.open returns before each test. Each assertion maps the results to
 * ids with TestDb.map, so a wrong order, a missing hit or an extra hit all fail the same list
 * comparison. Sessions and events are searched within a congress and take two paging numbers after
 * the query.
 */
package pl.bramevex.myconf.search.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.bramevex.myconf.TestDb.CONGRESS;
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

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.TestDb;
import pl.bramevex.myconf.current.model.CurrentEvent;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.speakers.model.PersonSearchModel;
import pl.bramevex.myconf.speakers.model.SpeakerModel;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SearchActivityProviderTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		db = TestDb.open();
	}

	@Test
	public void sessionsByTextInTimeOrderAndPaged() {
		// "workshop" is in the names of 2001 and 2003 and in their descriptions
		List<CurrentSession> s = SearchActivityProvider.searchSessions(ctx(), CONGRESS, "workshop", 0, 20, db);
		// 2003 is expected ahead of 2001 although its id is higher, so the results are not in id
		// order; the test name ties this order to session time.
		assertEquals(Arrays.asList(2003, 2001), map(s, CurrentSession::getSessionId));
		assertEquals("Workshops and Panels", s.get(0).getConferenceName());
		// With 1 and 1 as the paging numbers, the two-hit list 2003, 2001 skips one and keeps one,
		// which leaves only 2001.
		assertEquals(Arrays.asList(2001), map(SearchActivityProvider.searchSessions(ctx(), CONGRESS, "workshop", 1, 1, db),
				CurrentSession::getSessionId));
		// Congress 1 holds none of these sessions, and the miss gives an empty list, not null.
		assertTrue(SearchActivityProvider.searchSessions(ctx(), 1, "workshop", 0, 20, db).isEmpty());
	}

	@Test
	public void eventsByTextWithTheirSession() {
		List<CurrentEvent> e = SearchActivityProvider.searchEvents(ctx(), CONGRESS, "keynote", 0, 20, db);
		assertEquals(Arrays.asList(5001, 5012), map(e, CurrentEvent::getEvent_id));
		// The event list is also read through CurrentSession::getSessionId, so each event carries
		// its session: 5001 sits in 1001 and 5012 in 1005.
		assertEquals(Arrays.asList(1001, 1005), map(e, CurrentSession::getSessionId));
		assertEquals("Aula Magna", e.get(1).getSessionPlace());
	}

	@Test
	public void peopleByNameOrPhone() {
		List<PersonSearchModel> p = SearchActivityProvider.getPeople(ctx(), db, "Becker");
		// Becker holds four roles but comes back once, so people are merged to one entry per
		// contact.
		assertEquals(Arrays.asList(12), map(p, SpeakerModel::getContactInfoID));
		// The roles are compared as a set, so their order does not matter. The speaker and author
		// roles are expected as the app's localized labels, and the other two as the plain words.
		assertEquals(new HashSet<>(Arrays.asList("Discussant", "Chair",
				ctx().getString(R.string.event_description_label_speaker), ctx().getString(R.string.event_description_label_author))),
				p.get(0).getPersonRoles());
		assertEquals(Arrays.asList(15), map(SearchActivityProvider.getPeople(ctx(), db, "+39 06"), SpeakerModel::getContactInfoID));
		// A query made of given name and family name together must match as well.
		assertEquals(Arrays.asList(18), map(SearchActivityProvider.getPeople(ctx(), db, "Pablo Ortega"), SpeakerModel::getContactInfoID));
	}

	/**
	 * A person whose phone is missing must still be found by name.
	 */
	@Test
	public void peopleWithoutPhoneAreFound() {
		// Kwame Mensah (contactinfo 14) has no phone
		assertEquals(Arrays.asList(14), map(SearchActivityProvider.getPeople(ctx(), db, "Mensah"), SpeakerModel::getContactInfoID));
	}
}
