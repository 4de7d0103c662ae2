/*
 * Starts the app through the splash screen and checks the first-run install of the bundled
 * congress, the download statistic and the market-version notification. The first test starts a
 * second time to show that installed data is reused and the statistic is sent once. The second
 * runs with no stub at all, so the statistic stays pending. The third writes a version file into a
 * copied data folder before starting the stub and expects notification 2.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenViewTest {
	/**
	 * The stub path whose received request bodies are counted as download statistics.
	 */
	static final String DOWNLOAD_STATS = "/StatsProxy/resources/stats/download";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	@Test
	public void firstRunInstallsTheBundledCongressAndOpensItsAgenda() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();

		// A first start leaves congress 160607 current, with two user conferences stored and delta
		// version "0" for the e_ss21_2016 database.
		assertEquals(160607, LocalSettings.readCurrentCongress(ctx).getCongressId());
		assertEquals(2, LocalSettings.readUserConferencesTEMP(ctx, 160607).size());
		assertEquals("0", LocalSettings.getCongressDeltaVersion(ctx, "e_ss21_2016"));
		List<String> stats = stub.received(DOWNLOAD_STATS);
		assertEquals(1, stats.size());
		// The body is the failure message, so a mismatch prints what the app actually sent.
		assertTrue(stats.get(0), stats.get(0).contains("\"download\"") && stats.get(0).contains("160607"));
		// Once the statistic has reached the server, nothing is left in the pending store.
		assertTrue(LocalSettings.getAllPendingDownloadsStats(ctx).isEmpty());
		ListView drawer = (ListView) agenda.findViewById(R.id.left_drawer);
		assertEquals("Sociolinguistics Symposium 21\n", AppRun.texts(drawer.getAdapter().getView(0, null, drawer)));
		// Notification 2 is the one newerMarketVersionIsNotified expects. On the bundled data it
		// must be absent.
		assertNull(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));

		// a later start reads what is installed and sends no second download stat
		Robolectric.buildActivity(SplashScreenView.class).setup();
		AppRun.next(CongressManagerActivity.class);
		AppRun.next(AgendaSherlockFragmentActivity.class);
		// The count is still 1, so an already installed congress sends no new download statistic.
		assertEquals(1, stub.received(DOWNLOAD_STATS).size());
		assertEquals(1, LocalSettings.readLoadedCongresses(ctx).size());
	}

	@Test
	public void downloadStatStaysPendingWhileTheServerIsDown() {
		// No stub is started here, so stub stays null and stopStub skips it.
		Robolectric.buildActivity(SplashScreenView.class).setup();
		AppRun.next(CongressManagerActivity.class);
		// Pending statistics are keyed by the congress id written as a string.
		assertTrue(LocalSettings.getAllPendingDownloadsStats(ctx).get("160607").contains("download"));
	}

	@Test
	public void newerMarketVersionIsNotified() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		// This version file, served by the stub, is what makes the app post notification 2.
		Files.write(new File(data, "app_ver.txt").toPath(), "1,1\n".getBytes());
		stub = StubServer.start(data);
		Robolectric.buildActivity(SplashScreenView.class).setup();
		// Takes the next started intent without checking which screen it is.
		AppRun.nextIntent();
		assertNotNull(shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
	}
}
