/*
 * Sends the broadcast the Parse push receiver listens for and checks what the app makes of it.
 * Pushes on the started congress's channel post one notification under
 * PushReceiver.NOTIFICATION_ID. That notification's content intent opens the inbox, which lists
 * messages newest first, opens a detail view and returns to the list on Back. A push with no
 * channel or with data that is not JSON posts nothing. A push on another congress's channel is
 * notified and stored in that congress's history, but the current inbox stays empty.
 */
package pl.bramevex.myconf.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.parse.ParsePushBroadcastReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.AppRun;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.push.PushHistory;
import pl.bramevex.myconf.push.PushReceiver;
import pl.bramevex.myconf.stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InboxSherlockFragmentActivityTest {
	StubServer stub;
	Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric's shadow of this manager records posted notifications so they can be read back
	 * by id.
	 */
	NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void stopStub() {
		if (stub != null)
			stub.stop();
	}

	@Test
	public void aPushIsNotifiedAndListedNewestFirstAndOpens() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AppRun.start();
		// The first push carries its own title; the second has none and so gets the default title.
		push("ID160607", "{\"alert\":\"The plenary moves to room B.\",\"title\":\"Room change\"}");
		push("ID160607", "{\"alert\":\"Coffee is served in the foyer.\"}");
		// Both pushes share one notification id, so only the latest is shown, under the default
		// title.
		Notification notification = shadowOf(notifications).getNotification(PushReceiver.NOTIFICATION_ID);
		assertEquals("Message from the organiser", shadowOf(notification).getContentTitle());
		assertEquals("Coffee is served in the foyer.", shadowOf(notification).getContentText());

		// Firing the content intent opens the inbox as a tap on the notification would.
		notification.contentIntent.send();
		InboxSherlockFragmentActivity inbox = AppRun.next(InboxSherlockFragmentActivity.class);
		ListView list = (ListView) inbox.findViewById(R.id.pnotlist);
		// Row 0 is the newer, untitled push. The congress name is cut to its first ten characters
		// followed by "...".
		assertEquals("Sociolingu...\njust now\nMessage from the organiser\nCoffee is served in the foyer.\n", row(list, 0));
		assertEquals("Sociolingu...\njust now\nRoom change\nThe plenary moves to room B.\n", row(list, 1));

		// Position 1 is the older push; the idle lets its detail view replace the list.
		list.performItemClick(null, 1, 1);
		AppRun.idle(500);
		View details = inbox.findViewById(R.id.pnot_message_group);
		assertEquals("just now\nRoom change\nThe plenary moves to room B.\n", AppRun.texts(details));
		inbox.onBackPressed();
		AppRun.idle(300);
		// After Back the list is shown again with both messages.
		assertEquals(2, ((ListView) inbox.findViewById(R.id.pnotlist)).getAdapter().getCount());
	}

	@Test
	public void pushesOffTheCongressChannelStayOutOfItsInbox() throws Exception {
		stub = StubServer.start(AppRun.DATA);
		AgendaSherlockFragmentActivity agenda = AppRun.start();
		push(null, "{\"alert\":\"For everyone\"}");
		push("ID160607", "not json");
		// Neither the channel-less push nor the invalid data posted a notification.
		assertNull(shadowOf(notifications).getNotification(PushReceiver.NOTIFICATION_ID));
		push("ID160001", "{\"alert\":\"For another congress\"}");
		// A push on another congress's channel still shows a notification and is stored under that
		// congress's id in PushHistory.
		assertEquals("For another congress", shadowOf(shadowOf(notifications).getNotification(PushReceiver.NOTIFICATION_ID)).getContentText());
		assertEquals("For another congress", PushHistory.INSTANCE.get(ctx, 160001).get(0).getMessage());

		((ListView) agenda.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
		InboxSherlockFragmentActivity inbox = AppRun.next(InboxSherlockFragmentActivity.class);
		// The inbox shows its empty view and hides the list, since the started congress received
		// no valid push.
		assertEquals(View.VISIBLE, inbox.findViewById(R.id.pnotempty).getVisibility());
		assertEquals(View.GONE, inbox.findViewById(R.id.pnotlist).getVisibility());
	}

	/** The broadcast Parse sends for a push it receives. */
	void push(String channel, String data) {
		// Built with the library's own action and extra keys; setPackage limits delivery to this
		// app's receivers.
		Intent intent = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE);
		intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_CHANNEL, channel);
		intent.putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, data);
		intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent);
		// Gives the receiver time to handle the broadcast before the caller asserts.
		AppRun.idle(100);
	}

	static String row(ListView list, int i) {
		// Renders a fresh row view for position i, with no recycled view, and returns its texts.
		return AppRun.texts(list.getAdapter().getView(i, null, list));
	}
}
