/*
 * Helpers that drive the real app under Robolectric against the stub server's data. copyData
 * clones that data for a test to change, start builds the splash activity and follows the intents
 * it fires through to the agenda, and texts dumps what a screen shows. Background work becomes
 * visible through idle, which alternates short sleeps with draining the main looper; nextIntent
 * and next are built on it.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SplashScreenView;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;

/** Runs the app as the program joins it, against the stub server (tests and the start command). */
public final class AppRun {
	public static final File DATA = new File("stubs/data");

	/** A copy of the stub server's data folder in to, for a test to change. */
	public static File copyData(File to) throws IOException {
		Path from = DATA.toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			// The walk yields each directory before its contents. The root maps onto to itself,
			// because relativizing it gives an empty path, and it is copied with REPLACE_EXISTING,
			// which requires to to be missing or empty. Other directories are created, and files
			// overwrite existing ones.
			for (Path p : (Iterable<Path>) paths::iterator)
				if (!Files.isDirectory(p) || p.equals(from))
					Files.copy(p, to.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
				else
					Files.createDirectories(to.toPath().resolve(from.relativize(p).toString()));
		}
		return to;
	}

	/** Lets background threads work while the main looper runs what they post, for about ms. */
	public static void idle(long ms) {
		// The loop runs ms/50 + 1 rounds: idle(0) still sleeps 50 ms and drains the looper once,
		// and idle(300) gives seven rounds, about 350 ms.
		for (long t = 0; t <= ms; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The next intent started by the app, waiting up to 10 s for it. */
	public static Intent nextIntent() {
		Intent next = null;
		// Two hundred rounds of idle(0) at 50 ms each make the 10 s limit, and each round drains
		// the looper so that posted activity starts are recorded.
		for (int i = 0; i < 200 && next == null; i++) {
			idle(0);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull("no activity started", next);
		return next;
	}

	/** Creates, starts and resumes the next activity started, which must be of class cls. */
	public static <T extends Activity> T next(Class<T> cls) {
		Intent intent = nextIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup runs create, start, postCreate, resume and visible. The 300 ms idle that follows
		// lets the activity's background loads post their results.
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle(300);
		return activity;
	}

	/** The start: splash, congress manager, then the agenda of the current congress. */
	public static AgendaSherlockFragmentActivity start() {
		Robolectric.buildActivity(SplashScreenView.class).setup();
		next(CongressManagerActivity.class);
		return next(AgendaSherlockFragmentActivity.class);
	}

	/** The texts of the visible text views under v, one a line. */
	public static String texts(View v) {
		// A view that is not VISIBLE hides its whole subtree, so none of its children's texts are
		// collected; empty texts are skipped as well.
		if (v.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
