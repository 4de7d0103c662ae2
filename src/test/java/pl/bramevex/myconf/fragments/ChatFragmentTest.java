/*
 * Drives the agenda screen through Robolectric against a StubServer holding the congress data, to
 * check when a presentation offers a chat and what opening it does. Each test starts the stub and
 * then the app. It walks to a presentation with openPresentation and reads the chat item from the
 * options menu that menu builds. shown returns the fragment in view or fails the test. The stub is
 * stopped after every test, including one that failed before the stub was assigned.
 */
package pl.bramevex.myconf.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.fragments.dialogs.ChatAccountDialogFragment;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {
	/**
	 * Holds the edited copy of the congress data for the test that turns the chat flags off; JUnit
	 * deletes the folder after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void stopStub() {
		// Null when the test failed before StubServer.start returned, so there is nothing to stop.
		if (stub != null)
			stub.stop();
	}

	@Test
	public void aPresentationsChatAsksForTheNicknameThenOpensTheRoomPage() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		chatItem(agenda).click();
		AppRun.idle(0);
		// With no saved nickname the first tap opens the nickname dialog instead of the chat, and
		// the tag is how the test finds that dialog.
		ChatAccountDialogFragment dialog = (ChatAccountDialogFragment) agenda.getSupportFragmentManager()
				.findFragmentByTag("fragment_chat_nickname");
		EditText nickname = (EditText) dialog.getView().findViewById(R.id.chat_user_login);
		Button ok = (Button) dialog.getView().findViewById(R.id.chat_ok_button);
		// The Java literal holds one backslash, which must arrive doubled inside the quoted
		// JavaScript argument asserted below; this checks the escaping of the nickname.
		nickname.setText("Ana\\R");
		ok.performClick();
		AppRun.idle(500);

		WebView page = (WebView) shown(agenda, ChatFragment.class).getView().findViewById(R.id.chat_webview);
		String url = shadowOf(page).getLastLoadedUrl();
		// The autoscroll value varies between runs, so only its digits are matched; the host and
		// port are the stub's.
		assertTrue(url, url.matches("http://127\\.0\\.0\\.1:8089/chat/openchat/160607/presentation/5002\\?autoscroll=[0-9]+&css=mobile"));
		// The shadow WebView loads nothing by itself, so the end of the page load is signalled by
		// hand. This makes the fragment send initChatroom with the nickname, the app UUID and an
		// empty third argument.
		shadowOf(page).getWebViewClient().onPageFinished(page, url);
		String uuid = LocalSettings.getAppUUID(LocalSettings.getChatConfig(ctx));
		assertEquals("javascript:initChatroom('Ana\\\\R','" + uuid + "','');", shadowOf(page).getLastLoadedUrl());
		// Pressing OK also stores the nickname, which is what lets a saved nickname skip the
		// dialog later.
		assertEquals("Ana\\R", LocalSettings.getChatUserNickname(LocalSettings.getChatConfig(ctx)));
	}

	@Test
	public void aSavedNicknameOpensTheRoomAtOnceAndOfflineTheChatWaits() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		LocalSettings.setChatSettings(ctx, "Bea");
		// The item is taken while the network is still up and is then clicked twice, so the same
		// menu entry is exercised offline and online.
		RoboMenuItem chat = chatItem(agenda);
		// A null active network makes the app treat the device as offline.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		chat.click();
		assertEquals(ctx.getString(R.string.chat_requires_internet_connection), ShadowToast.getTextOfLatestToast());
		// Offline, the click only shows the toast, and no ChatFragment may have been added.
		for (Fragment f : agenda.getSupportFragmentManager().getFragments())
			assertFalse(f instanceof ChatFragment);

		// A connected mobile network is enough for the chat to open.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo
				.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		chat.click();
		AppRun.idle(500);
		// The nickname saved by setChatSettings means no dialog is shown this time.
		assertNull(agenda.getSupportFragmentManager().findFragmentByTag("fragment_chat_nickname"));
		shown(agenda, ChatFragment.class);
	}

	@Test
	public void withoutTheCongressChatFlagsNoChatIsOffered() throws Exception {
		File data = AppRun.copyData(tmp.getRoot());
		// The congress file carries the same id that appears in the chat URL of the first test.
		File row = new File(data, "congresses/160607.json");
		// The replace only matches this exact flag sequence, switching p_chat and s_chat to false.
		// If the stored text differs, nothing changes and the assertions below fail.
		Files.write(row.toPath(), new String(Files.readAllBytes(row.toPath()), "UTF-8")
				.replace("\"valV\":\"true\"},{\"keyV\":\"p_chat\",\"valV\":\"true\"},{\"keyV\":\"s_chat\",\"valV\":\"true\"}",
						"\"valV\":\"true\"},{\"keyV\":\"p_chat\",\"valV\":\"false\"},{\"keyV\":\"s_chat\",\"valV\":\"false\"}")
				.getBytes("UTF-8"));
		stub = StubServer.start(data);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		openPresentation(agenda);
		assertFalse(menu(agenda).findItem(R.id.event_menu_chat).isVisible());
		// The settings item opens the preferences screen, where the chat nickname entry must be
		// absent too.
		agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
		assertNull(AppRun.next(Preferences.class).findPreference("chat_nickname_preference"));
	}

	/** The chat item of the first presentation of the third session on the first day, shown. */
	static RoboMenuItem chatItem(AgendaSherlockFragmentActivity agenda) {
		openPresentation(agenda);
		RoboMenuItem chat = (RoboMenuItem) menu(agenda).findItem(R.id.event_menu_chat);
		assertTrue(chat.isVisible());
		return chat;
	}

	/**
	 * Does not move the days pager, so it relies on the first day being the page shown. Every page
	 * has its own fragment, so only the list whose page argument is 0 is clicked, at flat position
	 * 2, where conference header rows count.
	 */
	static void openPresentation(AgendaSherlockFragmentActivity agenda) {
		AgendaDaysPagerFragment days = shown(agenda, AgendaDaysPagerFragment.class);
		for (Fragment day : days.getChildFragmentManager().getFragments())
			if (day.getArguments().getInt("page") == 0) {
				ExpandableListView sessions = (ExpandableListView) day.getView().findViewById(R.id.agendadaysexpandablelist);
				sessions.performItemClick(null, 2, sessions.getItemIdAtPosition(2));
			}
		AppRun.idle(500);
		((LinearLayout) shown(agenda, SessionEventListFragment.class).getView()
				.findViewById(R.id.session_event_list_events_container)).getChildAt(0).performClick();
		AppRun.idle(500);
		shown(agenda, EventDescriptionFragment.class);
	}

	/** The options menu as the action bar builds it, with the fragments' items. */
	static RoboMenu menu(AgendaSherlockFragmentActivity agenda) {
		// Only onCreatePanelMenu is called, so the items carry the visibility set while the menu
		// is created.
		RoboMenu menu = new RoboMenu(agenda);
		agenda.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	static <T extends Fragment> T shown(AgendaSherlockFragmentActivity agenda, Class<T> c) {
		for (Fragment f : agenda.getSupportFragmentManager().getFragments())
			if (c.isInstance(f) && f.isVisible())
				return c.cast(f);
		// fail throws, so the null return after it is never reached.
		fail("no " + c.getSimpleName() + " shown");
		return null;
	}
}
