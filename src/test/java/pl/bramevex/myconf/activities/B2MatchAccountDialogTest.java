/*
 * Checks the account dialog the app opens at start when the congress has the b2match feature on.
 * Each test starts its own StubServer on data rewritten by b2matchData and runs the app to the
 * dialog with startToTheDialog. It then acts through save, scan or the don't-ask button and checks
 * the saved account settings, the requests the stub received, the stored JSON and the device
 * calendar. stopStub ends the server after every test so the next one can start its own.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.stub.CodeScannerActivity;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class B2MatchAccountDialogTest {
	/**
	 * Names the congress under which the dialog's account settings and downloaded JSON are read
	 * back in the checks.
	 */
	public static final String CNAME = "e_ss21_2016";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	/** A copy of the stub data in to where the congress has b2match on, its url on the stub. */
	public static File b2matchData(File to) throws Exception {
		File data = AppRun.copyData(to);
		File row = new File(data, "congresses/160607.json");
		// Prepends two key/value pairs to the congress row's and_p array: one turns the feature on
		// and one points its agenda url at the stub. This depends on the file holding the exact
		// text "and_p":[; without it, replace changes nothing and the dialog never appears.
		Files.write(row.toPath(), new String(Files.readAllBytes(row.toPath()), "UTF-8").replace("\"and_p\":[",
				"\"and_p\":[{\"keyV\":\"b2match\",\"valV\":\"true\"},"
						+ "{\"keyV\":\"b2match_url\",\"valV\":\"http://127.0.0.1:8089/B2Match/agenda/\"},")
				.getBytes("UTF-8"));
		return data;
	}

	/** The start, which asks for the b2match account; the dialog opened. */
	public static ActivityController<B2MatchAccountDialog> startToTheDialog() {
		AppRun.start();
		// The dialog arrives as the next intent after the agenda and is built here by hand, so
		// that its controller is returned for scan to pause and resume.
		Intent ask = AppRun.nextIntent();
		assertEquals(B2MatchAccountDialog.class.getName(), ask.getComponent().getClassName());
		return Robolectric.buildActivity(B2MatchAccountDialog.class, ask).setup();
	}

	/** Enters id, picks the calendar at index calendar (or no sync when -1) and presses OK. */
	public static void save(B2MatchAccountDialog dialog, String id, int calendar) {
		((EditText) dialog.findViewById(R.id.b2match_user_id)).setText(id);
		((CheckBox) dialog.findViewById(R.id.b2match_add_to_cal)).setChecked(calendar >= 0);
		// With calendar -1 the box is unticked and the spinner left alone. The 1.5 s idle lets the
		// save and the sync it starts finish before any checks run.
		if (calendar >= 0)
			((Spinner) dialog.findViewById(R.id.b2match_user_calendar)).setSelection(calendar);
		dialog.findViewById(R.id.b2match_ok_button).performClick();
		AppRun.idle(1500);
	}

	/** "title|calendar|start|end|location" of each event in the device calendar, by start. */
	public static String events(Context ctx) {
		StringBuilder sb = new StringBuilder();
		// Rows are sorted by dtstart so the output is stable, one line per event; a calendar with
		// no events gives an empty string.
		try (Cursor c = ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { "title", "calendar_id", "dtstart", "dtend", "eventLocation" }, null, null, "dtstart")) {
			while (c.moveToNext())
				sb.append(c.getString(0)).append('|').append(c.getLong(1)).append('|').append(c.getLong(2)).append('|')
						.append(c.getLong(3)).append('|').append(c.getString(4)).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void idAndCalendarAreSavedAndStartTheMeetingSync() throws Exception {
		stub = StubServer.start(b2matchData(tmp.getRoot()));
		B2MatchAccountDialog dialog = startToTheDialog().get();
		Button ok = (Button) dialog.findViewById(R.id.b2match_ok_button);
		EditText id = (EditText) dialog.findViewById(R.id.b2match_user_id);
		id.setText("AB-12");
		// A hyphen disables OK, while letters and digits alone enable it.
		assertFalse(ok.isEnabled());
		id.setText("AB12");
		assertTrue(ok.isEnabled());
		Spinner calendars = (Spinner) dialog.findViewById(R.id.b2match_user_calendar);
		assertEquals(View.GONE, calendars.getVisibility());
		assertEquals("Personal", calendars.getAdapter().getItem(0).toString());
		assertEquals("Work", calendars.getAdapter().getItem(1).toString());

		save(dialog, "AB12", 1);
		assertTrue(dialog.isFinishing());
		SharedPreferences account = LocalSettings.getB2matchAccountConfig(ctx, CNAME);
		assertEquals("AB12", account.getString("user_id", null));
		assertTrue(account.getBoolean("sync", false));
		// Spinner index 1 is stored as calendar id "2", and the event check below expects the same
		// value in calendar_id.
		assertEquals("2", account.getString("user_cal_id", null));
		// Saving fetches the account's agenda from the stub exactly once. The answer is stored as
		// JSON and becomes a calendar event whose title opens the events output.
		assertEquals(1, stub.received("/B2Match/agenda/AB12").size());
		assertTrue(B2matchFileAccess.getInstance().readJsonFromFile(ctx, CNAME).contains("\"Jonas Berg\""));
		assertTrue(events(ctx), events(ctx).startsWith("Meeting with Jonas Berg|2|"));
	}

	static void writeCode(File png, String text, BarcodeFormat format) throws Exception {
		// QR codes are drawn 200 by 120 and the linear formats 400 by 120; set matrix bits become
		// black pixels and the rest white.
		BitMatrix m = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 200 : 400, 120);
		BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
		ImageIO.write(image, "png", png);
	}

	/** Taps scan with the code in front of the camera and returns to the dialog with the result. */
	static void scan(ActivityController<B2MatchAccountDialog> dialog, File png) {
		dialog.get().findViewById(R.id.b2match_user_id_scan).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(dialog.get()).getNextStartedActivityForResult();
		assertEquals("pl.bramevex.myconf.SCAN", asked.intent.getAction());
		// The scan intent is redirected to the stub CodeScannerActivity, with the image path as an
		// extra, so the scan reads the written file.
		Intent toScanner = new Intent(asked.intent).setClass(RuntimeEnvironment.getApplication(), CodeScannerActivity.class)
				.putExtra(CodeScannerActivity.SCAN_IMAGE, png.getPath());
		Activity scanner = Robolectric.buildActivity(CodeScannerActivity.class, toScanner).setup().get();
		// Pausing before the result and resuming after it follows the lifecycle of returning from
		// another activity, so the result reaches the dialog as it would on a device.
		dialog.pause();
		shadowOf(dialog.get()).receiveResult(asked.intent, shadowOf(scanner).getResultCode(),
				shadowOf(scanner).getResultIntent());
		dialog.resume();
	}

	@Test
	public void scannedBarcodeFillsTheIdOnlyWhenItIsAValidId() throws Exception {
		stub = StubServer.start(b2matchData(tmp.newFolder()));
		ActivityController<B2MatchAccountDialog> dialog = startToTheDialog();
		EditText id = (EditText) dialog.get().findViewById(R.id.b2match_user_id);
		File code = tmp.newFile("code.png");

		// The three scans cover what the dialog accepts. A QR code leaves the field empty, a
		// CODE_128 holding a hyphen is rejected with the invalid-format toast, and a CODE_39 of
		// letters and digits fills the field.
		writeCode(code, "CD34", BarcodeFormat.QR_CODE);
		scan(dialog, code);
		assertEquals("", id.getText().toString());

		writeCode(code, "CD-34", BarcodeFormat.CODE_128);
		scan(dialog, code);
		assertEquals("", id.getText().toString());
		assertEquals(ctx.getString(R.string.b2match_invalid_id_format), ShadowToast.getTextOfLatestToast());

		writeCode(code, "CD34", BarcodeFormat.CODE_39);
		scan(dialog, code);
		assertEquals("CD34", id.getText().toString());
	}

	@Test
	public void dontAskIsRememberedAndNothingIsSynced() throws Exception {
		stub = StubServer.start(b2matchData(tmp.getRoot()));
		B2MatchAccountDialog dialog = startToTheDialog().get();
		dialog.findViewById(R.id.b2match_cancel_dont_ask).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(ctx.getString(R.string.b2match_settings_toast), ShadowToast.getTextOfLatestToast());

		// A second start must reach the agenda with no further activity started, which shows the
		// refusal was stored. No events or JSON exist because nothing was synced.
		Robolectric.buildActivity(SplashScreenView.class).setup();
		AppRun.next(CongressManagerActivity.class);
		AppRun.next(AgendaSherlockFragmentActivity.class);
		AppRun.idle(500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("", events(ctx));
		assertNull(B2matchFileAccess.getInstance().readJsonFromFile(ctx, CNAME));
	}
}
