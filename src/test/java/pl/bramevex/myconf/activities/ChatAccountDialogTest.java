/*
 * Drives the chat nickname dialog end to end under Robolectric, with a stub server serving the app
 * data. The path runs from the agenda's Settings menu to the preferences screen, and a tap on the
 * nickname preference opens the dialog. The test checks that OK stays disabled for short input and
 * that quote characters are stripped as they are typed. It also checks that OK saves the trimmed
 * nickname, and that a freshly built dialog shows the saved value while Cancel leaves it
 * unchanged.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.Preference;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.stub.StubServer;
import pl.bramevex.myconf.user.settings.LocalSettings;

@RunWith(RobolectricTestRunner.class)
public class ChatAccountDialogTest {
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Runs even when the test fails; stub stays null if the test threw before the server was
	 * started.
	 */
	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	@Test
	public void fromTheSettingsTheNicknameIsCheckedAndSaved() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		agenda.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
		Preferences settings = AppRun.next(Preferences.class);
		click(settings, settings.findPreference("chat_nickname_preference"));
		ChatAccountDialog dialog = AppRun.next(ChatAccountDialog.class);
		EditText nickname = (EditText) dialog.findViewById(R.id.chat_user_login);
		Button ok = (Button) dialog.findViewById(R.id.chat_ok_button);
		assertFalse(ok.isEnabled());
		// Two characters still leave OK disabled, just like the empty field it starts with.
		nickname.setText("An");
		assertFalse(ok.isEnabled());
		// The apostrophe and the double quote are dropped by the field itself and the trailing
		// space is kept, so "A'n\"a " reads back as "Ana ". The stored value checked below is
		// "Ana", so trimming happens only on save.
		nickname.setText("A'n\"a ");
		assertEquals("Ana ", nickname.getText().toString());
		assertTrue(ok.isEnabled());
		ok.performClick();
		assertTrue(dialog.isFinishing());
		assertEquals("Ana", LocalSettings.getChatUserNickname(LocalSettings.getChatConfig(ctx)));

		// the dialog shows the saved nickname; cancel keeps it
		dialog = Robolectric.buildActivity(ChatAccountDialog.class).setup().get();
		nickname = (EditText) dialog.findViewById(R.id.chat_user_login);
		assertEquals("Ana", nickname.getText().toString());
		nickname.setText("Bea");
		dialog.findViewById(R.id.chat_cancel_button).performClick();
		assertEquals("Ana", LocalSettings.getChatUserNickname(LocalSettings.getChatConfig(ctx)));
	}

	/** A tap on the preference in the settings list. */
	static void click(Preferences settings, Preference preference) {
		// Finds the row by identity with the Preference object and clicks it with that row's
		// position and id; when no item matches, no click is made.
		ListView list = settings.getListView();
		ListAdapter items = list.getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i) == preference)
				list.performItemClick(null, i, items.getItemId(i));
	}
}
