/*
 * Swaps in an Application for tests that first resets Parse's static state and only then runs the
 * app's own onCreate. The order matters: after super.onCreate, a reset would wipe the new
 * application's set-up.
 */
package pl.bramevex.myconf;

import com.parse.ParseTestReset;

/** The app's Application under Robolectric, which creates it once a test in one JVM. */
public class TestMyConfApplication extends MyConfApplication {
	@Override
	public void onCreate() {
		ParseTestReset.reset();
		super.onCreate();
	}
}
