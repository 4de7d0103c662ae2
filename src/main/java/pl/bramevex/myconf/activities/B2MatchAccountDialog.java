/*
 * Lets the user enter or scan an alphanumeric account id for the congress named in the cName
 * extra, and optionally choose a device calendar to sync into. Pending form values live in
 * userIdPref, syncPref and userCalIdPref. onCreate fills them from saved state or stored
 * preferences, a scan result overwrites the id, onResume copies them into the widgets, and
 * onSaveInstanceState writes them back out. When OK is pressed and the id, sync flag or calendar
 * differs from what is stored, the account is saved, the last sync time and stored JSON are
 * cleared, and B2MatchUpdateAsyncTask is started. Either cancel button marks the congress as
 * "don't ask again".
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.regex.Pattern;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.b2match.B2MatchUpdateAsyncTask;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.b2match.CalendarUtils;
import pl.bramevex.myconf.b2match.UserCalendar;
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Class is responsible for providing UI for managing B2Match account - user can enter id and optionally add
 * calendar events to a chosen calendar, or cancel adding the account, in which case he won't be asked again
 *
 */
public class B2MatchAccountDialog extends Activity implements CongressViewer {

	/**
	 * Request code for the scanner activity, matched in onActivityResult.
	 */
	public final static int SCANNER_RESULT = 1;
	/**
	 * Keys for the pending form values in the saved-state Bundle.
	 */
	private static final String SYNC_KEY = "SYNC";
	private static final String USER_ID_KEY = "USER_ID";
	private static final String USER_CALL_ID_KEY = "USER_CAL_ID";
	public static final String CONGRESS_NAME_KEY = "cName";
	public static final String DIALOG_TITLE = "dialog_title";
	/**
	 * Optional extra; when true, OK shows a toast saying the user can now vote.
	 */
	public static final String USER_CAN_VOTE = "can_vote";
	private boolean userCanVote = false;

	String cName;

	Context cont;
	/**
	 * Compiled from ID_PATTERN in onCreate. matches() needs the whole text to fit, so "ab12"
	 * passes while "ab-12" and "" fail.
	 */
	Pattern pattern;
	// Basic identifier consisting of alphanumeric characters
	private final String ID_PATTERN = "[a-zA-Z0-9]+";
	EditText b2matchUserId;
	Button b2matchOkButton;
	Button b2matchCancelButton;
	Button b2matchCancelDontAskAgainButton;
	ImageButton b2matchUserIdScan;
	CheckBox b2matchAddToCal;
	Spinner b2matchUserCalendar;

	/**
	 * Null when CalendarUtils returns no calendars, which hides the calendar controls.
	 */
	UserCalendar[] calendars;

	/**
	 * Loaded lazily on the first getCurrentCongress call.
	 */
	Hashtable<Integer, AvailableCongresses> loadedCongresses;
	String userIdPref;
	boolean syncPref;
	String userCalIdPref;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cont = getApplicationContext();
		// Must come after super.onCreate but before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.b2match_account);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;

		getWindow().setAttributes(params);

