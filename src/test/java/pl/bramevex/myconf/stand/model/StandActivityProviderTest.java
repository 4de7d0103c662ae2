/*
 * Checks StandActivityProvider's stand lists, stand search, stand details with their map regions,
 * exhibition lookup and voting flag against the TestDb fixture. Visited flags come from the
 * planner. One test writes planner_stand directly; another goes through PlannerActivityProvider
 * with GLOBAL and passes the same GLOBAL to the stand provider. Map regions are checked by testing
 * points just inside and just outside their edges.
 */
package pl.bramevex.myconf.stand.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.bramevex.myconf.TestDb.CONGRESS;
import static pl.bramevex.myconf.TestDb.GLOBAL;
import static pl.bramevex.myconf.TestDb.ctx;
import static pl.bramevex.myconf.TestDb.map;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import pl.bramevex.myconf.TestDb;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stand.model.coordinates.CoordContainer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StandActivityProviderTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		db = TestDb.open();
	}

	@Test
	public void standsOfCongressByNumberVisitedFromPlannerTable() {
		// Marks stand 2 as visited by writing to the table directly, without the planner API.
		db.execSQL("insert into planner_stand (stand_id) values (?)", new Object[] {2});
		List<StandModel> stands = StandActivityProvider.getStands(ctx(), CONGRESS, db);
		// The congress list is ordered by stand number.
		assertEquals(Arrays.asList("A1", "A2", "A3", "P1", "P2"), map(stands, StandModel::getStand_no));
		// Only the second entry, A2, is visited, which shows that stand id 2 is A2.
		assertEquals(Arrays.asList(false, true, false, false, false), map(stands, StandModel::getVisited));
	}

	@Test
	public void standsPerExhibitionByNameVisitedFromPlanner() {
		// The visit is added through the planner API this time. The visited flag below must be
		// found where that call stored it.
		PlannerActivityProvider.addStandToPlanner(GLOBAL, 2, ctx());
		List<ExhibitionWithStandsModel> exhs = StandActivityProvider.getStandsPerExhibition(ctx(), CONGRESS, db, GLOBAL);
		assertEquals(Arrays.asList("Book Exhibition", "Research Project Fair"), map(exhs, ExhibitionWithStandsModel::getExhibitionName));
		// Within an exhibition the order is A3, A2, A1, the reverse of number order; the test name
		// ties this order to stand names.
		assertEquals(Arrays.asList("A3", "A2", "A1"), map(exhs.get(0).getStands(), StandModel::getStand_no));
		// A2, the middle entry here, is visited, which agrees with stand 2 being A2.
		assertEquals(Arrays.asList(false, true, false), map(exhs.get(0).getStands(), StandModel::getVisited));
		assertEquals(Arrays.asList("P2", "P1"), map(exhs.get(1).getStands(), StandModel::getStand_no));
	}

	@Test
	public void searchStandsDropsExhibitionsWithoutHits() {
		// With both first filters null, the text "foundation" keeps one stand in each exhibition.
		List<ExhibitionWithStandsModel> exhs = StandActivityProvider.searchStandsPerExhibition(ctx(), CONGRESS, null, null, "foundation", db, GLOBAL);
		assertEquals(Arrays.asList("A3"), map(exhs.get(0).getStands(), StandModel::getStand_no));
		assertEquals(Arrays.asList("P2"), map(exhs.get(1).getStands(), StandModel::getStand_no));
		// These filters leave only exhibition 2 with stand P1. Book Exhibition is dropped entirely
		// rather than returned with no stands, and the blank last text does not filter P1 out.
		exhs = StandActivityProvider.searchStandsPerExhibition(ctx(), CONGRESS, "project", "1", " ", db, GLOBAL);
		assertEquals(Arrays.asList(2), map(exhs, ExhibitionWithStandsModel::getExhibitionId));
		assertEquals(Arrays.asList("P1"), map(exhs.get(0).getStands(), StandModel::getStand_no));
		// When nothing matches, the result is an empty list, unlike the lookups that give null.
		assertTrue(StandActivityProvider.searchStandsPerExhibition(ctx(), CONGRESS, "zzz", null, null, db, GLOBAL).isEmpty());
	}

	@Test
	public void standDescriptionAndRegionHitTest() {
		StandDescriptionModel d = StandActivityProvider.getStandDescription(4, ctx(), db);
		assertEquals("Urban Voices Project", d.getStandName());
		// Stand people are expected in this order, read by last name.
		assertEquals(Arrays.asList("Lin", "Lindqvist"), map(d.getStandPersons(), PersonModel::getLastName));
		assertEquals("Okafor", d.getContactInfo().getFamilyname());
		assertEquals("e_ss21_2016_images/map_first.png", d.getMapImage());
		CoordContainer cc = d.getCoordContainer();
		assertEquals(CoordContainer.Type.CIRCLE, cc.getType());
		// At x 60 the circle contains y 194 but not y 196, so its edge lies between the two
		// points.
		assertTrue(cc.isPointInside(new Point(60, 194)));
		assertFalse(cc.isPointInside(new Point(60, 196)));
		// stand P2: two rectangles with a gap between x 250 and 260
		d = StandActivityProvider.getStandDescription(5, ctx(), db);
		// Stand P2 has no contact and no people, and both come back as null, not empty.
		assertNull(d.getContactInfo());
		assertNull(d.getStandPersons());
		// The hit test uses the two rectangles themselves, not a box around them: x 280 is inside,
		// while x 255, in the gap between 250 and 260, is outside.
		assertTrue(d.getCoordContainer().isPointInside(new Point(280, 180)));
		assertFalse(d.getCoordContainer().isPointInside(new Point(255, 180)));
		// An unknown stand id gives null.
		assertNull(StandActivityProvider.getStandDescription(99, ctx(), db));
	}

	@Test
	public void exhibitionOfStandAndVoting() {
		// Stand 4 belongs to exhibition 2; an unknown stand gives null rather than an empty array.
		assertArrayEquals(new int[] {2}, StandActivityProvider.getStandExhibitionAffiliation(4, ctx(), db));
		assertNull(StandActivityProvider.getStandExhibitionAffiliation(99, ctx(), db));
		// Of ids 1 to 3, only 1 has voting enabled.
		assertTrue(StandActivityProvider.isVotingEnabled(1, ctx(), db));
		assertFalse(StandActivityProvider.isVotingEnabled(2, ctx(), db));
		assertFalse(StandActivityProvider.isVotingEnabled(3, ctx(), db));
	}
}
