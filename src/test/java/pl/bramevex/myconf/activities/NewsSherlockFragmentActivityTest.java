/*
 * Tests the news screen, which reads tweets from a stub server serving a copied data directory.
 * Tests change that copy mid-run to add tweets or break the token exchange. openNews copies the
 * data, optionally sets a Wi-Fi network, opens the screen from drawer row 7 and waits for the
 * first load. The tests check newest-first order, photo rows, refresh adding only new tweets,
 * hashtag filtering from the right drawer, cache-only loading on mobile data, and keeping cached
 * tweets when the token is refused. pullToRefresh and settle stand in for the user's gestures and
 * for animation frames.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Locale;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NewsSherlockFragmentActivityTest {
	/**
	 * Request path for the token on the stub server; stub.received lists the requests made to it.
	 */
	static final String TOKEN = "/twitter/oauth2/token";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StubServer stub;
	/**
	 * Set by openNews and written to by tweet and the token test, so openNews must run first.
	 */
	File data;
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	@Test
	public void showsTheChannelAndHashtagsNewestFirstRefreshesAndFilters() throws Exception {
		NewsSherlockFragmentActivity news = openNews(true);
		ListView list = (ListView) news.findViewById(R.id.newsexpandablelist);
		// Screen names in list order, newest first; the oldest tweet, from the channel itself, is
		// last.
		assertEquals("SS21Symposium,tomas_corpus,SS21Symposium,maria_sl,ana_linguist,SS21Symposium", names(list));
		View first = row(list, 5);
		// The expected date is formatted from the same instant with the default medium date
		// format, so the check holds under any default locale or time zone.
		String age = DateFormat.getDateInstance(DateFormat.MEDIUM).format(
				new SimpleDateFormat("yyyy-MM-dd HH:mm Z", Locale.ENGLISH).parse("2016-06-14 16:00 +0000"));
		assertEquals("SS21Symposium\n" + age + "\nRegistration opens tomorrow at 08:00 in the main hall. Badges & programmes at the desk.\n",
				AppRun.texts(first));
		// Loading the list requested the profile image from the stub server.
		assertFalse(stub.received("/twitter/images/ana.png").isEmpty());
		View photo = first.findViewById(R.id.social_photo);
		assertEquals(View.VISIBLE, photo.getVisibility());
		// Row 0 has no photo, so its photo view is gone rather than empty.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.social_photo).getVisibility());
		photo.performClick();
		Intent view = AppRun.nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:8089/twitter/images/registration.png image/*", view.getData() + " " + view.getType());

		// pull to refresh adds only what is new since the last fetch
		tweet(1009, "maria_sl", "Thu Jun 16 08:00:00 +0000 2016", "Morning walk to the venue #SS21Murcia");
		pullToRefresh(news);
		// One new name at the top; the six earlier tweets are not repeated.
		assertEquals("maria_sl,SS21Symposium,tomas_corpus,SS21Symposium,maria_sl,ana_linguist,SS21Symposium", names(list));

		// the filter drawer turns a hashtag off (from the cache) and on again
		MenuBuilder menu = new MenuBuilder(news);
		// onCreatePanelMenu inflates the options menu into the builder so the filter item can be
		// triggered by id.
		news.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		menu.performIdentifierAction(R.id.social_menuitem_filter, 0);
		// The drawer only counts as open once its slide has run to the end.
		settle(news);
		DrawerLayout drawer = news.getMainDrawerLayout();
		assertTrue(drawer.isDrawerOpen(news.getRightDrawerLayout()));
		ListView sources = (ListView) news.findViewById(R.id.right_drawer);
		// Source rows read top to bottom: the channel, then the hashtags.
		assertEquals("@SS21Symposium\n#SS21\n#SS21Murcia\n", AppRun.texts(sources));
		// Row 1 is the first hashtag; a freshly rendered row is clicked because the row itself
		// wires its checkbox.
		CheckBox ss21 = (CheckBox) sources.getAdapter().getView(1, null, sources).findViewById(R.id.social_filter_checkbox);
		ss21.performClick();
		AppRun.idle(1000);
		// With that hashtag off, its two tweets drop out and five remain, read from the cache.
		assertEquals("maria_sl,SS21Symposium,SS21Symposium,maria_sl,SS21Symposium", names(list));
		// Rendered again because the adapter was rebuilt, so the unchecked state is read from a
		// current row.
		ss21 = (CheckBox) sources.getAdapter().getView(1, null, sources).findViewById(R.id.social_filter_checkbox);
		assertFalse(ss21.isChecked());
		ss21.performClick();
		AppRun.idle(1500);
		// Turning the hashtag back on restores all seven tweets.
		assertEquals("maria_sl,SS21Symposium,tomas_corpus,SS21Symposium,maria_sl,ana_linguist,SS21Symposium", names(list));
	}

	@Test
	public void onMobileDataOnlyTheCacheIsReadUntilTheUserAsks() throws Exception {
		NewsSherlockFragmentActivity news = openNews(false);
		// No Wi-Fi network was set, so the first load made no token request.
		assertTrue(stub.received(TOKEN).isEmpty());
		View empty = news.findViewById(R.id.social_empty_view);
		assertEquals(View.VISIBLE, empty.getVisibility());
		// Tapping the empty view fetches on demand: six tweets load and the empty view hides.
		empty.performClick();
		AppRun.idle(1500);
		assertEquals(6, ((ListView) news.findViewById(R.id.newsexpandablelist)).getAdapter().getCount());
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void aRefusedTokenKeepsTheCachedTweets() throws Exception {
		NewsSherlockFragmentActivity news = openNews(true);
		// Replacing the app key pair makes the stub refuse the token on the next refresh.
		Files.write(new File(data, "twitter/apps.txt").toPath(), "OTHER_KEY:OTHER_SECRET\n".getBytes());
		tweet(1009, "maria_sl", "Thu Jun 16 08:00:00 +0000 2016", "Morning walk to the venue #SS21Murcia");
		pullToRefresh(news);
		ListView list = (ListView) news.findViewById(R.id.newsexpandablelist);
		// The refused refresh leaves the six cached tweets visible and does not add the new one.
		assertEquals(6, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(6, stub.received(TOKEN).size());
	}

	/** From the start to the news screen, on Wi-Fi or on mobile data. */
	NewsSherlockFragmentActivity openNews(boolean wifi) throws Exception {
		// Later writes go into this copy under the temporary folder, which JUnit deletes after the
		// test.
		data = AppRun.copyData(tmp.getRoot());
		stub = StubServer.start(data);
		// When wifi is false no network is set here, and the test treats that state as mobile
		// data.
		if (wifi)
			shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
					ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
							NetworkInfo.State.CONNECTED));
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		((ListView) agenda.findViewById(R.id.left_drawer)).performItemClick(null, 7, 0);
		NewsSherlockFragmentActivity news = AppRun.next(NewsSherlockFragmentActivity.class);
		AppRun.idle(1500);
		return news;
	}

	void tweet(long id, String user, String date, String text) throws Exception {
		// Text and user are put into the JSON unescaped, so they must contain no double quote or
		// backslash; entities is left empty.
		String json = "{\"id\":" + id + ",\"created_at\":\"" + date + "\",\"text\":\"" + text + "\",\"user\":{\"screen_name\":\""
				+ user + "\",\"profile_image_url\":\"http://127.0.0.1:8089/twitter/images/maria.png\"},\"entities\":{}}";
		// One file per tweet, named by its id.
		Files.write(new File(data, "twitter/tweets/" + id + ".json").toPath(), json.getBytes("UTF-8"));
	}

	/** What the swipe layout does when the user pulls: refreshing on, then its listener. */
	static void pullToRefresh(NewsSherlockFragmentActivity news) throws Exception {
		SwipeRefreshLayout layout = (SwipeRefreshLayout) news.findViewById(R.id.ptr_layout);
		// The listener is a private field of the support SwipeRefreshLayout, reached by
		// reflection; renaming it in the library breaks this helper.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// Refreshing is turned on before the listener runs, as the gesture does; the listener is
		// then expected to turn it off.
		layout.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
		AppRun.idle(1500);
		assertFalse(layout.isRefreshing());
	}

	/** Lets the drawer's slide end: the clock runs on and the screen is drawn, as each frame does. */
	static void settle(NewsSherlockFragmentActivity news) {
		// Advances the looper clock a second so the drawer's settle can complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View screen = news.getWindow().getDecorView();
		// Drawing the decor view runs the drawer's computeScroll, which moves it to its final
		// position.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View row(ListView list, int i) {
		// Renders a fresh view for position i, with no recycled view.
		return list.getAdapter().getView(i, null, list);
	}

	static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.append(i > 0 ? "," : "").append(AppRun.texts(row(list, i).findViewById(R.id.social_screenname)).trim());
		return names.toString();
	}
}
