/*
 * Checks the speaker details screen reached from the speakers list: the fields shown, the photo
 * and website hidden when missing, and the intents and screens its rows open. Before each test,
 * the speakers activity is opened from a started agenda against a StubServer. The details replace
 * the list inside the speakers_list_fragment container, which person returns and shown reads.
 */
package pl.bramevex.myconf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivityTest.open;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PersonDescriptionFragementTest {
	StubServer stub;
	SpeakersSherlockFragmentActivity speakers;

	@Before
	public void openSpeakers() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		speakers = open(AppRun.start(), R.string.agenda_tabs_view_button_speakers, SpeakersSherlockFragmentActivity.class);
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	View person(int row) {
		ListView list = (ListView) speakers.findViewById(R.id.speakerslist);
		// The row view comes from the adapter itself, and the row index serves as both position
		// and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		AppRun.idle(300);
		return speakers.findViewById(R.id.speakers_list_fragment);
	}

	Object shown() {
		return speakers.getSupportFragmentManager().findFragmentById(R.id.speakers_list_fragment);
	}

	@Test
	public void detailsWithPhotoPhoneMailWebsiteAndOneButtonPerPresentationAndSession() {
		View v = person(1);
		// Phones, e-mail and website come first, then one row per presentation under EVENTS and
		// one per session under SESSIONS, in this order.
		assertEquals("Ana García\n+34 600 000 111\n+34 868 000 112\nE-mail\nWebsite\nEVENTS\n"
				+ "Keynote: Voices of the City\nMinority Language Rights since 2000\n"
				+ "SESSIONS\nClosing Plenary\nLanguage Variation in Urban Spaces\n", AppRun.texts(v));
		assertNotNull(((ImageView) v.findViewById(R.id.speaker_description_photo)).getDrawable());

		v.findViewById(R.id.speaker_description_email).performClick();
		Intent mail = AppRun.nextIntent();
		// The e-mail row opens a chooser wrapping a send intent addressed to the speaker.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("ana.garcia@example.org", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		v.findViewById(R.id.speaker_description_link).performClick();
		Intent web = AppRun.nextIntent();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://www.example.org/people/garcia", web.getDataString());

		((LinearLayout) v.findViewById(R.id.speaker_events_container)).getChildAt(0).performClick();
		AppRun.idle(300);
		assertTrue(shown() instanceof EventDescriptionFragment);
		// Popping the back stack returns to the person, and the view is looked up again because
		// the old one was replaced.
		speakers.getSupportFragmentManager().popBackStackImmediate();
		AppRun.idle(300);
		v = speakers.findViewById(R.id.speakers_list_fragment);
		((LinearLayout) v.findViewById(R.id.person_sessions_container)).getChildAt(0).performClick();
		AppRun.idle(300);
		assertTrue(shown() instanceof SessionEventListFragment);
		// The session screen must be the one of the tapped session row.
		assertTrue(AppRun.texts(speakers.findViewById(R.id.speakers_list_fragment)), AppRun.texts(speakers.findViewById(R.id.speakers_list_fragment)).contains("Closing Plenary"));
	}

	@Test
	public void withoutPhotoOrWebsiteThoseStayHidden() {
		View v = person(0);
		// The photo is GONE rather than INVISIBLE, and no Website line follows E-mail.
		assertEquals(View.GONE, v.findViewById(R.id.speaker_description_photo).getVisibility());
		assertTrue(AppRun.texts(v).startsWith("Thomas Becker\n+49 30 0000 0012\nE-mail\nEVENTS\n"));
	}
}
