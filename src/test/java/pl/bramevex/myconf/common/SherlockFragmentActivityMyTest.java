/*
 * Drives the shared main-screen behaviour through the agenda screen against a StubServer serving
 * the test data. It covers manual and automatic database updates, the navigation drawer and Back
 * handling, the options menu, settings, and notification taps. Updates are checked through
 * LocalSettings' delta version, the toasts, and direct read-only queries on the congress database.
 * Helpers find the visible day list, read the notification shadow, and return one SQL value.
 */
package pl.bramevex.myconf.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AboutView;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.ChatAccountDialog;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SocialsActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SponsorsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.StatsQuestionDialog;
import pl.bramevex.myconf.activities.SurveysActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.fragments.AgendaDaysPagerFragment;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.surveys.SurveyMetadataModel;
import pl.bramevex.myconf.surveys.Surveys;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class SherlockFragmentActivityMyTest {
	/**
	 * Name of the congress database file. The same string keys the update lock, the settings and
	 * the images folder.
	 */
	static final String DB = "e_ss21_2016";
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
	public void checkUpdateSwapsInTheNewerDatabaseAndStoresItsImages() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		assertFalse(AppRun.texts(dayList(agenda)).contains("Opening Plenary and Welcome"));
		// a screen reading the database holds the swap back
		Lock reading = LockMultiton.getInstance(DB).readLock();
		// Holding this read lock makes the downloaded update wait: the version stays at "0" until
		// the lock is released below.
		reading.lock();
		agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuCheckUpdate));
		// The toast appears right away, before the download finishes.
		assertEquals(ctx.getString(R.string.update_checking_updates), ShadowToast.getTextOfLatestToast());
		AppRun.idle(1500);
		assertEquals("0", LocalSettings.getCongressDeltaVersion(ctx, DB));
		// Releasing the lock lets the swap go ahead and the image-storing step start.
		reading.unlock();

		// the progress screen covers the agenda while the images are stored
		MyProgressDialog progress = AppRun.next(MyProgressDialog.class);
		// Pausing the agenda mimics the progress screen covering it; the agenda refreshes only
		// after it resumes.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(agenda);
		AppRun.idle(1500);
		// The progress screen closes once the images are stored.
		assertTrue(progress.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(agenda);
		AppRun.idle(1000);
		assertTrue(AppRun.texts(dayList(agenda)).contains("Opening Plenary and Welcome"));
		assertEquals(ctx.getString(R.string.update_downloaded), ShadowToast.getTextOfLatestToast());
		// The delta version moves from "0" to "2" once the update is applied.
		assertEquals("2", LocalSettings.getCongressDeltaVersion(ctx, DB));
		assertEquals("Opening Plenary and Welcome", query("select name from tsession where id = 1001"));
		// the logo came by its link, the other images from their bytes
		assertEquals(DB + "_images/congress_logo_2.png", query("select image_location from image_data where id = 1"));
		// Images are written as files under the app's private folder named after the database.
		File images = ctx.getDir(DB + "_images", Context.MODE_PRIVATE);
		assertArrayEquals(Files.readAllBytes(new File(AppRun.DATA, "images/congress_logo_2.png").toPath()),
				Files.readAllBytes(new File(images, "congress_logo_2.png").toPath()));
		// Images that came as bytes are written out too, not only the linked logo.
		assertTrue(new File(images, "map_first.png").length() > 0);
		// After being written to files, no image bytes stay in the database.
		assertEquals("0", query("select count(*) from image_bytes where image_bytes is not null"));

		// A second check with nothing newer reports that the data is up to date.
		agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuCheckUpdate));
		AppRun.idle(1500);
		assertEquals(ctx.getString(R.string.update_got_newest), ShadowToast.getTextOfLatestToast());
		// each check also asks for surveys again; the drawer keeps one Surveys and one Socials item
		assertEquals(11, ((ListView) agenda.findViewById(R.id.left_drawer)).getAdapter().getCount());
	}

	@Test
	public void checkUpdateWithoutAServerToastsTheError() {
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuCheckUpdate));
		AppRun.idle(1500);
		assertEquals(ctx.getString(R.string.update_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedDownloadToastsTheErrorAndKeepsTheDatabase() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		// a version the server names but cannot deliver
		Files.write(new File(data, "sqlites/" + DB + "/3.sql").toPath(), new byte[0]);
		stub = StubServer.start(data);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuCheckUpdate));
		AppRun.idle(2000);
		assertEquals(ctx.getString(R.string.update_error), ShadowToast.getTextOfLatestToast());
		// A failed download leaves both the version setting and the existing database rows as they
		// were.
		assertEquals("0", LocalSettings.getCongressDeltaVersion(ctx, DB));
		assertEquals("Opening Plenary", query("select name from tsession where id = 1001"));
	}

	@Test
	public void drawerHeaderAndItemsOpenTheirScreensAndBackAsksTwice() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		AppRun.idle(1000);
		// an open drawer takes the first Back, then Back asks before it leaves
		DrawerLayout layout = (DrawerLayout) agenda.findViewById(R.id.drawer_layout);
		// Passing false opens the drawer without animation, so it is open at once.
		layout.openDrawer(GravityCompat.START, false);
		assertTrue(layout.isDrawerOpen(GravityCompat.START));
		// Counts the toasts so far, so the test can show the first Back adds none.
		int toasts = ShadowToast.shownToastCount();
		agenda.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// the drawer slides shut over the next frames
		for (int i = 0; i < 3; i++) {
			// Each step advances the main looper a second and lets the drawer run its settle
			// scroll; without this the drawer would still read as open.
			shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
			layout.computeScroll();
		}
		assertFalse(layout.isDrawerOpen(GravityCompat.START));
		// Closing the drawer uses up the first Back without a toast.
		assertEquals(toasts, ShadowToast.shownToastCount());
		agenda.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second Back only warns and does not finish the activity.
		assertEquals(ctx.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(agenda.isFinishing());

		ListView drawer = (ListView) agenda.findViewById(R.id.left_drawer);
		// Position 0 is the header, which shows the congress name and logo.
		View header = drawer.getAdapter().getView(0, null, drawer);
		assertEquals("Sociolinguistics Symposium 21\n", AppRun.texts(header));
		// the congress's own logo (16 px), not the app's fallback
		ImageView logo = (ImageView) header.findViewById(R.id.nd_icon);
		// A width of 16 shows the congress's stored logo was used rather than the fallback.
		assertEquals(16, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		// Clicking the header opens the congress description for the current congress id.
		drawer.performItemClick(null, 0, 0);
		Intent description = AppRun.nextIntent();
		assertEquals(CongressDescriptionListView.class.getName(), description.getComponent().getClassName());
		assertEquals(160607, description.getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, 0));
		// the agenda's own item keeps it open; the others replace it
		drawer.performItemClick(null, 2, 2);
		// Clicking the agenda's own entry starts no activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(agenda.isFinishing());
		// Index i corresponds to drawer position i + 1, after the header; null marks the agenda's
		// own slot, which is skipped.
		Class<?>[] screens = { SearchSherlockFragmentActivity.class, null, VenueSherlockFragmentActivity.class,
				InboxSherlockFragmentActivity.class, SpeakersSherlockFragmentActivity.class,
				SponsorsSherlockFragmentActivity.class, NewsSherlockFragmentActivity.class,
				ExhibitionSherlockFragmentActivity.class, SurveysActivity.class, SocialsActivity.class };
		// Ten entries plus the header makes 11.
		assertEquals(screens.length + 1, drawer.getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			if (screens[i] == null)
				continue;
			drawer.performItemClick(null, i + 1, i + 1);
			assertEquals(screens[i].getName(), AppRun.nextIntent().getComponent().getClassName());
		}
		// Moving to another main screen finishes the agenda.
		assertTrue(agenda.isFinishing());
	}

	@Test
	public void drawerLeavesOutSurveysAndSocialsTheServerDidNotGive() {
		// Without a server no surveys or socials arrive, so those two entries are left out and 9
		// remain.
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		AppRun.idle(1000);
		ListView drawer = (ListView) agenda.findViewById(R.id.left_drawer);
		assertEquals(9, drawer.getAdapter().getCount());
		// Exhibition becomes the last entry, at position 8.
		assertEquals(ctx.getString(R.string.main_app_tabs_view_button_exhibition) + "\n",
				AppRun.texts(drawer.getAdapter().getView(8, null, drawer)));
	}

	@Test
	public void autoUpdateOffWifiNotifiesAndTheTapUpdates() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AppRun.start();
		AppRun.idle(1000);
		// Off Wi-Fi, the automatic check only raises a notification and downloads nothing.
		Notification n = notifications().getNotification(SherlockFragmentActivityMy.UPDATE_AUTO_SHOW_UPDATE_NOTIFICATION);
		assertNotNull(n);
		assertEquals("0", LocalSettings.getCongressDeltaVersion(ctx, DB));
		// Tapping the notification starts the download and its progress screen.
		n.contentIntent.send();
		AppRun.next(MyProgressDialog.class);
		AppRun.idle(1500);
		assertEquals("2", LocalSettings.getCongressDeltaVersion(ctx, DB));
		assertEquals(ctx.getString(R.string.update_downloaded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void autoUpdateOnWifiDownloadsAndAppliesSilently() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		// Marks a connected Wi-Fi network as active; on Wi-Fi the automatic update downloads
		// without asking first.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED));
		AppRun.start();
		AppRun.next(MyProgressDialog.class);
		AppRun.idle(1500);
		assertEquals("2", LocalSettings.getCongressDeltaVersion(ctx, DB));
		assertEquals(ctx.getString(R.string.update_downloaded), ShadowToast.getTextOfLatestToast());
		// A silent update leaves no update notification behind.
		assertNull(notifications().getNotification(SherlockFragmentActivityMy.UPDATE_AUTO_SHOW_UPDATE_NOTIFICATION));
	}

	@Test
	public void autoUpdateWaitsForTheSettingAndChecksEveryTenMinutes() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		// With auto_update off, launching makes no version request.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("auto_update", false).commit();
		AppRun.start();
		AppRun.idle(1000);
		assertNull(notifications().getNotification(SherlockFragmentActivityMy.UPDATE_AUTO_SHOW_UPDATE_NOTIFICATION));
		assertTrue(stub.received("/sqlites/" + DB + "/version").isEmpty());

		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("auto_update", true).commit();
		// After turning the setting on, nine minutes still bring no request.
		shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.MINUTES);
		AppRun.idle(1000);
		assertTrue(stub.received("/sqlites/" + DB + "/version").isEmpty());
		// The tenth minute triggers the periodic check, and the update notification appears.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.MINUTES);
		AppRun.idle(1000);
		assertNotNull(notifications().getNotification(SherlockFragmentActivityMy.UPDATE_AUTO_SHOW_UPDATE_NOTIFICATION));
	}

	@Test
	public void menuOpensCongressInfoAboutAndTheCongressManager() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		AppRun.idle(1000);
		// Congress info opens the description screen, which shows the congress name.
		agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuCongressInfo));
		CongressDescriptionListView info = AppRun.next(CongressDescriptionListView.class);
		assertTrue(AppRun.texts(info.getWindow().getDecorView()).contains("Sociolinguistics Symposium 21"));

		agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuAbout));
		AboutView about = AppRun.next(AboutView.class);
		// Tapping the logo on the About screen opens a browser view intent for the URL stored in
		// resources.
		about.findViewById(R.id.about_cas_logo).performClick();
		Intent browser = AppRun.nextIntent();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(ctx.getString(R.string.about_cas_url), browser.getDataString());

		// Notifications are present before Help is chosen, so clearing them below has something to
		// show.
		assertFalse(notifications().getAllNotifications().isEmpty());
		// Help goes back to the congress manager, finishes the agenda and cancels every
		// notification.
		agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuHelp));
		assertEquals(CongressManagerActivity.class.getName(), AppRun.nextIntent().getComponent().getClassName());
		assertTrue(agenda.isFinishing());
		assertTrue(notifications().getAllNotifications().isEmpty());
	}

	@Test
	public void settingsOfferStatsConsentAndChatAndKeepTheAgendaChoices() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
		Preferences prefs = AppRun.next(Preferences.class);
		// The B2Match entry appears only when the congress flags turn it on, as the next test
		// does.
		assertNull(prefs.findPreference("b2match_preference"));

		Preference stats = prefs.findPreference("stats_preference");
		assertEquals(ctx.getString(R.string.stats_enabled_label), stats.getSummary());
		// Clicking the stats entry starts the consent question for a result.
		stats.getOnPreferenceClickListener().onPreferenceClick(stats);
		Intent question = shadowOf(prefs).getNextStartedActivityForResult().intent;
		assertEquals(StatsQuestionDialog.class.getName(), question.getComponent().getClassName());
		StatsQuestionDialog dialog = Robolectric.buildActivity(StatsQuestionDialog.class, question).setup().get();
		// The disable button stores the choice at once; the summary changes only after the result
		// is delivered.
		dialog.findViewById(R.id.question_disable_button).performClick();
		assertFalse(LocalSettings.isStatsEnabled(ctx, DB));
		shadowOf(prefs).receiveResult(question, Activity.RESULT_OK, null);
		assertEquals(ctx.getString(R.string.stats_disabled_label), stats.getSummary());

		Preference chat = prefs.findPreference("chat_nickname_preference");
		// With the default flags, the chat entry opens the chat account dialog.
		chat.getOnPreferenceClickListener().onPreferenceClick(chat);
		assertEquals(ChatAccountDialog.class.getName(), AppRun.nextIntent().getComponent().getClassName());

		((CheckBoxPreference) prefs.findPreference("auto_update")).setChecked(false);
		// Changing the preference updates what Preferences reads back right away.
		assertFalse(Preferences.getAutoUpdatePrefs(ctx));
		((ListPreference) prefs.findPreference(ctx.getString(R.string.my_agenda_key_prefs))).setValue("2");
		assertEquals("2", Preferences.getMyAgendaPrefs(ctx));
	}

	@Test
	public void settingsFollowTheCongressFlags() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		File row = new File(data, "congresses/160607.json");
		String json = new String(Files.readAllBytes(row.toPath()), "UTF-8");
		// The greedy .* matches up to the last closing bracket on the line, so the whole flags
		// array is replaced with b2match on and stats off.
		json = json.replaceAll("\"and_p\":\\[.*\\]", "\"and_p\":[{\"keyV\":\"b2match\",\"valV\":\"true\"},{\"keyV\":\"stats\",\"valV\":\"off\"}]");
		Files.write(row.toPath(), json.getBytes("UTF-8"));
		stub = StubServer.start(data);
		// With B2Match turned on and no account saved, opening the agenda starts the account
		// dialog straight away.
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		// an unset B2Match account is asked for when the agenda opens
		assertEquals(B2MatchAccountDialog.class.getName(), AppRun.nextIntent().getComponent().getClassName());
		agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
		Preferences prefs = AppRun.next(Preferences.class);
		// The stats entry is removed when stats are switched off, and the chat entry is absent
		// under these flags too.
		assertNull(prefs.findPreference("stats_preference"));
		assertNull(prefs.findPreference("chat_nickname_preference"));
		Preference b2match = prefs.findPreference("b2match_preference");
		b2match.getOnPreferenceClickListener().onPreferenceClick(b2match);
		Intent account = AppRun.nextIntent();
		assertEquals(B2MatchAccountDialog.class.getName(), account.getComponent().getClassName());
		// The dialog receives the congress database name under the "cName" extra.
		assertEquals(DB, account.getStringExtra("cName"));
	}

	@Test
	public void surveyAndSocialAlertsOpenTheirScreensFromAMainScreen() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		// Rewriting the survey's notify date to today, in yyyy-MM-dd, makes the survey alert fire
		// on this launch.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File surveys = new File(data, "surveys/survey/160607.json");
		Files.write(surveys.toPath(), new String(Files.readAllBytes(surveys.toPath()), "UTF-8")
				.replace("\"notify_s\": \"2016-06-17\"", "\"notify_s\": \"" + today + "\"").getBytes("UTF-8"));
		stub = StubServer.start(data);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		AppRun.idle(1000);
		// The survey notification's tap intent opens the surveys screen with the list of notified
		// surveys.
		Notification n = notifications().getNotification(Surveys.SURVEYS_NOTIFICATION_ID);
		assertNotNull(n);
		n.contentIntent.send();
		Intent open = AppRun.nextIntent();
		assertEquals(SurveysActivity.class.getName(), open.getComponent().getClassName());
		ArrayList<SurveyMetadataModel> notified = open.getParcelableArrayListExtra("notifiedList");
		assertEquals(1, notified.size());
		assertEquals(1, notified.get(0).getId());
		// As with drawer moves, opening another main screen finishes the agenda.
		assertTrue(agenda.isFinishing());

		// from another main screen, the social alert opens the socials
		SpeakersSherlockFragmentActivity speakers = Robolectric
				.buildActivity(SpeakersSherlockFragmentActivity.class).setup().get();
		// The social meetings alert is a broadcast, handled by whichever main screen is open.
		ctx.sendBroadcast(new Intent(SherlockFragmentActivityMy.SOCIAL_MEETINGS_ALERT));
		assertEquals(SocialsActivity.class.getName(), AppRun.nextIntent().getComponent().getClassName());
		assertTrue(speakers.isFinishing());
	}

	/**
	 * The shadow gives access to posted notifications by id.
	 */
	ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The list of the agenda's current day page. */
	static ExpandableListView dayList(AgendaSherlockFragmentActivity a) {
		// Only a visible days pager counts. Its current page number is matched against each day
		// fragment's "page" argument.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof AgendaDaysPagerFragment && f.isVisible()) {
				int page = ((ViewPager) f.getView().findViewById(R.id.pager)).getCurrentItem();
				for (Fragment day : f.getChildFragmentManager().getFragments())
					if (day.getArguments().getInt("page") == page)
						return (ExpandableListView) day.getView().findViewById(R.id.agendadaysexpandablelist);
			}
		// Fails the test when no visible pager has a matching day page.
		throw new AssertionError("no day page shown");
	}

	String query(String sql) {
		// Opens the app's own database file read-only, so the query sees whatever the update left
		// on disk.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath(DB).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery(sql, null);
		// Returns the first column of the first row as a string; counts come back as text, such as
		// "0".
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		db.close();
		return value;
	}
}
