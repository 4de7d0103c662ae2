/*
 * Checks the partners screen opened from the agenda drawer. The first test reads the grouped list,
 * opens one partner's details and follows its web-page button to a view intent. The second test
 * re-registers the installed congress under id 112, one of the ids that switches the screen to
 * grouping by congress. It then expects a single group holding every partner.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivityTest.open;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class SponsorsSherlockFragmentActivityTest {
	StubServer stub;

	@After
	public void stopStub() {
		stub.stop();
	}

	/**
	 * An ExpandableListView is a ListView, so the shared flattener applies. The expected strings
	 * hold each group row followed by its child rows, which shows the groups open expanded.
	 */
	static String rows(ExpandableListView lv) {
		return SpeakersSherlockFragmentActivityTest.rows((ListView) lv);
	}

	@Test
	public void sponsorsByConferenceAndExhibitionWithTypeAndDetails() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		SponsorsSherlockFragmentActivity partners = open(AppRun.start(), R.string.main_app_tabs_view_button_partners, SponsorsSherlockFragmentActivity.class);
		ExpandableListView list = (ExpandableListView) partners.findViewById(R.id.sponsorsexpandablelist);
		// There is one group per conference, and partners inside a group keep their type order.
		// The same partner can appear in several groups.
		assertEquals("Main Programme|\nMAIN SPONSOR|Iberian Language Foundation|\nSPONSOR|Lexicon Software|\nMEDIA PARTNER|Meridian Translation|\n"
				+ "Workshops and Panels|\nSPONSOR|Northbridge Academic Press|\nSPONSOR|Meridian Translation|\n"
				+ "Book Exhibition|\nEXHIBITOR|Northbridge Academic Press|\nEXHIBITOR|Lexicon Software|\n"
				+ "Research Project Fair|\nEXHIBITOR|Iberian Language Foundation|\nMEDIA PARTNER|Meridian Translation|\n", rows(list));

		// Position 1 in the flat list is the first child of the first group. A null view is enough
		// for the click handler.
		list.performItemClick(null, 1, 0);
		AppRun.idle(300);
		View details = partners.findViewById(R.id.sponsors_list_fragment);
		// The details view lists the logo label, the name, the info sections with their links, and
		// the contact fields. Its last text is empty, hence the trailing "\n\n".
		assertEquals("Logo\nIberian Language Foundation\nWeb page\nAdditional info:\nAbout the foundation\n"
				+ "The foundation supports research on the languages of the Iberian Peninsula.\nTravel grants\n"
				+ "Ten travel grants for doctoral students were awarded for this symposium.\nhttps://ilf.example.org/grants\n"
				+ "Contact:\nLucía Moreno\ngrants@ilf.example.org\n+34 910 000 200\nhttps://ilf.example.org\n\n", AppRun.texts(details));
		// The description is loaded into a WebView as data, so it is read from the shadow's last
		// loadDataWithBaseURL rather than from the collected texts.
		String description = shadowOf((WebView) details.findViewById(R.id.sponsor_description)).getLastLoadDataWithBaseURL().data;
		assertTrue(description, description.contains("A private foundation funding research"));
		// The web-page button must start an ACTION_VIEW intent for the partner's site, which
		// AppRun.nextIntent then picks up.
		details.findViewById(R.id.sponsor_webpage_btn).performClick();
		Intent web = AppRun.nextIntent();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("https://ilf.example.org", web.getDataString());
	}

	@Test
	public void theCongressesTheCodeNamesGroupTheirSponsorsByCongressInTypeOrder() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		// the bundled congress loaded under global id 112, one of the ids the fragment names
		Context ctx = RuntimeEnvironment.getApplication();
		SharedPreferences loaded = ctx.getSharedPreferences("loaded_congresses", Context.MODE_PRIVATE);
		// Copies the stored congress JSON under key "112" with its id rewritten. The replace only
		// matches the form "\"id\":160607" written with no space, and getString must find key
		// "160607" or this line throws.
		loaded.edit().putString("112", loaded.getString("160607", null).replace("\"id\":160607", "\"id\":112")).commit();
		CurrentCongress cc = new CurrentCongress();
		cc.setCongressId(112);
		// Making 112 current means the screen reads its partners for that id.
		LocalSettings.setCurrentCongress(ctx, cc);

		SponsorsSherlockFragmentActivity partners = open(agenda, R.string.main_app_tabs_view_button_partners, SponsorsSherlockFragmentActivity.class);
		// A single group titled with the congress name, holding the partners of all conferences
		// ordered by type. A partner with two types appears once for each type.
		assertEquals("Sociolinguistics Symposium 21|\nMAIN SPONSOR|Iberian Language Foundation|\nSPONSOR|Lexicon Software|\n"
				+ "SPONSOR|Northbridge Academic Press|\nSPONSOR|Meridian Translation|\nMEDIA PARTNER|Meridian Translation|\n", rows((ExpandableListView) partners.findViewById(R.id.sponsorsexpandablelist)));
	}
}
