/*
 * Tests the search screen, opened from the agenda through
 * SpeakersSherlockFragmentActivityTest.open, with a stub server and agenda started before each
 * test. A query lists matching sessions, presentations and people under the sticky headers
 * Sessions, Events and People. Each kind opens its own fragment in the search screen. A query too
 * short after trimming shows the search hint toast instead of results. Presentations load in pages
 * of fifty until the whole set is listed.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivityTest.open;
import static pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivityTest.rows;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.fragments.EventDescriptionFragment;
import pl.bramevex.myconf.fragments.PersonDescriptionFragement;
import pl.bramevex.myconf.fragments.SessionEventListFragment;
import pl.bramevex.myconf.stub.StubServer;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class SearchSherlockFragmentActivityTest {
	StubServer stub;
	AgendaSherlockFragmentActivity agenda;
	SearchSherlockFragmentActivity search;

	@Before
	public void start() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		agenda = AppRun.start();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/**
	 * Types the query, taps search, waits, and returns the plain list inside the sticky-header
	 * view so positions map directly to rows.
	 */
	ListView find(String text) {
		((EditText) search.findViewById(R.id.searchet)).setText(text);
		search.findViewById(R.id.searchbt).performClick();
		AppRun.idle(500);
		return ((StickyListHeadersListView) search.findViewById(R.id.speakerslist)).getWrappedList();
	}

	Fragment opened(ListView results, int position) {
		// Clicks with the rendered row as the view and its position as both position and id.
		results.performItemClick(results.getAdapter().getView(position, null, results), position, position);
		AppRun.idle(300);
		// The fragment is read before the back stack is popped, so the results list is on screen
		// again for the next click.
		Fragment f = search.getSupportFragmentManager().findFragmentById(R.id.search_list_fragment);
		search.getSupportFragmentManager().popBackStackImmediate();
		return f;
	}

	@Test
	public void sessionsPresentationsAndPeopleUnderHeadersEachOpeningItsScreen() {
		search = open(agenda, R.string.main_app_tabs_view_button_search, SearchSherlockFragmentActivity.class);
		ListView results = find("lin");
		// Each group's header text follows the first row of that group; rows are read with "|"
		// between their texts.
		assertEquals("Jun 15|11:00|12:30|Multilingualism and Education|Chair: Laura Rossi|Location: Room B|Sessions|\n"
				+ "Jun 16|14:00|17:00|Workshop: Corpus Methods in Sociolinguistics|Chair: Thomas Becker|Location: Room C|\n"
				+ "Jun 15|12:00|12:30|Street Signs and the Linguistic Landscape|Events|\n"
				+ "Jun 16|09:45|10:30|Identity Talk in Online Communities|\n"
				+ "Jun 18|16:15|17:15|Keynote: Sociolinguistics and the Public|\n"
				+ "Mei Lin|People|\n" // no phone
				+ "A|S|Jonas Lindqvist|\n", rows(results));

		// Positions 0, 2 and 5 are the first row of each group, opening a session list, a
		// presentation and a person.
		assertTrue(opened(results, 0) instanceof SessionEventListFragment);
		assertTrue(opened(results, 2) instanceof EventDescriptionFragment);
		assertTrue(opened(results, 5) instanceof PersonDescriptionFragement);

		// "li " trims to two letters, one fewer than the "lin" that searched, so only the hint
		// toast appears.
		find("li ");
		assertEquals(search.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void presentationsComeInPagesOfFiftyTillAllAreListed() {
		// 120 presentations with ids 9000 to 9119, titled Poster 0 to Poster 119, are added to
		// session 1003 before the screen opens.
		DataBaseHelper helper = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication(), "e_ss21_2016");
		SQLiteDatabase db = helper.openDatabase();
		for (int i = 0; i < 120; i++)
			db.execSQL("insert into event (id, session_id, start_time, end_time, title, abstract, sort_index, rating) values (?, 1003, '2016-06-15 11:00:00', '2016-06-15 11:10:00', ?, '', ?, 0)",
					new Object[] {9000 + i, "Poster " + i, i});
		// Releases the connection taken by openDatabase.
		helper.closeDatabase();
		search = open(agenda, R.string.main_app_tabs_view_button_search, SearchSherlockFragmentActivity.class);
		ListView results = find("poster");
		// The extra wait lets later pages load: 50, then 100, then the last 20, for 120 in all.
		AppRun.idle(1000);
		assertEquals(120, results.getAdapter().getCount());
	}
}
