/*
 * Reads congress data through CongressActivityProvider from the bundled database or the TestDb
 * fixture: info rows, the congress model with its contact, logo and info descriptions, and the
 * list of conferences that have an agenda. Unknown congress ids are expected to give null instead
 * of empty results.
 */
package pl.bramevex.myconf.congress.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static pl.bramevex.myconf.TestDb.CONGRESS;
import static pl.bramevex.myconf.TestDb.map;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import java.util.Arrays;
import java.util.HashSet;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.bramevex.myconf.TestDb;
import pl.bramevex.myconf.agenda.model.SimpleConfModel;
import pl.bramevex.myconf.database.DataBaseHelper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CongressActivityProviderTest {
	@Test
	public void congressInfo() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// The helper is fetched for the database name and createDataBase is called before
		// openDatabase, so the file exists first.
		DataBaseHelper h = DataBaseHelper.getInstance(ctx, "e_ss21_2016");
		h.createDataBase(ctx, "e_ss21_2016");
		SQLiteDatabase db = h.openDatabase();
		assertEquals(3, CongressActivityProvider.getCongressInfo(ctx, 100001, db).size());
	}

	@Test
	public void congressModelWithContactLogoAndInfo() throws Exception {
		SQLiteDatabase db = TestDb.open();
		CongressModel c = CongressActivityProvider.getCongressModel(TestDb.ctx(), CONGRESS, db);
		assertEquals("Sociolinguistics Symposium 21", c.getName());
		// The logo path is relative to the database's images folder.
		assertEquals("e_ss21_2016_images/congress_logo.png", c.getCongressLogo());
		assertEquals("Navarro", c.getContactInfoModel().getFamilyname());
		// Both sides are compared as sets, so the order the provider returns them in does not
		// matter.
		assertEquals(new HashSet<>(Arrays.asList("Open daily from 08:00 to 18:00 in the main hall.",
				"Available at the registration desk on the last day.", "Network SS21-Guest; the password is printed on your badge.")),
				new HashSet<>(map(c.getCongressInfos(), CongressInfo::getDescription)));
		// An id with no congress gives null, not an empty model.
		assertNull(CongressActivityProvider.getCongressModel(TestDb.ctx(), 1, db));
	}

	@Test
	public void conferencesWithAgendaOnceEach() throws Exception {
		SQLiteDatabase db = TestDb.open();
		// Adds another conference row for the same congress; the expected list still holds each
		// name once.
		db.execSQL("insert into conference (id, congress_id, cedescription_id) values (?, ?, ?)", new Object[] {103, CONGRESS, 21});
		assertEquals(Arrays.asList("SS21 Main Programme", "SS21 Workshops and Panels"),
				map(CongressActivityProvider.getCongressConferences(TestDb.ctx(), CONGRESS, db), SimpleConfModel::getConfName));
		// Null again for a congress that does not exist.
		assertNull(CongressActivityProvider.getCongressConferences(TestDb.ctx(), 1, db));
	}
}
