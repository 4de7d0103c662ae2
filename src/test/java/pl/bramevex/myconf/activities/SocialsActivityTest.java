/*
 * Drives the app end to end under Robolectric to check the social-meeting survey flow. The test
 * copies the stub data into a temporary folder and rewrites the social file's date to today. It
 * then starts the stub on that copy, starts the app, and follows the notification into
 * SocialsActivity. There it checks that the notification is cleared and that only survey 12 is
 * marked notified. Finally it feeds page-finished events to the WebView client to check that the
 * done address marks the survey submitted and that reloading the list page hides it.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.surveys.SocialSurveys;

@RunWith(RobolectricTestRunner.class)
public class SocialsActivityTest {
	/**
	 * The list page the socials screen is expected to load for congress 160607. Done addresses are
	 * formed by appending "/<id>/done" to it.
	 */
	static final String SOCIALS = "http://127.0.0.1:8089/SocialProxy/resources/social/160607";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Started only after the test has prepared its data, so it is still null in stopStub if a test
	 * fails before that point.
	 */
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	@Test
	public void socialNotifiedTodayOpensFromTheNotificationAndIsSubmittedOnItsDoneAddress() throws Exception {
		// Works on a copy so that rewriting the date never touches the shared stub data other
		// tests read.
		File data = AppRun.copyData(tmp.getRoot());
		File file = new File(data, "surveys/social/160607.json");
		// Every occurrence of the literal date in the file becomes today's yyyy-MM-dd, which makes
		// the social survey due on the day the test runs.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8")
				.replace("2016-06-17", today).getBytes("UTF-8"));
		stub = StubServer.start(data);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		// Gives the app's background loading time to build the drawer and post notifications
		// before they are checked.
		AppRun.idle(1000);
		assertTrue(SurveysActivityTest.drawer(agenda).contains("Social meetings\n"));
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(SocialSurveys.SOCIALS_NOTIFICATION_ID);
		assertNotNull(n);

		// Fires the notification's PendingIntent, as a tap on it would.
		n.contentIntent.send();
		SocialsActivity socials = AppRun.next(SocialsActivity.class);
		assertNull(shadowOf(nm).getNotification(SocialSurveys.SOCIALS_NOTIFICATION_ID));
		assertTrue(SocialSurveys.isNotified(ctx, 160607, 12));
		// Survey 11 is the control: opening from the notification records only survey 12.
		assertFalse(SocialSurveys.isNotified(ctx, 160607, 11));
		AppRun.idle(500);
		WebView page = (WebView) socials.findViewById(R.id.survey_activity_webview);
		assertEquals(SOCIALS, shadowOf(page).getLastLoadedUrl());

		// Stands in for the page the server returns after the form is sent. The "/12/done" suffix
		// is what marks survey 12 as submitted.
		shadowOf(page).getWebViewClient().onPageFinished(page, SOCIALS + "/12/done");
		assertTrue(SocialSurveys.isSubmitted(ctx, 160607, 12));
		// Reloading the list page after a submission makes the activity inject a script call that
		// hides survey 12.
		shadowOf(page).getWebViewClient().onPageFinished(page, SOCIALS);
		assertEquals("javascript:hide('12');", shadowOf(page).getLastLoadedUrl());
	}
}
