/*
 * Tests of PlannerActivityProvider's static calls against the database from TestDb and the context
 * from ctx(). Agenda sessions, presentations and planner stands are saved and read per key (GLOBAL
 * or CONGRESS), and the database is then joined in for days, day schedules, stands per exhibition
 * and session rights. The last test covers cleanup of the planner_session table. The empty cases
 * are pinned down too: several getters return null, not an empty result, when nothing is stored.
 */
package pl.bramevex.myconf.planner.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.bramevex.myconf.TestDb.CONGRESS;
import static pl.bramevex.myconf.TestDb.GLOBAL;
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
import pl.bramevex.myconf.current.model.CurrentEvent;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.stand.model.ExhibitionWithStandsModel;
import pl.bramevex.myconf.stand.model.StandModel;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlannerActivityProviderTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		// A fresh database for each test, so ids saved in one test do not affect another.
		db = TestDb.open();
	}

	@Test
	public void sessionsAndPresentationsKeptPerCongress() {
		PlannerActivityProvider.addToMyAgendaSessions(GLOBAL, 1002, ctx());
		PlannerActivityProvider.addToMyAgendaSessions(GLOBAL, 2001, ctx());
		PlannerActivityProvider.addToMyAgendaPresentations(GLOBAL, 5005, ctx());
		assertTrue(PlannerActivityProvider.isSessionInMyAgenda(GLOBAL, 1002, ctx()));
		// The same id saved under GLOBAL is not found under CONGRESS, and a session id is not
		// taken for a presentation.
		assertFalse(PlannerActivityProvider.isSessionInMyAgenda(CONGRESS, 1002, ctx()));
		assertFalse(PlannerActivityProvider.isPresentationInMyAgenda(GLOBAL, 1002, ctx()));
		assertEquals(new HashSet<>(Arrays.asList(1002, 2001)),
				new HashSet<>(Arrays.asList(PlannerActivityProvider.getAllMyAgendaSessions(GLOBAL, ctx()))));
		PlannerActivityProvider.deleteFromMyAgendaSessions(GLOBAL, 1002, ctx());
		assertEquals(Arrays.asList(2001), Arrays.asList(PlannerActivityProvider.getAllMyAgendaSessions(GLOBAL, ctx())));
		PlannerActivityProvider.deleteFromMyAgendaSessions(GLOBAL, 2001, ctx());
		// Deleting the last session makes the getter return null instead of an empty array.
		assertNull(PlannerActivityProvider.getAllMyAgendaSessions(GLOBAL, ctx()));
		assertEquals(Arrays.asList(5005), Arrays.asList(PlannerActivityProvider.getAllMyAgendaPresentations(GLOBAL, ctx())));
		PlannerActivityProvider.deleteFromMyAgendaPresentations(GLOBAL, 5005, ctx());
		assertNull(PlannerActivityProvider.getAllMyAgendaPresentations(GLOBAL, ctx()));
	}

	@Test
	public void daysOfPlannedSessionsAndPresentations() {
		// Nothing is planned yet, so there are no days and the result is null.
		assertNull(PlannerActivityProvider.getDays(ctx(), CONGRESS, GLOBAL, db));
		for (int id : new int[] {1004, 2003, 1001}) PlannerActivityProvider.addToMyAgendaSessions(GLOBAL, id, ctx());
		PlannerActivityProvider.addToMyAgendaPresentations(GLOBAL, 5010, ctx());
		// The three sessions fall on two days, listed in ascending order with no duplicates.
		assertEquals(Arrays.asList("2016-06-15", "2016-06-16"), PlannerActivityProvider.getDays(ctx(), CONGRESS, GLOBAL, db));
		// A congress id with none of these sessions gives null, not an empty list.
		assertNull(PlannerActivityProvider.getDays(ctx(), 1, GLOBAL, db));
		// getEventDays answers only from the planned presentation, so its day differs from the
		// session days.
		assertEquals(Arrays.asList("2016-06-17"), PlannerActivityProvider.getEventDays(ctx(), CONGRESS, GLOBAL, db));
	}

	@Test
	public void scheduleOfDayMergesSessionsAndPresentationsByTime() {
		for (int id : new int[] {1004, 2003, 1001}) PlannerActivityProvider.addToMyAgendaSessions(GLOBAL, id, ctx());
		PlannerActivityProvider.addToMyAgendaPresentations(GLOBAL, 5005, ctx());
		// Only the entries on the given day come back, ordered by start time: two of the three
		// sessions and the presentation.
		List<CurrentSession> day = PlannerActivityProvider.getCurrentScheduledSessions(ctx(), CONGRESS, GLOBAL, "2016-06-15", db, null);
		assertEquals(Arrays.asList("Opening Plenary", "Heritage Languages in Primary Schools", "Workshop: Ethics of Fieldwork"),
				map(day, CurrentSession::getSessionName));
		assertTrue(day.get(1) instanceof CurrentEvent);
		// The presentation entry is a CurrentEvent that carries the id of a session, 1003, rather
		// than its own id 5005.
		assertEquals(1003, day.get(1).getSessionId());
		assertEquals("Workshops and Panels", day.get(2).getConferenceName());
	}

	@Test
	public void standsInPlannerAndVisitedPerExhibition() {
		// The array getter gives null when nothing is planned, while the set getter gives an empty
		// set.
		assertNull(PlannerActivityProvider.getAllPlannerStands(GLOBAL, ctx()));
		assertTrue(PlannerActivityProvider.getAllPlannerStandsHashSet(GLOBAL, ctx()).isEmpty());
		PlannerActivityProvider.addStandToPlanner(GLOBAL, 1, ctx());
		PlannerActivityProvider.addStandToPlanner(GLOBAL, 4, ctx());
		assertEquals(new HashSet<>(Arrays.asList(1, 4)), PlannerActivityProvider.getAllPlannerStandsHashSet(GLOBAL, ctx()));
		// Stands 1 and 4 belong to different exhibitions, so there is one entry per exhibition,
		// each holding its one planned stand.
		List<ExhibitionWithStandsModel> exhs = PlannerActivityProvider.getVisitedStandsPerExhibition(ctx(), CONGRESS, db, GLOBAL);
		assertEquals(Arrays.asList("A1"), map(exhs.get(0).getStands(), StandModel::getStand_no));
		assertEquals(Arrays.asList("P1"), map(exhs.get(1).getStands(), StandModel::getStand_no));
		PlannerActivityProvider.deleteStandFromPlanner(GLOBAL, 1, ctx());
		// An exhibition left with no planned stand is dropped from the list, so only exhibition 2
		// remains.
		assertEquals(Arrays.asList(2), map(PlannerActivityProvider.getVisitedStandsPerExhibition(ctx(), CONGRESS, db, GLOBAL),
				ExhibitionWithStandsModel::getExhibitionId));
	}

	@Test
	public void rightsToSessionByFollowedConference() {
		// The id returned is the followed conference that holds session 2001, and -1 when no
		// followed conference does.
		assertEquals(102, PlannerActivityProvider.checkRightsToSession(ctx(), 2001, confs(101, 102), db));
		assertEquals(-1, PlannerActivityProvider.checkRightsToSession(ctx(), 2001, confs(101), db));
	}

	@Test
	public void legacyPlannerTableCleanup() {
		// Session 8888 is absent from the test data, while 1001 exists.
		db.execSQL("insert into planner_session (session_id) values (?), (?)", new Object[] {1001, 8888});
		// Returns the number of rows removed: only the row whose session no longer exists.
		assertEquals(1, PlannerActivityProvider.deleteUnavailableSessionFromPlanner(ctx(), db));
		assertEquals(Arrays.asList(1001), PlannerActivityProvider.getAllMyAgendaSessions(ctx(), db));
		PlannerActivityProvider.deleteAllOldMyAgendaSessions(ctx(), db);
		assertNull(PlannerActivityProvider.getAllMyAgendaSessions(ctx(), db));
	}
}
