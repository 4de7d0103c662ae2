/*
 * Robolectric tests of the My agenda tab against a stub server started before each test from
 * AppRun.DATA and stopped after it. They check the empty-agenda text, a planned session appearing
 * on its day page and opening, rows in the planner_session and planner_event tables moving into My
 * agenda when a fresh agenda activity starts, and leaving the tab while a missing session is
 * dropped. The pager and dayList helpers find the My agenda pager and the list on its current
 * page. Tab switching and fragment lookup come from SessionEventListFragmentTest's static helpers.
 */
package pl.bramevex.myconf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.GLOBAL;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.addButton;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.openSession;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.shown;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.tab;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyAgendaPagerFragmentTest {
	Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Each test gets its own server from startAgenda, and stopStub stops it.
	 */
	StubServer stub;
	AgendaSherlockFragmentActivity agenda;

	@Before
	public void startAgenda() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		agenda = AppRun.start();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	ViewPager pager(AgendaSherlockFragmentActivity a) {
		return (ViewPager) shown(a, MyAgendaPagerFragment.class).getView().findViewById(R.id.pager);
	}

	/** The list of My agenda's current day page. */
	ListView dayList(AgendaSherlockFragmentActivity a) {
		MyAgendaPagerFragment myAgenda = shown(a, MyAgendaPagerFragment.class);
		int current = pager(a).getCurrentItem();
		// Pages are matched by their "page" argument against the pager's current index, not by
		// their place in the child fragment list.
		for (Fragment f : myAgenda.getChildFragmentManager().getFragments())
			if (f.getArguments().getInt("page") == current)
				return (ListView) f.getView().findViewById(R.id.agendamyagendalist);
		throw new AssertionError("no current day page");
	}

	@Test
	public void myAgendaShowsThePlannedSessionByDayAndOpensIt() {
		tab(agenda, 2);
		View empty = shown(agenda, MyAgendaPagerFragment.class).getView().findViewById(R.id.myagendaemptytext);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("My agenda is empty. Add sessions or presentations from the agenda.\n", AppRun.texts(empty));

		tab(agenda, 0);
		Preferences.setMyAgendaPrefs(ctx, "2");
		addButton(openSession(agenda, 0, 1)).performClick();
		tab(agenda, 2);
		// Only one page exists because the single planned session falls on one day, 15 Jun.
		assertEquals(1, pager(agenda).getAdapter().getCount());
		assertEquals("Wed 15 Jun", pager(agenda).getAdapter().getPageTitle(0));
		ListView list = dayList(agenda);
		assertTrue(AppRun.texts(list.getChildAt(0)), AppRun.texts(list.getChildAt(0)).contains("Opening Plenary\n"));
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		// Idling lets the click's fragment change finish before the shown fragment is read.
		AppRun.idle(500);
		assertTrue(AppRun.texts(shown(agenda, SessionEventListFragment.class).getView()).startsWith("Opening Plenary\n"));
	}

	@Test
	public void oldPlannerTablesMoveIntoMyAgendaWhenTheAgendaStarts() {
		// Rows are written straight into the old tables of congress database e_ss21_2016, and it
		// is closed so that the activity built next opens it fresh.
		DataBaseHelper h = DataBaseHelper.getInstance(ctx, "e_ss21_2016");
		SQLiteDatabase db = h.openDatabase();
		db.execSQL("insert into planner_session (session_id) values (?)", new Object[] { 1004 });
		db.execSQL("insert into planner_event (event_id) values (?)", new Object[] { 5010 });
		h.closeDatabase();

		// Building a second activity runs the start-up move, and idle(1000) gives it time to
		// finish.
		AgendaSherlockFragmentActivity again = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup().get();
		AppRun.idle(1000);
		assertTrue(PlannerActivityProvider.isSessionInMyAgenda(GLOBAL, 1004, ctx));
		assertTrue(PlannerActivityProvider.isPresentationInMyAgenda(GLOBAL, 5010, ctx));
		db = h.openDatabase();
		// A sum of zero shows that both old tables were emptied by the move, not only copied.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "planner_session") + DatabaseUtils.queryNumEntries(db, "planner_event"));
		h.closeDatabase();

		tab(again, 2);
		// Session 1004 and event 5010 fall on 16 and 17 Jun, giving two pages in date order.
		assertEquals(2, pager(again).getAdapter().getCount());
		assertEquals("Thu 16 Jun", pager(again).getAdapter().getPageTitle(0));
		assertEquals("Fri 17 Jun", pager(again).getAdapter().getPageTitle(1));
		// Page 1 (Fri 17 Jun) holds the event, so its first row opens an EventDescriptionFragment.
		pager(again).setCurrentItem(1);
		AppRun.idle(500);
		ListView list = dayList(again);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		AppRun.idle(500);
		assertTrue(AppRun.texts(shown(again, EventDescriptionFragment.class).getView()).startsWith("Minority Language Rights since 2000\n"));
	}

	@Test
	public void leavingMyAgendaWhileItDropsAMissingSessionIsNoCrash() throws Exception {
		// This activity is set up before the bad row exists, so the row is only met when the My
		// agenda tab is opened.
		ActivityController<AgendaSherlockFragmentActivity> again = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class).setup();
		AppRun.idle(1000);
		DataBaseHelper h = DataBaseHelper.getInstance(ctx, "e_ss21_2016");
		h.openDatabase().execSQL("insert into planner_session (session_id) values (?)", new Object[] { 9999 });
		h.closeDatabase();
		ActionBar bar = again.get().getSupportActionBar();
		bar.selectTab(bar.getTabAt(2));
		// Draining the main looper and then sleeping lets the tab's background work run, and the
		// activity is torn down before its result is delivered.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1500);
		again.pause().stop().destroy();
		AppRun.idle(300);
		SQLiteDatabase db = h.openDatabase();
		// The row for the missing session is still removed even though the activity was destroyed.
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "planner_session"));
		h.closeDatabase();
	}
}
