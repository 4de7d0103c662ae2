/*
 * Hosts the inbox list in one retained fragment, beside the shared drawer navigation and the
 * common options menu. onCreate looks the list fragment up by tag and creates and adds one only
 * when the FragmentManager holds none, so a recreated activity reuses the retained instance. An
 * open drawer is closed first, and back with an empty fragment back stack leaves for the agenda of
 * the current congress.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.fragments.InboxListFragment;

/**
 * Activity dla powiadomień.
 * 
 */

public class InboxSherlockFragmentActivity extends SherlockFragmentActivityMy {
	
	private ActionBar actionBar;
	
	private Menu globalMenu;
	
	private InboxListFragment listFragment;
	
	private AbMenuAdapter adapter;
	
	private SubMenu usedSubMenu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inbox_fragment_view);
		
		super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_inbox), R.drawable.survey_toolbar_icon);
		
		String retainedFragmentTag = "retained";
		
		FragmentManager manager = getSupportFragmentManager();
		
		// A retained fragment survives recreation and is found by its tag. A new one is created
		// only when it is missing, so the pane never gets two copies.
		listFragment = (InboxListFragment) manager.findFragmentByTag(retainedFragmentTag);
		
		if (listFragment == null) {
			listFragment = new InboxListFragment();
			listFragment.setRetainInstance(true);
			FragmentTransaction ft = manager.beginTransaction();
			ft.replace(R.id.inbox_list_fragment, listFragment, "retained").commit();
			// Runs the add at once, so the fragment is in place before onCreate returns.
			manager.executePendingTransactions();
		}
			
		mNM = (NotificationManager) getSystemService( Context.NOTIFICATION_SERVICE );
		visible = true;
	}
	
	/**
	 * Przycisk POWRÓT
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// An open drawer is closed for any key, not only back, and the key is consumed.
		if (mDrawerLayout != null && mDrawerMenu != null && mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
			mDrawerLayout.closeDrawer(mDrawerMenu);
			return true;
		} else {
			// Back with an empty fragment back stack opens the agenda for the current congress
			// without animation and finishes this activity.
			if ( (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0)) {
				Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
				intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			} 		
		}

		// Also reached after the agenda is started, so super still receives that back press.
		return super.onKeyDown(keyCode, event);
		
	}

	@Override
	protected void onResume() {
		// Here visible is set before calling super, the reverse of the exhibition activity.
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
	
	/**
	 *  Menu
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_app_menu, menu);
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.menuCheckUpdate:
			Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
			goGetUpdate();
			break;
		case R.id.menuCongressInfo:
			Intent intentCongress = new Intent(getApplicationContext(),CongressDescriptionListView.class);
			intentCongress.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
			startActivity(intentCongress);
			break;
		case R.id.menuSettings:
			Intent intentPreferences = new Intent(getApplicationContext(), pl.bramevex.myconf.activities.Preferences.class);
			intentPreferences.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
			startActivity(intentPreferences);
			break;
		case R.id.menuHelp:
			Intent intent2 = new Intent(getApplicationContext(), CongressManagerActivity.class);
			startActivity(intent2);
			// Leaving for the congress manager marks the activity finished and cancels every
			// notification shown through mNM before finishing.
			finished = true;
			mNM.cancelAll();
			finish();
			break;
		case R.id.menuAbout:
			Intent intentAboutView = new Intent(getApplicationContext(), AboutView.class);
			startActivity(intentAboutView);
			break;
		default:
			break;
		}

		// Returns true for every item, handled or not.
		return true;
	}
}
