/*
 * Robolectric tests of presentation and session ratings against a StubServer, whose received lists
 * record the bodies posted to the stats and add endpoints. Starting the agenda fetches statistics
 * at most once per Ratings.INTERVAL, caches them under the files directory, and skips
 * presentations when the congress turns paper ratings off. On a session or presentation screen the
 * rate button opens a RateDialog. Submitting posts one JSON vote, hides the button and shows the
 * updated count and average. The dialog refuses comments over 300 characters and a rating of no
 * stars, and offline both the screen and the dialog refuse with a toast. The helpers open screens
 * through the agenda's nested fragments.
 */
package pl.bramevex.myconf.ratings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.fragments.AgendaSingleDayFragment;
import pl.bramevex.myconf.fragments.EventDescriptionFragment;
import pl.bramevex.myconf.fragments.SessionEventListFragment;
import pl.bramevex.myconf.fragments.dialogs.RateDialog;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RatingsTest {
	/**
	 * The stub keys the bodies it receives by these paths.
	 */
	static final String ADD = "/RatingProxy/resources/rating/add";
	static final String STATS = "/RatingProxy/resources/rating/stats";
	/**
	 * Title of the session in the days pager that holds presentations 5002 and 5004.
	 */
	static final String URBAN = "Language Variation in Urban Spaces";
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
	public void openingTheAgendaFetchesTheStatisticsAtMostOnceAMinute() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AppRun.start();
		AppRun.idle(300);
		// One start makes two stats requests when paper ratings are on; with them off, the next
		// test sees one.
		assertEquals(2, stub.received(STATS).size());
		assertStats(Ratings.getPaperRate(ctx, 160607, 5002), 2, 4.5f);
		assertStats(Ratings.getPaperRate(ctx, 160607, 5003), 1, 3f);
		assertStats(Ratings.getSessionRate(ctx, 160607, 1002), 2, 4.5f);
		assertTrue(new File(ctx.getFilesDir(), "ratings/160607/session/2001/stats").isFile());

		AppRun.start();
		AppRun.idle(300);
		// A second start within the interval sends no new request.
		assertEquals(2, stub.received(STATS).size());

		ctx.getSharedPreferences("160607" + Ratings.SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE).edit()
				.putLong(Ratings.RATINGS_LAST_UPDATE_KEY, new Date().getTime() - Ratings.INTERVAL).commit();
		AppRun.start();
		AppRun.idle(300);
		assertEquals(4, stub.received(STATS).size());
	}

	@Test
	public void withPaperRatingsOffOnlySessionsAreFetchedAndRated() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		File congress = new File(data, "congresses/160607.json");
		String row = new String(Files.readAllBytes(congress.toPath()), "UTF-8");
		// Turns the p_rating value from true to false in the congress data the stub serves.
		Files.write(congress.toPath(), row.replace("\"p_rating\",\"valV\":\"true\"", "\"p_rating\",\"valV\":\"false\"").getBytes("UTF-8"));
		stub = StubServer.start(data);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		AppRun.idle(300);
		assertEquals(1, stub.received(STATS).size());
		// No paper statistics are fetched, so their cache directory is never created.
		assertFalse(new File(ctx.getFilesDir(), "ratings/160607/paper").exists());
		assertStats(Ratings.getSessionRate(ctx, 160607, 1002), 2, 4.5f);

		SessionEventListFragment session = openSession(agenda, URBAN);
		assertEquals(View.VISIBLE, session.rb.getVisibility());
		EventDescriptionFragment event = openEvent(agenda, session, 5002);
		// With paper ratings off, the presentation screen hides both the rate button and the
		// statistics row.
		assertEquals(View.GONE, event.rb.getVisibility());
		assertEquals(View.GONE, event.rlStatsView.getVisibility());
	}

	@Test
	public void ratingAPresentationPostsTheVoteAndShowsItsStatistics() throws Exception {
		stub = StubServer.start(AppRun.copyData(tmp.getRoot()));
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		EventDescriptionFragment event = openEvent(agenda, openSession(agenda, URBAN), 5002);
		assertEquals(View.VISIBLE, event.rb.getVisibility());
		assertEquals(View.GONE, event.rlStatsView.getVisibility());

		RateDialog dialog = rate(event, event.rb, 3, "Clear and well paced.");
		assertVote(5002, "paper", 3, "Clear and well paced.");
		assertFalse(dialog.isAdded());
		assertEquals(View.GONE, event.rb.getVisibility());
		// Count 3 and average 4.00 follow from the earlier 2 votes averaging 4.5 plus this 3: (9 +
		// 3) / 3 = 4.00.
		assertShown(event.rlStatsView, event.rlStatsNov, event.rlStatsRating, "3", "4.00");

		// a rated presentation shows its statistics without the button
		agenda.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.idle(300);
		event = openEvent(agenda, fragments(agenda, SessionEventListFragment.class).get(0), 5002);
		assertEquals(View.GONE, event.rb.getVisibility());
		assertShown(event.rlStatsView, event.rlStatsNov, event.rlStatsRating, "3", "4.00");
	}

	@Test
	public void ratingASessionPostsTheVoteAndShowsItsStatistics() throws Exception {
		stub = StubServer.start(AppRun.copyData(tmp.getRoot()));
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		SessionEventListFragment session = openSession(agenda, URBAN);
		assertEquals(View.VISIBLE, session.rb.getVisibility());
		assertEquals(View.GONE, session.rlStatsView.getVisibility());

		RateDialog dialog = rate(session, session.rb, 2, "");
		assertVote(1002, "session", 2, "");
		assertFalse(dialog.isAdded());
		assertEquals(View.GONE, session.rb.getVisibility());
		// From 2 votes averaging 4.5 plus this 2: (9 + 2) / 3 = 3.67 to two places.
		assertShown(session.rlStatsView, session.rlStatsNov, session.rlStatsRating, "3", "3.67");

		// a rated session shows its statistics without the button
		agenda.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.idle(300);
		session = openSession(agenda, URBAN);
		assertEquals(View.GONE, session.rb.getVisibility());
		assertShown(session.rlStatsView, session.rlStatsNov, session.rlStatsRating, "3", "3.67");
	}

	@Test
	public void commentsOfMoreThan300CharactersAndRatingsOfNoStarAreRefused() throws Exception {
		stub = StubServer.start(AppRun.copyData(tmp.getRoot()));
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		EventDescriptionFragment event = openEvent(agenda, openSession(agenda, URBAN), 5004);
		RateDialog dialog = rate(event, event.rb, 0, repeat('a', 301));
		// A rating of 0 stars keeps the rate button disabled, whatever the comment.
		assertFalse(dialog.getView().findViewById(R.id.rate_dialog_rate_button).isEnabled());

		((RatingBar) dialog.getView().findViewById(R.id.rate_dialog_ratingbar)).setRating(4);
		submit(dialog);
		TextView length = (TextView) dialog.getView().findViewById(R.id.rate_dialog_comment_length);
		// With 301 characters the counter reads 301/300 in red, and submitting posts nothing.
		assertEquals("301/300", length.getText().toString());
		assertEquals(Color.RED, length.getCurrentTextColor());
		assertEquals(ctx.getString(R.string.rating_dialog_edit_comment_too_long), ShadowToast.getTextOfLatestToast());
		assertTrue(stub.received(ADD).isEmpty());

		((EditText) dialog.getView().findViewById(R.id.rate_dialog_comment)).setText(repeat('a', 300));
		submit(dialog);
		assertVote(5004, "paper", 4, repeat('a', 300));
		// Presentation 5004 had no statistics before, so this single vote of 4 gives count 1 and
		// average 4.00.
		assertShown(event.rlStatsView, event.rlStatsNov, event.rlStatsRating, "1", "4.00");
	}

	@Test
	public void offlineTheScreenAndTheDialogShowAToastAndPostNothing() throws Exception {
		stub = StubServer.start(AppRun.copyData(tmp.getRoot()));
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		EventDescriptionFragment event = openEvent(agenda, openSession(agenda, URBAN), 5002);
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		String offline = ctx.getString(R.string.session_event_list_view_offline_mode);

		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, the rate button shows the offline toast and opens no dialog.
		event.rb.performClick();
		AppRun.idle(100);
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
		assertNull(event.getChildFragmentManager().findFragmentByTag("rateDialog"));

		shadowOf(cm).setActiveNetworkInfo(network);
		// The dialog is opened online but not submitted, so the network can drop before the tap on
		// its button.
		RateDialog dialog = rate(event, event.rb, 5, "", false);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Reset so the toast checked next must come from this submit.
		ShadowToast.reset();
		submit(dialog);
		assertEquals(offline, ShadowToast.getTextOfLatestToast());
		assertTrue(stub.received(ADD).isEmpty());

		// back online the same dialog posts
		shadowOf(cm).setActiveNetworkInfo(network);
		submit(dialog);
		assertVote(5002, "paper", 5, "");
		// From 2 votes averaging 4.5 plus this 5: (9 + 5) / 3 = 4.67.
		assertShown(event.rlStatsView, event.rlStatsNov, event.rlStatsRating, "3", "4.67");
	}

	/** The statistics row is shown with these votes and average. */
	static void assertShown(View row, TextView nov, TextView avg, String votes, String average) {
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(votes, nov.getText().toString());
		assertEquals(average, avg.getText().toString());
	}

	static void assertStats(RateStatModel stats, int nov, float avg) {
		assertEquals(nov, stats.getNov());
		assertEquals(avg, stats.getAvg(), 0.001f);
	}

	/** The last vote posted: its form field vote, one RateModel in JSON. */
	void assertVote(int id, String type, int rating, String comment) throws Exception {
		List<String> bodies = stub.received(ADD);
		// Only the newest body is checked; earlier posts stay in the list.
		String body = bodies.get(bodies.size() - 1);
		assertTrue(body, body.startsWith("vote="));
		// Drops the five characters of "vote=" and URL-decodes the rest before parsing it as JSON.
		JsonObject vote = new JsonParser().parse(URLDecoder.decode(body.substring(5), "UTF-8")).getAsJsonObject();
		assertEquals(id, vote.get("id").getAsInt());
		assertEquals(160607, vote.get("congressId").getAsInt());
		assertEquals(type, vote.get("type").getAsString());
		assertEquals(rating, vote.get("rating").getAsInt());
		assertEquals(comment, vote.get("comment").getAsString());
		// 36 characters is the length of a UUID in its usual hyphenated text form.
		assertEquals(36, vote.get("uuid").getAsString().length());
	}

	/** Opens the rate dialog with the button, gives stars and a comment and submits them. */
	static RateDialog rate(Fragment screen, View button, int stars, String comment) {
		// Submits by default; the offline test needs the five-argument form to stop before
		// submitting.
		return rate(screen, button, stars, comment, true);
	}

	static RateDialog rate(Fragment screen, View button, int stars, String comment, boolean submit) {
		button.performClick();
		AppRun.idle(100);
		// The dialog is a child of the screen's fragment, found by its tag "rateDialog".
		RateDialog dialog = (RateDialog) screen.getChildFragmentManager().findFragmentByTag("rateDialog");
		((RatingBar) dialog.getView().findViewById(R.id.rate_dialog_ratingbar)).setRating(stars);
		((EditText) dialog.getView().findViewById(R.id.rate_dialog_comment)).setText(comment);
		if (submit)
			submit(dialog);
		return dialog;
	}

	static void submit(RateDialog dialog) {
		dialog.getView().findViewById(R.id.rate_dialog_rate_button).performClick();
		// Leaves 500 ms for the post and the statistics update to finish.
		AppRun.idle(500);
	}

	static String repeat(char c, int n) {
		// A char array of n NUL characters, each replaced by c: repeat('a', 3) gives "aaa", and n
		// = 0 gives "".
		return new String(new char[n]).replace('\0', c);
	}

	/** The visible fragments of class cls, nested ones included. */
	static <T extends Fragment> List<T> fragments(AgendaSherlockFragmentActivity agenda, Class<T> cls) {
		// Copied into a new list so that children can be appended to it while it is walked.
		List<Fragment> all = new ArrayList<Fragment>(agenda.getSupportFragmentManager().getFragments());
		List<T> found = new ArrayList<T>();
		// The bound is read on every pass, so fragments appended below are visited too, level by
		// level.
		for (int i = 0; i < all.size(); i++) {
			if (cls.isInstance(all.get(i)) && all.get(i).isVisible())
				found.add(cls.cast(all.get(i)));
			// Children are gathered from every fragment, visible or not, so a visible child under
			// a hidden parent is still found.
			all.addAll(all.get(i).getChildFragmentManager().getFragments());
		}
		return found;
	}

	/** Taps the session titled title in the days pager and returns the session screen. */
	static SessionEventListFragment openSession(AgendaSherlockFragmentActivity agenda, String title) {
		// The day lists fill in asynchronously, so the search is retried up to 100 times with 100
		// ms of idle time between tries.
		for (int t = 0; t < 100; t++) {
			for (AgendaSingleDayFragment day : fragments(agenda, AgendaSingleDayFragment.class)) {
				ExpandableListView list = (ExpandableListView) day.getView().findViewById(R.id.agendadaysexpandablelist);
				ExpandableListAdapter adapter = list.getExpandableListAdapter();
				// A list whose adapter is not set yet is skipped until a later try.
				for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++)
					for (int c = 0; c < adapter.getChildrenCount(g); c++) {
						View row = adapter.getChildView(g, c, false, null, list);
						if (AppRun.texts(row).contains(title)) {
							// performItemClick takes a flat position, so the group and child
							// indexes are packed and converted.
							int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
							list.performItemClick(row, flat, adapter.getChildId(g, c));
							AppRun.idle(500);
							// Returns the first visible session screen once the click has had 500
							// ms to open it.
							return fragments(agenda, SessionEventListFragment.class).get(0);
						}
					}
			}
			AppRun.idle(100);
		}
		throw new AssertionError("no session " + title);
	}

	/** Taps the presentation eventId on the session screen and returns the presentation screen. */
	static EventDescriptionFragment openEvent(AgendaSherlockFragmentActivity agenda, SessionEventListFragment session, int eventId) {
		ViewGroup events = (ViewGroup) session.getView().findViewById(R.id.session_event_list_events_container);
		for (int i = 0; i < events.getChildCount(); i++)
			if (String.valueOf(eventId).equals(String.valueOf(events.getChildAt(i).getTag()))) {
				events.getChildAt(i).performClick();
				AppRun.idle(500);
				// The first visible presentation screen, found after 500 ms of idle time.
				return fragments(agenda, EventDescriptionFragment.class).get(0);
			}
		throw new AssertionError("no event " + eventId);
	}
}
