/*
 * Tests the stand search screen reached from the exhibition's stands tab. Results are read back as
 * the tab's visible texts joined by "|", using helpers from
 * ExhibitionSherlockFragmentActivityTest. The test checks the suggestions offered for stand
 * numbers and names, that Back leaves the list whole, and that a name match ignores case and
 * surrounding spaces. It then checks a number fragment on its own and combined with a name, and
 * that both Show all and an empty search restore the full list.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.content;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.open;

import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionSearchCategoriesTest {
	/**
	 * Unfiltered tab text: the Show all and Search buttons, then each exhibition followed by
	 * number and name pairs for its stands, in display order (A3 before A1).
	 */
	static final String ALL = "Show all|Search|Book Exhibition|A3|Iberian Language Foundation|A2|Lexicon Software"
			+ "|A1|Northbridge Academic Press|Research Project Fair|P2|Dialect Atlas Project|P1|Urban Voices Project|";
	StubServer stub;

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	/** The stands tab's Search button, then the search screen it opens. */
	static ExhibitionSearchCategories search(ExhibitionSherlockFragmentActivity ex) {
		// Reading the content first idles the looper and lays the tab out before the Search button
		// is looked up.
		content(ex);
		ex.findViewById(R.id.exhibition_search_button).performClick();
		return AppRun.next(ExhibitionSearchCategories.class);
	}

	/** Types name and number and taps the search screen's button. */
	static String find(ExhibitionSherlockFragmentActivity ex, String name, String no) {
		ExhibitionSearchCategories s = search(ex);
		((AutoCompleteTextView) s.findViewById(R.id.exhibition_search_edit_cat_stand_name)).setText(name);
		((AutoCompleteTextView) s.findViewById(R.id.exhibition_search_edit_cat_stand_no)).setText(no);
		s.findViewById(R.id.exhibition_search_cat_button).performClick();
		// The search button closes the search screen, so the filtered result is read from the
		// exhibition screen, not from s.
		assertTrue(s.isFinishing());
		return content(ex);
	}

	/**
	 * Collects each adapter item's toString in adapter order; an empty adapter gives an empty
	 * list.
	 */
	static List<String> items(ListAdapter a) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			l.add(a.getItem(i).toString());
		return l;
	}

	@Test
	public void findsStandsByNameOrNumberAndShowsAllAgain() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		ExhibitionSherlockFragmentActivity ex = open();
		ExhibitionSearchCategories s = search(ex);
		// Sorted before comparing, so only the set of five numbers is asserted, not their
		// suggestion order.
		assertEquals("[A1, A2, A3, P1, P2]", sorted(items(
				((AutoCompleteTextView) s.findViewById(R.id.exhibition_search_edit_cat_stand_no)).getAdapter())));
		assertEquals(5, ((AutoCompleteTextView) s.findViewById(R.id.exhibition_search_edit_cat_stand_name)).getAdapter().getCount());
		// Back from the search screen leaves the stands list unfiltered.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ALL, content(ex));

		// " press " still matches, so the name is trimmed and compared without regard to case.
		assertEquals("Show all|Search|Book Exhibition|A1|Northbridge Academic Press|", find(ex, " press ", ""));
		ex.findViewById(R.id.exhibition_stands_show_all).performClick();
		assertEquals(ALL, content(ex));
		// "p" selects both P stands and leaves out the whole Book Exhibition group, header
		// included.
		assertEquals("Show all|Search|Research Project Fair|P2|Dialect Atlas Project|P1|Urban Voices Project|", find(ex, "", "p"));
		assertEquals("Show all|Search|Research Project Fair|P2|Dialect Atlas Project|", find(ex, "atlas", "p2"));
		// nothing typed: the full list again
		assertEquals(ALL, find(ex, "", ""));
	}

	/**
	 * Sorts the given list in place and returns its toString form, e.g. "[A1, A2]".
	 */
	static String sorted(List<String> l) {
		java.util.Collections.sort(l);
		return l.toString();
	}
}
