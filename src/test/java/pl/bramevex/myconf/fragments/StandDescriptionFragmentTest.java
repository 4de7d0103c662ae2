/*
 * Robolectric tests of a stand's detail fragment opened from the exhibition activity's stands
 * list, each test starting its own stub server. They check the shown details and the map intent,
 * dragging, zooming and resetting the map, and voting. For voting they check a vote sent once and
 * blocked afterwards, a vote kept when the stand is left early, a failed vote not stored, and a
 * b2match account id needed first. Votes reach the stub as lines in standvote/votes.txt, so tests
 * that read that file run on a copy of the data in a temporary folder. The static helpers open a
 * stand by its flat list row, vote and confirm through the question dialog, and go back.
 */
package pl.bramevex.myconf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RatingBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.MapRegionActivity;
import pl.bramevex.myconf.activities.QuestionDialog;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.LocalSettings;

import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.content;
import static pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivityTest.open;

@RunWith(RobolectricTestRunner.class)
public class StandDescriptionFragmentTest {
	/**
	 * Holds the per-test copy of the stub data, so vote files written by the stub never touch
	 * AppRun.DATA.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void stopStub() {
		// The server may be null here, because aVoteThatFailsIsNotRemembered stops it itself and
		// clears the field.
		if (stub != null)
			stub.stop();
	}

	/** Taps the stands tab's row at flat position row (groups expanded: 1-3 Book Exhibition, 5-6 Project Fair). */
	static StandDescriptionFragment details(ExhibitionSherlockFragmentActivity ex, int row) {
		content(ex);
		ExpandableListView list = (ExpandableListView) ex.findViewById(R.id.standslist);
		// The flat row index is passed as both position and id, and the rows follow the layout
		// given in the comment above.
		list.performItemClick(list.getChildAt(row), row, row);
		content(ex);
		// The detail fragment takes the stands list's place in the tab content container, so it is
		// fetched from there.
		return (StandDescriptionFragment) ex.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
	}

	static RatingBar vote(StandDescriptionFragment stand) {
		return (RatingBar) stand.getView().findViewById(R.id.new_stand_description_vote);
	}

	/** Taps the star and answers the vote question with the dialog's Vote button. */
	static Intent voteAndConfirm(StandDescriptionFragment stand) {
		RatingBar bar = vote(stand);
		bar.setRating(1);
		// The listener is called by hand with fromUser true, because that call is what leads to
		// the question intent read next.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 1, true);
		Intent question = AppRun.nextIntent();
		// The question arrives only as an intent, so a dialog activity is built from it and its
		// Vote button clicked.
		QuestionDialog dialog = Robolectric.buildActivity(QuestionDialog.class, question).setup().get();
		dialog.findViewById(R.id.question_download_button).performClick();
		AppRun.idle(1500);
		// The question intent is returned so that callers can check its extras, for example
		// b2match_id.
		return question;
	}

	@Test
	public void showsAStandsDetailsAndItsMap() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		ExhibitionSherlockFragmentActivity ex = open();
		StandDescriptionFragment stand = details(ex, 3);
		assertEquals("A1: Northbridge Academic Press|Additional info:|Book launch"
				+ "|New titles in sociolinguistics are presented daily at 13:00.|Symposium discount"
				+ "|20 percent off all titles during the symposium.|https://northbridge.example.org/ss21"
				+ "|STAND PERSONS|Elena Ruiz, Martin Kowalski|Contact|Oliver Hughes|books@northbridge.example.org"
				+ "|+44 20 0000 0300|https://northbridge.example.org|Tap the map to enlarge it|", content(ex));
		assertEquals(View.VISIBLE, stand.getView().findViewById(R.id.new_stand_descripiton_logo).getVisibility());
		assertEquals(View.VISIBLE, stand.getView().findViewById(R.id.new_stand_description_description).getVisibility());
		ImageView map = (ImageView) stand.getView().findViewById(R.id.new_stand_description_map);
		assertEquals(View.VISIBLE, map.getVisibility());

