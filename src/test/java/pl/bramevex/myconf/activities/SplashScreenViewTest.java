package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.congressmanager.CongressManagerActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenViewTest {
	@Test
	public void firstRun() throws Exception {
		SplashScreenView splash = Robolectric.buildActivity(SplashScreenView.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(CongressManagerActivity.class.getName(), next.getComponent().getClassName());
		CongressManagerActivity cm = Robolectric.buildActivity(CongressManagerActivity.class, next).setup().get();
		next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertEquals(AgendaSherlockFragmentActivity.class.getName(), next.getComponent().getClassName());
		AgendaSherlockFragmentActivity ag = Robolectric.buildActivity(AgendaSherlockFragmentActivity.class, next).setup().get();
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("TITLE " + ag.getSupportActionBar().getTitle());
		dump(ag.getWindow().getDecorView(), "");
	}

	static void dump(android.view.View v, String ind) {
		String t = v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : "";
		System.out.println("VIEW " + ind + v.getClass().getSimpleName() + (v.getVisibility() == 0 ? "" : " (hidden)") + t);
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), ind + "  ");
		}
	}
}
