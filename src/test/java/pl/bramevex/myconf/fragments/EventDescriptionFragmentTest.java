/*
 * Checks the presentation screen: the text it shows, its document and speaker links, and how its
 * add-to-My-agenda button follows the calendar preference. Each test opens the same presentation
 * through openPresentation. A StubServer with the app data is started before each test and stopped
 * after it.
 */
package pl.bramevex.myconf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.events;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.openSession;
import static pl.bramevex.myconf.fragments.SessionEventListFragmentTest.shown;

import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.InternalURLSpan;
import pl.bramevex.myconf.fragments.dialogs.AddToCalendarDialogFragment;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EventDescriptionFragmentTest {
	Context ctx = RuntimeEnvironment.getApplication();
	StubServer stub;
	AgendaSherlockFragmentActivity agenda;

	@Before
	public void startAgenda() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		agenda = AppRun.start();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/** Opens the first presentation of "Language Variation in Urban Spaces". */
	EventDescriptionFragment openPresentation() {
		// Flat position 2 of the first day's list is the session, and the first child of its
		// events container is the presentation.
		events(openSession(agenda, 0, 2)).getChildAt(0).performClick();
		AppRun.idle(500);
		return shown(agenda, EventDescriptionFragment.class);
	}

	@Test
	public void presentationScreenShowsItsPeopleAndOpensDocumentsAndPersons() {
		EventDescriptionFragment event = openPresentation();
		String texts = AppRun.texts(event.getView());
		// Date, time and authors are matched with the line breaks the layout puts into them.
		for (String s : new String[] { "Vowel Shifts among Young Speakers in Three Spanish Cities\n", "Location: Room A\n",
				"Wed, Jun 15, 11:00 -\n11:30\n", "Speakers\nThomas Becker\n",
				"Authors\nThomas Becker, Kwame Mensah\n", "SLIDES (PDF)\n", "FULL PAPER\n" })
			assertTrue(texts, texts.contains(s));

		LinearLayout docs = (LinearLayout) event.getView().findViewById(R.id.event_description_links_container);
		// The second-to-last document row must be the slides link, which opens a view intent for
		// the PDF.
		docs.getChildAt(docs.getChildCount() - 2).performClick();
		Intent browse = AppRun.nextIntent();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("https://www.example.org/ss21/papers/5002-slides.pdf", browse.getDataString());

		TextView speakers = (TextView) event.getView().findViewById(R.id.event_description_speakers);
		// The speakers text carries InternalURLSpan links. Calling the first one's onClick does
		// what a tap on the name does: it opens the person screen.
		InternalURLSpan[] links = ((Spanned) speakers.getText()).getSpans(0, speakers.length(), InternalURLSpan.class);
		links[0].onClick(speakers);
		AppRun.idle(500);
		assertTrue(AppRun.texts(shown(agenda, PersonDescriptionFragement.class).getView()).startsWith("Thomas Becker\n"));
	}

	@Test
	public void addingAsksForTheCalendarRemembersTheAnswerAndFollowsTheSetting() throws Exception {
		EventDescriptionFragment event = openPresentation();
		Button add = (Button) event.getView().findViewById(R.id.event_description_add_del_planner);
		// With the calendar preference not yet set, the first add stores the presentation and asks
		// about the calendar in a dialog tagged Dialog.
		add.performClick();
		AppRun.idle(0);
		assertTrue(PlannerActivityProvider.isPresentationInMyAgenda(SessionEventListFragmentTest.GLOBAL, 5002, ctx));
		AddToCalendarDialogFragment ask = (AddToCalendarDialogFragment) agenda.getSupportFragmentManager().findFragmentByTag("Dialog");
		((CheckBox) ask.getView().findViewById(R.id.calendar_checkbox)).setChecked(true);
		// Adding with the remember box checked makes the answer stick: the preference becomes 1
		// and the calendar insert starts at once.
		ask.getView().findViewById(R.id.calendar_add_button).performClick();
		AppRun.idle(0);
		assertEquals("1", Preferences.getMyAgendaPrefs(ctx));
		Intent cal = AppRun.nextIntent();
		assertEquals(Intent.ACTION_INSERT, cal.getAction());
		assertEquals("Vowel Shifts among Young Speakers in Three Spanish Cities", cal.getStringExtra(CalendarContract.Events.TITLE));
		// The intent ends at the presentation's 11:30 end, parsed in the same default time zone
		// the helper format uses.
		assertEquals(SessionEventListFragmentTest.SQL_TIME.parse("2016-06-15 11:30:00").getTime(),
				cal.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
		// The dialog dismisses itself and is either still being removed or already gone.
		assertTrue(ask.isRemoving() || !ask.isAdded());

		// The button toggles. This click removes the presentation, and the next adds it again and,
		// with preference 1, launches the calendar without asking.
		add.performClick();
		assertFalse(PlannerActivityProvider.isPresentationInMyAgenda(SessionEventListFragmentTest.GLOBAL, 5002, ctx));
		add.performClick();
		assertEquals("remembered: added without asking", Intent.ACTION_INSERT, AppRun.nextIntent().getAction());

		// With preference 2 no calendar is involved. The two clicks remove and re-add the
		// presentation, no activity starts and no dialog appears, so it ends up in My agenda.
		Preferences.setMyAgendaPrefs(ctx, "2");
		add.performClick();
		add.performClick();
		AppRun.idle(0);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertNull(agenda.getSupportFragmentManager().findFragmentByTag("Dialog"));
		assertTrue(PlannerActivityProvider.isPresentationInMyAgenda(SessionEventListFragmentTest.GLOBAL, 5002, ctx));
	}
}
