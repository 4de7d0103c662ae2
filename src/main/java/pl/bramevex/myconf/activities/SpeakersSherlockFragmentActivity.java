/*
 * Shows the speakers screen, made of a list pane and, on layouts that include a details container,
 * a details pane. Both panes are added once and found again by tag when the activity is recreated.
 * Fragments chosen from the list arrive through the FragmentSwitcher methods, which place them in
 * a container and record each switch on the back stack under the name "Child". On single-pane
 * layouts the incoming fragment goes into the list container instead. Back presses close the
 * drawer first, and with an empty back stack they leave for the agenda screen with the current
 * congress id.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.FrameLayout;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.fragments.ChatFragment;
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.SpeakersListFragment;
import pl.bramevex.myconf.fragments.dialogs.ChatAccountDialogFragment;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * fragment activity dla zakładki Speakers, ze zmienioną metoda switchFragment
 */
public class SpeakersSherlockFragmentActivity extends SherlockFragmentActivityMy implements FragmentSwitcher, ChatAccountDialogFragment.EditChatNicknameDialogListener {

    SherlockFragmentActivityMy.AbMenuAdapter adapter;
    private int usedMenuType = R.menu.main_app_menu_with_search;
    /**
     * Stays null on single-pane layouts, where no details container exists.
     */
    DefaultDetailsFragment defaultFragment;
    SpeakersListFragment listFragment;

