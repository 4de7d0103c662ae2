/*
 * Shows the search screen: a list pane and, when the layout has a second container, a details
 * pane. onCreate looks up each fragment by its tag in the fragment manager and creates it only
 * when none is found, so a recreated activity keeps the fragments it already had. Later content
 * reaches the panes through switchFragment and setDefaultDetailsFragment, the FragmentSwitcher
 * methods; in a one-pane layout that content goes into the list container. The back key returns to
 * the agenda once the back stack is empty, and the options menu opens the app's other screens.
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

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.fragments.ChatFragment;
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.SearchListFragment;
import pl.bramevex.myconf.fragments.dialogs.ChatAccountDialogFragment;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class SearchSherlockFragmentActivity extends SherlockFragmentActivityMy implements FragmentSwitcher, ChatAccountDialogFragment.EditChatNicknameDialogListener {

	public Menu globalMenu;
	public SubMenu usedSubMenu;

	private int usedMenuType = R.menu.main_app_menu_with_search;
	public ActionBar actionBar;
	AbMenuAdapter adapter;
	/**
	 * Both references are set in onCreate, either to the fragment the manager already holds under
	 * its tag or to a newly created one.
	 */
	SearchListFragment listFragment;
	DefaultDetailsFragment defaultFragment;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_fragment_view);

		super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_search), R.drawable.search); // Create drawer and buttons.

		// Retained list fragment.
		String retainedFragmentTag = "retained";
		FragmentManager manager = getSupportFragmentManager();
		// Looking up by tag first matters after a configuration change: the manager already holds
		// the list then, and adding another would put two lists in the container.
		listFragment = (SearchListFragment) manager.findFragmentByTag(retainedFragmentTag);
		if (listFragment == null) {
			// A textToSearch extra starts the list with that query, and no extra starts it without
			// one; in both cases the details container id is passed along.
			if (this.getIntent() != null && this.getIntent().hasExtra("textToSearch")) {
				String textToSearch = this.getIntent().getStringExtra("textToSearch");
				if (textToSearch != null) {
					listFragment = SearchListFragment.create(R.id.search_detail_fragment, textToSearch);
				}
			}
			else {
				listFragment = SearchListFragment.create(R.id.search_detail_fragment);
			}
			FragmentTransaction ft = manager.beginTransaction();
			ft.replace(R.id.search_list_fragment, listFragment, retainedFragmentTag).commit();
			// Runs the commit at once, so the fragment is attached before the details pane is set
			// up below.
			manager.executePendingTransactions();
		}

		// Set default fragment in detail fragment view.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		FrameLayout fl = (FrameLayout) findViewById(R.id.search_detail_fragment);
		// The details container exists only in layouts that show both panes; with one pane no
		// default details fragment is created.
		if (fl != null) {
			String retainedDetailsFragmentTag = "retainedDatails";
			defaultFragment = (DefaultDetailsFragment) manager.findFragmentByTag(retainedDetailsFragmentTag);
			if (defaultFragment == null) {
				defaultFragment = DefaultDetailsFragment.newInstance(this.getString(R.string.search_activity_default_fragment), R.drawable.one_finger_tap_gestureworks);
				// Retaining the instance keeps this fragment across configuration changes, which
				// lets the tag lookup above find it again.
				defaultFragment.setRetainInstance(true);

				ft = manager.beginTransaction();
				ft.replace(R.id.search_detail_fragment, defaultFragment, retainedDetailsFragmentTag).commit();
				manager.executePendingTransactions();
			}
		}

		// Get notification manager and set current view as visible.
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// visible stays true while the screen is in the foreground; onResume and onPause toggle it
		// afterwards.
		visible = true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean r = true;

		// Back first closes an open drawer and consumes the key. With an empty back stack it opens
		// the agenda for the current congress and finishes this screen, and the key is still
		// passed to the superclass afterwards.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mDrawerLayout != null && mDrawerMenu != null & mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
				mDrawerLayout.closeDrawer(mDrawerMenu);
				return r;
			}
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
				intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, this.getCurrentCongress().getCongressId());
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				SearchSherlockFragmentActivity.this.finish();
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

		MenuInflater inflater = getMenuInflater();
		// Always inflates main_app_menu, and the superclass version of this method is not called.
		inflater.inflate(R.menu.main_app_menu, menu);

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
				// Opening the congress manager also marks this activity finished, cancels all of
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

	/** {@inheritDoc} */
	@Override
	public void switchFragment(int fragmentId, Fragment fragment, Integer transit, String backStack) {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		FrameLayout fl = (FrameLayout) findViewById(fragmentId);
		// A missing target container means a one-pane layout, so the fragment replaces the list
		// instead.
		if (fl == null) {
			fragmentId = R.id.search_list_fragment;

			if (fragment instanceof DefaultDetailsFragment || fragment instanceof SherlockFragmentActionTab) {
				// Do nothing.
			}
		}
		else {
			// A null backStack pops every earlier entry named Child, so a new details selection
			// replaces the previous chain instead of growing the stack; a non-null value keeps
			// those entries.
			if (backStack == null) {
				getSupportFragmentManager().popBackStack("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		ft.replace(fragmentId, fragment);

		if (transit != null) {
			ft.setTransition(transit);
		}

		// Each switch is recorded under the name Child whatever backStack holds; the pop above and
		// the back-stack count in onKeyDown rely on these entries.
		ft.addToBackStack("Child");
		// Allowing state loss lets a switch go through even after the state was saved, and
		// executing pending transactions applies it before the method returns.
		ft.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
	}

	/** {@inheritDoc} */
	@Override
	public void setDefaultDetailsFragment(int id, Fragment defaultFragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		FrameLayout fl = (FrameLayout) findViewById(id);
		// Does nothing when the container is absent, and unlike switchFragment the replacement
		// adds no back stack entry.
		if (fl != null) {
			ft.replace(id, defaultFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * {@inheritDoc}
	 *
	 * Does nothing in this activity.
	 */
	@Override
	public void hideFragment(int fragmentId) {

	}

	/**
	 * Called when nickname dialog used for chat is closed. In that place
	 * chat fragment should be added with chat room login information.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void onFinishEditNickname(String inputText, int id, String name, int duration_in_minutes) {
		// Passing Child as backStack keeps the earlier details entries, so back leaves the chat
		// and returns to them.
		switchFragment(R.id.search_detail_fragment, ChatFragment.newInstance(inputText, LocalSettings.getAppUUID(LocalSettings.getChatConfig(this.getApplicationContext())),
				this.getCurrentCongress().getCongressId(), name, duration_in_minutes), FragmentTransaction.TRANSIT_NONE, "Child");
	}
}
