/*
 * Checks that imported B2Match meetings appear in My agenda as one pager page per meeting day,
 * with a row per meeting, and that tapping a row opens that meeting's description fragment. These
 * fragments sit nested under tab and pager fragments, so find walks the fragment managers
 * recursively to reach them.
 */
package pl.bramevex.myconf.b2match;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.B2MatchAccountDialogTest;
import pl.bramevex.myconf.fragments.B2matchMeetingDescriptionFragment;
import pl.bramevex.myconf.fragments.MyAgendaPagerFragment;
import pl.bramevex.myconf.fragments.MyAgendaSingleDayFragment;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class B2matchMeetingDescriptionFragmentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	/**
	 * Searches depth-first through each fragment's child manager and collects every match into
	 * found, which is also returned. Null entries in the fragment list are skipped.
	 */
	static <T extends Fragment> List<T> find(FragmentManager fm, Class<T> cls, List<T> found) {
		for (Fragment f : fm.getFragments())
			if (f != null) {
				if (cls.isInstance(f))
					found.add(cls.cast(f));
				find(f.getChildFragmentManager(), cls, found);
			}
		return found;
	}

	@Test
	public void meetingsHaveTheirDaysAndRowsInMyAgendaAndOpenTheirDescription() throws Exception {
		stub = StubServer.start(B2MatchAccountDialogTest.b2matchData(tmp.getRoot()));
		// -1 saves the meetings without calendar sync, so only My agenda shows them.
		B2MatchAccountDialogTest.save(B2MatchAccountDialogTest.startToTheDialog().get(), "AB12", -1);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		AppRun.idle(500);
		// Selects the third tab, which the lookup below expects to host My agenda.
		agenda.getSupportActionBar().selectTab(agenda.getSupportActionBar().getTabAt(2));
		AppRun.idle(1000);
		MyAgendaPagerFragment myAgenda = find(agenda.getSupportFragmentManager(), MyAgendaPagerFragment.class,
				new ArrayList<MyAgendaPagerFragment>()).get(0);
		ViewPager pager = (ViewPager) myAgenda.getView().findViewById(R.id.pager);
		// One page for each day that has a meeting.
		assertEquals(2, pager.getAdapter().getCount());
		MyAgendaSingleDayFragment day = null;
		// Pages are matched by their date argument; if several pages matched, the last one would
		// win.
		for (MyAgendaSingleDayFragment d : find(agenda.getSupportFragmentManager(), MyAgendaSingleDayFragment.class,
				new ArrayList<MyAgendaSingleDayFragment>()))
			if (d.getArguments().getString(MyAgendaSingleDayFragment.ARG_PAGE_DATE).equals("2016-06-15"))
				day = d;
		// Each row reads start, end, session with the B2B tag, title, organisation, then a
		// location line that includes the table.
		assertEquals("09:00\n09:20\nResearch partnering, day 1 (B2B meeting)\nMeeting with Jonas Berg\nLund Language Lab\n"
				+ "Location: Hall B Table: Table 3\n09:30\n09:50\nResearch partnering, day 1 (B2B meeting)\n"
				+ "Meeting with Maria Rossi\nDialect Atlas Project\nLocation: Hall B Table: Table 5\n", AppRun.texts(day.getView()));

		ListView rows = (ListView) day.getView().findViewById(R.id.agendamyagendalist);
		// Clicks position 1, the second row, which is the meeting with Maria Rossi; the adapter's
		// own view is passed so the click listener sees a real row.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		AppRun.idle(300);
		List<B2matchMeetingDescriptionFragment> shown = find(agenda.getSupportFragmentManager(),
				B2matchMeetingDescriptionFragment.class, new ArrayList<B2matchMeetingDescriptionFragment>());
		// Exactly one description fragment opens, with no duplicate.
		assertEquals(1, shown.size());
		assertEquals("B2MATCH MEETING\nMeeting with Maria Rossi\nDialect Atlas Project\nWed, Jun 15, 09:30 -\n09:50\n"
				+ "\nLocation: Hall B\ntable Table 5\nJoint publication\n", AppRun.texts(shown.get(0).getView()));
	}
}
