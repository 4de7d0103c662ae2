/*
 * Shows the exhibition section in one of two layouts, chosen by whether the inflated layout
 * contains the stands pane. Without the pane, the action bar gets three tabs, and each tab owns a
 * stack of fragment tags in backStacks. In that mode switchFragment detaches the visible fragment
 * and adds the new one on top under a random tag, and back pops the top and attaches the one
 * below. With the pane, the three list fragments sit side by side, backStacks stays null, and
 * switchFragment does plain replace transactions on the framework back stack. The tab index and
 * the stacks are saved in the state bundle and rebuilt in onCreate before the tabs are added.
 */
package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.Tab;
import android.support.v7.app.ActionBar.TabListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.ExhibitionStandsFragment;
import pl.bramevex.myconf.fragments.ExhibitionVisitedFragment;
import pl.bramevex.myconf.fragments.ExhibitionsInfoFragment;

/**
 * Implementacja SherlockFragmentActivity dla sekcji wystaw podzielona na taby.
 * W skład wchodzą następujące fragmenty
 * ExhibitionsInfoFragment
 * ExhibitionStandsFragment
 * ExhibitionVisitedFragment
 */
public class ExhibitionSherlockFragmentActivity extends SherlockFragmentActivityMy implements FragmentSwitcher{
	
	/**
	 * Per-tab stacks of fragment tags, with the visible fragment's tag on top; null in the
	 * multi-pane layout, which callers test before using it.
	 */
	private HashMap<TabType, Stack<String>> backStacks;
	
	private SherlockFragmentActionTab sf;
	
	public ActionBar actionBar;
	
	/**
	 * Pos for tab state
	 */
	public int pos = 0;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (backStacks != null) {
			// The selected index is saved next to the stacks so onRestoreInstanceState can return
			// to the same tab.
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("stacks", backStacks);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, whose addTab call has already selected the stands tab. The saved
		// tab is selected only when it differs, because selecting the current tab again fires
		// onTabReselected, which trims that tab's stack to its root.
		if (backStacks != null && getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			pos =  savedInstanceState.getInt("tab", 0);
			if (pos != getSupportActionBar().getSelectedNavigationIndex()) {
				getSupportActionBar().setSelectedNavigationItem(pos);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exhibition_fragment_activity);
		
		final ActionBar bar = getSupportActionBar();

		super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_exhibition), R.drawable.exhibition_toolbar_icon);
		
		// The stands pane exists only in the multi-pane layout, so its absence selects tab mode.
		FrameLayout fl = (FrameLayout) findViewById(R.id.exhibition_stands_fragment);

		if (fl == null) {
			
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			if (savedInstanceState != null && savedInstanceState.getSerializable("stacks") != null) {
				
				// Each saved list is copied into a fresh Stack under its tab, keeping the
				// bottom-to-top order, so the tags still name the fragments the FragmentManager
				// brings back on recreation.
				@SuppressWarnings("unchecked")
				HashMap<TabType, ArrayList<String>> tempBackStacks = (HashMap<TabType, ArrayList<String>>)savedInstanceState.getSerializable("stacks");
				if (tempBackStacks != null) {
					backStacks = new HashMap<TabType, Stack<String>>();
					for (TabType tt : tempBackStacks.keySet()){
						Stack<String> currentStact = new Stack<String>();
						currentStact.addAll(tempBackStacks.get(tt));
						backStacks.put(tt, currentStact);
					}
				}
			} else {
				// Fresh start: one empty stack per tab; onTabSelected fills an empty stack with
				// that tab's root fragment.
				backStacks = new HashMap<TabType, Stack<String>>();
				backStacks.put(TabType.INFO, new Stack<String>());
				backStacks.put(TabType.STANDS, new Stack<String>());
				backStacks.put(TabType.VISITED, new Stack<String>());
			}

			Tab tab1 = bar.newTab().setTag(TabType.INFO);
			Tab tab2 = bar.newTab().setTag(TabType.STANDS);
			Tab tab3 = bar.newTab().setTag(TabType.VISITED);

			tab1.setText(getString(R.string.exhibition_tabs_view_button_info));
			tab2.setText(getString(R.string.exhibition_tabs_view_button_stands));
			tab3.setText(getString(R.string.exhibition_tabs_view_button_visited));

			tab1.setTabListener(new MyTabListener());
			tab2.setTabListener(new MyTabListener());
			tab3.setTabListener(new MyTabListener());

			// Adding the stands tab with selected set to true fires onTabSelected for it, so the
			// stands list is shown first. The other two tabs build their root fragment the first
			// time they are selected.
			bar.addTab(tab1, false);
			bar.addTab(tab2, true);
			bar.addTab(tab3, false);
		} else {
			
			// Multi-pane: each list gets its own pane, and executePendingTransactions after the
			// three commits makes them present before onCreate returns.
			ExhibitionsInfoFragment exhibitionInfoFragment = new ExhibitionsInfoFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.exhibition_info_fragment, exhibitionInfoFragment).commit();
		
