/*
 * Opens the speakers screen from the agenda drawer against the stub's bundled data and checks the
 * rows, the role legend and the filter. Every test gets a freshly started stub and app in
 * openSpeakers, and the stub is stopped afterwards. The static helpers are shared with other
 * screen tests. open finds a drawer row by its rendered text and clicks it. rows flattens each
 * row's texts into a single line so that a whole list compares as one string.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpeakersSherlockFragmentActivityTest {
	StubServer stub;
	SpeakersSherlockFragmentActivity speakers;
	ListView list;

	@Before
	public void openSpeakers() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		speakers = open(agenda, R.string.agenda_tabs_view_button_speakers, SpeakersSherlockFragmentActivity.class);
		list = (ListView) speakers.findViewById(R.id.speakerslist);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Taps the drawer item titled by titleRes in from and returns the screen it opens. */
	public static <T extends Activity> T open(Activity from, int titleRes, Class<T> cls) {
		ListView drawer = (ListView) from.findViewById(R.id.left_drawer);
		// Row 0 is skipped. In the splash test that row holds the congress name, not a screen
		// entry.
		for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			// AppRun.texts ends every text with a newline, so a row with a single label matches
			// the title plus "\n".
			if (AppRun.texts(row).equals(from.getString(titleRes) + "\n")) {
				// The same index is passed as both position and id. The screen the click starts is
				// then taken by AppRun.next.
				drawer.performItemClick(row, i, i);
				return AppRun.next(cls);
			}
		}
		// Raised as an AssertionError so that a missing item shows up as a test failure, not as an
		// error in the helper.
		throw new AssertionError("no drawer item " + from.getString(titleRes));
	}

	/** The rows of a list, one line each, texts split by '|'. */
	public static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(AppRun.texts(lv.getAdapter().getView(i, null, lv)).replace('\n', '|')).append('\n');
		return sb.toString();
	}

	@Test
	public void peopleSortedByFamilyNameWithPhonePhotoOrRoleTilesAndTheirLegend() {
		// Rows are sorted by family name. A row shows one letter tile per role the person holds,
		// in the order D, C, A, S.
		assertEquals("D|C|A|S|Thomas Becker|+49 30 0000 0012|\n" // role tiles
				+ "Ana García|+34 600 000 111|\n" // photo, phone up to the first line break
				+ "C|A|S|Fatima Haddad|+212 5 0000 0017|\n"
				+ "Mei Lin|\n"
				+ "A|S|Jonas Lindqvist|\n"
				+ "A|S|Kwame Mensah|\n"
				+ "C|Pablo Ortega|+34 600 000 118|\n"
				+ "D|C|A|S|Laura Rossi|+39 06 0000 0015|\n", rows(list));

		// Tapping the icon area of the first row opens the legend of role letters.
		list.getAdapter().getView(0, null, list).findViewById(R.id.speaker_list_icon_container).performClick();
		AppRun.idle(300);
		View legend = speakers.getWindow().getDecorView().findViewById(R.id.roles_container_ll);
		// Each legend entry renders its letter and the rest of the word as two separate texts.
		assertEquals("D\niscussant\nC\nhair\nA\nuthor\nS\npeaker\n", AppRun.texts(legend));
	}

	@Test
	public void filterKeepsNamesHoldingTheTextAccentsIgnoredAndClosingShowsAll() {
		MenuItem filter = ((Toolbar) speakers.findViewById(android.support.v7.appcompat.R.id.action_bar))
				.getMenu().findItem(R.id.menu_filter_people);
		filter.expandActionView();
		SearchView query = (SearchView) filter.getActionView();

		// Passing true submits the query, and the idle lets the filter run. The lowercase,
		// unaccented query still matches an accented family name.
		query.setQuery("garci", true);
		AppRun.idle(200);
		assertEquals("Ana García|+34 600 000 111|\n", rows(list));
		query.setQuery("LINm", true); // family then given name: Lin Mei
		AppRun.idle(200);
		assertEquals("Mei Lin|\n", rows(list));

		// A two-letter query brings up a toast with the search hint. The list ends up holding one
		// entry.
		query.setQuery("os", true);
		AppRun.idle(200);
		assertEquals(speakers.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getAdapter().getCount());

		// Collapsing the search view clears the filter, and all eight people come back.
		filter.collapseActionView();
		AppRun.idle(300);
		assertEquals(8, list.getAdapter().getCount());
	}
}
