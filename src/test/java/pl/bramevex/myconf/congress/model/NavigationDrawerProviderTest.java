/*
 * Checks that the navigation drawer header built from the test database for the bundled congress
 * carries its title and an image, and that a congress id absent from that database yields no
 * header at all rather than an empty one.
 */
package pl.bramevex.myconf.congress.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static pl.bramevex.myconf.TestDb.CONGRESS;
import static pl.bramevex.myconf.TestDb.ctx;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.bramevex.myconf.TestDb;
import pl.bramevex.myconf.navigationdrawer.NDHeader;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NavigationDrawerProviderTest {
	@Test
	public void headerOfCongressAlwaysHasImage() throws Exception {
		SQLiteDatabase db = TestDb.open();
		NDHeader h = NavigationDrawerProvider.getCongressModel(ctx(), CONGRESS, db);
		assertEquals("Sociolinguistics Symposium 21", h.getTitle());
		assertNotNull(h.getImage());
		// Congress id 1 has no row in the test database, so getCongressModel returns null instead
		// of a header with blank fields.
		assertNull(NavigationDrawerProvider.getCongressModel(ctx(), 1, db));
	}
}
