/*
 * Checks the session screen of the agenda and provides the helpers that the other agenda tests of
 * this package import. A test reaches a session with openSession, which moves the days pager,
 * finds the current page's list with dayList and taps a flat row; shown then returns the visible
 * SessionEventListFragment. GLOBAL is the congress id passed to the My agenda and settings calls.
 * SQL_TIME formats and parses the time text of the database. Each test starts a StubServer with
 * the app data and the agenda, and stops the stub afterwards.
 */
package pl.bramevex.myconf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.menu.MenuBuilder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.MapRegionActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

@RunWith(RobolectricTestRunner.class)
public class SessionEventListFragmentTest {
	static final int GLOBAL = 160607;
	/**
	 * Uses the default time zone for both format and parse, so the times written by insertSession
	 * and the times the tests expect agree with each other.
	 */
	static final SimpleDateFormat SQL_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	Context ctx = RuntimeEnvironment.getApplication();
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

	@Test
	public void sessionScreenShowsTheSessionItsMapAndOpensItsPresentation() {
		SessionEventListFragment session = openSession(agenda, 0, 1);

		String texts = AppRun.texts(session.getView());
		for (String s : new String[] { "Opening Plenary\n", "Location: Aula Magna\n", "2016-06-15, 09:00 - 10:30\n",
				"Chair: Laura Rossi, Pablo Ortega\n", "Add to My agenda\n", "09:15 - 10:15  Keynote: Voices of the City\n" })
			assertTrue(texts, texts.contains(s));

		session.getView().findViewById(R.id.session_event_list_map).performClick();
		Intent map = AppRun.nextIntent();
		assertEquals(MapRegionActivity.class.getName(), map.getComponent().getClassName());
		// The map intent names the congress map image and one region point for the session's
		// place.
		assertEquals("e_ss21_2016_images/map_ground.png", map.getStringExtra("map_path"));
		assertEquals(Arrays.asList("80,60"), map.getStringArrayListExtra("regions"));
		// Building MapRegionActivity from that intent must not finish it, which shows that the
		// image path resolves.
		assertFalse("the map image is found", Robolectric.buildActivity(MapRegionActivity.class, map).setup().get().isFinishing());

		events(session).getChildAt(0).performClick();
		AppRun.idle(500);
		assertTrue(AppRun.texts(shown(agenda, EventDescriptionFragment.class).getView()).startsWith("Keynote: Voices of the City\n"));
	}

