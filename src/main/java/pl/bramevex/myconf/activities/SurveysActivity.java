/*
 * Shows the congress's surveys in a WebView and tracks which ones were notified and submitted. On
 * a fresh start onCreate runs runCheckServers on a new thread to fetch the list address. The
 * result returns to the UI thread through childActivityUIHandler, which loads that address or a
 * bundled error page. The WebViewClient then acts by URL shape. On a survey page it injects a
 * checksummed salt, on a done page it records the survey as submitted, and on the list page it
 * hides surveys already submitted.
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

import java.util.ArrayList;
import java.util.Random;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.surveys.SurveyMetadataModel;
import pl.bramevex.myconf.surveys.Surveys;

/**
 * Activity for survey list-view and filling them
 *
 */
public class SurveysActivity extends SherlockFragmentActivityMy {
    public Menu globalMenu;
    /**
     * Reassigned in onCreateOptionsMenu from the scanner and rear-camera flags.
     */
    private int usedMenuType = R.menu.main_app_menu;
    public SubMenu usedSubMenu;
    private WebView surveyView;
    private ProgressBar progressBar;
    /**
     * Bundled asset page shown when offline or when no list address is available.
     */
    private static final String ERROR_PAGE = "file:///android_asset/html/error_no_connection.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.surveys_activity);

        mNM = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        if (mNM != null) {
            // Dismisses the notification with this fixed id once the surveys screen opens.
            mNM.cancel(7879397);
        }

        Intent i = getIntent();
        // A notification can pass the surveys it announced; each one is marked notified for the
        // current congress.
        if (i != null && i.hasExtra("notifiedList")) {
            ArrayList<SurveyMetadataModel> notified = i.getParcelableArrayListExtra("notifiedList");
            for (SurveyMetadataModel smm : notified) {
                Surveys.setNotified(getApplicationContext(), getCurrentCongress().getCongressId(), smm);
            }
        }

