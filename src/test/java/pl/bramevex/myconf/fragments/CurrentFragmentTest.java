/*
 * Checks the ongoing tab of the agenda. It must list only sessions running now that belong to the
 * user's conferences, show the time left and progress of each, and open a session when tapped.
 * Each test starts a StubServer with the app data and the agenda beforehand and stops the stub
 * afterwards. The agenda helpers are imported from SessionEventListFragmentTest.
 */
package pl.bramevex.myconf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.GLOBAL;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.insertSession;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.shown;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.tab;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

@RunWith(RobolectricTestRunner.class)
public class CurrentFragmentTest {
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
	public void currentListsTheFollowedSessionsRunningNowAndOpensThem() {
		// Before any insert, no session of the data runs at the real current time, so the empty
		// text must show.
		tab(agenda, 1);
		View empty = shown(agenda, CurrentFragment.class).getView().findViewById(R.id.agendacurrentemptytext);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals("No sessions are running now\n", AppRun.texts(empty));

		long now = System.currentTimeMillis();
		// Both sessions began 30 minutes ago and last 70, so 40 minutes remain; one belongs to
		// conference 101, the other to 102.
		insertSession(9001, "Running now", 101, now - 30 * 60000L, 70);
		insertSession(9002, "Running elsewhere", 102, now - 30 * 60000L, 70);
		// Keeping only conference 101 in the user's list must hide the session of 102.
		ArrayList<UserConference> mainOnly = new ArrayList<UserConference>();
		for (UserConference uc : LocalSettings.readUserConferencesTEMP(ctx, GLOBAL))
			if (uc.getConferenceId() == 101)
				mainOnly.add(uc);
		LocalSettings.setUserConferences(ctx, mainOnly, GLOBAL);
		// Switching away and back loads a new root fragment for the tab, so it reads the inserted
		// rows.
		tab(agenda, 0);
		tab(agenda, 1);

		ListView list = (ListView) shown(agenda, CurrentFragment.class).getView().findViewById(R.id.agendacurrentlist);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		String texts = AppRun.texts(row);
		// Either 39 or 40 minutes left may show, because a minute boundary can pass between the
		// insert and the rendering.
		assertTrue(texts, texts.matches("(?s)Main Programme\nRunning now\n.*Room A\n(39|40)' left\n"));
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.agenda_current_session_progressbar);
		assertEquals(70, progress.getMax());
		// Progress counts minutes against a maximum of 70: about 30 have elapsed, with one minute
		// of slack each way.
		assertTrue("" + progress.getProgress(), progress.getProgress() >= 29 && progress.getProgress() <= 31);

		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		AppRun.idle(500);
		assertTrue(AppRun.texts(shown(agenda, SessionEventListFragment.class).getView()).startsWith("Running now\n"));
	}
}