	@Test
	public void addingToMyAgendaAddsTheSessionToTheCalendar() throws Exception {
		// Preference 1 adds to the calendar without asking, so the click must start the insert
		// intent at once.
		Preferences.setMyAgendaPrefs(ctx, "1");
		SessionEventListFragment session = openSession(agenda, 0, 1);
		addButton(session).performClick();

		Intent cal = AppRun.nextIntent();
		assertEquals(Intent.ACTION_INSERT, cal.getAction());
		assertEquals(CalendarContract.Events.CONTENT_URI, cal.getData());
		assertEquals("Opening Plenary", cal.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Welcome addresses and the opening keynote.", cal.getStringExtra(CalendarContract.Events.DESCRIPTION));
		assertEquals("Aula Magna", cal.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		// Begin and end come from the session's 09:00 to 10:30 times, as epoch milliseconds in the
		// default zone.
		assertEquals(SQL_TIME.parse("2016-06-15 09:00:00").getTime(), cal.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		assertEquals(SQL_TIME.parse("2016-06-15 10:30:00").getTime(), cal.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
	}

	@Test
	public void myAgendaTakesAndDropsOnlySessionsOfTheUsersConferences() {
		Preferences.setMyAgendaPrefs(ctx, "2");
		// the user leaves the workshops conference while its sessions are listed
		ArrayList<UserConference> mainOnly = new ArrayList<UserConference>();
		// Only conference 101 remains, and the session at flat row 5 lies outside it, so it must
		// offer no add button.
		for (UserConference uc : LocalSettings.readUserConferencesTEMP(ctx, GLOBAL))
			if (uc.getConferenceId() == 101)
				mainOnly.add(uc);
		LocalSettings.setUserConferences(ctx, mainOnly, GLOBAL);
		SessionEventListFragment session = openSession(agenda, 0, 5);
		assertTrue(AppRun.texts(session.getView()).startsWith("Workshop: Ethics of Fieldwork\n"));
		assertEquals(View.GONE, addButton(session).getVisibility());

		// Back returns to the day list before the next session is opened.
		back(agenda);
		session = openSession(agenda, 0, 1);
		Button add = addButton(session);
		add.performClick();
		// With preference 2 the session is stored and the button label flips, but no calendar
		// activity starts.
		assertTrue(PlannerActivityProvider.isSessionInMyAgenda(GLOBAL, 1001, ctx));
		assertEquals("Remove from My agenda", add.getText().toString());
		assertNull("the setting \"2\" skips the calendar", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		add.performClick();
		assertFalse(PlannerActivityProvider.isSessionInMyAgenda(GLOBAL, 1001, ctx));
		assertEquals("Add to My agenda", add.getText().toString());
	}

	@Test
	public void oneStreamStartsThePlayerAndSeveralOpenTheChooser() {
		openSession(agenda, 0, 1);
		// Triggers the stream item as the action bar would; a single stream goes straight to a
		// video view intent.
		menu(agenda).performIdentifierAction(R.id.event_menu_stream, 0);
		Intent play = AppRun.nextIntent();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("https://video.example.org/ss21/opening-plenary.mp4", play.getDataString());
		assertEquals("video/*", play.getType());

		// The session's first presentation has two streams, so the same item shows a chooser
		// dialog whose second entry opens the second URL.
		events(shown(agenda, SessionEventListFragment.class)).getChildAt(0).performClick();
		AppRun.idle(500);
		menu(agenda).performIdentifierAction(R.id.event_menu_stream, 0);
		AppRun.idle(0);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, chooser.getListView().getAdapter().getCount());
		assertEquals("Stream 2", chooser.getListView().getAdapter().getItem(1).toString());
		shadowOf(chooser).clickOnItem(1);
		assertEquals("https://video.example.org/ss21/opening-plenary-es.mp4", AppRun.nextIntent().getDataString());

		// a session without streams keeps the item hidden
		back(agenda);
		// Two Backs are needed: from the presentation to the session, then from the session to the
		// day list.
		back(agenda);
		openSession(agenda, 0, 2);
		assertFalse(menu(agenda).findItem(R.id.event_menu_stream).isVisible());
	}

	// ---- helpers shared by the agenda tests of this package

	/** The visible fragment of class c in the activity's manager. */
	static <T extends Fragment> T shown(AgendaSherlockFragmentActivity a, Class<T> c) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f) && f.isVisible())
				return c.cast(f);
		// fail throws, so the null return after it is never reached.
		fail("no " + c.getSimpleName() + " shown");
		return null;
	}

	/** Selects the agenda tab at index (0 days, 1 ongoing, 2 My agenda); a new root fragment loads. */
	static void tab(AgendaSherlockFragmentActivity a, int index) {
		// Index 0 is the days tab, 1 the ongoing tab and 2 My agenda. The idle afterwards lets the
		// tab's new root fragment be created before callers look it up.
		ActionBar bar = a.getSupportActionBar();
		bar.selectTab(bar.getTabAt(index));
		AppRun.idle(1000);
	}

	/** The list of the days pager's current page. */
	static ExpandableListView dayList(AgendaSherlockFragmentActivity a) {
		// Every page of the pager has its own child fragment with a page argument, and the one
		// equal to the current item is the page in view.
		AgendaDaysPagerFragment days = shown(a, AgendaDaysPagerFragment.class);
		int current = ((ViewPager) days.getView().findViewById(R.id.pager)).getCurrentItem();
		for (Fragment f : days.getChildFragmentManager().getFragments())
			if (f.getArguments().getInt("page") == current)
				return (ExpandableListView) f.getView().findViewById(R.id.agendadaysexpandablelist);
		fail("no current day page");
		return null;
	}

	/** Taps the row at flat position pos of day page (conference headers count) and returns the session screen. */
	static SessionEventListFragment openSession(AgendaSherlockFragmentActivity a, int page, int pos) {
		// pos counts conference header rows: on the first day, 1 is Opening Plenary, 2 Language
		// Variation in Urban Spaces and 5 Workshop: Ethics of Fieldwork. A null view is passed, so
		// the click relies on position and id alone.
		AgendaDaysPagerFragment days = shown(a, AgendaDaysPagerFragment.class);
		((ViewPager) days.getView().findViewById(R.id.pager)).setCurrentItem(page);
		AppRun.idle(500);
		ExpandableListView list = dayList(a);
		list.performItemClick(null, pos, list.getItemIdAtPosition(pos));
		AppRun.idle(500);
		return shown(a, SessionEventListFragment.class);
	}

	/** The options menu as the action bar builds it, with the fragments' items. */
	static MenuBuilder menu(AgendaSherlockFragmentActivity a) {
		// onPreparePanel runs after creation, so items that preparation shows or hides are seen in
		// their final state.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Adds a session of conference conf running from start for minutes, as an update of the congress would. */
	static void insertSession(int id, String name, int conf, long start, int minutes) {
		// Writes to the congress database directly. The session row gets an empty abstract and
		// description and place 2, which the ongoing tab shows as Room A; the agenda row then ties
		// the session to conference conf.
		DataBaseHelper h = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication(), "e_ss21_2016");
		SQLiteDatabase db = h.openDatabase();
		// The end time uses a long product, so for example 70 minutes add 4,200,000 ms to start
		// without any int overflow.
		db.execSQL("insert into tsession (id, name, abstract, description, start_time, end_time, place_id) values (?, ?, ?, ?, ?, ?, ?)",
				new Object[] { id, name, "", "", SQL_TIME.format(start), SQL_TIME.format(start + minutes * 60000L), 2 });
		db.execSQL("insert into agenda (conference_id, session_id) values (?, ?)", new Object[] { conf, id });
		h.closeDatabase();
	}

	/** The Back key, which the agenda handles per tab. */
	static void back(AgendaSherlockFragmentActivity a) {
		// Only the down event is delivered, which is enough for the agenda's onKeyDown.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.idle(300);
	}

	static LinearLayout events(SessionEventListFragment session) {
		return (LinearLayout) session.getView().findViewById(R.id.session_event_list_events_container);
	}

	static Button addButton(SessionEventListFragment session) {
		// Asserts that the button exists, so a layout without it fails here. A hidden button is
		// still returned, which the GONE check relies on.
		Button add = (Button) session.getView().findViewById(R.id.session_event_list_add_del_planner);
		assertNotNull(add);
		return add;
	}
}
