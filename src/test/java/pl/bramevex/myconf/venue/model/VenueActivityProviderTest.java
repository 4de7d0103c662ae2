/*
 * Checks VenueActivityProvider's venue info, its venue maps with their stand regions, its hotels
 * and its other venue information against the TestDb fixture. The standAt helper turns a point
 * into the name of the stand whose region contains it. Map tests therefore read as coordinates
 * paired with stand names. Unknown ids are expected to give null.
 */
package pl.bramevex.myconf.venue.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pl.bramevex.myconf.TestDb.CONGRESS;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VenueActivityProviderTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		db = TestDb.open();
	}

	/**
	 * Returns the first stand in list order whose region contains the point, or null; if regions
	 * overlap, the list order decides.
	 */
	private static String standAt(VenueMapsModel m, int x, int y) {
		for (SimpleStandModel s : m.getMapStands())
			if (s.getCoordContainer().isPointInside(new Point(x, y))) return s.getStandName();
		return null;
	}

	@Test
	public void venueOfCongress() {
		assertEquals("Faculty of Letters", VenueActivityProvider.getVenueInfo(ctx(), CONGRESS, db).getName());
		// A congress without a venue gives null.
		assertNull(VenueActivityProvider.getVenueInfo(ctx(), 1, db));
	}

	@Test
	public void mapsOfPlacesWithStandsAndHitTest() {
		List<VenueMapsModel> maps = VenueActivityProvider.getVenueMaps(ctx(), 1, db);
		// Places are sorted by name. The map ids 1, 1, 2, 2 show that each map is shared by two
		// places.
		assertEquals(Arrays.asList("Aula Magna", "Room A", "Room B", "Room C"), map(maps, VenueMapsModel::getName));
		assertEquals(Arrays.asList(1, 1, 2, 2), map(maps, VenueMapsModel::getMapId));
		assertEquals("e_ss21_2016_images/map_first.png", maps.get(2).getImageLocation());
		// Aula Magna's map carries three stands.
		assertEquals(3, maps.get(0).getMapStands().size());
		// Along y 180, x 105 falls in Lexicon Software, x 200 in Iberian Language Foundation, and
		// x 75 in no stand.
		assertEquals("Lexicon Software", standAt(maps.get(0), 105, 180));
		assertEquals("Iberian Language Foundation", standAt(maps.get(0), 200, 180));
		assertNull(standAt(maps.get(0), 75, 180));
		assertEquals("Dialect Atlas Project", standAt(maps.get(2), 280, 200));
	}

	@Test
	public void hotelsAndOtherInfoOfCongress() {
		List<VenueExtraInfoModel> hotels = VenueActivityProvider.getVenueExtraInfo(ctx(), "", CONGRESS, db);
		assertEquals(Arrays.asList("Hotel Plaza Central", "Residencia Los Pinos"), map(hotels, VenueExtraInfoModel::getName));
		// The map URL is compared exactly, so any change to how it is stored or formed breaks this
		// line.
		assertEquals("https://maps.example.org/?q=Hotel+Plaza+Central", hotels.get(0).getMapUrl());
		List<VenueOtherModel> others = VenueActivityProvider.getVenueOthers(ctx(), CONGRESS, db);
		assertEquals(Arrays.asList("Eating out", "Getting there"), map(others, VenueOtherModel::getDescription));
		// The extra info of "Getting there" is fetched with the id that getVenueOthers returned
		// for it.
		List<VenueExtraInfoModel> there = VenueActivityProvider.getVenueOtherExtraInfo(ctx(), others.get(1).getId(), CONGRESS, db);
		assertEquals(Arrays.asList("From the airport", "By train"), map(there, VenueExtraInfoModel::getName));
		// An id with no extra info gives null rather than an empty list.
		assertNull(VenueActivityProvider.getVenueOtherExtraInfo(ctx(), 7, CONGRESS, db));
	}
}
