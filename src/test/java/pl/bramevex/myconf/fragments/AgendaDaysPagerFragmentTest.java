/*
 * Robolectric tests of the agenda's day pager, run on the test congress that AppRun.start opens
 * with the stub serving AppRun.DATA. They check the day pages and their titles, the conference and
 * session rows of a day with their track colour and time balloon, the extras passed to the
 * conference description, which day the pager opens on once sessions are inserted for today and a
 * later day, and the three-character rule of the agenda search. Switching the agenda tab away and
 * back is what makes the pager reload after inserts.
 */
package pl.bramevex.myconf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.SQL_TIME;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.dayList;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.insertSession;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.menu;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.shown;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.tab;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.ConferenceDescriptionView;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AgendaDaysPagerFragmentTest {
	StubServer stub;
	AgendaSherlockFragmentActivity agenda;

	@Before
	public void startAgenda() throws Exception {
		// The stub has to run before the agenda starts, because the start reads from it.
		stub = StubServer.start(AppRun.DATA);
		agenda = AppRun.start();
	}

	@After
	public void stopStub() {
		// Stops the stub after each test, pass or fail.
		stub.stop();
	}

	ViewPager pager() {
		return (ViewPager) shown(agenda, AgendaDaysPagerFragment.class).getView().findViewById(R.id.pager);
	}

	@Test
	public void daysListTheirConferencesAndSessionsAndOpenTheConferenceInfo() {
		ViewPager pager = pager();
		// One page per day that has sessions, four in the test data.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Wed 15 Jun", pager.getAdapter().getPageTitle(0));
		assertEquals("Sat 18 Jun", pager.getAdapter().getPageTitle(3));
		assertEquals("all days are past: the first", 0, pager.getCurrentItem());

		ExpandableListView list = dayList(agenda);
		assertEquals("Info\nMain Programme\n", AppRun.texts(list.getChildAt(0)));
		// Row 2 is the first session of the first conference: its start and end times, title,
		// speaker and room.
		assertEquals("11:00\n12:30\nLanguage Variation in Urban Spaces\nAna García\nRoom A\n", AppRun.texts(list.getChildAt(2)));
		assertEquals("colour of its track", 0xFF43A047, ((ColorDrawable) list.getChildAt(2).findViewById(R.id.sess_track).getBackground()).getColor());
		// Row 4 is not a visible child of the list, so it is built from the adapter.
		assertEquals("Info\nWorkshops and Panels\n",
				AppRun.texts(list.getAdapter().getView(4, null, list)));

		list.setSelection(3);
		AppRun.idle(100);
		TextView balloon = (TextView) ((View) list.getParent()).findViewById(R.id.agenda_days_baloon);
		// Scrolling so that row 3 is on top shows that row's start and end times in the balloon.
		assertEquals("time of the top row", "11:00\n12:30", balloon.getText().toString());

		list.setSelection(0);
		AppRun.idle(100);
		list.getChildAt(0).findViewById(R.id.agenda_days_conf_group_info).performClick();
		Intent info = AppRun.nextIntent();
		// The info button passes the conference id, the database name and the congress id to the
		// description screen.
		assertEquals(101, info.getIntExtra("conference_id", 0));
		assertEquals("e_ss21_2016", info.getStringExtra("db_name"));
		assertEquals(160607, info.getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, 0));
		View description = Robolectric.buildActivity(ConferenceDescriptionView.class, info).setup().get().getWindow().getDecorView();
		AppRun.idle(500); // it reads the database on a thread of its own
		String conference = AppRun.texts(description);
		assertTrue(conference, conference.startsWith("SS21 Main Programme\nDate: 2016-06-15 - 2016-06-18\n"));
		assertTrue(conference, conference.contains("Contact:\nLucía Moreno\n"));
	}

	@Test
	public void daysOpenOnTodayOrTheNextLaterDay() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		String today = day.format(new Date());
		// Noon today plus two days of 86,400,000 ms each, giving a day after today.
		long later = SQL_TIME.parse(today + " 12:00:00").getTime() + 2 * 86400000L;
		insertSession(9001, "Added later", 101, later, 60);
		// Switching to tab 1 and back rebuilds the pager, so the inserted session adds a fifth
		// page.
		tab(agenda, 1);
		tab(agenda, 0);
		assertEquals(5, pager().getAdapter().getCount());
		// With no session today, the pager opens on the next later day.
		assertEquals(new SimpleDateFormat("EEE d MMM").format(new Date(later)), pager().getAdapter().getPageTitle(pager().getCurrentItem()));

		insertSession(9002, "Added today", 101, SQL_TIME.parse(today + " 00:00:01").getTime(), 60);
		tab(agenda, 1);
		tab(agenda, 0);
		assertEquals(6, pager().getAdapter().getCount());
		// The four past days come first, so today's new page is index 4, and the pager opens on
		// it.
		assertEquals(4, pager().getCurrentItem());
		assertTrue(AppRun.texts(dayList(agenda)).contains("Added today\n"));
	}

	@Test
	public void searchOpensTheSearchScreenWithThreeCharactersOrShowsTheHint() {
		SearchView search = (SearchView) menu(agenda).findItem(R.id.menu_filter_agenda).getActionView();
		search.setQuery("ur", true);
		// A two-character query only shows the hint and leaves the agenda open.
		assertEquals("Type at least 3 characters", ShadowToast.getTextOfLatestToast());
		assertFalse(agenda.isFinishing());

		search.setQuery("Urban", true);
		Intent open = AppRun.nextIntent();
		assertEquals(SearchSherlockFragmentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Urban", open.getStringExtra("textToSearch"));
		// A query of three or more characters starts the search screen with the text in
		// "textToSearch" and finishes the agenda.
		assertTrue(agenda.isFinishing());
	}
}