		map.performClick();
		Intent intent = AppRun.nextIntent();
		assertEquals(MapRegionActivity.class.getName(), intent.getComponent().getClassName());
		// The map intent carries the stand's region as one "x,y" string.
		assertEquals(Arrays.asList("45,180"), intent.getStringArrayListExtra("regions"));
	}

	@Test
	public void theMapIsDraggedZoomedAndReset() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		ExhibitionSherlockFragmentActivity ex = open();
		// A3's region is a rectangle, its pin at the centre
		details(ex, 1).getView().findViewById(R.id.new_stand_description_map).performClick();
		Intent intent = AppRun.nextIntent();
		assertEquals(Arrays.asList("185,180"), intent.getStringArrayListExtra("regions"));
		MapRegionActivity mapView = Robolectric.buildActivity(MapRegionActivity.class, intent).setup().get();
		ImageView img = (ImageView) mapView.findViewById(R.id.imageView);
		Matrix centred = new Matrix(img.getImageMatrix());
		// the first region's pin (tip 6,45 px into the pin) is moved to the screen's centre
		android.view.Display display = mapView.getWindowManager().getDefaultDisplay();
		Matrix expected = new Matrix();
		// For example, on a 480x800 display the expected translation is (-185-12+240, -180-90+400)
		// = (43, 130).
		expected.setTranslate(-185 - 12 + display.getWidth() / 2, -180 - 90 + display.getHeight() / 2);
		assertEquals(expected, centred);

		long t = SystemClock.uptimeMillis();
		// A drag from (100,100) to (130,80) must post-translate the centred matrix by exactly
		// (30,-20).
		img.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		img.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 130, 80, 0));
		img.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 130, 80, 0));
		Matrix dragged = new Matrix(centred);
		dragged.postTranslate(30, -20);
		assertEquals(dragged, img.getImageMatrix());

		ViewGroup zoom = (ViewGroup) mapView.findViewById(R.id.zoomControls);
		// Child 1 of the zoom controls is clicked once, and the matrix is expected to scale by
		// 1.2.
		zoom.getChildAt(1).performClick();
		float[] v = new float[9];
		img.getImageMatrix().getValues(v);
		assertEquals(1.2f, v[Matrix.MSCALE_X], 0.001f);

		mapView.findViewById(R.id.buttonReset).performClick();
		// Reset returns the image to the centred matrix, undoing both the drag and the zoom.
		assertEquals(centred, img.getImageMatrix());
	}

	@Test
	public void aVoteIsSentOnceAndRemembered() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		stub = StubServer.start(data);
		ExhibitionSherlockFragmentActivity ex = open();
		StandDescriptionFragment stand = details(ex, 2);
		voteAndConfirm(stand);
		assertEquals("Thank you for your vote", ShadowToast.getTextOfLatestToast());
		// The stub stored exactly one line, so the confirmed vote was sent once.
		assertEquals(Arrays.asList("160607;1;2"), Files.readAllLines(new File(data, "standvote/votes.txt").toPath()));
		assertFalse(vote(stand).isEnabled());
		// The setting for congress 160607 and 1 now returns 2, the same value that ends the stored
		// vote line.
		assertEquals(Integer.valueOf(2), LocalSettings.checkIfVoted(ctx, 160607, 1));

		// Back shows the stands again; another stand of that exhibition can no longer be voted for,
		// and the other exhibition takes no votes
		back(ex);
		stand = details(ex, 3);
		assertFalse(vote(stand).isEnabled());
		assertEquals(0, vote(stand).getRating(), 0);
		back(ex);
		// Row 5 belongs to the Project Fair group, where the vote bar is hidden completely.
		assertEquals(View.GONE, vote(details(ex, 5)).getVisibility());
	}

	@Test
	public void leavingAStandBeforeItsLoadOrVoteEndsKeepsTheVote() throws Exception {
		stub = StubServer.start(AppRun.copyData(tmp.getRoot()));
		ExhibitionSherlockFragmentActivity ex = open();
		RatingBar bar = vote(details(ex, 2));
		bar.setRating(1);
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 1, true);
		Robolectric.buildActivity(QuestionDialog.class, AppRun.nextIntent()).setup().get()
				.findViewById(R.id.question_download_button).performClick();
		// The back press comes after the send has finished but before its result reaches the
		// fragment, and the vote must still be stored.
		leaveWhenWorkIsDone(ex);
		assertEquals(Integer.valueOf(2), LocalSettings.checkIfVoted(ctx, 160607, 1));

		ExpandableListView list = (ExpandableListView) ex.findViewById(R.id.standslist);
		// A second stand is opened and left while it loads, which must end on the stands list
		// without a crash.
		list.performItemClick(list.getChildAt(3), 3, 3);
		leaveWhenWorkIsDone(ex);
		assertTrue(content(ex).startsWith("Show all|Search|Book Exhibition|"));
	}

	/** Lets the stand's background work finish, then goes back before the main looper hands on its result. */
	static void leaveWhenWorkIsDone(ExhibitionSherlockFragmentActivity ex) throws Exception {
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		Thread.sleep(1500);
		// The back press and its fragment transaction run while the result is still queued, so the
		// fragment is already gone when idle(300) delivers it.
		ex.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ex.getSupportFragmentManager().executePendingTransactions();
		AppRun.idle(300);
	}

	static void back(ExhibitionSherlockFragmentActivity ex) {
		ex.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Every call also asserts that the stands list is showing again.
		assertTrue(content(ex).startsWith("Show all|Search|Book Exhibition|"));
	}

	@Test
	public void aVoteThatFailsIsNotRemembered() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		ExhibitionSherlockFragmentActivity ex = open();
		StandDescriptionFragment stand = details(ex, 2);
		// The server is stopped only after the stand has loaded, so only the vote request fails,
		// and the field is cleared so that stopStub skips it.
		stub.stop();
		stub = null;
		voteAndConfirm(stand);
		assertEquals("Vote could not be sent", ShadowToast.getTextOfLatestToast());
		assertTrue(vote(stand).isEnabled());
		assertEquals(null, LocalSettings.checkIfVoted(ctx, 160607, 1));
	}

	@Test
	public void withB2MatchOnAVoteNeedsTheB2MatchIdFirst() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		File congress = new File(data, "congresses/160607.json");
		// A b2match=true entry is put at the front of the congress's and_p array, in the copied
		// data only.
		Files.write(congress.toPath(), new String(Files.readAllBytes(congress.toPath()), "UTF-8")
				.replace("\"and_p\":[", "\"and_p\":[{\"keyV\":\"b2match\",\"valV\":\"true\"},").getBytes("UTF-8"));
		stub = StubServer.start(data);
		ExhibitionSherlockFragmentActivity ex = open();
		StandDescriptionFragment stand = details(ex, 2);
		RatingBar bar = vote(stand);
		// With no b2match id stored, rating opens the account dialog with can_vote set instead of
		// the vote question.
		bar.getOnRatingBarChangeListener().onRatingChanged(bar, 1, true);
		Intent account = AppRun.nextIntent();
		assertEquals(B2MatchAccountDialog.class.getName(), account.getComponent().getClassName());
		assertTrue(account.getBooleanExtra("can_vote", false));
		// Advancing the main looper by 1.5 seconds lets the delayed toast appear.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
		assertEquals("Configure your b2match account to vote", ShadowToast.getTextOfLatestToast());

		// The id is saved in the congress's b2match preferences, after which a vote goes through
		// the question and the id is added to the stored line.
		ctx.getSharedPreferences("b2match_congress_e_ss21_2016", Context.MODE_PRIVATE).edit()
				.putString(LocalSettings.B2MATCH_USER_ID_KEY, "u-4711").commit();
		assertEquals("u-4711", voteAndConfirm(stand).getStringExtra("b2match_id"));
		assertEquals(Arrays.asList("160607;1;2;u-4711"), Files.readAllLines(new File(data, "standvote/votes.txt").toPath()));
	}
}
