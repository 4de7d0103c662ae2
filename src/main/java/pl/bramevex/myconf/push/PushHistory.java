/*
 * Persists per-congress push messages in private SharedPreferences, one preferences file per
 * congress id. get parses the whole stored JSON list on each call, and add reads that list,
 * appends and writes it back whole. Both methods are synchronized on the single enum instance, so
 * two adds in the same process cannot interleave and drop a message.
 */
package pl.bramevex.myconf.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.push.model.DetailedPushMessage;

/**
 * The push messages of each congress, kept in arrival order as a JSON list under "messages" in
 * the preferences "MSGID" + congressId.
 */
public enum PushHistory
{
    /**
     * The enum's only constant serves as the shared instance whose monitor both methods lock.
     */
    INSTANCE;

    private static final String MESSAGES_PREFS_PREFIX = "MSGID";
    private static final String MESSAGES_KEY = "messages";

    /**
     * Returns the stored messages, or null when none are stored.
     */
    public synchronized List<DetailedPushMessage> get(Context ctx, int congressId)
    {
        List<DetailedPushMessage> messages = null;
        SharedPreferences prefs = ctx.getSharedPreferences(MESSAGES_PREFS_PREFIX + congressId, Context.MODE_PRIVATE);
        // A missing key yields null, which get passes on rather than turning into an empty list.
        String messagesAsAString = prefs.getString(MESSAGES_KEY, null);
        if (messagesAsAString != null) {
            // The TypeToken keeps the generic element type that erasure would lose, so Gson builds
            // DetailedPushMessage objects instead of maps.
            Type listOfTestObject = new TypeToken<List<DetailedPushMessage>>(){}.getType();
            messages = new Gson().fromJson(messagesAsAString, listOfTestObject);
        }
        return messages;
    }

    /**
     * Appends a message to the stored ones of the congress.
     */
    public synchronized void add(Context ctx, int congressId, DetailedPushMessage message)
    {
        // Calls the synchronized get while already holding the lock, which Java's reentrant
        // monitors allow.
        List<DetailedPushMessage> messages = get(ctx, congressId);
        if (messages == null) {
            messages = new ArrayList<DetailedPushMessage>();
        }
        messages.add(message);
        // commit writes synchronously before returning, so a get that follows sees the new
        // message.
        ctx.getSharedPreferences(MESSAGES_PREFS_PREFIX + congressId, Context.MODE_PRIVATE).edit()
                .putString(MESSAGES_KEY, new Gson().toJson(messages)).commit();
    }
}
