/*
 * Shows the social surveys page for the current congress in a WebView. On a fresh start a
 * background thread asks SocialSurveys for the page address when the device is online, then posts
 * either the address or a no-surveys signal to a handler on the UI thread, which loads the page or
 * the local error page. The WebViewClient keeps link navigation inside the view and swaps the
 * progress bar and page while loading. It also checks each finished URL: a survey page receives a
 * generated salt, a done page marks its survey submitted, and a list page hides surveys already
 * submitted. Launch extras can mark surveys as notified, and back returns to the agenda.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.surveys.SocialSurveys;
import pl.bramevex.myconf.surveys.SurveyMetadataModel;

public class SocialsActivity extends SherlockFragmentActivityMy {

	/** Page shown when there is no connection. */
	private static final String ERROR_PAGE = "file:///android_asset/html/error_no_connection.html";

	private ProgressBar progressBar;
	private WebView socialView;
	public Menu globalMenu;
	public SubMenu usedSubMenu;
	// Default value.
	private int usedMenuType = R.menu.main_app_menu;

	/**
	 * Runs off the UI thread, so it touches no views and only hands its result to
	 * childActivityUIHandler; when offline, or when no address comes back, it sends NO_SURVEYS.
	 */
	private Runnable runCheckServers = new Runnable() {

		@Override
		public void run() {

			String address = null;

			if (HttpConnector.isOnline(getApplicationContext())) {
				address = SocialSurveys.getList(getApplicationContext(), getCurrentCongress().getCongressId());
			}

			if (address != null) {
				// If address is found change focus to that window and show progress bar.
				Message msg = Message.obtain(childActivityUIHandler, GET_CHECKED_SERVER_URL);
				Bundle data = new Bundle();
				data.putString("ADDRESS", address);
				msg.setData(data);
				msg.sendToTarget();
			}
			else {
				// Show window with information that internet connection should be work.
				Message.obtain(childActivityUIHandler, NO_SURVEYS).sendToTarget();
			}
		}
	};

	/** If there are no surveys set up web view with inform page. */
	private static final int NO_SURVEYS = 18;

	/** Get url address from survey server and launch view with found url. */
	private static final int GET_CHECKED_SERVER_URL = 17;

	/**
	 * Created by the no-argument constructor while the activity is constructed, so it handles
	 * messages on the main thread and may change views.
	 */
	protected Handler childActivityUIHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {

			switch (msg.what) {
				case GET_CHECKED_SERVER_URL:
					Bundle data = msg.getData();
					if (data != null && data.containsKey("ADDRESS")) {
						String address = data.getString("ADDRESS");
						if (address != null) {
							// Visibility is left to the WebViewClient callbacks, which run once
							// this load starts.
							socialView.loadUrl(address);
						}
					}
					break;

				case NO_SURVEYS:
					socialView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					socialView.loadUrl(ERROR_PAGE);
					break;
			}
			return;
		}
	};

	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.surveys_activity);

		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (mNM != null) {
			// Removes an earlier notification by its id when the screen opens.
			mNM.cancel(7879398);
		}

		Intent intent = this.getIntent();
		// Each survey in the notifiedList extra is recorded as notified for the current congress.
		if (intent != null && intent.hasExtra("notifiedList")) {
			@SuppressWarnings("unchecked")
			ArrayList<SurveyMetadataModel> notified = intent.getParcelableArrayListExtra("notifiedList");
			if (notified != null) {
				for (SurveyMetadataModel smm : notified) {
					SocialSurveys.setNotified(this.getApplicationContext(), getCurrentCongress().getCongressId(), smm);
				}
			}
		}

		super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_socials), R.drawable.survey_toolbar_icon); // Create drawer and buttons.

		progressBar = (ProgressBar) findViewById(R.id.survey_activity_progress);
		socialView = (WebView) findViewById(R.id.survey_activity_webview);

		// Set web view settings.
		socialView.getSettings().setJavaScriptEnabled(true);
		socialView.requestFocus(View.FOCUS_DOWN);
		// Touches move focus to the view but return false, so the WebView still receives and
		// handles each event itself.
		socialView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(final View v, final MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		socialView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				if (HttpConnector.isOnline(getApplicationContext())) {
					view.loadUrl(url);
				} else {
					socialView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
					view.loadUrl(ERROR_PAGE);
				}
				return true;
			}

			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				// The page stays hidden during each load until onPageFinished or onReceivedError
				// shows it again.
				socialView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				progressBar.setVisibility(View.GONE);
				socialView.setVisibility(View.VISIBLE);

				// Jeśli w pasku adresowym pojawił się adres ankiety, to przekazujemy stronie
				// wygenerowaną sól.
				if (url.matches("^https?://[A-Za-z0-9.:/]*/[0-9]+/[0-9]+$")) {
					// Math.abs and the modulo keep the seed to at most ten digits, matching the
					// width prepareSalt formats it to.
					long seed = Math.abs(new SecureRandom().nextLong()) % 10000000000L;

					view.loadUrl("javascript:setSalt('" + prepareSalt(seed) + "');");

				} else if (url.matches("^https?://[A-Za-z0-9.:/]*/[0-9]+/[0-9]+/done$")) {
					// If questionnaire has been filled.
					String splittedURL[] = url.split("/");

					if (splittedURL != null && splittedURL.length > 0) {
						try {
							int surveyId = Integer.parseInt(splittedURL[splittedURL.length - 2]);

							SocialSurveys.setSubmitted(getApplicationContext(), getCurrentCongress().getCongressId(), surveyId);
						}
						catch (NumberFormatException nfe) {
							return;
						}
					}

				} else if (url.matches("^https?://[A-Za-z0-9.:/]*/[0-9]+$")) {
					// Jeśli w pasku adresowym pojawiła się fraza "/[liczba]" to znaczy, że należy sprawdzić
					// które ankiety użytkownik już wysłał i ukryć odpowiednie kafelki na ekranie.

					ArrayList<SurveyMetadataModel> surveys = SocialSurveys.getSubmitted(getApplicationContext(), getCurrentCongress().getCongressId());

					if (surveys != null && surveys.size() > 0) {
						for (SurveyMetadataModel survey : surveys) {
							int surveyId = survey.getId();

							// Each id is quoted into a separate javascript: URL that calls the
							// page's hide function.
							view.loadUrl("javascript:hide('" + surveyId + "');");
						}
					}

				}

				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
				progressBar.setVisibility(View.GONE);
				socialView.setVisibility(View.VISIBLE);
				view.stopLoading();
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		// On start initialize thread which will get social WWW address.
		if (savedInstanceState == null) {
			new Thread(runCheckServers).start();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving the WebView's state into the bundle lets a recreated activity skip the fetch in
		// onCreate.
		socialView.saveState(outState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		socialView.restoreState(savedInstanceState);
	}

	/**
	 * Builds the salt: the seed as ten digits followed by a four-digit
	 * weighted checksum of its digits.
	 *
	 * @param seed
	 *            seed of at most ten digits.
	 * @return the salt, or null on error.
	 */
	private String prepareSalt(final long seed) {
		// Weights are applied from the end of this array: the ones digit pairs with index 9 and
		// the highest of the ten digits with index 0.
		int[] kmultiplier = { 93, 7, 12, 9, 4, 2, 5, 3, 1, 8 };
		long long_bit, calc_sum, tmp;
		int id_bit;
		String salt = null;
		try {
			calc_sum = 0;
			id_bit = 9;

			// Example: seed 1205 gives 5*8 + 0*1 + 2*3 + 1*5 = 51 and salt 00000012050051. The
			// weights sum to 144, so even a nine in every digit gives only 1296, and the checksum
			// fits its four-digit field.
			for (long_bit = 1; long_bit < 10000000000L; long_bit *= 10) {
				tmp = (seed / long_bit) % 10;
				calc_sum += kmultiplier[id_bit] * tmp;
				id_bit--;
			}

			// Both fields are zero-padded, so any non-negative seed of up to ten digits yields a
			// fourteen-character string.
			salt = String.format("%1$010d%2$04d", seed, calc_sum);
		} catch (Exception e) {
		}

		return salt;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean r = true;

		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Back first closes an open drawer. With an empty back stack it brings up the agenda
			// for this congress, clearing activities above it, and finishes this screen; the
			// superclass still receives the key afterwards.
			if (mDrawerLayout != null && mDrawerMenu != null & mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
				mDrawerLayout.closeDrawer(mDrawerMenu);
				return r;
			}
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
				intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, this.getCurrentCongress().getCongressId());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);

				SocialsActivity.this.finish();
			}
		}
		r = super.onKeyDown(keyCode, event);
		return r;
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		visible = true;
		super.onResume();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		visible = false;
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/** {@inheritDoc} */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		globalMenu = menu;

		// showScanner and hasRearCamera come from the superclass, and the menu with the scan entry
		// is used only when both are true.
		if (showScanner && hasRearCamera) {
			usedMenuType = R.menu.main_app_menu;
		} else {
			usedMenuType = R.menu.main_app_menu_no_scan;
		}

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(usedMenuType, menu);

		return (true);
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		super.onOptionsItemSelected(item);

		Intent intentAboutView, intentPreferences, intentCongress, intentCongressManager;
		// Every item, handled or not, is reported as consumed by the return value below.
		switch (item.getItemId()) {
			case R.id.menuCheckUpdate:
				Toast.makeText(this.getApplicationContext(), this.getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
				goGetUpdate();
				break;

			case R.id.menuCongressInfo:
				intentCongress = new Intent(getApplicationContext(), CongressDescriptionListView.class);
				intentCongress.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, this.getCurrentCongress().getCongressId());
				startActivity(intentCongress);
				break;

			case R.id.menuSettings:
				intentPreferences = new Intent(getApplicationContext(), Preferences.class);
				intentPreferences.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, this.getCurrentCongress().getCongressId());
				startActivity(intentPreferences);
				break;

			case R.id.menuHelp:
				intentCongressManager = new Intent(getApplicationContext(), CongressManagerActivity.class);
				startActivity(intentCongressManager);
				// The congress manager option also marks this activity finished, cancels all of
				// the app's notifications and closes this screen.
				finished = true;
				mNM.cancelAll();
				finish();
				break;

			case R.id.menuAbout:
				intentAboutView = new Intent(getApplicationContext(), AboutView.class);
				startActivity(intentAboutView);
				break;
		}

		return true;
	}
}
