/*
 * Checks the surveys screen and the survey and social notifications against stub data edited per
 * test. The file holds three helpers. dataWithNotifyDate copies the data and moves a notify date
 * relative to today. drawer renders every drawer row. openFromDrawer clicks a row by its title.
 * The tests then drive the WebView client by hand, by calling onPageFinished with chosen
 * addresses. This checks the notified and submitted records, the injected hide and setSalt
 * scripts, the offline error page, the notification windows, and the absence of entries when no
 * survey is active. post sends a form straight to the stub to show that it accepts only the salt
 * the page received.
 */
package pl.bramevex.myconf.activities;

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
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.surveys.SocialSurveys;
import pl.bramevex.myconf.surveys.Surveys;

@RunWith(RobolectricTestRunner.class)
public class SurveysActivityTest {
	/**
	 * The list page for congress 160607. Survey pages are "/<id>", and done pages are
	 * "/<id>/done".
	 */
	static final String SURVEYS = "http://127.0.0.1:8089/SurveyProxy/resources/survey/160607";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Shared by the tests to read notifications the app has posted or cancelled.
	 */
	NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	/** The stub data with the notify date from changed to the day daysAgo days before today in file kind. */
	File dataWithNotifyDate(String kind, String from, int daysAgo) throws Exception {
		// newFolder gives every call its own copy, so one test can build more than one data set.
		File data = AppRun.copyData(tmp.newFolder());
		File file = new File(data, "surveys/" + kind + "/160607.json");
		// The long literal keeps the product in long arithmetic. As int, 25 days would give
		// 2160000000, which is past Integer.MAX_VALUE (2147483647) and would wrap negative.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		// Only the exact text "notify_s": "<from>", with one space after the colon, is replaced.
		// If the file differs, it stays unchanged and the old date is kept.
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8")
				.replace("\"notify_s\": \"" + from + "\"", "\"notify_s\": \"" + day + "\"").getBytes("UTF-8"));
		return data;
	}

	/**
	 * Includes row 0, so the congress title is part of the result. Each row ends with a newline,
	 * which lets tests search for "Surveys\n".
	 */
	static String drawer(Activity a) {
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			sb.append(AppRun.texts(drawer.getAdapter().getView(i, null, drawer)));
		return sb.toString();
	}

	/**
	 * Works like SpeakersSherlockFragmentActivityTest.open, but takes a literal title and prints
	 * the whole drawer when nothing matches.
	 */
	static <T extends Activity> T openFromDrawer(Activity from, String title, Class<T> cls) {
		ListView drawer = (ListView) from.findViewById(R.id.left_drawer);
		for (int i = 1; i < drawer.getAdapter().getCount(); i++)
			if (AppRun.texts(drawer.getAdapter().getView(i, null, drawer)).equals(title + "\n")) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
				return AppRun.next(cls);
			}
		throw new AssertionError("no drawer item " + title + " in " + drawer(from));
	}

	@Test
	public void activeSurveyIsNotifiedOpensFromTheNotificationAndIsSubmittedOnItsDoneAddress() throws Exception {
		// A notify date of today (0 days ago) makes survey 1 active and due.
		stub = StubServer.start(dataWithNotifyDate("survey", "2016-06-17", 0));
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		AppRun.idle(1000);
		assertTrue(drawer(agenda), drawer(agenda).contains("Surveys\n"));
		Notification n = shadowOf(nm).getNotification(Surveys.SURVEYS_NOTIFICATION_ID);
		assertNotNull(n);

		n.contentIntent.send();
		SurveysActivity surveys = AppRun.next(SurveysActivity.class);
		assertNull(shadowOf(nm).getNotification(Surveys.SURVEYS_NOTIFICATION_ID));
		assertTrue(Surveys.isNotified(ctx, 160607, 1));
		// Only the survey the notification was for is recorded. Survey 2 stays unnotified.
		assertFalse(Surveys.isNotified(ctx, 160607, 2));
		AppRun.idle(500);
		WebView page = (WebView) surveys.findViewById(R.id.survey_activity_webview);
		assertEquals(SURVEYS, shadowOf(page).getLastLoadedUrl());

		// the page the server sends after the form of survey 1 is sent
		shadowOf(page).getWebViewClient().onPageFinished(page, SURVEYS + "/1/done");
		assertTrue(Surveys.isSubmitted(ctx, 160607, 1));
		// The done address names survey 1 alone, so survey 2 stays unsubmitted.
		assertFalse(Surveys.isSubmitted(ctx, 160607, 2));
		shadowOf(page).getWebViewClient().onPageFinished(page, SURVEYS);
		// Reloading the list page after a submission injects a call hiding survey 1.
		assertEquals("javascript:hide('1');", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void surveyFormGetsASaltTheServerTakes() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		AppRun.idle(1000);
		SurveysActivity surveys = openFromDrawer(agenda, "Surveys", SurveysActivity.class);
		WebView page = (WebView) surveys.findViewById(R.id.survey_activity_webview);
		// Finishing a survey page makes the activity inject setSalt with a 14-digit salt, which
		// the regex captures.
		shadowOf(page).getWebViewClient().onPageFinished(page, SURVEYS + "/2");
		Matcher salt = Pattern.compile("javascript:setSalt\\('([0-9]{14})'\\);").matcher(shadowOf(page).getLastLoadedUrl());
		assertTrue(shadowOf(page).getLastLoadedUrl(), salt.matches());
		// The stub accepts a post carrying the injected salt with 200. A salt it did not hand out
		// gets 404.
		assertEquals(200, post(SURVEYS + "/2/done", "salt=" + salt.group(1) + "&q1=fine"));
		assertEquals(404, post(SURVEYS + "/2/done", "salt=00000000010009&q1=fine"));
		// not the done address of a survey: nothing is submitted
		shadowOf(page).getWebViewClient().onPageFinished(page, SURVEYS + "/2/sent");
		// "/sent" is not a done address, so nothing is recorded and getSubmitted stays null.
		assertNull(Surveys.getSubmitted(ctx, 160607));
	}

	static int post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		// The stream is closed before getResponseCode, which finishes the request and blocks until
		// the stub answers.
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		return c.getResponseCode();
	}

	@Test
	public void offlineTheSurveysScreenShowsTheNoConnectionPage() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		AppRun.idle(1000);
		// With no active network, the activity loads the bundled error page instead of the survey
		// list.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SurveysActivity surveys = openFromDrawer(agenda, "Surveys", SurveysActivity.class);
		AppRun.idle(300);
		WebView page = (WebView) surveys.findViewById(R.id.survey_activity_webview);
		assertEquals("file:///android_asset/html/error_no_connection.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void surveysAreNotifiedUpToFiveDaysLateSocialsOnlyOnTheirDay() throws Exception {
		// A survey notify date four days back still gets a notification.
		File data = dataWithNotifyDate("survey", "2016-06-17", 4);
		File social = new File(data, "surveys/social/160607.json");
		// The social date is moved to yesterday. Socials are notified only on their own day, so no
		// social notification appears.
		String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
		Files.write(social.toPath(), new String(Files.readAllBytes(social.toPath()), "UTF-8")
				.replace("2016-06-16", yesterday).getBytes("UTF-8"));
		stub = StubServer.start(data);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		AppRun.idle(1000);
		assertTrue(drawer(agenda), drawer(agenda).contains("Surveys\n"));
		assertNotNull(shadowOf(nm).getNotification(Surveys.SURVEYS_NOTIFICATION_ID));
		assertNull(shadowOf(nm).getNotification(SocialSurveys.SOCIALS_NOTIFICATION_ID));
	}

	@Test
	public void withoutAnActiveSurveyThereIsNoSurveysItem() throws Exception {
		File data = AppRun.copyData(tmp.newFolder());
		File file = new File(data, "surveys/survey/160607.json");
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8")
				.replace("\"active\": 1", "\"active\": 0").getBytes("UTF-8"));
		new File(data, "surveys/social/160607.json").delete();
		stub = StubServer.start(data);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		AppRun.idle(1000);
		assertFalse(drawer(agenda).contains("Surveys\n"));
		assertFalse(drawer(agenda).contains("Social meetings\n"));
		assertNull(shadowOf(nm).getNotification(Surveys.SURVEYS_NOTIFICATION_ID));
	}
}
