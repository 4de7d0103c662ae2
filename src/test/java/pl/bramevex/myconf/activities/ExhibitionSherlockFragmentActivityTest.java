/*
 * Exercises the exhibition screen: its three action-bar tabs, the venue map dialog, Back
 * navigation and the QR scan flow that marks a stand as visited. open, tab and content are shared
 * helpers that other tests import. content forces a fixed layout so the collected text does not
 * depend on the screen. A scan writes a barcode image with ZXing into the app's files directory,
 * then taps the scan menu item. It builds the activity the launched intent resolves to and feeds
 * that activity's result back through onActivityResult. A stand code then starts BarcodeResultView
 * for request code 113, whose result is fed back the same way.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stub.CodeScannerActivity;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExhibitionSherlockFragmentActivityTest {
	StubServer stub;

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	/** The start, then the drawer's Exhibition item. */
	public static ExhibitionSherlockFragmentActivity open() {
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		ListView drawer = (ListView) agenda.findViewById(R.id.left_drawer);
		// Row 0 is never checked; a row matches only when its whole text is exactly
		// "Exhibition\n", trailing newline included.
		for (int i = 1; i < drawer.getAdapter().getCount(); i++)
			if (AppRun.texts(drawer.getAdapter().getView(i, null, drawer)).equals("Exhibition\n")) {
				// The rendered row is passed as the clicked view, with its position used as both
				// position and id.
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
				return AppRun.next(ExhibitionSherlockFragmentActivity.class);
			}
		// Reached only when no drawer row reads exactly "Exhibition".
		throw new AssertionError("no Exhibition in the drawer");
	}

	/** Selects tab i (0 info, 1 stands, 2 visited) and returns the texts shown, "|" between them. */
	public static String tab(ExhibitionSherlockFragmentActivity ex, int i) {
		// Selecting the tab replaces the tab content, which content then measures and reads.
		ActionBar bar = ex.getSupportActionBar();
		bar.selectTab(bar.getTabAt(i));
		return content(ex);
	}

	/** The texts the tab content shows, laid out on a phone-sized screen, "|" between them. */
	public static String content(Activity ex) {
		// Lets pending main-thread work, such as adapter loads, finish before the views are
		// measured.
		AppRun.idle(300);
		View c = ex.findViewById(android.R.id.tabcontent);
		// Exact specs of 480 by 3000 pixels give every row room to be laid out, so texts from the
		// bottom of the list are collected too.
		c.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		c.layout(0, 0, 480, 3000);
		// Texts come newline-separated; swapping in "|" keeps a trailing "|" after the last text.
		return AppRun.texts(c).replace("\n", "|");
	}

	@Test
	public void showsInformationStandsAndVisitedTabs() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		ExhibitionSherlockFragmentActivity ex = open();

		assertEquals("Show all|Search|Book Exhibition|A3|Iberian Language Foundation|A2|Lexicon Software"
				+ "|A1|Northbridge Academic Press|Research Project Fair|P2|Dialect Atlas Project|P1|Urban Voices Project|",
				content(ex));
		ViewGroup list = (ViewGroup) ex.findViewById(R.id.standslist);
		// Child 0 is the exhibition header, so child 1 is the A3 row and child 3 the A1 row. A3's
		// logo is drawn at alpha 0.4 and A1's at full alpha.
		View a3 = list.getChildAt(1);
		assertEquals(0.4f, a3.findViewById(R.id.stand_list_logo).getAlpha(), 0);
		assertEquals(1f, list.getChildAt(3).findViewById(R.id.stand_list_logo).getAlpha(), 0);
		assertFalse(((CheckBox) a3.findViewById(R.id.stand_add_button)).isChecked());

		assertEquals("Venue floor plans|BOOK EXHIBITION|Publishers and software makers present new titles and tools."
				+ "|RESEARCH PROJECT FAIR|Research projects present their work in the first-floor foyer.|", tab(ex, 0));
		ViewGroup info = (ViewGroup) ex.findViewById(R.id.exhibitionslist);
		// The first information row holds two entries in its inner linear layout.
		assertEquals(2, ((ViewGroup) info.getChildAt(0).findViewById(R.id.exhibition_linearlayout)).getChildCount());
		ex.findViewById(R.id.exhibition_venue_map_button).performClick();
		AppRun.idle(300);
		// The venue map button shows a DialogFragment tagged "Dialog", and its dialog must be on
		// screen.
		assertTrue(((DialogFragment) ex.getSupportFragmentManager().findFragmentByTag("Dialog")).getDialog().isShowing());

		// Before any scan, the visited tab shows only its empty placeholder text.
		assertEquals("You have not marked any stand as visited|", tab(ex, 2));

		// without a camera there is no scan item
		RoboMenu menu = new RoboMenu(ex);
		// No camera feature is declared in this test, so the inflated menu has no scan item.
		ex.onCreateOptionsMenu(menu);
		assertEquals(null, menu.findItem(R.id.menuScan));

		// Back at a tab's root, or on its empty placeholder, leaves for the agenda
		ex.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back starts the agenda and finishes this screen.
		assertEquals(AgendaSherlockFragmentActivity.class.getName(), AppRun.nextIntent().getComponent().getClassName());
		assertTrue(ex.isFinishing());
	}

	/** Writes a code of that format holding text as the image the scanner stand-in reads. */
	static void code(String text, BarcodeFormat format) throws Exception {
		// QR codes are encoded at 300 by 300 pixels and other formats as a 300 by 100 strip.
		BitMatrix m = new MultiFormatWriter().encode(text, format, 300, format == BarcodeFormat.QR_CODE ? 300 : 100);
		BufferedImage png = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < m.getWidth(); x++)
			for (int y = 0; y < m.getHeight(); y++)
				png.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
		// Every call writes the same file, so only the last code written is the one the next scan
		// reads.
		ImageIO.write(png, "png", new File(RuntimeEnvironment.getApplication().getFilesDir(), CodeScannerActivity.IMAGE_FILE));
	}

	/** The next activity ex started for a result, which must be for request code. */
	static Intent startedForResult(Activity ex, int request) {
		ShadowActivity.IntentForResult started = null;
		// Idles the looper and takes started-for-result intents one at a time, skipping those with
		// other request codes, for at most 100 rounds.
		for (int i = 0; i < 100 && (started == null || started.requestCode != request); i++) {
			AppRun.idle(0);
			started = shadowOf(ex).getNextStartedActivityForResult();
		}
		// Fails the test when no intent with the wanted request code turned up within those
		// rounds.
		assertEquals(request, started.requestCode);
		return started.intent;
	}

	/** Taps the scan menu item; the scanner stand-in reads the code image and answers the screen. */
	static void scan(ExhibitionSherlockFragmentActivity ex) {
		RoboMenu menu = new RoboMenu(ex);
		ex.onCreateOptionsMenu(menu);
		ex.onOptionsItemSelected(menu.findItem(R.id.menuScan));
		Intent scan = startedForResult(ex, SherlockFragmentActivityMy.SCANNER_RESULT);
		// The scan intent must resolve to CodeScannerActivity through the package manager, as the
		// system would route it.
		assertEquals(CodeScannerActivity.class.getName(),
				ex.getPackageManager().resolveActivity(scan, 0).activityInfo.name);
		// Only create is run: the scanner sets its result code and intent during creation, and
		// those are read right away.
		CodeScannerActivity scanner = Robolectric.buildActivity(CodeScannerActivity.class, scan).create().get();
		// Delivers the scanner's answer to the exhibition screen as the system would after the
		// scanner finishes.
		shadowOf(ex).callOnActivityResult(SherlockFragmentActivityMy.SCANNER_RESULT, shadowOf(scanner).getResultCode(),
				shadowOf(scanner).getResultIntent());
	}

	/** Scans the code, then shows the BarcodeResultView it opens. */
	static BarcodeResultView scanStand(ExhibitionSherlockFragmentActivity ex) {
		scan(ex);
		// setup runs the full lifecycle so the result screen fills its views; the idle lets its
		// loading finish.
		BarcodeResultView result = Robolectric.buildActivity(BarcodeResultView.class, startedForResult(ex, 113)).setup().get();
		AppRun.idle(300);
		return result;
	}

	@Test
	public void scanningAStandsCodeAddsItToTheVisitedOnes() throws Exception {
		// With the camera feature declared, the options menu gains the scan item that scan()
		// selects.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		stub = StubServer.start(AppRun.DATA);
		ExhibitionSherlockFragmentActivity ex = open();
		// Stand id 2 resolves to the stand listed as Lexicon Software under Book Exhibition.
		code("<congressId>160607</congressId><standId>2</standId><info>booth A2</info>", BarcodeFormat.QR_CODE);
		BarcodeResultView result = scanStand(ex);
		String texts = AppRun.texts(result.getWindow().getDecorView());
		assertTrue(texts, texts.startsWith("Lexicon Software\nDemonstrations of transcription tools.\n"));

		result.findViewById(R.id.barcode_result_add_visited_button).performClick();
		assertTrue(result.isFinishing());
		// The result from the add button goes back under request code 113; the screen shows a
		// toast and the visited tab then lists the stand under its exhibition.
		shadowOf(ex).callOnActivityResult(113, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
		assertEquals("Stand added to visited", ShadowToast.getTextOfLatestToast());
		assertEquals("Book Exhibition|A2|Lexicon Software|", tab(ex, 2));
	}

	@Test
	public void unknownStandsAndForeignCodesAreNotAdded() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		stub = StubServer.start(AppRun.DATA);
		ExhibitionSherlockFragmentActivity ex = open();

		// Stand id 99 is not in the data, so the result screen reports an unknown stand and
		// disables its add button.
		code("<congressId>160607</congressId><standId>99</standId>", BarcodeFormat.QR_CODE);
		BarcodeResultView result = scanStand(ex);
		assertTrue(AppRun.texts(result.getWindow().getDecorView()).startsWith("Unknown stand\n"));
		assertFalse(result.findViewById(R.id.barcode_result_add_visited_button).isEnabled());

		// A QR code that is not in the stand format is rejected with a toast, and no result screen
		// opens.
		code("https://www.example.org/ss21", BarcodeFormat.QR_CODE);
		scan(ex);
		assertEquals("Unsupported QR code", ShadowToast.getTextOfLatestToast());
		// a one-dimensional code is no QR code: the scanner reads nothing and the screen stays as it was
		ShadowToast.reset();
		code("<congressId>160607</congressId><standId>2</standId>", BarcodeFormat.CODE_128);
		scan(ex);
		AppRun.idle(300);
		assertEquals(0, ShadowToast.shownToastCount());
		// None of the three scans added a stand to the visited set for that congress.
		assertTrue(PlannerActivityProvider.getAllPlannerStandsHashSet(160607, ex).isEmpty());
	}
}
