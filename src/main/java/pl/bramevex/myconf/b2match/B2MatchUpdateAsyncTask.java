/*
 * Runs the B2Match refresh of one congress on a background thread. It reads the stored account
 * settings for the congress name and passes them, with the congress, to GsonB2Match.
 */
package pl.bramevex.myconf.b2match;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Downloads the 'B2Match' meetings of the user of a congress and, if chosen, puts them in the
 * user's calendar. Nothing is done while no b2match user id is stored.
 */
public class B2MatchUpdateAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Passed through to updateB2match untouched.
     */
    private CurrentCongress currentCongress;
    private String cName;
    private Context ctx;

    public B2MatchUpdateAsyncTask(CurrentCongress currentCongress, String cName, Context ctx) {
        this.currentCongress = currentCongress;
        this.cName = cName;
        this.ctx = ctx;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SharedPreferences pref = LocalSettings.getB2matchAccountConfig(ctx, cName);
        String userId = pref.getString(LocalSettings.B2MATCH_USER_ID_KEY, null);
        if (userId != null) {
            // Sync defaults to false and the calendar id to null when they were never saved.
            boolean sync = pref.getBoolean(LocalSettings.B2MATCH_SYNC_KEY, false);
            String userCalId = pref.getString(LocalSettings.B2MATCH_USER_CAL_KEY, null);
            try {
                // The user id is appended to the congress's "b2match_url".
                new GsonB2Match().updateB2match(ctx, cName, userId, sync, userCalId, currentCongress);
                // Written only after updateB2match returns without throwing; on any exception the
                // previous sync time stays and the error is only printed.
                LocalSettings.setB2matchLastSyncTime(ctx, cName, System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No result is produced, and onPostExecute is not overridden, so nothing runs on the UI
        // thread afterwards.
        return null;
    }

}