		pattern = Pattern.compile(ID_PATTERN);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra(CONGRESS_NAME_KEY)) {
			cName = intent.getStringExtra(CONGRESS_NAME_KEY);
			if (intent.hasExtra(USER_CAN_VOTE)) {
				userCanVote = intent.getBooleanExtra(USER_CAN_VOTE, false);
			}
		} else {
			// Nothing to do here - we need to know which congress is handled
			finish();
		}
		
		b2matchUserId = (EditText) findViewById(R.id.b2match_user_id);
		b2matchUserId.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Keeps OK enabled only while the whole id matches the pattern, so an empty field
			// disables it.
			public void afterTextChanged(Editable s) {
				try {
					if (b2matchUserId == null || b2matchUserId.getText() == null
							|| !pattern.matcher(b2matchUserId.getText()).matches()) {
						b2matchOkButton.setEnabled(false);
					} else {
						b2matchOkButton.setEnabled(true);
					}
				} catch (Exception e) {}
			}
		});

		b2matchUserIdScan = (ImageButton) findViewById(R.id.b2match_user_id_scan);
		b2matchUserIdScan.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				try {
					// initialise the scan and handle the result in onActivityResult
					Intent intent = new Intent("pl.bramevex.myconf.SCAN");
					intent.putExtra("SCAN_MODE", "ONE_D_MODE");
					intent.putExtra("SCAN_FORMATS", "CODE_128,CODE_39");
					B2MatchAccountDialog.this.startActivityForResult(intent, SCANNER_RESULT);
				} catch (Exception e) {}
			}
		});
		
		b2matchAddToCal = (CheckBox) findViewById(R.id.b2match_add_to_cal);
		// The calendar spinner is shown only while syncing is checked. onResume's setChecked fires
		// this listener after the spinner field is assigned.
		b2matchAddToCal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					b2matchUserCalendar.setVisibility(View.VISIBLE);
				} else {
					b2matchUserCalendar.setVisibility(View.GONE);
				}
			}
		});
		
		b2matchUserCalendar = (Spinner) findViewById(R.id.b2match_user_calendar);
		
		calendars = CalendarUtils.getUserCalendars(cont);
		if(calendars != null){
			ArrayAdapter<UserCalendar> spinneArrayAdapter = new ArrayAdapter<UserCalendar>(cont, R.layout.custom_spinner_item, calendars);
			b2matchUserCalendar.setAdapter(spinneArrayAdapter);
		} else {
			b2matchAddToCal.setVisibility(View.GONE);
			b2matchUserCalendar.setVisibility(View.GONE);
		}

		b2matchOkButton = (Button) findViewById(R.id.b2match_ok_button);
		b2matchOkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final Context ctx = getApplicationContext();
				String oldUserId = null;
				boolean oldAddToCal = false;
				String oldCalId = null;
				// The previously stored values decide below whether a resync is needed.
				SharedPreferences pref = LocalSettings.getB2matchAccountConfig(ctx, cName);
				if(pref != null){
					oldUserId = pref.getString("user_id", null);
					oldAddToCal = pref.getBoolean("sync", false);
					oldCalId = pref.getString("user_cal_id", null);
				}
				
				final String userId = b2matchUserId.getText().toString();
				final UserCalendar selectedCal = (UserCalendar) b2matchUserCalendar.getSelectedItem();
				final String selectedCalId = selectedCal != null ? selectedCal.getCalendarId() : null;
				
				// A stored calendar id counts as changed only if one was stored before. For
				// example, old id "abc" and new "abc" with the same sync flag and no stored
				// calendar skips the resync, while new id "abd" saves and resyncs.
				if (oldUserId == null || !oldUserId.equals(userId) || oldAddToCal != b2matchAddToCal.isChecked() 
						|| (oldCalId != null && !oldCalId.equals(selectedCalId))) {
					// Sync is saved as enabled only when calendars exist and an item is selected;
					// otherwise it is stored as off with no calendar.
					if(calendars != null && selectedCal != null){
						LocalSettings.setB2matchAccount(ctx, cName, userId, b2matchAddToCal.isChecked(), selectedCalId);
					} else {
						LocalSettings.setB2matchAccount(ctx, cName, userId, false, null);
					}

					// Reset the last sync time, as the stored data is removed below
					LocalSettings.setB2matchLastSyncTime(ctx, cName, 0);
					// The cached data belongs to the previous settings, so it is removed before
					// the update task refetches.
					B2matchFileAccess.getInstance().deleteFileWithJson(ctx, cName);

					new B2MatchUpdateAsyncTask(getCurrentCongress(), cName, ctx).execute();
				}
				// Runs even when nothing changed, as long as the id is non-empty.
				if (userCanVote && userId != null && userId.length() > 0) {
					Toast.makeText(getApplicationContext(), R.string.b2match_now_you_can_vote, Toast.LENGTH_SHORT).show();
				}

				finish();
			}
		});

		b2matchCancelButton = (Button) findViewById(R.id.b2match_cancel_button);
		b2matchCancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Both cancel paths record "don't ask again" for this congress.
				LocalSettings.setB2matchDontAskAgain(cont, cName);
				Toast.makeText(cont, R.string.b2match_settings_toast, Toast.LENGTH_LONG).show();
				finish();
			}
		});
		
		b2matchCancelDontAskAgainButton = (Button) findViewById(R.id.b2match_cancel_dont_ask);
		// Once an account is configured, the extra "don't ask" button is hidden and gets no
		// listener.
		if(LocalSettings.isB2matchAccountConfigured(cont, cName)){
			b2matchCancelDontAskAgainButton.setVisibility(View.GONE);
		} else {
			b2matchCancelDontAskAgainButton.setOnClickListener(new View.OnClickListener(){
	
				public void onClick(View v) {
					LocalSettings.setB2matchDontAskAgain(cont, cName);
					Toast.makeText(cont, R.string.b2match_settings_toast, Toast.LENGTH_LONG).show();
					finish();
				}
			});
		}

		// On recreation each value comes from saved state if present, and otherwise from
		// preferences.
		SharedPreferences pref = LocalSettings.getB2matchAccountConfig(cont, cName);
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey(USER_ID_KEY)){
				userIdPref = savedInstanceState.getString(USER_ID_KEY);
			} else {
				userIdPref = pref.getString("user_id", null);
			}

			if(savedInstanceState.containsKey(SYNC_KEY)){
				syncPref = savedInstanceState.getBoolean(SYNC_KEY);
			} else {
				syncPref = pref.getBoolean("sync", false);
			}

			if(savedInstanceState.containsKey(USER_CALL_ID_KEY)){
				userCalIdPref = savedInstanceState.getString(USER_CALL_ID_KEY);
			} else {
				userCalIdPref = pref.getString("user_cal_id", null);
			}
		} else if(pref != null){
			userIdPref = pref.getString("user_id", null);
			syncPref = pref.getBoolean("sync", false);
			userCalIdPref = pref.getString("user_cal_id", null);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		if(userIdPref != null){
			b2matchUserId.setText(userIdPref);
		}
		b2matchAddToCal.setChecked(syncPref);
		if(userCalIdPref != null){
			selectSpinnerItemByValue(b2matchUserCalendar, userCalIdPref);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		/*
		 * If the result code is -1 (Activity.RESULT_OK) then the barcode has been scanned successfully
		 */
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == SCANNER_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				// A scan is accepted only if shorter than 50 characters and matching the pattern.
				// For example "AB12" is stored in userIdPref, while "AB-12" shows an
				// invalid-format toast.
				if (contents != null && contents.length() < 50) { // check for a reasonable length
					if (pattern.matcher(contents).matches()) {
						if (b2matchUserId != null) {
							userIdPref = contents;
						}
					} else {
						Toast.makeText(cont, R.string.b2match_invalid_id_format, Toast.LENGTH_SHORT).show();
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Log.i(B2MatchAccountDialog.class.getSimpleName(), "Handle barcode cancel");
				}
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Saves the pending fields, which come from preferences, saved state or a scan and are not
		// read back from the widgets.
		outState.putString(USER_ID_KEY, userIdPref);
		outState.putBoolean(SYNC_KEY, syncPref);
		outState.putString(USER_CALL_ID_KEY, userCalIdPref);
	}
	
	/**
	 * Selects the first adapter item whose calendar id equals the value. Nothing changes if no
	 * item matches or there is no adapter.
	 */
	private void selectSpinnerItemByValue(Spinner spnr, String value) {
		ArrayAdapter<UserCalendar> adapter = (ArrayAdapter<UserCalendar>) spnr.getAdapter();
		if(adapter != null){
			for (int position = 0; position < adapter.getCount(); position++) {
				if (adapter.getItem(position).getCalendarId().equals(value)) {
					spnr.setSelection(position);
					return;
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the dialog without saving, then still passes the event to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The congress id comes from the intent extra, falling back to "congressId" in the
	 * "current_congress" preferences, then -1. It is then looked up among the loaded congresses to
	 * build the CurrentCongress passed to the update task.
	 */
	public CurrentCongress getCurrentCongress() {
		SharedPreferences prefs = this.getApplicationContext().getSharedPreferences("current_congress",
			Context.MODE_PRIVATE);
		int congId = -1;
		if (prefs != null) {
			congId = prefs.getInt("congressId", -1);
		}
		if (loadedCongresses == null) {
			loadedCongresses = LocalSettings.readLoadedCongresses(getApplicationContext());
		}
		int congressId = getIntent().getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, congId);
		AvailableCongresses ac = loadedCongresses.get(congressId);
		CurrentCongress currentCongress = new CurrentCongress();
		currentCongress.setCongressId(ac.getId());
		currentCongress.setCongressObject(ac);
		return currentCongress;
	}

}
