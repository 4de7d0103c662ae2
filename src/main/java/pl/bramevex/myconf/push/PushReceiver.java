/*
 * Intercepts incoming Parse pushes and claims those on channels "ID" plus digits, handing every
 * other push to the superclass. For a claimed push it parses the JSON data, appends a new message
 * to the congress's history in PushHistory, and only then posts a notification through
 * BackgroundUpdate. Any later read of the history therefore already holds the message by the time
 * the notification appears.
 */
package pl.bramevex.myconf.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.push.model.DetailedPushMessage;
import pl.bramevex.myconf.update.BackgroundUpdate;

/**
 * Receives the pushes Parse delivers. A push on a congress channel ("ID" + congressId) is stored in
 * that congress's inbox and shown as a notification whose tap opens the inbox; its data gives the
 * text ("alert") and an optional title ("title"). Pushes on any other channel get Parse's own
 * handling.
 */
public class PushReceiver extends ParsePushBroadcastReceiver
{
    /**
     * The newest message replaces the notification of the one before.
     */
    public static final int NOTIFICATION_ID = 7879399;

    @Override
    protected void onPushReceive(Context context, Intent intent)
    {
        String channel = intent.getStringExtra(KEY_PUSH_CHANNEL);
        // The pattern allows at most nine digits, so parseInt below cannot overflow: the largest,
        // 999999999, is under Integer.MAX_VALUE.
        if (channel == null || !channel.matches("ID[0-9]{1,9}")) {
            super.onPushReceive(context, intent);
            return;
        }
        JSONObject data;
        try {
            data = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA));
        } catch (JSONException e) {
            Log.e(PushReceiver.class.getSimpleName(), "Unexpected push data " + intent.getStringExtra(KEY_PUSH_DATA));
            return;
        }
        // optString with a null fallback keeps a missing title as null, which the notification
        // replaces with the inbox_message_from_organiser string while the stored message keeps
        // null.
        String title = data.optString("title", null);
        // A missing alert becomes an empty string, so both the stored message and the notification
        // carry "" rather than null.
        String message = data.optString("alert", "");
        // Strips the two-character prefix, so channel "ID42" stores under congress 42; each
        // message gets a random UUID as its id and the current time in milliseconds.
        PushHistory.INSTANCE.add(context, Integer.parseInt(channel.substring(2)),
                new DetailedPushMessage(UUID.randomUUID().toString(), title, message, System.currentTimeMillis()));
        BackgroundUpdate.showPushNotification(message,
                title != null ? title : context.getString(R.string.inbox_message_from_organiser), message, R.drawable.icon,
                InboxSherlockFragmentActivity.class, NOTIFICATION_ID, context,
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                SherlockFragmentActivityMy.INTENT_GENERAL_INFO, null, null, null, null);
    }
}
