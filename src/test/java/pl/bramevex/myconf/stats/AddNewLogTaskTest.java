/*
 * Drives the running app through AppRun to check two things: planner actions in the agenda are
 * written to a stats log file, and they are later posted to StubServer. Each test starts the stub
 * server and opens the agenda. It then walks the UI to the first event's planner button with
 * addButton, clicks it, and advances the main looper ten minutes so the scheduled upload runs.
 * Results are read from the log file and from the bodies the stub received. The @After method
 * stops the stub if a test left it running.
 */
package pl.bramevex.myconf.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.fragments.AgendaDaysPagerFragment;
import pl.bramevex.myconf.fragments.EventDescriptionFragment;
import pl.bramevex.myconf.fragments.SessionEventListFragment;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class AddNewLogTaskTest {
	/**
	 * The stub path that log uploads are posted to; received returns the bodies posted there.
	 */
	static final String LOGS = "/StatsProxy/resources/stats/logs";
	Context ctx = RuntimeEnvironment.getApplication();
	StubServer stub;
	/**
	 * The congress's log in the app's private stats folder; each logged action is one line.
	 */
	File log = new File(ctx.getDir("stats", Context.MODE_PRIVATE), "e_ss21_2016");

	@After
	public void stopStub() {
		// A test that stops the stub itself sets it to null, so it is not stopped a second time.
		if (stub != null)
			stub.stop();
	}

	@Test
	public void plannerActionsAreLoggedAndSentEveryTenMinutes() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		Preferences.setMyAgendaPrefs(ctx, "2");
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		Button add = addButton(agenda);
		// The button toggles its event in the planner, so two clicks write two log lines; below,
		// their actions are checked as 1 and 2.
		add.performClick();
		add.performClick();
		AppRun.idle(500);
		// Both actions are in the file before any upload happens.
		assertEquals(2, Files.readAllLines(log.toPath()).size());

		tenMinutes();
		List<String> sent = stub.received(LOGS);
		// Both lines go out together as one JSON array in a single request.
		assertEquals(1, sent.size());
		JSONArray logs = new JSONArray(sent.get(0));
		assertEquals(2, logs.length());
		for (int i = 0; i < 2; i++) {
			assertEquals(160607, logs.getJSONObject(i).getInt("congress"));
			assertEquals(5001, logs.getJSONObject(i).getInt("id"));
			assertEquals("eve", logs.getJSONObject(i).getString("type"));
			// Actions keep click order: the first click's entry has action 1 and the second's has
			// action 2.
			assertEquals(i + 1, logs.getJSONObject(i).getInt("action"));
			// Each entry carries the per-congress stats UUID from LocalSettings.
			assertEquals(LocalSettings.getStatsUUID(ctx, "e_ss21_2016"), logs.getJSONObject(i).getString("uuid"));
		}
		// The log file is deleted once its lines are sent, so they are not posted again.
		assertFalse(log.exists());
	}

	@Test
	public void logsWaitForTheServerAndNoneAreTakenWithStatsOff() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		Preferences.setMyAgendaPrefs(ctx, "2");
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		Button add = addButton(agenda);
		add.performClick();
		AppRun.idle(500);
		// With the server gone the upload fails. The field is nulled so that the @After method
		// does not stop the stub again.
		stub.stop();
		stub = null;
		tenMinutes();
		// The unsent line stays in the file for a later try.
		assertEquals(1, Files.readAllLines(log.toPath()).size());

		LocalSettings.setStatsEnabled(ctx, "e_ss21_2016", false);
		add.performClick();
		AppRun.idle(500);
		// With stats off the click writes nothing, so the file still holds one line.
		assertEquals(1, Files.readAllLines(log.toPath()).size());
	}

	static void tenMinutes() {
		// Runs every main-looper task due within ten minutes, which includes the upload timer;
		// AppRun.idle then gives the work it started time to finish.
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MINUTES);
		AppRun.idle(1000);
	}

	/** The planner button of the first presentation of the first session of the first day. */
	static Button addButton(AgendaSherlockFragmentActivity a) {
		AgendaDaysPagerFragment days = shown(a, AgendaDaysPagerFragment.class);
		int page = ((ViewPager) days.getView().findViewById(R.id.pager)).getCurrentItem();
		// If no page fragment has the current page, list stays null and the click below throws.
		ExpandableListView list = null;
		for (Fragment f : days.getChildFragmentManager().getFragments())
			if (f.getArguments().getInt("page") == page)
				list = (ExpandableListView) f.getView().findViewById(R.id.agendadaysexpandablelist);
		// Position 1 of the day's list is clicked; the doc comment above ties it to the first
		// session.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		AppRun.idle(500);
		SessionEventListFragment session = shown(a, SessionEventListFragment.class);
		((LinearLayout) session.getView().findViewById(R.id.session_event_list_events_container)).getChildAt(0).performClick();
		AppRun.idle(500);
		// The planner button on the shown event's description.
		return (Button) shown(a, EventDescriptionFragment.class).getView().findViewById(R.id.event_description_add_del_planner);
	}

	/**
	 * Returns the first visible fragment of the class. The fail call throws, so the return null
	 * after it only satisfies the compiler.
	 */
	static <T extends Fragment> T shown(AgendaSherlockFragmentActivity a, Class<T> c) {
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (c.isInstance(f) && f.isVisible())
				return c.cast(f);
		fail("no " + c.getSimpleName() + " shown");
		return null;
	}
}