			ExhibitionStandsFragment standsListFragment = new ExhibitionStandsFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.exhibition_stands_fragment, standsListFragment).commit();
			
			ExhibitionVisitedFragment visitedListFragment = new ExhibitionVisitedFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.exhibition_visited_fragment, visitedListFragment).commit();
			getSupportFragmentManager().executePendingTransactions();
		}

		// mNM and visible belong to the superclass; here visible is true from onCreate or onResume
		// until onPause.
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		visible = true;
	}
	
	/**
	 * Przycisk POWRÓT
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		
		// Only a back press with an empty framework back stack is handled here; everything else
		// goes to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
			
			if (mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
				mDrawerLayout.closeDrawer(mDrawerMenu);
			} else {
				if (backStacks != null) {
					Tab tab = getSupportActionBar().getSelectedTab();
					Stack<String> backStack = backStacks.get(tab.getTag());
					// With 0 or 1 tag the tab is at its root, so back leaves for the agenda, as it
					// does from the placeholder standing in for an empty root. With 2 or more, the
					// top is removed and the one below it, detached by addFragment, is attached again.
					if (backStack.size() < 2 || getSupportFragmentManager().findFragmentByTag(backStack.peek()) instanceof DefaultDetailsFragment) {
						Intent intent =  new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
						intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
						finish();
					} else {
						// Example: the stack [root, A, B] pops B, removes it and attaches A, which
						// addFragment detached when B was pushed.
						String tag = backStack.pop();
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
						if (fragment != null) {
							ft.remove(fragment);
						}
						showFragment(backStack, ft);
						ft.commit();
					}
				} else {
					Intent intent =  new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
					intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					finish();
				}
			}
			
			// The back press is consumed in every branch above.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		visible = false;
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
		// The scan item is added in code, only when the superclass flag hasRearCamera is set.
		if (hasRearCamera) menu.add(Menu.NONE, R.id.menuScan, Menu.NONE, R.string.menu_scan);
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
			// Help leaves for the congress manager: finished is set, all notifications shown
			// through mNM are cancelled, and this activity ends.
			finished = true;
			mNM.cancelAll();
			finish();
			break;
		case R.id.menuScan:
			startScanner();
			break;
		case R.id.menuAbout:
			Intent intentAboutView = new Intent(getApplicationContext(), AboutView.class);
			startActivity(intentAboutView);
			break;
		default:
			break;
		}

		// Returns true for every item, including ids not matched above.
		return true;
	}
	
	/**
	 * Keeps the visible tab and its stack in step. A tab's fragments live only while it is
	 * selected: unselecting removes them all and empties its stack, so selecting it again builds a
	 * fresh root.
	 */
	private class MyTabListener implements TabListener {

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			if (sf != null) {
				sf.setBlockDatabase(true);
			}
			Stack<String> backStack = backStacks.get(tab.getTag());
			// An empty stack means the tab has no fragment yet, so its root is created from the
			// tab's TabType tag.
			if (backStack.isEmpty()) {
				Fragment fragment = null;
				switch ((TabType)tab.getTag()) {
				case INFO:
					fragment = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this, ExhibitionsInfoFragment.class.getName());
					break;
				case STANDS:
					fragment = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this, ExhibitionStandsFragment.class.getName());
					// The stands root is retained across configuration changes.
					fragment.setRetainInstance(true);
					break;
				case VISITED:
					fragment = Fragment.instantiate(ExhibitionSherlockFragmentActivity.this, ExhibitionVisitedFragment.class.getName());
					break;
				default:
					throw new IllegalArgumentException("Unknown tab");
				}
				// The add goes into the action bar's transaction, which the action bar commits
				// itself.
				addFragment(fragment, backStack, ft);	
			} else {
				showFragment(backStack, ft);
			}
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			Stack<String> backStack = backStacks.get(tab.getTag());
			// Trims the stack to its root, then pops and removes the root too. Example: [root, A]
			// ends as [], with both fragments removed in ft.
			cleanTabStack(tab, ft, backStack);
			String tag = backStack.pop();
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			ft.remove(fragment);			
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
			// closeApp belongs to the superclass and is cleared on reselect.
			closeApp = false;
			Stack<String> backStack = backStacks.get(tab.getTag());
			// Reselecting returns the tab to its root: the stack is cut to one tag, and that
			// fragment is attached again after being detached under a child.
			cleanTabStack(tab, ft, backStack);
			showFragment(backStack, ft);
		}
		
		/**
		 * Usuwa wszystkie fragmenty poza pierwszym. Zostawia najwyższy poziom.
		 */
		private void cleanTabStack(Tab tab, FragmentTransaction ft, Stack<String> backStack) {
			
			// Removes in ft every fragment above the root. The flush afterwards runs only
			// transactions that were already committed, not ft.
			while (backStack.size() > 1) {
				String tag = backStack.pop();
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
				ft.remove(fragment);
			}
			getSupportFragmentManager().executePendingTransactions();
		}
		
		/**
		 * Usuwa wszystkie fragmenty w zakładce.
		 */
		private void removeLastTabFragment(Tab tab, FragmentTransaction ft, Stack<String> backStack) {
				
			while (backStack.size() > 0) {
				String tag = backStack.pop();
				Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
				ft.remove(fragment);
			}
		}

	}

	/**
	 * Used as the tags of the three tabs and as the keys of backStacks.
	 */
	enum TabType {
		INFO, STANDS, VISITED
	}

	@Override
	public void switchFragment(int containerId, Fragment fragment, Integer transition, String backStack) {
		
		// In tab mode the fragment is pushed onto the selected tab's stack, and containerId,
		// transition and backStack are ignored.
		if (backStacks != null) {
			addFragment(fragment);
		} else {
			FragmentTransaction ft  = getSupportFragmentManager().beginTransaction();
			
			FrameLayout fl = (FrameLayout) findViewById(R.id.exhibition_stands_fragment);
			
			// Without the stands pane, the fragment goes into the tab content. A back-stack entry
			// named Child is added unless the fragment is a DefaultDetailsFragment or
			// SherlockFragmentActionTab.
			if (fl == null) {
				containerId = android.R.id.tabcontent;
				
				if (fragment instanceof DefaultDetailsFragment || fragment instanceof SherlockFragmentActionTab) {
					backStack = null;
				} else {
					backStack = "Child";
				}
			}
		
			ft.replace(containerId, fragment);
			
			if (transition != null) {
				ft.setTransition(transition.intValue());
			}
			
			// A null name adds no back-stack entry, so back does not undo this replace.
			if (backStack != null) {
				ft.addToBackStack(backStack);
			}

			ft.commit();
			
			// Runs the replace at once, so lookups made right after see the new fragment.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void setDefaultDetailsFragment(int containerId, Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		FrameLayout fl = (FrameLayout) findViewById(containerId);
		// Acts only when the container exists in the current layout; otherwise no transaction is
		// committed.
		if (fl != null) {
			ft.replace(containerId, fragment);
			ft.commit();
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void hideFragment(int containerId) {
		
	}
	
	private void addFragment(Fragment fragment) {
		ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
		Stack<String> backStack = backStacks.get(tab.getTag());
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// peek needs a non-empty stack; onTabSelected puts the root on the selected tab's stack.
		String tag = backStack.peek();
		Fragment top = getSupportFragmentManager().findFragmentByTag(tag);
		if (top != null) {
			// The current top is detached, not removed, so it stays in the manager under its tag
			// and showFragment can attach it again on back.
			ft.detach(top);
		}
		addFragment(fragment, backStack, ft);
		ft.commit();
	}

	private void addFragment(Fragment fragment, Stack<String> backStack, FragmentTransaction ft) {
		// A random UUID tag per push lets the same fragment class appear on several levels, and
		// tags from different tabs do not collide.
		String tag = UUID.randomUUID().toString();
		ft.add(android.R.id.tabcontent, fragment, tag);
		backStack.push(tag);
	}

	private void showFragment(Stack<String> backStack, FragmentTransaction ft) {
		// Only the top is attached; if the manager holds no fragment under that tag, nothing is
		// attached.
		String tag = backStack.peek();
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null) {
			ft.attach(fragment);
		}
	}

}
