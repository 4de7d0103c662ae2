/*
 * Checks the question asked when a congress's B2match account is removed. Each test first uses
 * B2MatchAccountDialogTest helpers to save an account and sync three meetings into the calendar,
 * against a stub server serving data generated in a temporary folder. It then opens the question
 * dialog for the same congress. Either button removes the account settings, the stored calendar
 * ids and the cached JSON. The download-labelled button also deletes the synced meetings from the
 * calendar, while the cancel button leaves them there.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class DelB2MatchQuestionDialogTest {
	/**
	 * Shared with the account test, so the account saved by its helper is the one this dialog is
	 * asked to remove.
	 */
	static final String CNAME = B2MatchAccountDialogTest.CNAME;
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	/** Synced meetings in the Personal calendar, then the question the congress removal asks. */
	DelB2MatchQuestionDialog syncedThenAsked() throws Exception {
		// The generated data lives under the rule's temporary folder, which JUnit deletes after
		// each test.
		stub = StubServer.start(B2MatchAccountDialogTest.b2matchData(tmp.getRoot()));
		B2MatchAccountDialogTest.save(B2MatchAccountDialogTest.startToTheDialog().get(), "AB12", 0);
		// Precondition: three synced meetings must exist, otherwise the later empty or three-event
		// checks would prove nothing.
		assertEquals(3, B2MatchAccountDialogTest.events(ctx).split("\n").length);
		// The "cName" extra tells the dialog which congress's account is being removed.
		Intent ask = new Intent(ctx, DelB2MatchQuestionDialog.class).putExtra("cName", CNAME);
		return Robolectric.buildActivity(DelB2MatchQuestionDialog.class, ask).setup().get();
	}

	/**
	 * All three stores must be cleared: the account preferences are empty, no calendar ids remain,
	 * and reading the cached JSON gives null.
	 */
	void assertAccountRemoved() {
		assertTrue(LocalSettings.getB2matchAccountConfig(ctx, CNAME).getAll().isEmpty());
		assertTrue(LocalSettings.getB2matchMeetingsCalIds(ctx, CNAME).isEmpty());
		assertNull(B2matchFileAccess.getInstance().readJsonFromFile(ctx, CNAME));
	}

	@Test
	public void removeDeletesTheMeetingsFromTheCalendarWithTheAccount() throws Exception {
		DelB2MatchQuestionDialog dialog = syncedThenAsked();
		// The button with the download id is the remove-the-meetings choice here.
		dialog.findViewById(R.id.question_download_button).performClick();
		// Gives the removal work time to finish on the main looper before anything is checked.
		AppRun.idle(500);
		assertTrue(dialog.isFinishing());
		// Checked as an empty string rather than by line count, because "".split("\n") still has
		// length 1.
		assertEquals("", B2MatchAccountDialogTest.events(ctx));
		assertAccountRemoved();
	}

	@Test
	public void keepLeavesTheMeetingsInTheCalendarAndRemovesTheAccount() throws Exception {
		DelB2MatchQuestionDialog dialog = syncedThenAsked();
		dialog.findViewById(R.id.question_cancel_button).performClick();
		AppRun.idle(500);
		assertTrue(dialog.isFinishing());
		// The same three meetings survive the cancel button, while the account itself is still
		// removed.
		assertEquals(3, B2MatchAccountDialogTest.events(ctx).split("\n").length);
		assertAccountRemoved();
	}
}
