/*
 * Robolectric test of the venue plans gallery, opened from the venue screen's plans button inside
 * VenueInfoFragment. A tap on the plan's WebView lists the stands at that point in a
 * SelectedStandsFragment dialog, and choosing a stand opens its description dialog. All these
 * dialogs live in VenueInfoFragment's child fragment manager, which plansManager finds. A shadow
 * pins the WebView's zoom at 1, so tap coordinates are plan coordinates.
 */
package pl.bramevex.myconf.fragments.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivityTest.open;
import static pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivityTest.rows;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import pl.bramevex.myconf.fragments.VenueInfoFragment;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.venue.model.VenueMapsModel;

/**
 * Registers the shadow below for every WebView in this class's tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VenuePlansGalleryFragmentTest.UnzoomedWebView.class)
public class VenuePlansGalleryFragmentTest {
	/** A plan shown at its own size: Robolectric's WebView renders nothing and reports a zoom of 0. */
	@Implements(WebView.class)
	public static class UnzoomedWebView extends ShadowWebView {
		/**
		 * Overrides only getScale; every other WebView behaviour stays with ShadowWebView.
		 */
		@Implementation
		protected float getScale() {
			return 1f;
		}
	}

	StubServer stub;
	VenueSherlockFragmentActivity venue;

	@Before
	public void openVenue() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		// Starts the app and switches to the venue tab, giving the activity the tests drive.
		venue = open(AppRun.start(), R.string.main_app_tabs_view_button_venue, VenueSherlockFragmentActivity.class);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** The fragments shown by VenueInfoFragment (the plans dialog and what it opens). */
	FragmentManager plansManager() {
		// Loops over the activity's top-level fragments only; the first VenueInfoFragment found
		// supplies the manager.
		for (Fragment f : venue.getSupportFragmentManager().getFragments())
			if (f instanceof VenueInfoFragment)
				return f.getChildFragmentManager();
		throw new AssertionError("no venue information");
	}

	static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the tap is reported after 250 ms
		AppRun.idle(100);
	}

	/**
	 * Returns the listed stand names, or "" when the tap opened no stands dialog. The dialog is
	 * dismissed afterwards so that the next call cannot find a stale one.
	 */
	String standsAfterTap(View plans, float x, float y) {
		tap(plans.findViewById(R.id.venue_plans_wv), x, y);
		// Looked up after the tap, so a dialog left from an earlier tap would be read wrongly;
		// that is why each call dismisses it.
		SelectedStandsFragment stands = (SelectedStandsFragment) plansManager().findFragmentByTag("DialogStands");
		if (stands == null)
			return "";
		String names = rows((ListView) stands.getView().findViewById(R.id.selected_stand_lv));
		stands.dismiss();
		AppRun.idle(100);
		return names;
	}

	@Test
	public void aTapOnAPlanListsTheStandsThereAndAStandOpensItsDetails() {
		venue.findViewById(R.id.venue_info_plans).performClick();
		// Gives the plans dialog 400 ms to be added and laid out before it is looked up by tag.
		AppRun.idle(400);
		View plans = ((VenuePlansGalleryFragment) plansManager().findFragmentByTag("VenueMapsFragment")).getView();
		Spinner spinner = (Spinner) plans.findViewById(R.id.venue_plans_gallery);
		String names = "";
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			names += ((VenueMapsModel) spinner.getAdapter().getItem(i)).getName() + "|";
		assertEquals("Aula Magna|Room A|Room B|Room C|", names);

		// Aula Magna and Room A share the ground-floor plan; its stand is listed once
		assertEquals("Northbridge Academic Press|\n", standsAfterTap(plans, 45, 180));
		// A point with no stand opens no dialog, so the result is empty.
		assertEquals("", standsAfterTap(plans, 300, 20));
		// Position 2 is Room B, which shows a different plan from the ground floor.
		spinner.setSelection(2);
		AppRun.idle(100);
		assertEquals("Urban Voices Project|\n", standsAfterTap(plans, 60, 180));

		tap(plans.findViewById(R.id.venue_plans_wv), 60, 180);
		ListView stands = (ListView) plansManager().findFragmentByTag("DialogStands").getView().findViewById(R.id.selected_stand_lv);
		// The first list row is clicked with no row view; the item click alone opens the stand's
		// description dialog.
		stands.performItemClick(null, 0, 0);
		AppRun.idle(400);
		assertTrue(AppRun.texts(plansManager().findFragmentByTag("DialogStandDescription").getView())
				.startsWith("P1: Urban Voices Project\nA project recording speech in five Mediterranean cities.\n"));
	}
}