        super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_surveys),
                R.drawable.survey_toolbar_icon);

        progressBar = (ProgressBar) findViewById(R.id.survey_activity_progress);
        surveyView = (WebView) findViewById(R.id.survey_activity_webview);
        // The setSalt and hide calls below are run as javascript: URLs, which work only with
        // JavaScript enabled.
        surveyView.getSettings().setJavaScriptEnabled(true);
        surveyView.requestFocus(View.FOCUS_DOWN);
        surveyView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Gives the WebView focus on touch down or up if it lacks it, so form fields in
                // the page can take input. Returning false leaves the event to the WebView's own
                // handling.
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

        surveyView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded by this client: in place when online, or the error page
                // when offline. Returning true keeps the WebView from handling the URL itself.
                if (HttpConnector.isOnline(getApplicationContext())) {
                    view.loadUrl(url);
                } else {
                    surveyView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    view.loadUrl(ERROR_PAGE);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page is hidden behind the progress bar while it loads; onPageFinished and
                // onReceivedError undo this.
                surveyView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                surveyView.setVisibility(View.VISIBLE);

                if (url.matches("^https?://[A-Za-z0-9.:/]*/[0-9]+/[0-9]+$")) {
                    Random rand = new Random();
                    // A random seed reduced to at most ten digits, the width prepareSalt formats
                    // it to.
                    long seed = Math.abs(rand.nextLong()) % 10000000000L;
                    view.loadUrl("javascript:setSalt('" + prepareSalt(seed) + "');");
                } else {
                    if (url.matches("^https?://[A-Za-z0-9.:/]*/[0-9]+/[0-9]+/done$")) {
                        String[] splittedURL = url.split("/");
                        if (splittedURL != null && splittedURL.length > 0) {
                            try {
                                int surveyId = Integer.parseInt(splittedURL[splittedURL.length - 2]);
                                Surveys.setSubmitted(getApplicationContext(), getCurrentCongress().getCongressId(),
                                        surveyId);
                            } catch (NumberFormatException e) {
                                // A non-numeric part leaves the survey unrecorded and skips the
                                // super call.
                                return;
                            }
                        }
                    } else {
                        // On the list page each survey already recorded as submitted is hidden by
                        // its id, one javascript call per survey.
                        if (url.matches("^https?://[A-Za-z0-9.:/]*/[0-9]+$")) {

                            ArrayList<SurveyMetadataModel> submitted = Surveys.getSubmitted(getApplicationContext(),
                                    getCurrentCongress().getCongressId());
                            if (submitted != null && submitted.size() > 0) {

                                int surveyId;
                                for (SurveyMetadataModel s : submitted) {
                                    surveyId = s.getId();
                                    view.loadUrl("javascript:hide('" + surveyId + "');");
                                }

                            }
                        }
                    }
                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                progressBar.setVisibility(View.GONE);
                surveyView.setVisibility(View.VISIBLE);
                view.stopLoading();
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // Only a fresh start fetches the list; after recreation the WebView is restored from the
        // saved state instead.
        if (savedInstanceState == null) {
            new Thread(runCheckServers).start();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the WebView's history and current page so onRestoreInstanceState can bring them
        // back.
        surveyView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        surveyView.restoreState(savedInstanceState);
    }

    // builds a 10-digit seed followed by a 4-digit weighted checksum of its digits
    private String prepareSalt(long seed) {

        // Weights are read from the last entry backwards, so the units digit gets 8, tens 1,
        // hundreds 3 and so on, with the top digit getting 93. Seed 1234567890 gives
        // 0·8+9·1+8·3+7·5+6·2+5·4+4·9+3·12+2·7+1·93 = 279, so the result is "12345678900279".
        int[] multiplier = new int[]{93, 7, 12, 9, 4, 2, 5, 3, 1, 8};
        long calcSum = 0;
        int index = 9;
        String s = null;
        try {

            // Ten passes, one per decimal place from units up to the ten-billionths place 10^9,
            // with index stepping from 9 down to 0.
            for (long i = 1; i < 10000000000L; i *= 10) {

                long tmp = (seed / i) % 10;
                calcSum += (multiplier[index] * tmp);

                index--;
            }

            // Seed is zero-padded to ten digits and the sum to four. The largest possible sum is
            // 9·144 = 1296, which fits.
            s = String.format("%1$010d%2$04d", seed, calcSum);

        } catch (Exception e) {
            return null;
        }
        return s;
    }

    /**
     * Runs off the UI thread and only posts messages, because views may be touched only on the UI
     * thread.
     */
    private Runnable runCheckServers = new Runnable() {
        @Override
        public void run() {
            String address = null;
            // Offline, address stays null and the error message is sent.
            if (HttpConnector.isOnline(getApplicationContext())) {
                address = Surveys.getList(getApplicationContext(), getCurrentCongress().getCongressId());
            }

            if (address != null) {
                // LOAD_SURVEY_LIST carries the list address under "ADDRESS". LOAD_SURVEY_ERROR means
                // offline or no address, and shows the error page.
                Message m = Message.obtain(childActivityUIHandler, LOAD_SURVEY_LIST);
                Bundle aB = new Bundle();
                aB.putString("ADDRESS", address);
                m.setData(aB);
                m.sendToTarget();
            } else {
                Message.obtain(childActivityUIHandler, LOAD_SURVEY_ERROR).sendToTarget();
            }

        }
    };

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may update the WebView.
     */
    protected Handler childActivityUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_SURVEY_LIST:
                    Bundle aB = msg.getData();
                    if (aB != null && aB.containsKey("ADDRESS")) {
                        String address = aB.getString("ADDRESS");
                        if (address != null) {
                            surveyView.loadUrl(address);
                        }
                    }
                    break;

                case LOAD_SURVEY_ERROR:
                    surveyView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    surveyView.loadUrl(ERROR_PAGE);
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (mDrawerLayout != null
                    && (mDrawerMenu != null & mDrawerLayout.isDrawerOpen(mDrawerMenu))) {
                mDrawerLayout.closeDrawer(mDrawerMenu);
                return true;
            }

            // With no fragment entries, Back returns to the agenda for this congress. CLEAR_TOP
            // reuses an agenda already on the task stack and drops what lies above it.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Intent intent = new Intent(getApplicationContext(),
                        AgendaSherlockFragmentActivity.class);
                intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,
                        getCurrentCongress().getCongressId());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        // visible is true only between onResume and onPause.
        visible = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.globalMenu = menu;

        // The menu with the scan entry is used only when the scanner is enabled and a rear camera
        // exists.
        if ((showScanner == true) && (hasRearCamera == true)) {
            usedMenuType = R.menu.main_app_menu;
        } else {
            usedMenuType = R.menu.main_app_menu_no_scan;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(usedMenuType, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menuCheckUpdate: {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.update_checking_updates),
                        Toast.LENGTH_SHORT).show();
                goGetUpdate();
                break;
            }
            case R.id.menuAbout: {
                Intent intentAboutView = new Intent(
                        getApplicationContext(),
                        pl.bramevex.myconf.activities.AboutView.class);
                startActivity(intentAboutView);
                break;
            }
            case R.id.menuCongressInfo: {
                Intent intentCongress = new Intent(
                        getApplicationContext(),
                        pl.bramevex.myconf.activities.CongressDescriptionListView.class);
                intentCongress.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress()
                        .getCongressId());
                startActivity(intentCongress);

                break;
            }
            case R.id.menuSettings: {
                Intent intentPreferences = new Intent(
                        getApplicationContext(),
                        pl.bramevex.myconf.activities.Preferences.class);
                intentPreferences.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress()
                        .getCongressId());
                startActivity(intentPreferences);
                break;
            }
            // Help opens the congress manager, marks the activity finished, cancels all of this
            // app's notifications and closes this screen.
            case R.id.menuHelp: {
                Intent intent = new Intent(
                        getApplicationContext(),
                        pl.bramevex.myconf.congressmanager.CongressManagerActivity.class);
                startActivity(intent);
                finished = true;
                mNM.cancelAll();
                finish();
                break;
            }
        }
        // Returns true for every item, including ids not matched here.
        return true;
    }
}
