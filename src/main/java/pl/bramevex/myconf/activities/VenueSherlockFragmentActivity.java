/*
 * Venue screen with two layouts, chosen by whether the hotels container exists in the inflated
 * layout. In the single-pane layout, action-bar tabs share one tabcontent area, and each tab keeps
 * a stack of unique fragment tags. The fragment on top of a tab's stack is the one attached; lower
 * ones are detached. In the multi-pane layout, three fragments are placed side by side and
 * `backStacks` stays null, and most methods branch on that null. A loader decides whether a third
 * hotels tab is added, and the back key walks the current tab's stack before leaving for the
 * agenda screen.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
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
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.fragments.DefaultDetailsFragment;
import pl.bramevex.myconf.fragments.HotelsListFragment;
import pl.bramevex.myconf.fragments.VenueInfoFragment;
import pl.bramevex.myconf.fragments.VenueOthersFragment;
import pl.bramevex.myconf.loaders.HotelsAvailabilityLoader;

public class VenueSherlockFragmentActivity extends SherlockFragmentActivityMy implements LoaderManager.LoaderCallbacks<Boolean>, FragmentSwitcher {
	/**
	 * Id for the only loader this activity starts, the hotel availability check.
	 */
	private static final int LOADER_ID = 1;
	/**
	 * Maps each tab to a stack of fragment tags with the root fragment at the bottom. It is null
	 * in the multi-pane layout, and is saved and restored through the instance state bundle.
	 */
	private HashMap<TabType, Stack<String>> backStacks;
	public ActionBar bar;
	private SherlockFragmentActionTab sf;
	/**
	 * Tab index read back from saved state in onRestoreInstanceState.
	 */
	public int pos = 0;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is written only in tab mode, because backStacks is null in the multi-pane layout.
		if (backStacks != null) {
			outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
			outState.putSerializable("stacks", backStacks);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The index is checked against the tab count because the hotels tab is added later by the
		// loader. For example, a saved index of 2 is skipped while only the venue and other tabs
		// (0 and 1) exist.
		if (backStacks != null && getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
			pos = savedInstanceState.getInt("tab", 0);
			if (pos != getSupportActionBar().getSelectedNavigationIndex() && pos < getSupportActionBar().getNavigationItemCount()) {
				getSupportActionBar().setSelectedNavigationItem(pos);
			}
		}        
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.venue_fragment_activity);
        super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_venue), R.drawable.info_toolbar_icon);

        bar = getSupportActionBar();
        FrameLayout fl = (FrameLayout) findViewById(R.id.venue_hotels_fragment);
        // No hotels container means the single-pane layout, so navigation uses tabs.
        if (fl == null) {
        	bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        	
        	if (savedInstanceState != null && savedInstanceState.getSerializable("stacks") != null) {
        		HashMap<TabType, ArrayList<String>> tempBackStacks = (HashMap<TabType, ArrayList<String>>) savedInstanceState.getSerializable("stacks");
        		if (tempBackStacks != null) {
        			backStacks = new HashMap<TabType, Stack<String>>();
            		// Each saved list is copied into a new Stack in the same order, so the root
            		// tag stays at the bottom.
            		for (TabType tt : tempBackStacks.keySet()) {
        				Stack<String> currentStact = new Stack<String>();
        				currentStact.addAll(tempBackStacks.get(tt));
            			backStacks.put(tt, currentStact);
            		}
        		}
        	} else {
            	// Fresh start: one empty stack per tab, so the first selection of each tab builds
            	// its root fragment.
            	backStacks = new HashMap<TabType, Stack<String>>();
        		backStacks.put(TabType.VENUE, new Stack<String>());
            	backStacks.put(TabType.HOTELS, new Stack<String>());
            	backStacks.put(TabType.OTHER, new Stack<String>());
    		}

     		// The loader's Boolean result arrives in onLoadFinished, which may add the hotels tab.
     		getLoaderManager().initLoader(LOADER_ID, null, this);
     		
     		ActionBar.Tab venueTab = bar.newTab().setTag(TabType.VENUE);
    		ActionBar.Tab otherTab = bar.newTab().setTag(TabType.OTHER);
    		venueTab.setText(getString(R.string.venue_tabs_view_venue));
			otherTab.setText(getString(R.string.venue_tabs_view_other));
									
			// One listener serves both tabs; it finds the right stack through each tab's tag.
			MyTabListener tabListener = new MyTabListener();
			venueTab.setTabListener(tabListener);
			otherTab.setTabListener(tabListener);
														
			// The first tab added becomes selected, which runs onTabSelected and creates the venue
			// root fragment.
			bar.addTab(venueTab, 0);
			bar.addTab(otherTab, 1);
        } else {
        	// Multi-pane: each fragment replaces its own container. executePendingTransactions
        	// runs the three commits at once.
        	VenueInfoFragment venueInfoFragment = new VenueInfoFragment();
    		getSupportFragmentManager().beginTransaction().replace(R.id.venue_info_fragment, venueInfoFragment).commit();
    		
    		HotelsListFragment hotelsListFragment = new HotelsListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.venue_hotels_fragment, hotelsListFragment).commit();
            
            VenueOthersFragment venueOthersFragment = new VenueOthersFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.venue_other_fragment, venueOthersFragment).commit();
            
            getSupportFragmentManager().executePendingTransactions();
        }
        
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		visible = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		// Only a back press with an empty fragment-manager back stack is handled here; every other
		// case goes to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (getSupportFragmentManager().getBackStackEntryCount() == 0)) {
			// The first back press only closes an open drawer.
			if ((mDrawerLayout != null) && (mDrawerMenu != null & mDrawerLayout.isDrawerOpen(mDrawerMenu))) {
				mDrawerLayout.closeDrawer(mDrawerMenu);
			} else if (backStacks != null) {
				ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
				Stack<String> backStack = backStacks.get(tab.getTag());
				// With only the root left (size 1), or nothing, the activity opens the agenda for
				// the current congress without animation and finishes. For [root, detail] (size
				// 2), detail is popped and root is shown again.
				if (backStack.size() < 2){
					Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
					intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					finish();
				} else {
					// The popped fragment is removed, and showFragment re-attaches the new top,
					// which addFragment had detached.
					String tag = backStack.pop();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
					if (fragment != null) {
						ft.remove(fragment);
					}
					showFragment(backStack, ft);
					// commitAllowingStateLoss lets the commit go through even if the state has
					// already been saved.
					ft.commitAllowingStateLoss();
				}
			} else {
				// In the multi-pane layout there are no per-tab stacks, so back always leads to
				// the agenda.
				Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
				intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				finish();
			}
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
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
		Log.e(VenueSherlockFragmentActivity.class.getName(), ": onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main_app_menu, menu);
	    
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored, and this method returns true for every item.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case R.id.menuAbout:
				Intent intentAboutView = new Intent(getApplicationContext(), AboutView.class);
				startActivity(intentAboutView);
				break;
			case R.id.menuHelp:
				// Help opens the congress manager, marks this activity finished, cancels all
				// notifications and closes this screen.
				Intent intentHelp = new Intent(getApplicationContext(), CongressManagerActivity.class);
				startActivity(intentHelp);
				finished = true;
				mNM.cancelAll();
				finish();
				break;
			case R.id.menuCheckUpdate:
				Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
				goGetUpdate();
				break;
			case R.id.menuCongressInfo:
				Intent intentCongress = new Intent(getApplicationContext(), CongressDescriptionListView.class);
				intentCongress.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
				startActivity(intentCongress);
				break;
			case R.id.menuSettings:
				Intent intentPreferences = new Intent(getApplicationContext(), Preferences.class);
				intentPreferences.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
				startActivity(intentPreferences);
				break;
		}
		return true;
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		// The id and args are not used; the loader checks hotels for the current congress.
		return new HotelsAvailabilityLoader(this, getCurrentCongress());
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
		// The hotels tab is added at index 2 only when the loader delivers true; false or null
		// keeps the two tabs.
		if (bar != null && data != null) {
    		if (data){
    			ActionBar.Tab hotelTab = bar.newTab().setTag(TabType.HOTELS);
    			hotelTab.setText(getString(R.string.venue_tabs_view_hotels));
    			hotelTab.setTabListener(new MyTabListener());
    			bar.addTab(hotelTab, 2);
    		}
			
		}
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}

	@Override
	public void switchFragment(int containerId, Fragment fragment, Integer transition, String backStackTag) {
		if (backStacks != null) {
			addFragment(fragment);
		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

	       	FrameLayout fl = (FrameLayout) findViewById(R.id.venue_hotels_fragment);        
	        // In the single-pane layout the fragment always goes into tabcontent. Default-details
	        // and action-tab fragments get no back stack entry; all others are recorded as
	        // "Child", which the back key then pops through the superclass.
	        if (fl == null) {
	        	containerId = android.R.id.tabcontent;
	        	
	        	if ((fragment instanceof DefaultDetailsFragment) || (fragment instanceof SherlockFragmentActionTab)) {
	        		backStackTag = null;
				} else {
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
			
			ft.commitAllowingStateLoss();
			// Running the commit now means the fragment exists in the manager before this method
			// returns.
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	@Override
	public void setDefaultDetailsFragment(int containerId, Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
        FrameLayout fl = (FrameLayout) findViewById(containerId);
        if (fl != null) {
			ft.replace(containerId, fragment);
			
			ft.commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
        }
	}

	@Override
	public void hideFragment(int containerId) {
		
	}
	
	/**
	 * Detaches the selected tab's current top fragment and adds the new one in one transaction.
	 * The stack must not be empty, or peek throws EmptyStackException.
	 */
	private void addFragment(Fragment fragment) {
    	ActionBar.Tab tab = getSupportActionBar().getSelectedTab();
		Stack<String> backStack = backStacks.get(tab.getTag());

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						
		String tag = backStack.peek();
		Fragment top = getSupportFragmentManager().findFragmentByTag(tag);
		if (top != null) {
			ft.detach(top);
		}
						
		addFragment(fragment, backStack, ft);
																											
		ft.commitAllowingStateLoss();
    }
	
	private void addFragment(Fragment fragment, Stack<String> backStack, FragmentTransaction ft) {
		// A random UUID gives each fragment its own tag, so several instances of one class can sit
		// in a stack and each can be found by findFragmentByTag.
		String tag = UUID.randomUUID().toString();
		
		ft.add(android.R.id.tabcontent, fragment, tag);

		backStack.push(tag);
    }
	
	private void showFragment(Stack<String> backStack, FragmentTransaction ft) {
		// Attaching restores the top fragment's view; a detached fragment keeps its state in the
		// manager until it is removed.
		String tag = backStack.peek();
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null) {
			ft.attach(fragment);
		}
	}
    
    /**
     * The action bar passes in and commits the transaction, so these callbacks only queue
     * operations on it.
     */
    private class MyTabListener implements ActionBar.TabListener {    	
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        	if (sf != null) {
        		sf.setBlockDatabase(true);
        	}
        	
    		Stack<String> backStack = backStacks.get(tab.getTag());
    		
            // An empty stack means the tab has no fragment yet, so its root fragment is built from
            // the tab's type.
            if (backStack.isEmpty()) {
                Fragment fragment;
                switch ((TabType) tab.getTag()) {
                    case VENUE:
                        fragment = Fragment.instantiate(VenueSherlockFragmentActivity.this, VenueInfoFragment.class.getName());
                        break;
                    case HOTELS:
                        fragment = Fragment.instantiate(VenueSherlockFragmentActivity.this, HotelsListFragment.class.getName());
                        break;
                    case OTHER:
                		fragment = Fragment.instantiate(VenueSherlockFragmentActivity.this, VenueOthersFragment.class.getName());
                	    break;
                    default:
                        throw new IllegalArgumentException("Unknown tab");
                }
                addFragment(fragment, backStack, ft);
            } else {
            	showFragment(backStack, ft);
            }	
          }

        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        	// The tab collapses to its root, and then the root is popped and removed as well.
        	// [root, a, b] ends up empty, so the next selection builds a fresh root.
        	Stack<String> backStack = backStacks.get(tab.getTag());
        	
        	cleanTabStack(tab, ft, backStack);
        	
        	String tag = backStack.pop();
        	Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        	ft.remove(fragment);
        }

        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
          // Resets the inherited closeApp flag on reselection.
          closeApp = false;
          
          Stack<String> backStack = backStacks.get(tab.getTag());
          
          // Reselecting a tab drops everything above its root and shows the root again.
          cleanTabStack(tab, ft, backStack);
          
          showFragment(backStack, ft);
        }
        
        private void cleanTabStack(ActionBar.Tab tab, FragmentTransaction ft, Stack<String> backStack) {
          // Pops and removes every fragment above the bottom one. executePendingTransactions runs
          // earlier commits only; ft itself is committed by the caller.
          while (backStack.size() > 1) {
	          String tag = backStack.pop();
	          Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
	          ft.remove(fragment);
          }
          getSupportFragmentManager().executePendingTransactions();
        }
        
        /**
         * Unlike cleanTabStack, this empties the stack completely, including the root.
         */
        private void removeLastTabFragment(ActionBar.Tab tab, FragmentTransaction ft, Stack<String> backStack) {
          while (backStack.size() > 0) {
	          String tag = backStack.pop();
	          Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
	          ft.remove(fragment);
          }
        }
    }
    
    /**
     * Tab tags and keys of backStacks; the tab's position, not the enum order, decides where it
     * appears.
     */
    enum TabType {
    	VENUE,
    	HOTELS,
    	OTHER
    } 
}
