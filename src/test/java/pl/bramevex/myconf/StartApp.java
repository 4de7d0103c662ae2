/*
 * Drives the app twice through splash, congress manager and agenda against one stub server. Each
 * pass prints every activity's title and visible texts and saves a picture of the agenda. The
 * second pass depends on the state the first left behind in the same test, and the stub is stopped
 * in finally even when a pass throws.
 */
package pl.bramevex.myconf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SplashScreenView;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.stub.StubServer;

/**
 * The start command (mvn test -Dtest=StartApp): runs the app from its launcher under Robolectric
 * with the stub server, printing each activity reached and its texts, twice: the first run
 * installs the bundled congress, the second reads it. Surefire's normal run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer stub = StubServer.start(AppRun.DATA);
		try {
			for (String run : new String[] {"first run", "later run"}) {
				System.out.println("== " + run);
				show(org.robolectric.Robolectric.buildActivity(SplashScreenView.class).setup().get());
				show(AppRun.next(CongressManagerActivity.class));
				AgendaSherlockFragmentActivity agenda = AppRun.next(AgendaSherlockFragmentActivity.class);
				// A further second of sleeping and looper draining lets the agenda's background
				// loading land before its texts are printed and drawn.
				AppRun.idle(1000);
				show(agenda);
				// Both passes write the same file, so only the later pass's screen is kept.
				save(agenda, new File("target/start-agenda.png"));
			}
		} finally {
			stub.stop();
		}
	}

	static void show(Activity activity) {
		System.out.println("-- " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		System.out.print(AppRun.texts(activity.getWindow().getDecorView()));
	}

	static void save(Activity activity, File png) {
		View view = activity.getWindow().getDecorView();
		try (OutputStream out = new FileOutputStream(png)) {
			// A view that has not been laid out has zero width or height, and createBitmap throws
			// on that. Catching Throwable turns this, or any native graphics failure, into a
			// printed line instead of a failed run.
			Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			view.draw(new Canvas(bitmap));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			System.out.println("-- screen saved as " + png);
		} catch (Throwable e) {
			System.out.println("-- no screen saved: " + e);
		}
	}
}
