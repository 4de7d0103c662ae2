/*
 * Robolectric tests that drive the congress manager end to end against a StubServer serving a data
 * folder. Each test starts the stub and runs the splash screen into the manager through manager(),
 * then taps tabs, list rows, quick actions and dialogs through the static helpers, and finally
 * checks LocalSettings, database files, stats logs, Parse channels and the requests the stub
 * received. The helpers must be called in order: a tab is selected and idled before its fragment
 * is looked up, and every click that starts a download or removal is followed by progress(), which
 * builds the started MyProgressDialog and waits for it to finish. Started activities are read one
 * at a time, so each test consumes the intents it does not check before it reads the one it does.
 */
package pl.bramevex.myconf.congressmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseInstallation;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.ConferenceDescriptionView;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.activities.DelB2MatchQuestionDialog;
import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.activities.NewAppVerQuestionDialog;
import pl.bramevex.myconf.activities.SplashScreenView;
import pl.bramevex.myconf.activities.StatsInfoDialog;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.stats.AddNewLogTask;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class CongressManagerActivityTest {
	/**
	 * Tab indexes in the action bar's navigation order, as passed to tab().
	 */
	static final int DOWNLOADED = 0, AVAILABLE = 1, SEARCH = 2;
	/**
	 * Tests that change the stub's data copy it into this folder with AppRun.copyData and edit the
	 * copy, so AppRun.DATA stays the same for every other test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Kept in a field so that stopStub can stop it after the test, whether the test passes or
	 * fails.
	 */
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void stopStub() {
		// Null only when a test fails before it starts a stub.
		if (stub != null)
			stub.stop();
	}

	@Test
	public void changeCongressLeavesTheManagerOpenUntilACongressIsStarted() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		// Unlike the other tests, this one starts the agenda first and reaches the manager through
		// the Help menu item, not through the splash screen.
		AppRun.start().onOptionsItemSelected(new RoboMenuItem(R.id.menuHelp));
		CongressManagerActivity m = AppRun.next(CongressManagerActivity.class);
		// Polls at most 100 times with 100 ms of idling each, which gives the manager's refresh
		// dialog up to about ten seconds to close.
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog().isShowing(); i++)
			AppRun.idle(100);
		// after its refresh the manager has started nothing and stays
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertFalse(m.isFinishing());
		// Downloading the first row of the month page adds congress 161109, so the Downloaded list
		// has two rows and the bundled congress moves to row 1.
		tab(m, AVAILABLE);
		download(monthPage(m).getListView(), 0);
		tab(m, DOWNLOADED);
		// back on the Downloaded tab the list is usable: no second metadata dialog covers it
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ListView list = downloaded(m).getListView();
		assertEquals("Sociolinguistics Symposium 21", text(row(list, 1), R.id.cong_elem_name));
		((CheckBox) row(list, 1).findViewById(R.id.cong_elem_checkbox)).performClick();
		assertEquals(160607, LocalSettings.readCurrentCongress(ctx).getCongressId());
		assertEquals("Sociolinguistics Symposium 21", m.managerCurrentText.getText().toString());
		m.managerCurrentStart.performClick();
		assertEquals(160607, agendaCongress());

		// Row 0 holds the downloaded congress 161109; its Start action opens the agenda on it and
		// also makes it current again.
		action(m, 0, R.string.congress_manager_actionitem_start);
		assertEquals(161109, agendaCongress());
		assertEquals(161109, LocalSettings.readCurrentCongress(ctx).getCongressId());
	}

	@Test
	public void aboutShowsTheCongressFromItsDatabase() throws Exception {
		CongressManagerActivity m = manager(AppRun.DATA);
		// The About action of row 0 opens the congress description, and its texts come from that
		// congress's own database.
		assertTrue(action(m, 0, R.string.congress_manager_actionitem_about));
		CongressDescriptionListView about = AppRun.next(CongressDescriptionListView.class);
		String texts = AppRun.texts(about.getWindow().getDecorView());
		assertTrue(texts, texts.startsWith("Sociolinguistics Symposium 21\nDate: 2016-06-15 - 2016-06-18\n"));
		assertTrue(texts, texts.contains("Carmen Navarro\nss21@example.org\n"));
		assertTrue(texts, texts.contains("Open daily from 08:00 to 18:00 in the main hall."));
	}

	@Test
	public void picksTheConferencesToFollow() throws Exception {
		CongressManagerActivity m = manager(AppRun.DATA);
		CongressDetailsFragment details = conferences(m);
		assertEquals("Sociolinguistics Symposium 21\nSS21 Main Programme\nSS21 Workshops and Panels\n", AppRun.texts(details.getView()));
		// Both conferences of the congress start out followed.
		assertTrue(checkbox(details, 0).isChecked() && checkbox(details, 1).isChecked());
		checkbox(details, 1).performClick();
		// Back from the details saves the selection, and the idle lets that save finish before
		// LocalSettings is read.
		m.onBackPressed();
		AppRun.idle(200);
		assertEquals(1, LocalSettings.readUserConferencesTEMP(ctx, 160607).size());
		// After unticking row 1, only conference 101 is still followed.
		assertEquals(101, LocalSettings.readUserConferencesTEMP(ctx, 160607).get(0).getConferenceId());

		details = conferences(m);
		assertFalse(checkbox(details, 1).isChecked());
		// Check-all ticks every row again; the second Back then saves both conferences.
		details.checkAllButton.performClick();
		AppRun.idle(100);
		assertTrue(checkbox(details, 1).isChecked());
		// Tapping a conference row opens its description rather than toggling its checkbox.
		click(details.lv, 0);
		ConferenceDescriptionView conference = AppRun.next(ConferenceDescriptionView.class);
		String texts = AppRun.texts(conference.getWindow().getDecorView());
		assertTrue(texts, texts.startsWith("SS21 Main Programme\nDate: 2016-06-15 - 2016-06-18\n"
				+ "Plenary lectures and paper sessions of the symposium.\n"));
		assertTrue(texts, texts.contains("Lucía Moreno\ngrants@ilf.example.org\n"));
		m.onBackPressed();
		AppRun.idle(200);
		assertEquals(2, LocalSettings.readUserConferencesTEMP(ctx, 160607).size());
	}

	@Test
	public void removesACongressThatIsNotCurrent() throws Exception {
		CongressManagerActivity m = manager(AppRun.DATA);
		// Writes a stats log under the congress name, so the test can show that removing the
		// congress also deletes its log file.
		new AddNewLogTask(ctx).execute("e_ss21_2016", AddNewLogTask.prepareLog(160607, 1001, "eve", 1, "u1"));
		AppRun.idle(200);
		File log = new File(ctx.getDir("stats", Context.MODE_PRIVATE), "e_ss21_2016");
		assertTrue(log.exists());
		tab(m, AVAILABLE);
		download(monthPage(m).getListView(), 0);
		tab(m, DOWNLOADED);

		// Row 1 is the bundled congress; the download made 161109 current, so Remove is offered
		// for row 1.
		assertTrue(action(m, 1, R.string.congress_manager_actionitem_delete));
		assertTrue(progress().isFinishing());
		// Removal undoes every part of the registration: the loaded entry, the database file, the
		// delta version, the followed conferences, the stats log, the list row and the "ID" plus
		// id Parse channel.
		assertEquals(1, LocalSettings.readLoadedCongresses(ctx).size());
		assertFalse(ctx.getDatabasePath("e_ss21_2016").exists());
		assertNull(LocalSettings.getCongressDeltaVersion(ctx, "e_ss21_2016"));
		assertNull(LocalSettings.readUserConferencesTEMP(ctx, 160607));
		assertFalse(log.exists());
		assertEquals(1, downloaded(m).getListView().getAdapter().getCount());
		assertFalse(ParseInstallation.getCurrentInstallation().getList("channels").contains("ID160607"));
	}

	@Test
	public void theCurrentCongressIsNotRemoved() throws Exception {
		CongressManagerActivity m = manager(AppRun.DATA);
		tab(m, AVAILABLE);
		download(monthPage(m).getListView(), 0);
		tab(m, DOWNLOADED);
		// the current congress's row offers no Remove
		assertFalse(action(m, 0, R.string.congress_manager_actionitem_delete));
		// nor does Remove take a row that became current after its actions were opened
		DownloadedListFragment dlf = downloaded(m);
		// Row 1's actions are opened while it is not current, then its checkbox makes it current,
		// and then the first action, Remove, is tapped; the toast and the unchanged settings show
		// that the check is made at tap time.
		click(dlf.getListView(), 1);
		((CheckBox) row(dlf.getListView(), 1).findViewById(R.id.cong_elem_checkbox)).performClick();
		AppRun.idle(100);
		((ViewGroup) dlf.quickAction.getContentView()).getChildAt(0).performClick();
		AppRun.idle(200);
		assertEquals(m.getString(R.string.cant_remove_selected_congress), ShadowToast.getTextOfLatestToast());
		assertEquals(2, LocalSettings.readLoadedCongresses(ctx).size());
		assertTrue(ctx.getDatabasePath("e_ss21_2016").exists());
	}

	@Test
	public void removingACongressWithB2MatchMeetingsAsksFirst() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		File row = new File(data, "congresses/160607.json");
		// Puts a b2match key and value at the front of the congress's and_p list in the copied
		// JSON.
		Files.write(row.toPath(), new String(Files.readAllBytes(row.toPath()), "UTF-8")
				.replace("\"and_p\":[", "\"and_p\":[{\"keyV\":\"b2match\",\"valV\":\"true\"},").getBytes("UTF-8"));
		CongressManagerActivity m = manager(data);
		// Stores a meeting calendar id for the congress before the removal.
		LocalSettings.addMeetingCalId(ctx, "e_ss21_2016", "m1", 7L);
		tab(m, AVAILABLE);
		download(monthPage(m).getListView(), 0);
		tab(m, DOWNLOADED);
		assertTrue(action(m, 1, R.string.congress_manager_actionitem_delete));
		// the removal goes on behind the question (the app's latest start is its progress dialog)
		progress();
		// The question dialog is the start that follows the progress dialog, and it names the
		// congress through the "cName" extra.
		Intent ask = AppRun.nextIntent();
		assertEquals(DelB2MatchQuestionDialog.class.getName(), ask.getComponent().getClassName());
		assertEquals("e_ss21_2016", ask.getStringExtra("cName"));
	}

	@Test
	public void browsesTheAvailableCongressesByMonth() throws Exception {
		CongressManagerActivity m = manager(AppRun.DATA);
		tab(m, AVAILABLE);
		// The stub data gives three months, with titles in date order.
		assertEquals(3, m.mMonth.getCount());
		assertEquals("2016 Jun|2016 Sep|2016 Nov", m.mMonth.getPageTitle(0) + "|" + m.mMonth.getPageTitle(1) + "|" + m.mMonth.getPageTitle(2));
		// today is after every month listed, so the pager opens on the last one
		assertEquals(2, m.mPager.getCurrentItem());
		assertEquals("Language Technology Forum 2016\n2016-11-09 - 2016-11-12\nTartu, Estonia\n", listTexts(monthPage(m)));

		// A down and an up event in the middle of the pager indicator count as a tap, and the tap
		// opens the month picker dialog.
		float x = m.pagerIndicator.getWidth() / 2f;
		m.pagerIndicator.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
		m.pagerIndicator.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, picker.getListView().getAdapter().getCount());
		// The picker lists the latest month first, so its item 1 is the middle month, which is
		// pager page 1.
		assertEquals("2016 Nov", picker.getListView().getAdapter().getItem(0).toString());
		shadowOf(picker).clickOnItem(1);
		AppRun.idle(500);
		assertEquals(1, m.mPager.getCurrentItem());
		assertEquals("Dialectology Days 2016\n2016-09-21 - 2016-09-24\nLyon, France\n", listTexts(monthPage(m)));
		// the bundled congress is loaded, so June lists nothing
		m.mPager.setCurrentItem(0);
		AppRun.idle(500);
		assertEquals(0, monthPage(m).getListView().getAdapter().getCount());

		// Menu item id 1 is the refresh; the stub then counts a second request for the generic
		// resources, the first coming from the manager's start.
		m.onOptionsItemSelected(new RoboMenuItem(1));
		AppRun.idle(1000);
		assertEquals(2, stub.received("/congressesSupport/resources/generic").size());
		assertEquals(3, m.mMonth.getCount());
		// After the refresh, the pager again opens on the last month.
		assertEquals(2, m.mPager.getCurrentItem());
		assertEquals("Language Technology Forum 2016\n2016-11-09 - 2016-11-12\nTartu, Estonia\n", listTexts(monthPage(m)));
	}

	@Test
	public void refreshOfflineOffersTheWirelessSettings() throws Exception {
		CongressManagerActivity m = manager(AppRun.DATA);
		tab(m, AVAILABLE);
		// A null active network makes the app treat itself as offline.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		m.onOptionsItemSelected(new RoboMenuItem(1));
		AppRun.idle(200);
		// The count stays at 1, the request from the manager's start, so the offline refresh asked
		// the stub for nothing.
		assertEquals(1, stub.received("/congressesSupport/resources/generic").size());
		DialogFragment alert = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("internet_alert");
		((AlertDialog) alert.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, AppRun.nextIntent().getAction());
	}

	@Test
	public void downloadsAnAvailableCongress() throws Exception {
		CongressManagerActivity m = manager(AppRun.DATA);
		tab(m, AVAILABLE);
		AvailableListFragment november = monthPage(m);
		// A download registers the congress and makes it current, records delta version "1",
		// creates its database, follows both of its conferences, subscribes its Parse channel and
		// reports to the stats proxy; its row then leaves the month list.
		assertTrue(download(november.getListView(), 0).isFinishing());
		assertEquals(2, LocalSettings.readLoadedCongresses(ctx).size());
		assertEquals(161109, LocalSettings.readCurrentCongress(ctx).getCongressId());
		assertEquals("1", LocalSettings.getCongressDeltaVersion(ctx, "e_ltf_2016"));
		assertTrue(ctx.getDatabasePath("e_ltf_2016").exists());
		assertEquals(2, LocalSettings.readUserConferencesTEMP(ctx, 161109).size());
		assertTrue(ParseInstallation.getCurrentInstallation().getList("channels").contains("ID161109"));
		assertTrue(String.join(" ", stub.received("/StatsProxy/resources/stats/download")).contains("161109"));
		assertEquals(0, november.getListView().getAdapter().getCount());
		assertEquals("Language Technology Forum 2016", m.managerCurrentText.getText().toString());
		tab(m, DOWNLOADED);
		assertEquals(2, downloaded(m).getListView().getAdapter().getCount());
	}

	@Test
	public void aDownloadWhoseVersionIsMissingClosesItsProgressDialog() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		// Deleting the version's SQL file makes the download fail; the progress dialog must still
		// finish and the congress must stay unregistered.
		new File(data, "sqlites/e_ltf_2016/1.sql").delete();
		CongressManagerActivity m = manager(data);
		tab(m, AVAILABLE);
		assertTrue(download(monthPage(m).getListView(), 0).isFinishing());
		assertFalse(LocalSettings.readLoadedCongresses(ctx).containsKey(161109));
	}

	@Test
	public void congressOfADatabaseAlreadyThereIsOnlyRegistered() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		// Adds congress 160701, whose name is the same as the bundled congress's database name,
		// with an and_p entry keyed stats.
		Files.write(new File(data, "congresses/160701.json").toPath(), ("{\"startDate\":\"2016-07-05T09:00:00+0200\",\"endDate\":\"2016-07-06T18:00:00+0200\",\"path\":\"asd\",\"id\":160701,\"localId\":100001,"
				+ "\"name\":\"e_ss21_2016\",\"longname\":\"SS21 Summer School\",\"place\":\"Murcia, Spain\","
				+ "\"ver\":[{\"version\":\"1.0\"}],\"and_p\":[{\"keyV\":\"stats\",\"valV\":\"on\"}]}").getBytes("UTF-8"));
		CongressManagerActivity m = manager(data);
		tab(m, AVAILABLE);
		// The new congress's month comes between the bundled month and the later ones, so it is
		// page 1.
		m.mPager.setCurrentItem(1);
		AppRun.idle(500);
		assertEquals("SS21 Summer School\n2016-07-05 - 2016-07-06\nMurcia, Spain\n", listTexts(monthPage(m)));
		assertTrue(download(monthPage(m).getListView(), 0).isFinishing());
		// Because the database already exists, the download only registers the congress:
		// StatsInfoDialog is started, the stub gets no version request, and the new congress
		// becomes current with both conferences followed.
		assertEquals(StatsInfoDialog.class.getName(), AppRun.nextIntent().getComponent().getClassName());
		assertTrue(stub.received("/sqlites/e_ss21_2016/version").isEmpty());
		assertEquals(160701, LocalSettings.readCurrentCongress(ctx).getCongressId());
		assertEquals(2, LocalSettings.readLoadedCongresses(ctx).size());
		assertEquals(2, LocalSettings.readUserConferencesTEMP(ctx, 160701).size());
	}

	@Test
	public void congressNeedingANewerAppAsksForTheUpdate() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		File row = new File(data, "congresses/161109.json");
		// Replacing the version string "1.0" with "9.9" makes the congress require a newer app.
		Files.write(row.toPath(), new String(Files.readAllBytes(row.toPath()), "UTF-8").replace("\"1.0\"", "\"9.9\"").getBytes("UTF-8"));
		CongressManagerActivity m = manager(data);
		tab(m, AVAILABLE);
		click(monthPage(m).getListView(), 0);
		// Tapping the row asks for the app update instead of downloading, so no version is fetched
		// and nothing is registered.
		assertEquals(NewAppVerQuestionDialog.class.getName(), AppRun.nextIntent().getComponent().getClassName());
		assertTrue(stub.received("/sqlites/e_ltf_2016/version").isEmpty());
		assertFalse(LocalSettings.readLoadedCongresses(ctx).containsKey(161109));
	}

	@Test
	public void searchResultDownloadsAndTheStaleMonthRowIsOnlyDropped() throws Exception {
		CongressManagerActivity m = manager(AppRun.DATA);
		tab(m, AVAILABLE);
		// The month page fragment is kept so that its stale row can be checked after the search
		// download.
		AvailableListFragment november = monthPage(m);
		tab(m, SEARCH);
		ListFragment results = search(m, "Tartu");
		assertEquals("Language Technology Forum 2016\n2016-11-09 - 2016-11-12\nTartu, Estonia\n", listTexts(results));
		assertTrue(download(results.getListView(), 0).isFinishing());
		assertEquals(161109, LocalSettings.readCurrentCongress(ctx).getCongressId());
		// The downloaded congress leaves the search results as well.
		assertEquals(0, results.getListView().getAdapter().getCount());

		// November was listed before the download; tapping the row now only drops it
		tab(m, AVAILABLE);
		// The month page still shows the row it listed before the download.
		assertEquals(1, november.getListView().getAdapter().getCount());
		click(november.getListView(), 0);
		AppRun.idle(200);
		// Tapping the stale row starts no activity and only removes the row; the stub's single
		// version request is still the one from the search download.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(0, november.getListView().getAdapter().getCount());
		assertEquals(1, stub.received("/sqlites/e_ltf_2016/version").size());
	}

	@Test
	public void searchesByNameWithSpacesAndByDates() throws Exception {
		CongressManagerActivity m = manager(AppRun.DATA);
		tab(m, SEARCH);
		assertEquals("Language Technology Forum 2016\n2016-11-09 - 2016-11-12\nTartu, Estonia\n",
				listTexts(search(m, "Language Technology")));
		// Back returns from the results to the search form.
		m.onBackPressed();
		AppRun.idle(200);

		// Months count from 0, so 8 and 11 are the ninth and twelfth months; with empty text, the
		// dates alone select both later congresses.
		pickDate(m, R.id.congress_search_start_date_button, 2016, 8, 1);
		pickDate(m, R.id.congress_search_end_date_button, 2016, 11, 31);
		assertEquals("Language Technology Forum 2016\n2016-11-09 - 2016-11-12\nTartu, Estonia\n"
				+ "Dialectology Days 2016\n2016-09-21 - 2016-09-24\nLyon, France\n", listTexts(search(m, "")));
		m.onBackPressed();
		AppRun.idle(200);
		assertEquals("Dialectology Days 2016\n2016-09-21 - 2016-09-24\nLyon, France\n", listTexts(search(m, "Lyon")));
	}

	@Test
	public void searchChecksWhatIsEntered() throws Exception {
		CongressManagerActivity m = manager(AppRun.DATA);
		tab(m, SEARCH);
		// Text of spaces only, with no dates set, counts as nothing entered.
		search(m, "  ");
		assertEquals(m.getString(R.string.congress_search_no_values_message), ShadowToast.getTextOfLatestToast());
		pickDate(m, R.id.congress_search_start_date_button, 2016, 10, 1);
		// A start date after the end date gives the conflict message.
		pickDate(m, R.id.congress_search_end_date_button, 2016, 8, 1);
		search(m, "");
		assertEquals(m.getString(R.string.congress_search_start_end_date_conflict_message), ShadowToast.getTextOfLatestToast());
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		search(m, "Tartu");
		assertEquals(m.getString(R.string.congress_search_offline_mode_message), ShadowToast.getTextOfLatestToast());
		// After each rejected search, the search form is still the fragment shown.
		assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) instanceof SearchCategoriesFragment);
	}

	/** Splash, then the manager; its refresh ends by starting the current congress (jobDone). */
	CongressManagerActivity manager(File data) throws Exception {
		stub = StubServer.start(data);
		Robolectric.buildActivity(SplashScreenView.class).setup();
		CongressManagerActivity m = AppRun.next(CongressManagerActivity.class);
		// The refresh's start of the agenda is consumed here, so that later nextIntent calls see
		// only what the test itself started.
		assertEquals(AgendaSherlockFragmentActivity.class.getName(), AppRun.nextIntent().getComponent().getClassName());
		return m;
	}

	/** The congress the agenda is started on. */
	static int agendaCongress() {
		// Consumes the next started activity; -1 is returned when the intent has no congress
		// extra.
		Intent agenda = AppRun.nextIntent();
		assertEquals(AgendaSherlockFragmentActivity.class.getName(), agenda.getComponent().getClassName());
		return agenda.getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, -1);
	}

	/** Selects a tab as the action bar does on a tap. */
	static void tab(CongressManagerActivity m, int index) {
		m.getSupportActionBar().setSelectedNavigationItem(index);
		// The idle lets the tab's fragment transaction run before the test looks the fragment up.
		AppRun.idle(500);
	}

	static DownloadedListFragment downloaded(CongressManagerActivity m) {
		// Found by its tag, so the Downloaded tab must have been shown before this is called.
		return (DownloadedListFragment) m.getSupportFragmentManager().findFragmentByTag(CongressManagerActivity.DOWNLOAD_TAB_TAG);
	}

	static AvailableListFragment monthPage(CongressManagerActivity m) {
		// The fragment mMonth gives for the pager's current page.
		return (AvailableListFragment) m.mMonth.getItem(m.mPager.getCurrentItem());
	}

	/** The Conferences action of the current congress's row (the first row). */
	static CongressDetailsFragment conferences(CongressManagerActivity m) {
		assertTrue(action(m, 0, R.string.congress_manager_actionitem_filter));
		AppRun.idle(500);
		return (CongressDetailsFragment) m.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	static CheckBox checkbox(CongressDetailsFragment details, int position) {
		// Goes through row(), so this works for rows that are on screen and for rows that are not.
		return (CheckBox) row(details.lv, position).findViewById(R.id.konf_elem_checkbox);
	}

	/** Types text in the search form, taps Search and gives what is shown then. */
	static ListFragment search(CongressManagerActivity m, String text) {
		// The form is found by the Search tab's tag, so the Search tab must be selected first.
		View form = m.getSupportFragmentManager().findFragmentByTag(CongressManagerActivity.SEARCH_TAB_TAG).getView();
		((TextView) form.findViewById(R.id.congress_search_edit_name_place)).setText(text);
		form.findViewById(R.id.congress_search_button).performClick();
		AppRun.idle(1000);
		Object shown = m.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
		// Null when no list is shown, for example when the search was rejected with a toast and
		// the form stays.
		return shown instanceof ListFragment ? (ListFragment) shown : null;
	}

	/** Taps a date button of the search form and sets the date in its picker (month from 0). */
	static void pickDate(CongressManagerActivity m, int button, int year, int month, int day) {
		m.getSupportFragmentManager().findFragmentByTag(CongressManagerActivity.SEARCH_TAB_TAG).getView().findViewById(button).performClick();
		AppRun.idle(100);
		// The date button's tap must have opened a DatePickerDialog as the latest dialog;
		// otherwise the cast fails.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(100);
	}

	static View row(ListView lv, int position) {
		// A ListView has children only for its visible rows, counted from the first visible
		// position; for example, position 3 with first visible position 2 is child 1.
		View v = lv.getChildAt(position - lv.getFirstVisiblePosition());
		// For a row that is not on screen, a new view is built from the adapter with no view to
		// reuse.
		return v != null ? v : lv.getAdapter().getView(position, null, lv);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The texts of every row of the list, the arrow buttons left out. */
	static String listTexts(ListFragment list) {
		StringBuilder sb = new StringBuilder();
		ListView lv = list.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(AppRun.texts(lv.getAdapter().getView(i, null, lv)).replace(">\n", ""));
		return sb.toString();
	}

	static void click(ListView lv, int position) {
		// Passes the adapter's item id, so the fragment's item click handler gets the same
		// arguments as on a real tap.
		lv.performItemClick(row(lv, position), position, lv.getAdapter().getItemId(position));
	}

	/** Taps a Downloaded row, then its quick action titled res; false when that action is not offered. */
	static boolean action(CongressManagerActivity m, int position, int res) {
		DownloadedListFragment dlf = downloaded(m);
		click(dlf.getListView(), position);
		// The quick action's content view holds one TextView per action, and each is matched by
		// its localised title.
		ViewGroup track = (ViewGroup) dlf.quickAction.getContentView();
		for (int i = 0; i < track.getChildCount(); i++)
			if (((TextView) track.getChildAt(i)).getText().toString().equals(m.getString(res))) {
				// Only the first action with a matching title is tapped.
				track.getChildAt(i).performClick();
				return true;
			}
		return false;
	}

	/** Taps an Available or Search row and waits until its download's progress dialog closes. */
	static MyProgressDialog download(ListView lv, int position) {
		click(lv, position);
		return progress();
	}

	/**
	 * Shows the progress dialog just started, at once as the device does (it must listen before the
	 * work ends), and waits until it closes.
	 */
	static MyProgressDialog progress() {
		// Takes the next started activity, which must be the progress dialog; Robolectric records
		// starts but does not run them, so the dialog is built and set up here.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MyProgressDialog.class.getName(), intent.getComponent().getClassName());
		MyProgressDialog progress = Robolectric.buildActivity(MyProgressDialog.class, intent).setup().get();
		// Waits at most 100 times 100 ms for the dialog to finish itself; callers check
		// isFinishing to see whether it did.
		for (int i = 0; i < 100 && !progress.isFinishing(); i++)
			AppRun.idle(100);
		return progress;
	}
}
