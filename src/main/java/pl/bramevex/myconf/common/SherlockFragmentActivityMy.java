/*
 * Base activity for the conference screens: it builds the navigation drawer for the current
 * congress, routes broadcast alerts to other screens, handles QR-scan results, and runs the
 * congress data update. The current congress is resolved on every getCurrentCongress call from an
 * intent extra or shared preferences. Each database read takes that congress's read lock before
 * opening the helper and releases it after closing. Background threads and async callbacks never
 * touch the UI directly; they post numbered messages to activityUIHandler, which shows toasts,
 * starts activities and edits the drawer on the main thread. The update runs as a chain of steps:
 * goGetUpdate, then the check listener, then the download, then MakeChangesOnDBAT, then the SQL
 * result messages.
 */
package pl.bramevex.myconf.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.BarcodeResultView;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SocialsActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SponsorsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SurveysActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import pl.bramevex.myconf.common.ui.RobotoBoldTextView;
import pl.bramevex.myconf.congress.model.NavigationDrawerProvider;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.exhibition.model.ExhibitionActivityProvider;
import pl.bramevex.myconf.fragments.AgendaDaysPagerFragment;
import pl.bramevex.myconf.fragments.ExhibitionsInfoFragment;
import pl.bramevex.myconf.fragments.HotelsListFragment;
import pl.bramevex.myconf.fragments.NewsFragment;
import pl.bramevex.myconf.fragments.SpeakersListFragment;
import pl.bramevex.myconf.fragments.SponsorsFragment;
import pl.bramevex.myconf.fragments.VenueInfoFragment;
import pl.bramevex.myconf.fragments.VenueOthersFragment;
import pl.bramevex.myconf.navigationdrawer.NDAdapter;
import pl.bramevex.myconf.navigationdrawer.NDHeader;
import pl.bramevex.myconf.navigationdrawer.NDItem;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.ratings.Ratings;
import pl.bramevex.myconf.surveys.SocialSurveys;
import pl.bramevex.myconf.surveys.Surveys;
import pl.bramevex.myconf.update.BackgroundUpdate;
import pl.bramevex.myconf.update.CheckUpdateAT;
import pl.bramevex.myconf.update.Delta3UpdateDownloader;
import pl.bramevex.myconf.update.Delta3UpdateDownloaderInterface;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.update.MakeChangesOnDBAT;
import pl.bramevex.myconf.update.UpdateCongressAT;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class SherlockFragmentActivityMy extends AppCompatActivity implements CongressViewer {

    public boolean isShowingDialog = false;
    /**
     * Handler message codes. They share the what space of activityUIHandler with the UPDATE_*
     * codes below, so each value must stay distinct from codes 1 to 13.
     */
    public static final int REFRESH_DRAWER = 16;
    public static final int LOAD_SURVEY_LIST = 17;
    public static final int LOAD_SURVEY_ERROR = 18;
    public static final int SHOW_STAND_DESCRIPTION = 15;
    /**
     * Obtained in onCreate and handed to the survey, social and update notification helpers.
     */
    protected NotificationManager mNM;
    public static final int TWEETS_MARQUEE_UPDATED = 14;

    public ActionBar actionBar;

    protected ActionBarDrawerToggle mActionBarDrawerToggle;
    protected DrawerLayout mDrawerLayout;
    protected ListView mDrawerListView;
    protected NDAdapter ndAdapter;
    public SubMenu usedSubMenu;
    protected ArrayList<NDItem> navigationDrawer;


    protected boolean visible;
    /**
     * Message codes that activityUIHandler switches on; each triggers one of its cases. The public
     * static ones are also visible to other classes.
     */
    protected final int UPDATE_SIZE_HANDLER                 = 1;
    protected final int UPDATE_NEWEST_HANDLER               = 2;
    protected final int UPDATE_ERROR_HANDLER                = 3;
    protected final int UPDATE_DOWNLOAD_ERROR_HANDLER       = 4;
    protected final int UPDATE_DOWNLOADED                   = 5;
    protected final int UPDATE_SERVER_BUSY                  = 6;
    protected final int UPDATE_WRONG_ID                     = 7;
    protected final int UPDATE_NO_INTERNET_CONN             = 8;
    public static final int UPDATE_AUTO_SCHEDULE_NEXT_UPDATE_CHECKING = 9;
    public static final int UPDATE_AUTO_SHOW_UPDATE_NOTIFICATION      = 10;
    public static final int UPDATE_AUTO_RELOAD_UPDATES                = 11;
    public static final int UPDATE_SQL_STATEMENTS_OK_HANDLER          =12;
    public static final int UPDATE_SQL_STATEMENTS_ERROR_HANDLER       =13;

    /**
     * Request codes matched in onActivityResult. DIALOG_SCANNER_RESULT is instead a dialog id
     * handled in onPrepareDialog.
     */
    protected final static int DIALOG_SCANNER_RESULT = 111;
    public final static int SCANNER_RESULT = 112;
    protected final static int BARCODE_RESULT = 113;
    public final static int UPDATE_QUESTION_RESULT = 114;

    /**
     * hasSurveys and hasSocials decide whether drawer entries 8 and 9 are built. onCreate sets
     * them first from local data, and the background checks can later set them again.
     */
    protected boolean showScanner    = false;
    protected boolean hasRearCamera  = true;
    protected boolean hasSurveys     = true;
    protected boolean hasSocials     = true;

    /**
     * Set in onCreate from the congress database; when true, setupDrawerNavigation adds drawer
     * entry 7.
     */
    public boolean showExhibitionTab;

    protected RelativeLayout mDrawerMenu;
    protected RelativeLayout rDrawerMenu;
    protected boolean finished = false;
    /**
     * Intent extra key that carries the congress id between activities; getCurrentCongress prefers
     * it over the stored id.
     */
    public static String CURRENT_CONGRESS_ID_KEY = "CURRENT_CONGRESS_KEY";
    /**
     * Broadcast actions handled by UpdateNotificationReceiver; onCreate registers one filter for
     * each.
     */
    public static String UPDATE_NOTIFICATION = "pl.bramevex.myconf.UPDATE_NOTIFICATION";
    public static String SURVEYS_ALERT = "pl.bramevex.myconf.SURVEYS_ALERT";
    public static String SOCIAL_MEETINGS_ALERT = "pl.bramevex.myconf.SOCIAL_MEETINGS_ALERT";
    public static String INTENT_GENERAL_INFO = "pl.bramevex.myconf.GENERAL_INFO";
    protected UpdateNotificationReceiver updateNotificationReceiver;
    protected String updateNotificationTitle;
    protected String updateNotificationMessage;
    private TabHost tabHost;
    /**
     * Static, so every instance shares it; it holds the last scanned text, read by
     * onActivityResult and onPrepareDialog.
     */
    public static String scannerResultString = "";
    private Crouton rateCrouton;
    public boolean closeApp = false;

    /**
     * The drawer toggle exists only after setupDrawerNavigation has succeeded, so on screens
     * without a drawer the sync call throws and the exception is swallowed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            mActionBarDrawerToggle.syncState();
        }catch(Exception e){}
    }

    /**
     * Forwards the configuration change to the toggle so the hamburger/up indicator stays
     * consistent; guarded for the same no-drawer case as onPostCreate.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            mActionBarDrawerToggle.onConfigurationChanged(newConfig);
        }catch(Exception e){}
    }

    /**
     * Builds the drawer from the layout ids drawer_layout, left_drawer and drawer_menu. It must
     * run after onCreate, because it reads showExhibitionTab, hasSurveys and hasSocials. It also
     * sets the action bar title and icon. Any failure is swallowed, leaving the drawer partly set
     * up.
     */
    public void setupDrawerNavigation(String title, int iconRes)
    {
        try {

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerListView = (ListView) findViewById(R.id.left_drawer);
            mDrawerMenu = (RelativeLayout) findViewById(R.id.drawer_menu);
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

            // Each entry carries its title, icon, target activity and an order number from 0 to 9;
            // the refresh handler later re-sorts by these entries' ordering. Example: with no
            // exhibitions, surveys present and socials absent, the list holds the seven fixed
            // items plus surveys (8 items).
            navigationDrawer = new ArrayList<NDItem>();
            navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_search), R.drawable.search, SearchSherlockFragmentActivity.class, 0));
            navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_agenda), R.drawable.agenda_toolbar_icon, AgendaSherlockFragmentActivity.class, 1));
            navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_venue), R.drawable.info_toolbar_icon, VenueSherlockFragmentActivity.class, 2));
            navigationDrawer.add(new NDItem(getString(R.string.agenda_tabs_view_button_inbox), R.drawable.survey_toolbar_icon, InboxSherlockFragmentActivity.class, 3));
            navigationDrawer.add(new NDItem(getString(R.string.agenda_tabs_view_button_speakers), R.drawable.presenters_toolbar_icon, SpeakersSherlockFragmentActivity.class, 4));
            navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_partners), R.drawable.sponsors_toolbar_icon, SponsorsSherlockFragmentActivity.class, 5));
            navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_news), R.drawable.news_toolbar_icon, NewsSherlockFragmentActivity.class, 6));

            if (showExhibitionTab)
            {
                navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_exhibition), R.drawable.exhibition_toolbar_icon, ExhibitionSherlockFragmentActivity.class, 7));
            }
            if(hasSurveys)
            {
                navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon, SurveysActivity.class, 8));
            }
            if(hasSocials)
            {
                navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_socials), R.drawable.survey_toolbar_icon, SocialsActivity.class, 9));
            }

            // The header reads the congress database under the congress read lock (see
            // getNDHeader).
            NDHeader header = getNDHeader();

            // The adapter is given the header separately, which puts the header at list row 0 and
            // every item one row lower than its index in navigationDrawer.
            ndAdapter = new NDAdapter(getLayoutInflater(),navigationDrawer, header);
            mDrawerListView.setAdapter(ndAdapter);

            mDrawerListView.setOnItemClickListener(new DrawerItemClickListener());
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
            // Enables the up/home button so that onOptionsItemSelected can pass its clicks to the
            // drawer toggle.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setIcon(iconRes);
            setTitle(title);
            // The drawerImageRes argument is accepted but the superclass constructor is called
            // only with the two accessibility strings.
            mActionBarDrawerToggle = new CroutonHiderActionBarDrawerToggle(
                    this,                  /* host Activity */
                    mDrawerLayout,         /* DrawerLayout object */
                    R.drawable.ic_drawer,
                    R.string.drawer_toggle_open,  /* "open drawer" description for accessibility */
                    R.string.drawer_toggle_close  /* "close drawer" description for accessibility */
            );
            // Registering the toggle as the drawer listener lets it animate the indicator and,
            // through CroutonHiderActionBarDrawerToggle, clear croutons on each drawer state
            // change.
            mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        }catch(Exception e)
        {
        }
    }
    /**
     * Loads the drawer header model for the current congress. The read lock of LockMultiton keyed
     * by the congress name is held for the whole time the database is open, so readers of the same
     * congress can proceed together.
     */
    private NDHeader getNDHeader()
    {
        //getting id for current congress
        Context ctx = getApplicationContext();
        int congressId = getCurrentCongress().getCongressObject().getLocalId();
        ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(getCurrentCongress().getCongressObject().getName()).readLock();
        readLock.lock();
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(this,getCurrentCongress().getCongressObject().getName());
        SQLiteDatabase db = dbHelper.openDatabase();
        NDHeader header =  NavigationDrawerProvider.getCongressModel(ctx,congressId,db);
        // The database is closed before the lock is released, keeping the open/close pair inside
        // the locked region.
        dbHelper.closeDatabase();
        readLock.unlock();
        return header;
    }
    /**
     * Turns a list row into either the congress description screen (row 0) or a drawer item;
     * exceptions are logged instead of propagated.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            try {
                // position 0 is the congress header
                if(position==0)
                {
                    Intent intentCongress = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                    intentCongress.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                    startActivity(intentCongress);
                }
                else
                {
                    // Subtracts one to skip the header row. Example: tapping row 3 selects
                    // navigationDrawer index 2, the venue entry.
                    selectItem(position-1);
                }
            }catch(Exception e)
            {
                Log.e(this.getClass().getCanonicalName(),e.getMessage());
            }
        }
    }
    /**
     * Marks the item, sets the action bar icon and title, and closes the drawer. A new activity is
     * started only when the target class differs from this activity's runtime class; in that case
     * the current one is finished, so drawer navigation replaces the screen instead of stacking
     * it.
     */
    private void selectItem(int position)
    {
        mDrawerListView.setItemChecked(position, true);
        getSupportActionBar().setIcon(navigationDrawer.get(position).getImageRes());
        setTitle(navigationDrawer.get(position).getTitle());

        mDrawerLayout.closeDrawer(mDrawerMenu);
        if(this.getClass()!=navigationDrawer.get(position).getActivity()) {
            Intent intent = new Intent(getApplicationContext(), navigationDrawer.get(position).getActivity());
            // Passes the drawer index to the started activity under listElemId.
            intent.putExtra("listElemId", position);
            // Suppresses the transition animation so the swap of activities looks like an in-place
            // change.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Only clicks the drawer toggle consumes return true. Every other item returns false, so
     * subclasses handle their own menu items. A missing toggle falls through to false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            if (mActionBarDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }
    /**
     * Adds a tab whose content is the given intent. The tag serves both as the spec tag and,
     * upper-cased, as the label text.
     */
    protected void setupTabIntent(Intent intent,String tag)
    {
        View tabview = createTabView(tabHost.getContext(), tag);
        TabHost.TabSpec setContent = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
        tabHost.addTab(setContent);
    }

    /**
     * Inflates the tab background layout and writes the upper-cased text into its tabsText view.
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.agenda_tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text.toUpperCase());
        return view;
    }
    /**
     * For the scanner-result dialog, shows either the parsed congress id, stand id and info from
     * the last scan, or the unsupported-QR message when getQR returns null.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        switch(id) {
            case DIALOG_SCANNER_RESULT:
                QRResult qrresult = getQR(scannerResultString);
                if (qrresult != null)
                    ((AlertDialog) dialog).setMessage(qrresult.congressId + " " + qrresult.standId + " " + qrresult.info);
                else
                    ((AlertDialog) dialog).setMessage(getString(R.string.qr_unsupported));
                break;
            default:
        }
    }

    /**
     * Asks an activity that handles the SCAN action to read a QR code; the reply arrives in
     * onActivityResult under SCANNER_RESULT. If the launch fails, the message is logged.
     */
    private Runnable runScanner = new Runnable()
    {
        public void run()
        {
            try
            {
                Intent intent = new Intent("pl.bramevex.myconf.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                startActivityForResult(intent, SCANNER_RESULT);
            }
            catch(Exception e)
            {
                Log.e("pl.bramevex.myconf.SCAN", e.getMessage());
            }
        }
    };
    /**
     * Runs off the UI thread via checkSocials. It stores whether social meetings are available
     * and, if they are, posts REFRESH_DRAWER so the drawer entry is added on the handler's thread.
     * It then posts the social notification.
     */
    private Runnable runSocials = new Runnable()
    {
        public void run()
        {
            boolean result = SocialSurveys.areAvailable(getApplicationContext(), getCurrentCongress().getCongressId());
            // A false result clears the flag, but REFRESH_DRAWER only adds entries, so an item
            // already in the drawer stays.
            hasSocials = result;
            if(result) {
                try {
                    Message m = Message.obtain(activityUIHandler, REFRESH_DRAWER);
                    m.sendToTarget();
                }
                catch(NullPointerException nue)
                {
                    Log.e(this.getClass().getSimpleName(),nue.getMessage());
                }
                SocialSurveys.notify(getApplicationContext(), mNM, getCurrentCongress().getCongressId());
            }
        }
    };
    /**
     * Same flow as runSocials, for surveys: it updates hasSurveys, posts REFRESH_DRAWER when they
     * are available, then notifies.
     */
    private Runnable runSurveys = new Runnable()
    {
        public void run()
        {
            boolean result = Surveys.areAvailable(getApplicationContext(), getCurrentCongress().getCongressId());
            hasSurveys = result;
            if(result) {
                try {
                    Message m = Message.obtain(activityUIHandler, REFRESH_DRAWER);
                    m.sendToTarget();
                }
                catch(NullPointerException nue)
                {
                    Log.e(this.getClass().getSimpleName(),nue.getMessage());
                }
                Surveys.notify(getApplicationContext(), mNM, getCurrentCongress().getCongressId());
            }
        }
    };
    /**
     * Runs the ratings check for the current congress on the thread started by checkRatings.
     */
    private Runnable runRatings = new Runnable()
    {
        public void run()
        {
            Ratings.checkRatings(getApplicationContext(), getCurrentCongress());
        }
    };

    /**
     * Resolves the congress on every call and returns a new CurrentCongress each time. The stored
     * id defaults to -1. The congress table is read once and cached in loadedCongresses. Example:
     * preferences hold 4 and the intent has no extra, so congress 4 is used; if the intent carries
     * 7, congress 7 is used.
     */
    @Override
    public CurrentCongress getCurrentCongress()
    {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("current_congress", Context.MODE_PRIVATE);
        int congId = -1;
        if(prefs!=null) {
            congId = prefs.getInt("congressId",-1);
        }
        if(loadedCongresses==null)
        {
            loadedCongresses = LocalSettings.readLoadedCongresses(getApplicationContext());
        }
        // an id passed in the intent takes precedence over the stored one
        int congressId = getIntent().getIntExtra(CURRENT_CONGRESS_ID_KEY,congId);
        // Hashtable lookup by the Integer id; the returned congress supplies both the id and the
        // object.
        AvailableCongresses ac = loadedCongresses.get(congressId);
        CurrentCongress currentCongress = new CurrentCongress();
        currentCongress.setCongressId(ac.getId());
        currentCongress.setCongressObject(ac);
        return currentCongress;
    }
    /**
     * Adds the stand to the current congress's planner. onActivityResult treats a false result as
     * "already added".
     */
    protected boolean addToPlanner(int standId)
    {
        boolean added = PlannerActivityProvider.addStandToPlanner(getCurrentCongress().getCongressId(),standId,getApplicationContext());

        return added;
    }
    /**
     * Extracts tagged fields from scanned text. congressId and standId must both be present as
     * digit runs, otherwise the result is null; info is optional and stays null if absent.
     * Example: "<congressId>12</congressId><standId>5</standId><info>Hall A</info>" gives 12, 5
     * and "Hall A".
     */
    public QRResult getQR(String inputText)
    {
        String inpStr = inputText;
        QRResult qrresult = new QRResult();

        // matches() must cover the whole input, hence the leading and trailing .*. DOTALL lets
        // them span line breaks. The greedy leading .* makes the last occurrence of a repeated tag
        // win.
        Pattern patternC = Pattern.compile(".*<congressId>([0-9]+)</congressId>.*", Pattern.DOTALL);
        Matcher matcherC = patternC.matcher(inpStr);

        if(matcherC.matches())
        {

            int startidx = matcherC.start(1);
            int endidx = matcherC.end(1);

            String congressIdQR = inpStr.substring(startidx, endidx);

            // A digit run too long for an int makes Integer.parseInt throw NumberFormatException,
            // which propagates to the caller.
            qrresult.congressId = Integer.parseInt(congressIdQR);

            Pattern patternS = Pattern.compile(".*<standId>([0-9]+)</standId>.*", Pattern.DOTALL);
            Matcher matcherS = patternS.matcher(inpStr);

            if(matcherS.matches())
            {

                startidx = matcherS.start(1);
                endidx = matcherS.end(1);

                String standIdQR = inpStr.substring(startidx, endidx);

                qrresult.standId = Integer.parseInt(standIdQR);
                // The greedy .+ runs to the last </info> in the text.
                Pattern patternI = Pattern.compile(".*<info>(.+)</info>.*", Pattern.DOTALL);
                Matcher matcherI = patternI.matcher(inpStr);
                if(matcherI.matches())
                {
                    startidx = matcherI.start(1);
                    endidx = matcherI.end(1);

                    String infoQR = inpStr.substring(startidx, endidx);

                    qrresult.info = infoQR;
                }
            }
            else
                qrresult = null;
        }
        else
            qrresult = null;

        return qrresult;
    }
    /**
     * Sets the status bar colour, registers the broadcast receiver, and reads the congress flags
     * that setupDrawerNavigation depends on. Subclasses therefore have to call it before building
     * the drawer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from API 21, so older devices keep the default bar.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));
        }
        actionBar = getSupportActionBar();
        Context ctx = getApplicationContext();
        PackageManager pm = ctx.getPackageManager();
        // The receiver gets the runtime subclass so it can avoid redirecting to the screen already
        // shown.
        updateNotificationReceiver = new UpdateNotificationReceiver(this.getClass());
        // One receiver is registered under four filters; the single unregisterReceiver call in
        // onDestroy removes all of them.
        registerReceiver(updateNotificationReceiver, new IntentFilter(UPDATE_NOTIFICATION));
        registerReceiver(updateNotificationReceiver, new IntentFilter(SURVEYS_ALERT));
        registerReceiver(updateNotificationReceiver, new IntentFilter(SOCIAL_MEETINGS_ALERT));
        registerReceiver(updateNotificationReceiver, new IntentFilter(INTENT_GENERAL_INFO));

        updateNotificationTitle = getString(R.string.update_notification_title);
        updateNotificationMessage = getString(R.string.update_notification_message);

        mNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The exhibition check runs with the database opened under the congress read lock,
        // released after closing, as in getNDHeader.
        ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(getCurrentCongress().getCongressObject().getName()).readLock();
        readLock.lock();
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,getCurrentCongress().getCongressObject().getName());
        SQLiteDatabase db = dbHelper.openDatabase();
        showExhibitionTab = ExhibitionActivityProvider.haveExhibitions(ctx, getCurrentCongress().getCongressObject().getLocalId(), db);
        // hasRearCamera is derived from the camera system feature.
        hasRearCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        int congressId =getCurrentCongress().getCongressId();
        // Initial survey and social flags come from local data only; checkSurveys and checkSocials
        // may set them again later.
        hasSurveys = Surveys.areLocallyAvailable(getApplicationContext(), congressId);
        hasSocials = SocialSurveys.areLocallyAvailable(getApplicationContext(), congressId);

        dbHelper.closeDatabase();
        readLock.unlock();
    }
    /**
     * Collections.binarySearch gives a correct answer only if navigationDrawer is sorted by
     * NDItem's ordering; the refresh handler sorts after every insertion to keep that so.
     */
    public boolean isCurrentlyAddedToDrawer(NDItem nditem)
    {
        int index = Collections.binarySearch(navigationDrawer,nditem);
        return index>=0;
    }
    /**
     * Handles three chains. A QR scan leads to the stand view. A stand confirmed there is added to
     * the planner. An accepted update question starts the download. Each branch checks its own
     * request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == SCANNER_RESULT)
        {
            if (resultCode == RESULT_OK)
            {
                // SCAN_RESULT is stored in the shared static before parsing, so a later
                // onPrepareDialog sees the same text.
                String contents = intent.getStringExtra("SCAN_RESULT");
                scannerResultString = contents;
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                QRResult qrresult = getQR(scannerResultString);

                // Only a QR with both ids opens the stand view. Anything else shows the
                // unsupported toast.
                if(qrresult!=null) {
                    Intent intentBarcode = new Intent(getApplicationContext(), BarcodeResultView.class);
                    intentBarcode.putExtra("stand_id", qrresult.standId);
                    intentBarcode.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                    startActivityForResult(intentBarcode, BARCODE_RESULT);
                }
                else
                    Toast.makeText(this, getString(R.string.qr_unsupported), Toast.LENGTH_SHORT).show();
            }
            else if (resultCode == RESULT_CANCELED)
            {
                Log.i(AgendaSherlockFragmentActivity.class.getSimpleName(), "Handle cancel");
            }
        }
        if (requestCode == BARCODE_RESULT)
        {
            if (resultCode == RESULT_OK)
            {
                // -1 is the default for a missing extra, and that case is skipped.
                int standToAdd = intent.getIntExtra("stand_id",-1);
                if(standToAdd!=-1)
                {
                    if(addToPlanner(standToAdd))
                        Toast.makeText(this, getString(R.string.barcode_added), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(this, getString(R.string.barcode_already_added), Toast.LENGTH_SHORT).show();
                }
            }
        }
        if (requestCode == UPDATE_QUESTION_RESULT)
        {
            if (resultCode == RESULT_OK)
            {
                Delta3UpdateDownloader delta3UpdateDownloader = getDelta3UpdateDownloader();
                try {
                    // The download reports back through autoUpdateOnFinishListener; a
                    // Delta3Exception is turned into the download-error message instead of a
                    // crash.
                    delta3UpdateDownloader.updateCongressToLastVersion(getApplicationContext(), null, autoUpdateOnFinishListener, null);
                } catch (Delta3UpdateDownloaderInterface.Delta3Exception e) {
                    e.printStackTrace();
                    Message dbmsg = activityUIHandler.obtainMessage();
                    dbmsg.what = UPDATE_DOWNLOAD_ERROR_HANDLER;
                    activityUIHandler.sendMessage(dbmsg);
                }
            }
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    /**
     * Clears pending croutons and the receiver registration before the activity goes away; the
     * null check covers an onCreate that never reached registration.
     */
    @Override
    protected void onDestroy() {

        Crouton.clearCroutonsForActivity(this);
        if(updateNotificationReceiver!=null)
            unregisterReceiver(updateNotificationReceiver);
        super.onDestroy();
    }

    /**
     * Builds a downloader for the current congress that uses the server list from the
     * delta3_servers resource array.
     */
    protected Delta3UpdateDownloader getDelta3UpdateDownloader() {
        String[] servers = getApplicationContext().getResources().getStringArray(R.array.delta3_servers);
        Delta3UpdateDownloader delta3UpdateDownloader = new Delta3UpdateDownloader(getCurrentCongress().getCongressObject(), servers);
        return delta3UpdateDownloader;
    }

    /**
     * Converts the download outcome into handler messages: a finished download leads to
     * UPDATE_DOWNLOADED, and a cancel leads to the download-error toast.
     */
    private UpdateCongressAT.OnFinishListener autoUpdateOnFinishListener = new UpdateCongressAT.OnFinishListener() {
        @Override
        public void onFinish(boolean b, Date date, AvailableCongresses ac) {
            Message dbmsg = activityUIHandler.obtainMessage();
            dbmsg.what = UPDATE_DOWNLOADED;
            activityUIHandler.sendMessage(dbmsg);

        }

        @Override
        public void onCancel() {
            Message dbmsg = activityUIHandler.obtainMessage();
            dbmsg.what = UPDATE_DOWNLOAD_ERROR_HANDLER;
            activityUIHandler.sendMessage(dbmsg);
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so every case may touch views and start activities.
     */
    @SuppressLint("HandlerLeak")
    protected Handler activityUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Reached when the check listener reports an available update; it starts the
                // download right away with the same error handling as onActivityResult.
                case UPDATE_SIZE_HANDLER:
                    Delta3UpdateDownloader delta3UpdateDownloader = getDelta3UpdateDownloader();
                    try
                    {
                        delta3UpdateDownloader.updateCongressToLastVersion(getApplicationContext(), null, autoUpdateOnFinishListener, null);
                    } catch (Delta3UpdateDownloaderInterface.Delta3Exception e) {
                        e.printStackTrace();
                        Message dbmsg = activityUIHandler.obtainMessage();
                        dbmsg.what = UPDATE_DOWNLOAD_ERROR_HANDLER;
                        activityUIHandler.sendMessage(dbmsg);
                    }
                    break;
                case UPDATE_NEWEST_HANDLER:
                    Toast.makeText(getApplicationContext(), getString(R.string.update_got_newest), Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_ERROR_HANDLER:
                    Toast.makeText(getApplicationContext(), getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_DOWNLOAD_ERROR_HANDLER:
                    Toast.makeText(getApplicationContext(),getString(R.string.update_error),Toast.LENGTH_SHORT).show();
                    break;
                // A completed download and an auto-reload follow the same path: they show the
                // progress screen and apply the downloaded changes to the congress database in
                // MakeChangesOnDBAT, which is given this handler.
                case UPDATE_DOWNLOADED:
                case UPDATE_AUTO_RELOAD_UPDATES:
                    Intent intent = new Intent(getApplicationContext(),MyProgressDialog.class);
                    intent.putExtra("message", getString(R.string.congress_updating_db));
                    startActivity(intent);
                    new MakeChangesOnDBAT(getCurrentCongress().getCongressObject().getName(),activityUIHandler,getApplicationContext()).execute();
                    break;
                // After the changes are applied, the static update flags on the fragments are
                // raised so each one reloads its data. The dismiss_my_dialog broadcast then closes
                // the progress screen.
                case UPDATE_SQL_STATEMENTS_OK_HANDLER:
                    Context ctxTMP = getApplicationContext();
                    SponsorsFragment.update = true;
                    NewsFragment.update = true;
                    VenueInfoFragment.update = true;
                    VenueOthersFragment.update = true;
                    HotelsListFragment.update = true;
                    ExhibitionsInfoFragment.update = true;
                    AgendaDaysPagerFragment.update = true;
                    SpeakersListFragment.update = true;
                    Intent dismisDialog1 = new Intent();
                    dismisDialog1.setAction("dismiss_my_dialog");
                    sendBroadcast(dismisDialog1);
                    Toast.makeText(ctxTMP, getString(R.string.update_downloaded), Toast.LENGTH_SHORT).show();
                    break;
                // On failure the progress screen is still dismissed, without a toast.
                case UPDATE_SQL_STATEMENTS_ERROR_HANDLER:
                    Intent dismisDialog2 = new Intent();
                    dismisDialog2.setAction("dismiss_my_dialog");
                    sendBroadcast(dismisDialog2);
                    break;
                // A wrong id is ignored here.
                case UPDATE_WRONG_ID:
                    break;
                case UPDATE_SERVER_BUSY:
                    Toast.makeText(getApplicationContext(), getString(R.string.update_busy_server), Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_NO_INTERNET_CONN:
                    Toast.makeText(getApplicationContext(), getString(R.string.update_no_internet_conn), Toast.LENGTH_SHORT).show();
                    break;
                // The notification is posted only while finished is false and visible is true.
                case UPDATE_AUTO_SHOW_UPDATE_NOTIFICATION:

                    if(!finished && visible)
                        BackgroundUpdate.showNotification(updateNotificationMessage, updateNotificationTitle, updateNotificationMessage,
                                R.drawable.icon, SherlockFragmentActivityMy.class, UPDATE_AUTO_SHOW_UPDATE_NOTIFICATION,
                                getApplicationContext(), mNM,UPDATE_NOTIFICATION,null,null,null,null);
                    break;
                // Adds the surveys and socials entries when their flags are set and they are not
                // yet listed. It re-sorts after each insertion so that positions follow the
                // entries' ordering and binarySearch stays valid. A null adapter means the drawer
                // was never built, so nothing happens.
                case REFRESH_DRAWER:
                    if(ndAdapter!=null) {
                        if (hasSurveys)
                        {
                            NDItem surveys = new NDItem(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon, SurveysActivity.class, 8);
                            if(!isCurrentlyAddedToDrawer(surveys)) {
                                navigationDrawer.add(surveys);
                                Collections.sort(navigationDrawer);
                                ndAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    if(ndAdapter!=null) {
                        if(hasSocials)
                        {
                            NDItem socials = new NDItem(getString(R.string.main_app_tabs_view_button_socials), R.drawable.survey_toolbar_icon, SocialsActivity.class, 9);
                            if(!isCurrentlyAddedToDrawer(socials)) {
                                navigationDrawer.add(socials);
                                Collections.sort(navigationDrawer);
                                ndAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

            }
        }

    };

    /**
     * Reacts to the four registered actions. An update notification starts the update check. Each
     * of the other three replaces the current screen with the surveys, socials or inbox screen,
     * unless that screen is already the one shown.
     */
    private class UpdateNotificationReceiver extends BroadcastReceiver {

        private Class derivedClass;

        public UpdateNotificationReceiver(Class derivedClass)
        {
            this.derivedClass = derivedClass;
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null)
            {
                // goGetUpdate starts the availability check; the result comes back through
                // checkUpdateOnCheckListener.
                if (action.equals(UPDATE_NOTIFICATION))
                {

                	goGetUpdate();
                }
                else if (action.equals(SURVEYS_ALERT))
                {
                    // derivedClass is the runtime class captured in onCreate; comparing it
                    // prevents the screen from restarting itself.
                    if(!derivedClass.equals(SurveysActivity.class))
                    {
                        Intent activityIntent = new Intent(getApplicationContext(), SurveysActivity.class);
                        // The notifiedList from the broadcast is forwarded unchanged, together
                        // with the current congress id.
                        activityIntent.putParcelableArrayListExtra("notifiedList", intent.getParcelableArrayListExtra("notifiedList"));
                        activityIntent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(activityIntent);
                        finish();
                    }
                }
                else if (action.equals(SOCIAL_MEETINGS_ALERT))
                {
                    if(!derivedClass.equals(SocialsActivity.class))
                    {
                        Intent activityIntent = new Intent(getApplicationContext(), SocialsActivity.class);
                        activityIntent.putParcelableArrayListExtra("notifiedList", intent.getParcelableArrayListExtra("notifiedList"));
                        activityIntent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(activityIntent);
                        finish();
                    }
                }
                else if (action.equals(INTENT_GENERAL_INFO))
                {
                    // A tapped push message opens the inbox.
                    if(!derivedClass.equals(InboxSherlockFragmentActivity.class))
                    {
                        Intent activityIntent = new Intent(getApplicationContext(), InboxSherlockFragmentActivity.class);
                        activityIntent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(activityIntent);
                        finish();
                    }
                }
            }
        }
    }
    /**
     * Each call starts a new thread running the matching Runnable; there is no limit on concurrent
     * runs.
     */
    protected void startScanner()
    {
        new Thread(runScanner).start();
    }
    protected void checkSurveys()
    {
        new Thread(runSurveys).start();
    }
    protected void checkSocials()
    {
        new Thread(runSocials).start();
    }
    protected void checkRatings()
    {
        new Thread(runRatings).start();
    }
    /**
     * List adapter for AbMenu rows that reuses row views through ViewHolder tags. The item with id
     * 7 is drawn highlighted, with an active blue background and white text.
     */
    public class AbMenuAdapter extends BaseAdapter{
        ArrayList<AbMenu> data = null;
        LayoutInflater inflater;
        Context context;
        int layoutResourceId;
        public AbMenuAdapter(Context ctx,int textViewResourceId,ArrayList<AbMenu> data){
            this.data=data;
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            context=ctx;
            layoutResourceId=textViewResourceId;
        }
        public View getView(int position, View convertView, ViewGroup parent) {

            View v=convertView;
            ViewHolder holder = null;
            // A recycled convertView already carries its holder, so the view lookups are done once
            // per inflated row.
            if(v==null){

                v=inflater.inflate(R.layout.row_menu, null);
                holder = new ViewHolder();
                holder.username = (RobotoBoldTextView)v.findViewById(R.id.list_nav_title);
                holder.image = (ImageView)v.findViewById(R.id.list_nav_avatar);
                v.setTag(holder);
            }
            else
                holder = (ViewHolder) v.getTag();

            AbMenu item = data.get(position);
            if(item.id==7)
            {
                v.setBackgroundColor(context.getResources().getColor(R.color.tab_bg_blue_active));
                holder.username.setTextColor(context.getResources().getColor(R.color.white));
            }
            else
            {
                v.setBackgroundColor(context.getResources().getColor(R.color.new_event_session_background));
                holder.username.setTextColor(context.getResources().getColor(R.color.black));
            }

            if(item!=null){
                holder.username.setText(item.title);

                holder.image.setImageResource(item.icon);
                holder.id=item.id;
            }
            return v;
        }
        public int getCount()
        {
            return data.size();
        }

        public Object getItem(int position)
        {
            return data.get(position);
        }

        /**
         * The row id is the AbMenu id, not the list position.
         */
        public long getItemId(int position)
        {
            return data.get(position).id;
        }

    }

    /**
     * Caches the title and icon views of one row, plus the id of the item bound to it.
     */
    public static class ViewHolder{
        public TextView username;
        public ImageView image;
        public int id;
    }
    public class AbMenu{
        public String title;
        public int icon;
        public int id;
        public Class activity;
        public AbMenu(){}

        /**
         * The title is stored upper-cased using the default locale.
         */
        public AbMenu(int icon,String title,int id,Class activity)
        {
            this.icon=icon;
            this.title=title.toUpperCase();
            this.id=id;
            this.activity=activity;
        }
    }
    /**
     * Fields parsed from a scanned QR by getQR; info is null when the tag is missing.
     */
    public class QRResult
    {
        public int congressId;
        public int standId;
        public String info;
    }
    /**
     * Drawer toggle that clears the activity's croutons whenever the drawer changes state, so
     * pop-up messages don't stay over an opening or closing drawer.
     */
    public static class CroutonHiderActionBarDrawerToggle extends ActionBarDrawerToggle
    {
        Activity mActivity;
        public CroutonHiderActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
            mActivity = activity;
        }

        @Override
        public void onDrawerStateChanged(int newState)
        {
            if(mActivity!=null){
                Crouton.clearCroutonsForActivity(mActivity);
            }
        }
    }

    /**
     * Cache of congresses keyed by id, filled on the first getCurrentCongress call.
     */
    Hashtable<Integer, AvailableCongresses> loadedCongresses;
    /**
     * Maps the availability check to a handler message. An available update starts the download,
     * a check that got no version reports an error, otherwise the user is told they already have
     * the newest data.
     */
    private CheckUpdateAT.OnCheckListener checkUpdateOnCheckListener = new CheckUpdateAT.OnCheckListener() {
        @Override
        public void onCheck(CheckUpdateAT.UpdateResult updateResult) {
            Message dbmsg = activityUIHandler.obtainMessage();
            if(updateResult.isAvailable())
            {
                dbmsg.what = UPDATE_SIZE_HANDLER;
            }
            else if(updateResult.getCurrentVersion()==null)
            {
                // the version check failed in the background
                dbmsg.what = UPDATE_ERROR_HANDLER;
            }
            else
            {
                dbmsg.what = UPDATE_NEWEST_HANDLER;
            }
            activityUIHandler.sendMessage(dbmsg);
        }
    };
    /**
     * Starts the availability check for the current congress. The listener then drives the rest of
     * the update through handler messages. A version error goes straight to the update-error
     * toast.
     */
    protected void goGetUpdate()
    {
        Delta3UpdateDownloader delta3UpdateDownloader = getDelta3UpdateDownloader();
        try {
            delta3UpdateDownloader.isUpdateAvailable(getApplicationContext(), checkUpdateOnCheckListener);
        } catch (Delta3UpdateDownloaderInterface.Delta3VersionException e) {
            e.printStackTrace();
            Message dbmsg = activityUIHandler.obtainMessage();
            dbmsg.what = UPDATE_ERROR_HANDLER;
            activityUIHandler.sendMessage(dbmsg);
        }

    }
}
