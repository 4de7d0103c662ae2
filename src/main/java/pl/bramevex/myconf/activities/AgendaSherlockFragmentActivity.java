/*
 * Runs the conference agenda screen in one of two layouts, chosen by whether the
 * agenda_my_agenda_fragment container exists. Without that container, three action-bar tabs share
 * android.R.id.tabcontent, and each tab keeps its own stack of fragment tags in backStacks. The
 * tab listener, switchFragment, the back key and state saving all read and change those stacks.
 * With the container, the three fragments sit side by side, backStacks stays null and navigation
 * uses the FragmentManager back stack instead. onCreate also starts data migration tasks, survey
 * and rating checks, an optional B2MATCH login or sync, and a self-repeating handler loop that may
 * upload logs and fetch a congress update.
 */
package pl.bramevex.myconf.activities;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.b2match.B2MatchUpdateAsyncTask;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.fragments.AgendaDaysPagerFragment;
import pl.bramevex.myconf.fragments.ChatFragment;
import pl.bramevex.myconf.fragments.CurrentFragment;
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.MyAgendaPagerFragment;
import pl.bramevex.myconf.fragments.dialogs.ChatAccountDialogFragment;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.ratings.Ratings;
import pl.bramevex.myconf.stats.SynchronizeLogsTask;
import pl.bramevex.myconf.surveys.Surveys;
import pl.bramevex.myconf.update.BackgroundUpdate;
import pl.bramevex.myconf.update.CheckUpdateAT;
import pl.bramevex.myconf.update.Delta3UpdateDownloader;
import pl.bramevex.myconf.update.Delta3UpdateDownloaderInterface;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.update.UpdateCongressAT;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Acts as the FragmentSwitcher for its child fragments, so their navigation requests come back
 * here. It also receives the chosen chat nickname from ChatAccountDialogFragment and opens the
 * chat with it.
 */
