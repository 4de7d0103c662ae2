/*
 * Builds the settings screen from the preferencesmyconf XML, then decides for three entries
 * (b2match account, statistics, chat nickname) whether to attach a click listener that opens a
 * dialog activity or to remove the entry. The decision uses string flags in the current congress's
 * getAndP map. getCurrentCongress picks the congress from the intent extra, falling back to the id
 * stored in the "current_congress" preferences. onActivityResult refreshes the statistics summary
 * after the statistics dialog closes. Static helpers read and write values in the default shared
 * preferences for other screens.
 */
package pl.bramevex.myconf.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import java.util.Hashtable;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class Preferences extends PreferenceActivity implements CongressViewer {

	private final String B2MATCH_PREFERENCE_KEY = "b2match_preference";
	private final String STATS_PREFERENCE_KEY = "stats_preference";
	private final String CHAT_PREFERENCE_KEY = "chat_nickname_preference";
	AvailableCongresses availableCongresses;
	Hashtable<Integer, AvailableCongresses> loadedCongresses;
	/**
	 * Passed to startActivityForResult by the statistics listener and matched again in
	 * onActivityResult.
	 */
	private static final int STATS_ACTIVITY_REQEST_CODE = 1;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencesmyconf);

		// Must be set before the three setup blocks, because every click listener reads this field
		// later.
		availableCongresses = this.getCurrentCongress().getCongressObject();

		// Setup b2match preference
		try {
			Preference b2matchPreference = findPreference(B2MATCH_PREFERENCE_KEY);
			// The entry is kept only when the map exists, has the key and its value is exactly
			// "true"; for example {"b2match":"false"} or a missing key removes it from the
			// "synchronize_cat_key" group.
			if (availableCongresses.getAndP() != null && availableCongresses.getAndP().containsKey("b2match")
					&& availableCongresses.getAndP().get("b2match").equals("true"))
				b2matchPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Show b2match account dialog
						Intent intent = new Intent(Preferences.this.getApplicationContext(), B2MatchAccountDialog.class);

						intent.putExtra("cName", availableCongresses.getName());
						intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,
								getCurrentCongress().getCongressId());

						Preferences.this.startActivity(intent);
						return true;
					}
				});
			else {
				PreferenceGroup pg = (PreferenceGroup) findPreference("synchronize_cat_key");
				pg.removePreference(b2matchPreference);
			}
		} catch (Exception ex) {

		}

		// Stats Preference
		try {
			// The outer try swallows any exception, so a failure here leaves the remaining setup
			// blocks to run.
			Preference statsPreference = findPreference(STATS_PREFERENCE_KEY);

			// If stats should be shown
			if (availableCongresses.getAndP() != null && availableCongresses.getAndP().containsKey("stats")
					&& availableCongresses.getAndP().get("stats").equals("on")) {
				// This inner try lets a failure while reading the stored setting leave the summary
				// untouched while the click listener below is still attached.
				try {
					// Set summary - depending on stats setting
					if (LocalSettings.isStatsEnabled(getApplicationContext(), availableCongresses.getName()))
						statsPreference.setSummary(R.string.stats_enabled_label);
					else
						statsPreference.setSummary(R.string.stats_disabled_label);
				} catch (Exception ex) {

				}

				// Set pref listener
				statsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Show stats question dialog
						Intent intent = new Intent(Preferences.this.getApplicationContext(), StatsQuestionDialog.class);

						intent.putExtra("cName", availableCongresses.getName());

						// Started for a result so that onActivityResult can redraw the summary
						// once the user has answered.
						startActivityForResult(intent, STATS_ACTIVITY_REQEST_CODE);
						return true;
					}
				});
			} else {
				PreferenceGroup pg = (PreferenceGroup) findPreference("synchronize_cat_key");
				pg.removePreference(statsPreference);
			}
		} catch (Exception ex) {

		}

		// Chat nickname
		try {
			Preference chatNicknamePreference = findPreference(CHAT_PREFERENCE_KEY);
			// The chat category is removed when the SDK level is below 9, when the map is null, or
			// when neither "s_chat" nor "p_chat" is "true". For example, s_chat "false" with
			// p_chat "true" keeps the entry.
			if (Build.VERSION.SDK_INT < 9
					|| (availableCongresses.getAndP() == null || (!(availableCongresses.getAndP().containsKey("s_chat") && availableCongresses
							.getAndP().get("s_chat").equals("true")) && !(availableCongresses.getAndP().containsKey("p_chat") && availableCongresses
							.getAndP().get("p_chat").equals("true")))))

			{
				PreferenceGroup pg = (PreferenceGroup) findPreference("chat_cat_key");
				pg.removePreference(chatNicknamePreference);
				// Removing the group from the screen hides the whole chat category, not only the
				// nickname entry.
				getPreferenceScreen().removePreference(pg);
			} else {
				chatNicknamePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {

						// Show chat account dialog
						Intent intent = new Intent(Preferences.this.getApplicationContext(), ChatAccountDialog.class);
						Preferences.this.startActivity(intent);
						return true;
					}
				});
			}
		} catch (Exception ex) {

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Stats activity
			if (requestCode == STATS_ACTIVITY_REQEST_CODE) {
				// The summary is re-read from the stored setting whatever resultCode the dialog
				// returned.
				Preference statsPreference = findPreference(STATS_PREFERENCE_KEY);

				// Set summary - depending on stats setting
				if (LocalSettings.isStatsEnabled(getApplicationContext(), availableCongresses.getName()))
					statsPreference.setSummary(R.string.stats_enabled_label);
				else
					statsPreference.setSummary(R.string.stats_disabled_label);
			}
		} catch (Exception ex) {

		}
	}

	public static boolean getAutoUpdatePrefs(Context context) {
		// Returns true when the user has never set the option.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_update", true);
	}

	public static String getMyAgendaPrefs(Context context) {
		// Returns "0" when nothing has been stored yet.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("add_to_cal", "0");
	}

	public static boolean setMyAgendaPrefs(Context context, String my_agenda_type) {
		boolean ret = false;
		try {
			PreferenceManager
					.getDefaultSharedPreferences(context)
					.edit()
					.putString(context.getString(R.string.my_agenda_key_prefs), my_agenda_type)
					.commit();
			// Set only when the editor chain finishes without throwing; any exception is printed
			// and false is returned.
			ret = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	public static String getCredentialEmail(Context context) {
		// Returns null when no e-mail has been saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("email", null);
	}

	public static int getAppTheme(Context context) {
		// The stored value "0" selects the dark theme and "1" the light one; any other value keeps
		// the initial value.
		int RetVal = R.style.Theme_Sherlock;
		String val = PreferenceManager.getDefaultSharedPreferences(context).getString("theme_key_prefs", "0");

		if (val.equals("0")) {
			RetVal = R.style.Theme_Sherlock;
		} else if (val.equals("1")) {
			RetVal = R.style.Theme_Sherlock_Light;
		}
		// The light theme is always used regardless of the stored choice
		RetVal = R.style.Theme_Sherlock_Light;
		return RetVal;
	}

	@Override
	public CurrentCongress getCurrentCongress() {
		SharedPreferences spCongress = getApplicationContext().getSharedPreferences("current_congress", 0);

		// TODO: this id should be default congress id!
		int congId = -1;
		// The stored id defaults to -1 when the key is absent.
		if (spCongress != null)
			congId = spCongress.getInt("congressId", -1);

		// The table of loaded congresses is read once per activity instance and then reused by
		// later calls.
		if (loadedCongresses == null)
			loadedCongresses = LocalSettings.readLoadedCongresses(getApplicationContext());

		// An id passed in the intent takes priority over the stored one, which is used only when
		// the extra is absent.
		int congressId = getIntent().getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, congId);
		AvailableCongresses ac = loadedCongresses.get(congressId);

		// A new CurrentCongress is built on every call, holding both the id and the congress
		// object.
		CurrentCongress currentCongress = new CurrentCongress();
		currentCongress.setCongressId(ac.getId());
		currentCongress.setCongressObject(ac);

		return currentCongress;
	}
}
