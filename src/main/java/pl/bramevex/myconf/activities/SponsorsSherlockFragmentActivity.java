/*
 * Shows the sponsor list and, when the layout has a second pane, a details pane beside it.
 * onCreate reuses or adds the list fragment under the tag "retained". In two-pane layouts it also
 * adds a retained placeholder details fragment. The FragmentSwitcher methods switchFragment and
 * setDefaultDetailsFragment then swap what each container shows. Details go onto the back stack
 * under the name "Child", and onKeyDown leaves for the agenda only when that stack is empty.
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
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.SponsorsFragment;

/**
 * View for displaying list of sponsors and detail info about them
 * 
 */
public class SponsorsSherlockFragmentActivity extends SherlockFragmentActivityMy implements FragmentSwitcher {
	public ActionBar actionBar;
	SponsorsFragment listFragment;
	DefaultDetailsFragment defaultFragment;
	public Menu globalMenu;
	public SubMenu usedSubMenu;

	AbMenuAdapter adapter;

	/**
	 * Initialization
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sponsors_fragment_view);
		
		super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_partners), R.drawable.sponsors_toolbar_icon);
		
		// The list fragment is looked up by tag first. A recreated activity then reuses the one
		// the fragment manager restored instead of adding a second copy.
		String retainedFragmentTag = "retained";
		FragmentManager manager = getSupportFragmentManager();
		listFragment = (SponsorsFragment) manager
				.findFragmentByTag(retainedFragmentTag);
		if (listFragment == null) {
			// The detail container id is passed in even for single-pane layouts, where that view
			// does not exist.
			listFragment = SponsorsFragment.create(R.id.sponsors_detail_fragment);

			FragmentTransaction ft = manager.beginTransaction();
			ft.replace(R.id.sponsors_list_fragment, listFragment, "retained").commit();

			// Runs the commit at once so the fragment is attached before the rest of onCreate;
			// commit alone would only schedule it.
			manager.executePendingTransactions();		
		}

		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The detail frame exists only in the layout variant with a second pane. In single-pane
		// layouts findViewById returns null and no placeholder is added.
		FrameLayout fl = (FrameLayout) findViewById(R.id.sponsors_detail_fragment);
		if (fl!=null)
		{			
			String retainedDetailsFragmentTag = "retainedDatails";		
			defaultFragment = (DefaultDetailsFragment) manager
					.findFragmentByTag(retainedDetailsFragmentTag);
			if (defaultFragment == null) {
				defaultFragment = DefaultDetailsFragment.newInstance(
						getString(R.string.select_sponsor),
						R.drawable.one_finger_tap_gestureworks);
				// Retained so the placeholder outlives configuration changes; the tag lookup above
				// then finds it rather than adding another.
				defaultFragment.setRetainInstance(true);
				ft = manager.beginTransaction();
				ft.replace(R.id.sponsors_detail_fragment, defaultFragment, retainedDetailsFragmentTag).commit();
				manager.executePendingTransactions();
			}
			
		}
		
		mNM = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		// visible is set here and in onResume, and cleared in onPause, so it is true only while
		// the screen is between resume and pause.
		visible = true;
	}

	@Override
	// overrided to handle back button clicked event: switching to agenda view
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			// Back first closes an open navigation drawer and consumes the key.
			if (mDrawerLayout!= null && (mDrawerMenu != null & mDrawerLayout.isDrawerOpen(mDrawerMenu))){
				mDrawerLayout.closeDrawer(mDrawerMenu);
				return true;
			}
			
			// With no fragment entries left, Back opens the agenda for the same congress and
			// finishes this activity so it is not returned to.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				Intent intent = new Intent(getApplicationContext(),
						AgendaSherlockFragmentActivity.class);
				intent.putExtra(CURRENT_CONGRESS_ID_KEY,
						getCurrentCongress().getCongressId());
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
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
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_app_menu, menu);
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
		// Help opens the congress manager, marks the activity finished, cancels all of this app's
		// notifications and closes this screen.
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
	
	// method for switching between fragment view in tablet mode 
	@Override
	public void switchFragment(int container,
			Fragment fragment, Integer transition, String backStackTag) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		FrameLayout fl = (FrameLayout) findViewById(R.id.sponsors_detail_fragment);
		// Without the detail frame, details replace the list itself in the list container,
		// whatever container was requested. Back then pops to the list.
		if (fl == null) {
			container = R.id.sponsors_list_fragment;
			if (fragment instanceof DefaultDetailsFragment) {
			}
		} else {
			// In two-pane mode a null backStackTag pops every entry named "Child", inclusively,
			// before the new one is added. Choosing sponsor A and then B leaves one entry, not
			// two, so a single Back clears the details.
			if (backStackTag == null) {
				getSupportFragmentManager().popBackStack(
						"Child", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		}

		ft.replace(container, fragment);
		if (transition != null)
			ft.setTransition(transition);
		// Always recorded under "Child" whatever backStackTag holds, which is the name the pop
		// above matches.
		ft.addToBackStack("Child");
		ft.commit();
		// Executes now so the new fragment is in place when this method returns.
		getSupportFragmentManager().executePendingTransactions();

	}

	// sets default fragment for tablet (details container when no sponsors selected)
	@Override
	public void setDefaultDetailsFragment(int container,
			Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		FrameLayout fl = (FrameLayout) findViewById(container);
		// Replaces only when the given container is in the current layout, so in single-pane mode
		// the call does nothing.
		if (fl != null) {
			ft.replace(container, fragment);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void hideFragment(int container) {
	}

}
