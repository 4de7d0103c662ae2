/*
 * Opens the venue screen from the agenda drawer and walks through its tabs. The first tab shows
 * venue information with a map link. The second lists other topics, each opening a list of
 * particulars. The last lists hotels with link and map buttons. A fresh stub and app are started
 * for each test. The second test deletes rows from the congress database before opening the screen
 * to show that the hotel tab then disappears.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivityTest.open;
import static pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivityTest.rows;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VenueSherlockFragmentActivityTest {
	StubServer stub;
	AgendaSherlockFragmentActivity agenda;

	@Before
	public void start() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		agenda = AppRun.start();
	}

	@After
	public void stopStub() {
		stub.stop();
	}

	/**
	 * Clicks the view and returns the address of the ACTION_VIEW intent it started. Taking the
	 * intent drains it, so consecutive calls each see their own.
	 */
	static String browsed(View v) {
		v.performClick();
		AppRun.idle(100);
		Intent i = AppRun.nextIntent();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		return i.getDataString();
	}

	/**
	 * Joins the tab titles, each followed by '|'. For example, three tabs give
	 * "Venue|Other|Hotels|".
	 */
	static String tabs(ActionBar bar) {
		String s = "";
		for (int i = 0; i < bar.getTabCount(); i++)
			s += bar.getTabAt(i).getText() + "|";
		return s;
	}

	@Test
	public void venueInformationOtherParticularsAndHotelsWithTheirLinks() {
		VenueSherlockFragmentActivity venue = open(agenda, R.string.main_app_tabs_view_button_venue, VenueSherlockFragmentActivity.class);
		ActionBar bar = venue.getSupportActionBar();
		assertEquals("Venue|Other|Hotels|", tabs(bar));
		View content = venue.findViewById(android.R.id.tabcontent);
		// The first tab's texts are the venue name and the labels of the map and floor-plan
		// buttons. The description is read separately because it is loaded into a WebView.
		assertEquals("Faculty of Letters\nShow on map\nFloor plans\n", AppRun.texts(content));
		String description = shadowOf((WebView) content.findViewById(R.id.venue_info_description)).getLastLoadDataWithBaseURL().data;
		assertTrue(description, description.contains("in the centre of Murcia"));
		// Enabled here because the bundled venue has floor plans.
		assertTrue(content.findViewById(R.id.venue_info_plans).isEnabled());
		assertEquals("https://www.example.org/ss21/venue", browsed(content.findViewById(R.id.venue_info_maps)));

		bar.selectTab(bar.getTabAt(1));
		AppRun.idle(300);
		ListView others = (ListView) venue.findViewById(R.id.venueotherlist);
		assertEquals("Eating out|\nGetting there|\n", rows(others));
		// Position 1 opens the second topic, whose particulars then fill their own list.
		others.performItemClick(null, 1, 1);
		AppRun.idle(300);
		ListView particulars = (ListView) venue.findViewById(R.id.venueotherparticularlist);
		assertEquals("From the airport|A shuttle bus runs to the city centre every 30 minutes.|\n"
				+ "By train|The railway station is 2 km from the venue; buses 1 and 4 stop outside the Faculty.|\n", rows(particulars));
		View byTrain = particulars.getAdapter().getView(1, null, particulars);
		// A particular with no web link hides its link button entirely but still opens its map.
		assertEquals(View.GONE, byTrain.findViewById(R.id.venu_extra_info_link).getVisibility());
		assertEquals("https://maps.example.org/?q=Railway+station", browsed(byTrain.findViewById(R.id.venu_extra_info_map)));

		bar.selectTab(bar.getTabAt(2));
		AppRun.idle(300);
		ListView hotels = (ListView) venue.findViewById(R.id.venuehotelslist);
		assertEquals("Hotel Plaza Central|Three-star hotel, five minutes on foot from the venue. Symposium rate 75 EUR per night.|\n"
				+ "Residencia Los Pinos|Student residence with single rooms from 35 EUR per night.|\n", rows(hotels));
		View pinos = hotels.getAdapter().getView(1, null, hotels);
		// A hotel row's link opens the hotel's site, and its map button opens a maps search for
		// its name.
		assertEquals("https://residencia.example.org", browsed(pinos.findViewById(R.id.venu_extra_info_link)));
		assertEquals("https://maps.example.org/?q=Residencia+Los+Pinos", browsed(pinos.findViewById(R.id.venu_extra_info_map)));
	}

	@Test
	public void noHotelEntriesNoHotelsTab() {
		DataBaseHelper db = DataBaseHelper.getInstance(RuntimeEnvironment.getApplication(), "e_ss21_2016");
		// Deletes every info row whose infotype has other = 0, which removes the hotel entries.
		// This runs before the venue screen opens so the activity reads the trimmed database.
		db.openDatabase().execSQL("delete from info where infotype_id = (select id from infotype where other = 0)");
		db.closeDatabase();
		VenueSherlockFragmentActivity venue = open(agenda, R.string.main_app_tabs_view_button_venue, VenueSherlockFragmentActivity.class);
		// With no hotel entries, the activity builds only two tabs.
		assertEquals("Venue|Other|", tabs(venue.getSupportActionBar()));
	}
}
