/*
 * Checks SponsorsActivityProvider's sponsor lists, its conference and exhibition lists, and its
 * institution details against the TestDb fixture, which is opened before each test. Sponsor lists
 * are fetched by a description id or by the congress. Most assertions fix their order, which is
 * either by sort value or by sponsor type. An unknown id is expected to give null rather than an
 * empty result.
 */
package pl.bramevex.myconf.sponsors.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import java.util.List;

import pl.bramevex.myconf.TestDb;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SponsorsActivityProviderTest {
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		db = TestDb.open();
	}

	@Test
	public void sponsorsBySortOrderOrByType() {
		// cedescription 22: Iberian Language Foundation (Exhibitor, sort 1), Meridian (Media partner, sort 2)
		assertEquals(Arrays.asList(1, 3), map(SponsorsActivityProvider.getExhibitionSponsors(ctx(), 22, db), SponsorType::getSponsorID));
		// The same two sponsors come reversed in the conference list, because it orders by type
		// and Media partner ranks ahead of Exhibitor.
		assertEquals(Arrays.asList(3, 1), map(SponsorsActivityProvider.getConferenceSponsors(ctx(), 22, db), SponsorType::getSponsorID));
		// "Media partner" comes after "Sponsor", so types are ranked by something other than
		// alphabetical order of their names.
		assertEquals(Arrays.asList("Main sponsor", "Sponsor", "Media partner"),
				map(SponsorsActivityProvider.getConferenceSponsors(ctx(), 11, db), SponsorType::getSponsorType));
		// A description id with no sponsors gives null.
		assertNull(SponsorsActivityProvider.getConferenceSponsors(ctx(), 99, db));
	}

	@Test
	public void congressSponsorsOfItsConferencesOnly() {
		// The congress list gathers the sponsors of its conferences and keeps a repeated type as
		// separate entries, here three times "Sponsor".
		assertEquals(Arrays.asList("Main sponsor", "Sponsor", "Sponsor", "Sponsor", "Media partner"),
				map(SponsorsActivityProvider.getCongressSponsors(ctx(), CONGRESS, db), SponsorType::getSponsorType));
	}

	@Test
	public void conferencesAndExhibitionsWithTheirSponsors() {
		List<ConferenceModel> confs = SponsorsActivityProvider.getConfereces(ctx(), CONGRESS, db);
		assertEquals(Arrays.asList(101, 102), map(confs, ConferenceModel::getConferenceId));
		assertEquals(Arrays.asList("Main Programme", "Workshops and Panels"), map(confs, ConferenceModel::getName));
		// Sponsor order within a conference is fixed at 1, 4, 3, which is neither id order nor
		// reverse id order.
		assertEquals(Arrays.asList(1, 4, 3), map(confs.get(0).getSponsorList(), SponsorType::getSponsorID));
		List<ExhibitionModel> exhs = SponsorsActivityProvider.getExhibitions(ctx(), CONGRESS, db);
		assertEquals(Arrays.asList("Book Exhibition", "Research Project Fair"), map(exhs, ExhibitionModel::getExhibitionName));
		// Sponsor 4 also appears here, so one sponsor can belong to both a conference and an
		// exhibition.
		assertEquals(Arrays.asList(2, 4), map(exhs.get(0).getSponsorList(), SponsorType::getSponsorID));
	}

	@Test
	public void institutionWithInfoAndContact() {
		ExtInstitutionModel inst = SponsorsActivityProvider.getInstitution(1, ctx(), db);
		assertEquals("Iberian Language Foundation", inst.getLongName());
		// Info entries come back in this order, one per info row of the institution.
		assertEquals(Arrays.asList("About the foundation", "Travel grants"), map(inst.getInfoList(), InfoModel::getName));
		assertEquals("Moreno", inst.getContact().getFamilyname());
		inst = SponsorsActivityProvider.getInstitution(3, ctx(), db);
		// An institution without a contact or info rows gets null fields, not empty ones.
		assertNull(inst.getContact());
		assertNull(inst.getInfoList());
		// An unknown institution id gives null for the whole model.
		assertNull(SponsorsActivityProvider.getInstitution(99, ctx(), db));
	}
}
