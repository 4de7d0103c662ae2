/*
 * Checks the exhibition stands list and its visited tab: marking stands through each row's
 * checkbox, seeing them in the visited tab, and getting back to the list after the activity is
 * rebuilt. The content and tab helpers render the shown list as pipe-separated texts, and box
 * reaches into the same list by flat row. A StubServer is started per test and stopped afterwards
 * when it was started.
 */
package pl.bramevex.myconf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.content;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.open;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.tab;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import androidx.test.platform.app.InstrumentationRegistry;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionStandsFragmentTest {
	StubServer stub;

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	/** The visited checkbox of the shown list's row at flat position row. */
	static CheckBox box(ExhibitionSherlockFragmentActivity ex, int row) {
		// Rows count the group headers too. In the visited tab below, row 0 is the Book Exhibition
		// header and row 1 its first stand.
		return (CheckBox) ((ViewGroup) ex.findViewById(R.id.standslist)).getChildAt(row).findViewById(R.id.stand_add_button);
	}

	@Test
	public void standsMarkedVisitedFollowIntoTheVisitedTab() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		ExhibitionSherlockFragmentActivity ex = open();
		content(ex);
		box(ex, 2).performClick();
		box(ex, 6).performClick();
		assertTrue(box(ex, 2).isChecked());
		// Rows 2 and 6 of the stands tab are stored as stands 2 and 4 of the congress.
		assertEquals(new HashSet<Integer>(Arrays.asList(2, 4)),
				PlannerActivityProvider.getAllPlannerStandsHashSet(160607, RuntimeEnvironment.getApplication()));
		// Only the two visited stands appear, each under its own exhibition header.
		assertEquals("Book Exhibition|A2|Lexicon Software|Research Project Fair|P1|Urban Voices Project|", tab(ex, 2));
		assertTrue(box(ex, 1).isChecked());

		// unchecked in the visited tab, a stand leaves it; with none left the empty text shows
		box(ex, 1).performClick();
		// The list is rebuilt after the uncheck, so row 1 is now the remaining stand.
		assertEquals("Research Project Fair|P1|Urban Voices Project|", content(ex));
		box(ex, 1).performClick();
		assertEquals("You have not marked any stand as visited|", content(ex));

		// and the stands tab shows them unchecked; unchecking there removes one too
		tab(ex, 1);
		assertEquals(false, box(ex, 2).isChecked());
		box(ex, 3).performClick();
		// The first click marks the stand and the second unmarks it, so nothing remains stored.
		box(ex, 3).performClick();
		assertTrue(PlannerActivityProvider.getAllPlannerStandsHashSet(160607, ex).isEmpty());
	}

	@Test
	public void backFromAStandAfterARotationShowsTheStandsAgain() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		ExhibitionSherlockFragmentActivity ex = open();
		StandDescriptionFragmentTest.details(ex, 3);
		Bundle state = new Bundle();
		// Saving the state and building a new activity from the same intent and bundle does what a
		// rotation does to the screen.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(ex, state);
		ex = Robolectric.buildActivity(ExhibitionSherlockFragmentActivity.class, ex.getIntent()).setup(state).get();
		content(ex);
		// Back after the rebuild must return to the stands list instead of leaving the screen
		// empty; the A3 row proves the list is back.
		ex.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(content(ex), content(ex).contains("Book Exhibition|A3|Iberian Language Foundation|"));
	}
}