    public ActionBar actionBar;
    public SubMenu usedSubMenu;
    public Menu globalMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speakers_fragment_view);
        super.setupDrawerNavigation(getString(R.string.agenda_tabs_view_button_speakers), R.drawable.presenters_toolbar_icon);


        String retainedFragmentTag = "retained";

        FragmentManager manager = getSupportFragmentManager();

        // After recreation the fragment manager has already restored the tagged list fragment, so
        // looking it up here stops a second copy from being stacked on top.
        listFragment = (SpeakersListFragment) manager.findFragmentByTag(retainedFragmentTag);
        if (listFragment == null) {
            // The list fragment is given the details container id when it is created.
            listFragment = SpeakersListFragment.create(R.id.speakers_detail_fragment);
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.speakers_list_fragment, listFragment, retainedFragmentTag).commit();
            // Runs the commit at once, so the list fragment is attached before onCreate goes on.
            manager.executePendingTransactions();
        }

        FragmentTransaction ft2;
        ft2 = getSupportFragmentManager().beginTransaction();

        // A null result means the current layout has no details pane, so no default details
        // fragment is added.
        FrameLayout fl = (FrameLayout) findViewById(R.id.speakers_detail_fragment);
        if (fl != null) {
            String retainedDetailsFragmentTag = "retainedDatails";
            defaultFragment = (DefaultDetailsFragment) manager.findFragmentByTag(retainedDetailsFragmentTag);
            if (defaultFragment == null) {
                defaultFragment = DefaultDetailsFragment.newInstance(getString(R.string.speakers_activity_default_fragment), R.drawable.one_finger_tap_gestureworks);
                // With the instance retained and found again by its tag, the placeholder is
                // created only once across configuration changes.
                defaultFragment.setRetainInstance(true);
                FragmentTransaction ft = manager.beginTransaction();
                ft.replace(R.id.speakers_detail_fragment, defaultFragment, retainedDetailsFragmentTag).commit();
                manager.executePendingTransactions();
            }
        }



        // Used by the help menu item to cancel this app's notifications before leaving.
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The inherited visible flag is true from here and in onResume, and false after onPause.
        visible = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer takes the back press: it is closed and the event goes no further.
            if (mDrawerLayout != null && mDrawerMenu != null && mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
                mDrawerLayout.closeDrawer(mDrawerMenu);
                return true;
            }

            // An empty back stack means no switched fragment is left to pop, so Back opens the
            // agenda without animation and finishes this screen.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }
        }
        // All other keys, and back presses that are not handled above, go to the superclass.
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        visible = true;
        super.onResume();
    }


    @Override
    protected void onPause() {
        // Drops queued Crouton messages so they do not appear after this screen leaves the
        // foreground.
        Crouton.clearCroutonsForActivity(this);
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Returning true makes the inflated menu show.
        inflater.inflate(R.menu.main_app_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass sees every item first, and this method then reports every item as
        // handled.
        super.onOptionsItemSelected(item);
        Intent intent;

        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                goGetUpdate();
                break;
            case R.id.menuAbout: {
                Intent intentAboutView = new Intent(getApplicationContext(), AboutView.class);
                startActivity(intentAboutView);
                break;
            }
            case R.id.menuCongressInfo: {
                intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intent);
                break;
            }
            case R.id.menuSettings: {
                intent = new Intent(getApplicationContext(), Preferences.class);
                intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intent);
                break;
            }
            // Help goes back to the congress manager, sets the finished flag, clears all
            // notifications and closes this screen.
            case R.id.menuHelp:
                intent = new Intent(getApplicationContext(), CongressManagerActivity.class);
                startActivity(intent);
                finished = true;
                mNM.cancelAll();
                finish();
                break;
        }
        return true;
    }


    /*(non-Javadoc)
     * @see pl.bramevex.myconf.abshelper.FragmentSwitcher#switchFragment(int, android.support.v4.app.Fragment, java.lang.Integer, java.lang.String)
     */
    @Override
    public void switchFragment(int viewId, Fragment fragment, Integer transition, String backs) {
        FragmentTransaction ft;
        ft = getSupportFragmentManager().beginTransaction();

        // With no view for viewId, as on single-pane layouts, the fragment replaces the list
        // container instead; a fragment aimed at speakers_detail_fragment then lands in
        // speakers_list_fragment.
        FrameLayout fl = (FrameLayout) findViewById(viewId);
        if (fl == null) {
            viewId = R.id.speakers_list_fragment;
            if (fragment instanceof DefaultDetailsFragment || fragment instanceof SherlockFragmentActionTab) {

            }

        } else {
            // On two-pane layouts a null backs pops every earlier "Child" entry, inclusive, so the
            // details pane keeps a single level of history; a non-null backs keeps the earlier
            // entries stacked.
            if (backs == null) {
                getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
        ft.replace(viewId, fragment);
        if (transition != null) {
            ft.setTransition(transition);
        }


        // The entry is always named "Child", whatever backs holds, so the inclusive pop above and
        // the empty-stack check in onKeyDown both see it.
        ft.addToBackStack("Child");

        ft.commit();
        // Runs the commit synchronously, so the new fragment is in place when this method returns.
        getSupportFragmentManager().executePendingTransactions();

    }

    /*(non-Javadoc)
     * @see pl.bramevex.myconf.abshelper.FragmentSwitcher#hideFragment(int)
     */
    @Override
    public void hideFragment(int viewId) {

    }

    /*(non-Javadoc)
     * @see pl.bramevex.myconf.abshelper.FragmentSwitcher#setDefaultDetailsFragment(int, android.support.v4.app.Fragment)
     */
    @Override
    public void setDefaultDetailsFragment(int viewId, Fragment fragment) {
        FragmentTransaction ft;
        ft = getSupportFragmentManager().beginTransaction();

        FrameLayout fl = (FrameLayout) findViewById(viewId);
        // Acts only when the container exists; no back stack entry is added, so Back never returns
        // to this fragment.
        if (fl != null) {
            ft.replace(viewId, fragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            ft.commit();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public void onFinishEditNickname(String nickname, int congressId, String type, int roomId) {
        // Opens a chat fragment for the chosen nickname, room id and type, using the app UUID from
        // the chat settings and the current congress id. Passing "Child" keeps the earlier details
        // entries, so Back returns to them.
        switchFragment(R.id.speakers_detail_fragment, ChatFragment.newInstance(nickname,
            LocalSettings.getAppUUID(LocalSettings.getChatConfig(getApplicationContext())), getCurrentCongress().getCongressId(), type, roomId), FragmentTransaction.TRANSIT_NONE, "Child");
    }

}