public class AgendaSherlockFragmentActivity extends SherlockFragmentActivityMy implements FragmentSwitcher,
                                                                                          ChatAccountDialogFragment.EditChatNicknameDialogListener {

	public ActionBar                    actionBar;
	
    /**
     * Each value is set as the tag of one ActionBar.Tab and is used as the key into backStacks.
     * The tabs are added in this order, so DAYS has navigation index 0.
     */
    enum TabType{DAYS,ONGOING,MYAGENDA}
    
    /**
     * Per tab, the UUID tags of fragments added to tabcontent, bottom to top; the top tag is the
     * fragment currently shown. Null in the side-by-side layout, which is how the other methods
     * tell the two layouts apart.
     */
    private HashMap<TabType, Stack<String>> backStacks;
    private SherlockFragmentActionTab sf;
    /**
     * Used as the prefix of the debug log tags written by the two compat tasks.
     */
    private final String TAG = "AgendaSherlockFragmentActivity";
    
    public int pos = 0;

    /**
     * First posted from onCreate, then reposts itself every 600000 ms (10 * 60 * 1000) until
     * finished is set. onDestroy also removes it from the handler. Log sync runs only when the
     * congress's getAndP map has "stats" mapped to "on".
     */
    protected Runnable autoUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!finished) {
                Context appCtx = getApplicationContext();

                AvailableCongresses availableCongresses = getCurrentCongress()
                        .getCongressObject();

                // getAndP may return null or lack the key, so both are checked before get and
                // equals.
                if (availableCongresses.getAndP() != null
                        && availableCongresses.getAndP().containsKey("stats")
                        && availableCongresses.getAndP().get("stats").equals(
                                "on") ) {
                    new SynchronizeLogsTask(appCtx).execute(availableCongresses.getName());
                }

                // The preference is read on every run, so turning auto-update on or off takes
                // effect at the next ten-minute tick.
                boolean doAutoUpdate = Preferences.getAutoUpdatePrefs(appCtx);
                /**
                 * Do the auto-update
                 */
                if (doAutoUpdate) {
                    doAutoUpdate();
                }

                /**
                 * Repeat every 10 min
                 */
                autoUpdateHandler.postDelayed(this, 10 * 60 * 1000);

            }
        }
    };

    /**
     * Built during field initialisation with no Looper argument, so it binds to the thread that
     * constructs the activity, and the runnable runs there.
     */
    protected Handler autoUpdateHandler = new Handler();

    /**
     * Passed to isUpdateAvailable by doAutoUpdate. When an update is found and
     * BackgroundUpdate.startDownloading returns true, it starts a full update that reports to
     * autoUpdateOnFinishListener. A Delta3Exception from starting that update is caught and
     * dropped, so no finish message follows in that case.
     */
    private CheckUpdateAT.OnCheckListener autoUpdateOnCheckListener = new CheckUpdateAT.OnCheckListener() {
        @Override
        public void onCheck(CheckUpdateAT.UpdateResult updateResult) {
            /**
             * If update available start downloading automatically
             */
            if (updateResult.isAvailable()) {
                if (BackgroundUpdate
                        .startDownloading(getApplicationContext())) {
                    // Only the finish listener is supplied; the second and fourth arguments are
                    // passed as null.
                    Delta3UpdateDownloader delta3UpdateDownloader = getDelta3UpdateDownloader();
                    try {
                        delta3UpdateDownloader
                                .updateCongressToLastVersion(
                                        AgendaSherlockFragmentActivity.this.getApplicationContext(),
                                        null,
                                        autoUpdateOnFinishListener,
                                        null
                                        );
                    } catch (Delta3UpdateDownloaderInterface.Delta3Exception e) {
                    }
                } else {
                    /**
                     * Downloading is already in progress
                     */
                    Message msg = activityUIHandler.obtainMessage();
                    // This message carries only the literal code 10 and no payload;
                    // activityUIHandler decides what to do with it.
                    Message dbmsg = activityUIHandler.obtainMessage();
                    dbmsg.what = 10;
                    activityUIHandler.sendMessage(dbmsg);
                }
            }
        }
    };

    /**
     * Posts UPDATE_AUTO_RELOAD_UPDATES whether or not anything was updated. A cancelled update
     * posts nothing.
     */
    private UpdateCongressAT.OnFinishListener autoUpdateOnFinishListener = new UpdateCongressAT.OnFinishListener() {
        @Override
        public void onFinish(boolean updated, Date congDate, AvailableCongresses ac) {
            // The updated, congDate and ac arguments are ignored; the handler receives only the
            // message code.
            Message dbmsg = activityUIHandler.obtainMessage();
            dbmsg.what = UPDATE_AUTO_RELOAD_UPDATES;
            activityUIHandler.sendMessage(dbmsg);
        }

        @Override
        public void onCancel() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.agenda_fragment_view);
        // The action bar is fetched before the drawer setup, and only the tab branch uses it.
        final ActionBar bar = getSupportActionBar();
        super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_agenda),R.drawable.agenda_toolbar_icon);
        // Used only to ask whether surveys and ratings are due for this congress.
        final int congressId = getCurrentCongress().getCongressId();

        // check if there are stands from previous planner versions
        new MyAgendaCompat().execute();
        // execute() queues both tasks on AsyncTask's default executor, so their work happens off
        // the UI thread after onCreate returns.
        new VisitedStandsCompat().execute();

        // Socials and surveys share the survey timer, while ratings are gated by their own timer.
        if (Surveys.isTimeToUpdateSurveys(getApplicationContext(), congressId)) {
            checkSocials();
            checkSurveys();
        }
        if (Ratings.isTimeToUpdateRatings(getApplicationContext(), congressId)) {
                checkRatings();
        }
        // The presence of this container picks the layout: null means the single-pane tab layout,
        // otherwise the side-by-side layout.
        FrameLayout flagment = (FrameLayout) findViewById(R.id.agenda_my_agenda_fragment);
        if (flagment == null) {
            bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Stacks come back from the Bundle as lists in bottom-to-top order, and addAll keeps
            // that order. Without a "stacks" entry, empty stacks are created as on a fresh start.
            if (savedInstanceState != null && savedInstanceState.getSerializable("stacks") != null) {
                // The cast is unchecked; it relies on onSaveInstanceState having stored a map of
                // TabType to string collections under "stacks".
                HashMap<TabType, ArrayList<String>> tempBackStacks = (HashMap<TabType, ArrayList<String>>) savedInstanceState.getSerializable("stacks");
                if(tempBackStacks != null){
                    backStacks = new HashMap<TabType, Stack<String>>();
                    for(TabType tt : tempBackStacks.keySet()){
                        Stack<String> currentStact = new Stack<String>();
                        currentStact.addAll(tempBackStacks.get(tt));
                        backStacks.put(tt, currentStact);
                    }
                }
                
            } else {
                backStacks = new HashMap<TabType, Stack<String>>();

                /**
                 * Adding backstacks for each tab
                 */
                backStacks.put(TabType.DAYS, new Stack<String>());
                backStacks.put(TabType.ONGOING, new Stack<String>());
                backStacks.put(TabType.MYAGENDA, new Stack<String>());
            }
            
            // Each tag is a TabType, and MyTabListener and onKeyDown use it to find the tab's
            // stack. Adding the first tab to a tab-mode ActionBar selects it, so onTabSelected
            // runs for DAYS during onCreate.
            ActionBar.Tab tab1 = bar.newTab().setTag(TabType.DAYS);
            ActionBar.Tab tab2 = bar.newTab().setTag(TabType.ONGOING);
            ActionBar.Tab tab3 = bar.newTab().setTag(TabType.MYAGENDA);
            tab1.setText(getString(R.string.agenda_tabs_view_button_days));
            tab2.setText(getString(R.string.agenda_tabs_view_button_current));
            tab3.setText(getString(R.string.agenda_tabs_view_button_myagenda));
            tab1.setTabListener(new MyTabListener());
            tab2.setTabListener(new MyTabListener());
            tab3.setTabListener(new MyTabListener());
            bar.addTab(tab1);
            bar.addTab(tab2);
            bar.addTab(tab3);

        } else {
            // Side-by-side layout: each fragment replaces its own container in a separate
            // transaction, and backStacks is left null.
            AgendaDaysPagerFragment agendaDaysFragement = new AgendaDaysPagerFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.agenda_days_fragment, agendaDaysFragement)
                    .commit();

            CurrentFragment currentFragment = new CurrentFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.agenda_current_fragment, currentFragment)
                    .commit();

            MyAgendaPagerFragment myAgendaFragment = new MyAgendaPagerFragment();
            
            getSupportFragmentManager().beginTransaction().replace(R.id.agenda_my_agenda_fragment,myAgendaFragment).commit();
            // Runs the three committed replaces at once, so the fragments exist before onCreate
            // continues.
            getSupportFragmentManager().executePendingTransactions();
        }

        // Set auto update start
        autoUpdateHandler.post(autoUpdateRunnable);

        /**
         * B2MATCH
         */
        // get congress object
        AvailableCongresses availableCongresses = getCurrentCongress().getCongressObject();
        // B2MATCH is enabled only when the getAndP map holds the exact string "true" for
        // "b2match".
        if (availableCongresses.getAndP() != null && availableCongresses.getAndP().containsKey("b2match") && availableCongresses.getAndP().get("b2match").equals("true")) {
            // if account didn't has been configured, start login dialog for B2MATCH
            if(!LocalSettings.isB2matchAccountConfigured(getApplicationContext(),availableCongresses.getName())) {
                // With no stored account for this congress name, a login dialog activity opens;
                // otherwise a sync task runs in the background.
                Intent intent = new Intent(getApplicationContext(), B2MatchAccountDialog.class);
                intent.putExtra("cName",  availableCongresses.getName());
                intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intent);
            }
            // try to synchronize with b2match server
            else{
                new B2MatchUpdateAsyncTask(getCurrentCongress(),
                                           availableCongresses.getName(),
                                           getApplicationContext()
                                          ).execute();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing closeApp means a single back press made before leaving the screen no longer
        // counts toward exiting after returning.
        visible = true;
        closeApp = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    /**
     * Runs after onCreate has added the tabs, so the saved index, 0 by default, can be selected.
     * It does nothing in the side-by-side layout.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (backStacks != null) {
            // Re-selecting only when the index differs avoids a reselect event on the tab that is
            // already selected.
            int saved = savedInstanceState.getInt("tab", 0);
            if (saved != getSupportActionBar()
                    .getSelectedNavigationIndex()) {
                getSupportActionBar().setSelectedNavigationItem(saved);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map can be stored as Serializable because TabType, Stack and String are all
        // serializable.
        if (backStacks != null) {
            outState.putInt("tab", getSupportActionBar()
                    .getSelectedNavigationIndex());
            outState.putSerializable("stacks", backStacks);
        }
    }
    
    @Override
    protected void onDestroy() {
        // Logged at error level only as a lifecycle trace.
        Log.e(AgendaSherlockFragmentActivity.class.getName(), ": onDestroy");
        // Drops any queued run of the update loop so it cannot fire after the activity is gone.
        autoUpdateHandler.removeCallbacks(autoUpdateRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.main_app_menu, menu);
        return true;
    }

    /**
     * Always returns true, whatever the superclass returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
        case R.id.menuCheckUpdate:
            Toast.makeText(getApplicationContext(),
                    getString(R.string.update_checking_updates),
                    Toast.LENGTH_SHORT).show();
            // A manual update check also refreshes surveys, whether or not their timer is due.
            goGetUpdate();
            checkSurveys();
            break;
        case R.id.menuCongressInfo:
            Intent intentCongress = new Intent(getApplicationContext(),
                    CongressDescriptionListView.class);
            intentCongress.putExtra(
                    SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,
                    getCurrentCongress().getCongressId());
            startActivity(intentCongress);
            break;
        case R.id.menuSettings:
            Intent intentPreferences = new Intent(getApplicationContext(),
                    Preferences.class);
            intentPreferences.putExtra(
                    SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,
                    getCurrentCongress().getCongressId());
            startActivity(intentPreferences);
            break;
        // Opens CongressManagerActivity and closes this screen. Setting finished stops the update
        // loop, and mNM.cancelAll runs before finish.
        case R.id.menuHelp:
            Intent intent2 = new Intent(getApplicationContext(),
                    CongressManagerActivity.class);
            startActivity(intent2);
            finished = true;
            mNM.cancelAll();
            finish();
            break;
        // menuAbout has no break and falls into default, which only breaks.
        case R.id.menuAbout:
            Intent intentAboutView = new Intent(getApplicationContext(),AboutView.class);
            startActivity(intentAboutView); 
        default:
            break;
        }
        return true;

    }
    
    
    /**
     * Back is handled in order: close an open drawer, then let the superclass pop any
     * FragmentManager back stack entry, then pop the current tab's own stack. It exits only when
     * none of these has anything to undo.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mDrawerLayout != null && mDrawerMenu != null & mDrawerLayout.isDrawerOpen(mDrawerMenu)){
                mDrawerLayout.closeDrawer(mDrawerMenu);
                return true;
            }
            // Entries here come from addToBackStack in switchFragment, and the default back
            // handling pops them.
            if(getSupportFragmentManager().getBackStackEntryCount() != 0){
                return super.onKeyDown(keyCode, event);
            }
            if (backStacks != null) {
                ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
                Stack<String> backStack = backStacks.get(tab.getTag());
                // A stack of zero or one tags means only the tab's root is showing. The first
                // press sets closeApp and shows a toast, and a second press finishes. closeApp is
                // cleared on resume, on tab select or reselect, and in switchFragment.
                if (backStack.size() < 2) {
                    if (closeApp) {
                        finished = true;
                        mNM.cancelAll();
                        finish();
                    } else {
                        closeApp = true;
                        Toast.makeText(this, R.string.press_back_again_to_exit,
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }

                // Example: for a stack of [root, detail], "detail" is popped and removed, then
                // showFragment re-attaches "root", which addFragment(Fragment) had detached.
                String tag = backStack.pop();
                FragmentTransaction ft = getSupportFragmentManager()
                        .beginTransaction();
                Fragment fragment = getSupportFragmentManager()
                        .findFragmentByTag(tag);
                if (fragment != null) {
                    ft.remove(fragment);
                }

                showFragment(backStack, ft);

                ft.commit();

                return true;
            } else {
                if (closeApp) {
                    finished = true;
                    mNM.cancelAll();
                    finish();
                } else {
                    closeApp = true;
                    Toast.makeText(this, R.string.press_back_again_to_exit,
                            Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    
    /**
     * The ActionBar supplies each FragmentTransaction and commits it after the callback returns,
     * so the methods here only queue operations on ft.
     */
    private class MyTabListener implements ActionBar.TabListener {

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

            closeApp = false;
            if (sf != null) {
                sf.setBlockDatabase(true);
            }
            Stack<String> backStack = backStacks.get(tab.getTag());
            // An empty stack means the tab has no fragments yet, so its root fragment is built by
            // class name. A non-empty stack, as after a restore, has its top fragment re-attached
            // instead.
            if (backStack.isEmpty()) {
                Fragment fragment;
                switch ((TabType)tab.getTag()) {
                case DAYS:
                    fragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this,
                            AgendaDaysPagerFragment.class.getName());
                    break;
                case ONGOING:
                    fragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this,
                            CurrentFragment.class.getName());
                    break;
                case MYAGENDA:
                    fragment = Fragment.instantiate(AgendaSherlockFragmentActivity.this,
                            MyAgendaPagerFragment.class.getName());
                    break;
                default:
                    throw new IllegalArgumentException("Unknown tab");
                }

                addFragment(fragment, backStack, ft);
            } else {
                showFragment(backStack, ft);
            }
        }

        /**
         * Leaving a tab discards its whole history. Example: for [root, detail], cleanTabStack
         * queues removal of detail, then root is popped and removed, leaving the stack empty, so
         * onTabSelected rebuilds a fresh root on return.
         */
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            final Stack<String> backStack = backStacks.get(tab.getTag());
            cleanTabStack(tab, ft, backStack);
            final String tag = backStack.pop();
            final Fragment fragment = getSupportFragmentManager()
                    .findFragmentByTag(tag);
            ft.remove(fragment);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Reselecting the current tab goes back to its root fragment.
            closeApp = false;
            final Stack<String> backStack = backStacks.get(tab.getTag());
            cleanTabStack(tab, ft, backStack);
            showFragment(backStack, ft);
        }

        /**
         * Pops and queues removal of everything above the bottom tag, which stays.
         * executePendingTransactions runs transactions that were already committed, not this
         * uncommitted ft.
         */
        private void cleanTabStack(ActionBar.Tab tab, FragmentTransaction ft, final Stack<String> backStack) {
            while (backStack.size() > 1) {
                final String tag = backStack.pop();
                final Fragment fragment = getSupportFragmentManager()
                        .findFragmentByTag(tag);
                ft.remove(fragment);
            }
            getSupportFragmentManager().executePendingTransactions();
        }
        
        /**
         * Unlike cleanTabStack, this empties the stack fully, bottom tag included.
         */
        private void removeLastTabFragment(ActionBar.Tab tab, FragmentTransaction ft, final Stack<String> backStack) {
            while (backStack.size() > 0) {
                final String tag = backStack.pop();
                final Fragment fragment = getSupportFragmentManager()
                        .findFragmentByTag(tag);
                ft.remove(fragment);
            }
        }
    }

    /**
     * In the tab layout, containerId, transition and backStackTag are ignored and the fragment is
     * pushed onto the current tab's stack. Otherwise it is a plain replace, optionally put on the
     * FragmentManager back stack so that the back key can pop it.
     */
    @Override
    public void switchFragment(int containerId, Fragment fragment,
            Integer transition, String backStackTag) {
        closeApp = false;
        if (backStacks != null) {
            addFragment(fragment);
        } else {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            // Without the side-by-side container, the target is forced to tabcontent.
            // DefaultDetailsFragment and SherlockFragmentActionTab skip the back stack, and every
            // other fragment goes on it under "Child".
            FrameLayout fl = (FrameLayout) findViewById(R.id.agenda_my_agenda_fragment);
            if(fl == null) {
                containerId = android.R.id.tabcontent;
                if(fragment instanceof DefaultDetailsFragment || fragment instanceof SherlockFragmentActionTab){
                    backStackTag = null;
                }else{
                    backStackTag = "Child";
                }
            }
            ft.replace(containerId, fragment);
            if (transition != null) {
                ft.setTransition(transition);
            }
            if (backStackTag != null) {
                ft.addToBackStack(backStackTag);
            }
            ft.commit();
            // Runs the commit now so the new fragment is attached before the caller continues.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Replaces without touching any back stack, so back never returns to the fragment it replaced.
     * In the single-pane layout it is redirected to tabcontent.
     */
    @Override
    public void setDefaultDetailsFragment(int containerId, Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        FrameLayout fl = (FrameLayout) findViewById(R.id.agenda_my_agenda_fragment);
        if(fl == null) {
            containerId = android.R.id.tabcontent;
        }
        ft.replace(containerId, fragment);
        ft.commit();
        getSupportFragmentManager().executePendingTransactions();
    }
    
    /**
     * Does nothing in this activity.
     */
    @Override
    public void hideFragment(int containerId) {
    }

    /**
     * The selected tab's stack must be non-empty, since peek() on an empty Stack throws
     * EmptyStackException; onTabSelected adds the root first. The current top is detached rather
     * than removed, so it stays in the manager and onKeyDown can re-attach it later.
     */
    private void addFragment(Fragment fragment) {
        ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
        Stack<String> backStack = backStacks.get(tab.getTag());

        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();

        String tag = backStack.peek();
        Fragment top = getSupportFragmentManager().findFragmentByTag(tag);
        if (top != null) {
            ft.detach(top);
        }
        addFragment(fragment, backStack, ft);
        ft.commit();

    }

    /**
     * A fresh random UUID tag keeps tags unique, so the same fragment class can appear several
     * times in one stack. The tag is pushed once the add is queued on ft.
     */
    private void addFragment(Fragment fragment, Stack<String> backStack,
            FragmentTransaction ft) {
        String tag = UUID.randomUUID().toString();
        ft.add(android.R.id.tabcontent, fragment, tag);
        backStack.push(tag);
    }

    /**
     * The congressId argument is ignored and the current congress id is used. The app UUID comes
     * from the stored chat config, and in the tab layout switchFragment ignores the container id.
     */
    @Override
    public void onFinishEditNickname(String nickname, int congressId, String type, int roomId) {
        Fragment fragment = ChatFragment.newInstance(nickname, 
                LocalSettings.getAppUUID(LocalSettings.getChatConfig(getApplicationContext())),
                getCurrentCongress().getCongressId(),
                type,
                roomId
                );
        switchFragment(R.id.agenda_days_fragment, fragment, FragmentTransaction.TRANSIT_NONE, "Child");
    }

    /**
     * Uses the stack's top tag, so the stack must not be empty. Attaching rebuilds the view of a
     * fragment that addFragment(Fragment) had detached; a tag with no fragment is skipped.
     */
    private void showFragment(Stack<String> backStack, FragmentTransaction ft) {
        String tag = backStack.peek();
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(tag);
        if (fragment != null) {
            ft.attach(fragment);
        }
    }
    
    /**
     * To achieve auto-update we have to check if it's available at first.
     * Later if it is we start updating.
     */
    private void doAutoUpdate() {
        // A Delta3VersionException is logged with its message and the check is skipped until the
        // next tick.
        Delta3UpdateDownloader delta3UpdateDownloader = getDelta3UpdateDownloader();
        try {
            delta3UpdateDownloader.isUpdateAvailable(getApplicationContext(),
                    autoUpdateOnCheckListener);
        } catch (Delta3UpdateDownloaderInterface.Delta3VersionException e) {
            Log.e("doAutoUpdate", e.getMessage());
        }
    }
    
    /**
     * Moves stands stored in the old planner format into the current planner for this congress,
     * then deletes the old entries, and logs what the planner now holds.
     */
    private class VisitedStandsCompat extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... none) {
            
            int congressId = getCurrentCongress().getCongressId();
            String dbName = getCurrentCongress().getCongressObject().getName();
            // LockMultiton keys one read-write lock per database name. Holding the read lock
            // excludes anyone holding the write lock of the same name while the old entries are
            // read and deleted.
            ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(dbName).readLock();
            readLock.lock();
            DataBaseHelper dbHelper = DataBaseHelper.getInstance( getApplicationContext(), dbName);
            SQLiteDatabase db = dbHelper.openDatabase();
                // Every old stand id is added again through addStandToPlanner before the old rows
                // are deleted, so entries are copied before their source is cleared.
                List<Integer> stands = PlannerActivityProvider.getAllOldPlannerStands(getApplicationContext(),db);
                if(stands != null && stands.size()>0 ) {
                    for(Integer sId : stands) {
                        PlannerActivityProvider.addStandToPlanner(congressId,
                                                                  sId,
                                                                  getApplicationContext());
                    }
                }
                // delete all old stand entries (complete compat)
                PlannerActivityProvider.deleteAllOldPlannerStands(getApplicationContext(),db);
            // The database is closed before the lock is released, in reverse order of acquiring
            // them.
            dbHelper.closeDatabase();
           readLock.unlock();
            
         // TEST
            Integer[] myStands;
            // This read-back only writes each stand id to the debug log. Any exception is printed
            // and ignored, and the task still returns null.
            try {
                myStands = PlannerActivityProvider.getAllPlannerStands(congressId, getApplicationContext());
                for(Integer i : myStands) {
                    Log.d(TAG+"/Stand"+i,i+"");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return null;
        }
    }
    
    
    /**
     * Does the same migration as VisitedStandsCompat for sessions and presentations saved to My
     * Agenda, under the same per-database read lock.
     */
    private class MyAgendaCompat extends AsyncTask<Void,Void,Void> {

        @Override
        protected Void doInBackground(Void... none) {
            
            int congressId = getCurrentCongress().getCongressId();
            String dbName = getCurrentCongress().getCongressObject().getName();
            ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(dbName).readLock();
            readLock.lock();
            DataBaseHelper dbHelper = DataBaseHelper.getInstance( getApplicationContext(), dbName);
            SQLiteDatabase db = dbHelper.openDatabase();
                // Both old lists are read before any are re-added or deleted, so neither deletion
                // can affect the other list's read.
                List<Integer> sessions = PlannerActivityProvider.getAllMyAgendaSessions(getApplicationContext(),db);
                List<Integer> presentations = PlannerActivityProvider.getAllMyAgendaPresentations(getApplicationContext(),db);
                if(sessions != null && sessions.size()>0 ) {
                    for(Integer sId : sessions) {
                        PlannerActivityProvider.addToMyAgendaSessions(congressId,
                                                                      sId,
                                                                      getApplicationContext());
                    }
                }
                if(presentations != null && presentations.size()>0 ) {
                    for(Integer pId : presentations) {
                        PlannerActivityProvider.addToMyAgendaPresentations(congressId,
                                                                           pId,
                                                                           getApplicationContext());
                    }
                }
                // delete all old session entries (complete compat)
                PlannerActivityProvider.deleteAllOldMyAgendaSessions(getApplicationContext(),db);
                PlannerActivityProvider.deleteAllOldMyAgendaPresentations(getApplicationContext(),db);
            dbHelper.closeDatabase();
           readLock.unlock();
            
         // TEST
            Integer[] myAgendaSessions;
            Integer[] myAgendaPresentations;
            // The two overloads that take congressId read the migrated data. The ids are only
            // logged, and any exception is printed and ignored.
            try {
                myAgendaSessions = PlannerActivityProvider.getAllMyAgendaSessions(congressId, getApplicationContext());
                myAgendaPresentations = PlannerActivityProvider.getAllMyAgendaPresentations(congressId, getApplicationContext());
                for(Integer i : myAgendaSessions) {
                    Log.d(TAG+"/Session"+i,i+"");
                }
                for(Integer i : myAgendaPresentations) {
                    Log.d(TAG+"/Presentation"+i,i+"");
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            return null;
        }
    }
}
