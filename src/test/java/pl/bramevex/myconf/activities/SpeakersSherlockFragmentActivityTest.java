package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpeakersSherlockFragmentActivityTest {
	StubServer stub;

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	/** Taps the drawer row of the screen titled title and opens what it starts. */
	static <T extends android.app.Activity> T open(android.app.Activity from, String title, Class<T> cls) {
		ListView drawer = (ListView) from.findViewById(R.id.left_drawer);
		for (int i = 1; i < drawer.getAdapter().getCount(); i++)
			if (AppRun.texts(drawer.getAdapter().getView(i, null, drawer)).equals(title + "\n")) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
				return AppRun.next(cls);
			}
		throw new AssertionError("no drawer item " + title);
	}

	@Test
	public void explore() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		SpeakersSherlockFragmentActivity sp = open(agenda, agenda.getString(R.string.agenda_tabs_view_button_speakers), SpeakersSherlockFragmentActivity.class);
		AppRun.idle(500);
		ListView lv = (ListView) sp.findViewById(R.id.speakerslist);
		System.out.println("COUNT " + lv.getAdapter().getCount());
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			System.out.println("ROW " + AppRun.texts(lv.getAdapter().getView(i, null, lv)).replace('\n', '|'));
	}
}
