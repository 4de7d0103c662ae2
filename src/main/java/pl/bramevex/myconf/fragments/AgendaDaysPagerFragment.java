/*
 * Shows the conference agenda as one swipeable page per day, with a title strip above the pager.
 * On resume, if no days are loaded yet and isBlockDatabase() is false, a background thread reads
 * the day list under a per-congress read lock into daysTmp and picks the starting day. It then
 * posts DB_PREPARED_HANDLER to a Handler, which copies the list into days on the handler's thread,
 * refreshes the adapter and indicator, selects that day and rebuilds the menu. The menu gets a
 * search view only once the current page's fragment exists. Submitting three or more characters
 * opens the search activity, and collapsing the view resets that page's search.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.ui.FixedViewPager;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

/**
 * Fragment container for the Agenda days pager
 *
 */
public class AgendaDaysPagerFragment extends SherlockFragmentActionTab {

	/**
     * Global msg ID for UI handler
     */
    public final static int DB_PREPARED_HANDLER = 1;
	
	/* Update criteria */
	public static boolean update = false;
	
	/**
	 * Created once in onCreate, so it outlives view recreation. onCreateOptionsMenu casts it back
	 * to DayFragmentPagerAdapter.
	 */
	private PagerAdapter mPagerAdapter;
	private FixedViewPager mPager;

	TitlePageIndicator pagerIndicator;
	/**
	 * Day strings the adapter pages are built from, expected as yyyy-MM-dd. They are written only
	 * by the handler; null means zero pages.
	 */
	ArrayList<String> days;
	/**
	 * Written by the loader thread and copied into days when DB_PREPARED_HANDLER is handled.
	 */
	ArrayList<String> daysTmp;
	SearchView searchView;
	
	/**
	 * Page to select after loading. It is set together with templateDayIndex from
	 * getClosestDateArrayIndex.
	 */
	int dayIndex;
	int templateDayIndex;

    /**
     * Monitor that makes concurrent runs of getDataFromDB take turns instead of overlapping their
     * database work.
     */
    Object synchronizedObject = new Object();

    private static final String TAG = "AgendaDaysPagerFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// Uses the child fragment manager, so each day page is a nested fragment of this one.
    	mPagerAdapter =  new DayFragmentPagerAdapter(getChildFragmentManager());
    	
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	
    	final View v = inflater.inflate(R.layout.agenda_days_pager_fragment_view, container, false);
    	
    	/* Mark, that this fragment has overriden onCreateOptionsMenu */
    	setHasOptionsMenu(true);
    	
    	mPager = (FixedViewPager) v.findViewById(R.id.pager);
    	// Converts 5 dp to pixels for the current screen density before setting the gap between
    	// pages.
    	mPager.setPageMargin((int) Utils.convertDpToPixel(5, getActivity().getApplication()) );
    	
    	pagerIndicator = (TitlePageIndicator) v.findViewById(R.id.indicator);
    	pagerIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
    	// ARGB values: alpha first, then red, green, blue.
    	pagerIndicator.setTextColor(0xAABBCCDD);
    	pagerIndicator.setSelectedColor(0xAA112233);
    	
    	// The adapter must be attached before the indicator is bound, because
    	// TitlePageIndicator.setViewPager needs a pager that already has an adapter.
    	mPager.setAdapter(mPagerAdapter);
        pagerIndicator.setViewPager(mPager);
    	
    	return v;
    }
    
	@Override
	public void onResume() {
		super.onResume();
		
		/* Mark current subsection */
		((AppCompatActivity) getActivity())
	    	.getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		/* On a fragment resume, load days from database */
		if (days == null && !isBlockDatabase()) {
			// The database read runs off the UI thread. Because days is non-null after the first
			// load, later resumes skip reloading.
			Thread t = new Thread(getDataFromDB);
			t.start();
		}
	}
	
    /**
     * Thread to get data from db
     */
	Runnable getDataFromDB = new Runnable() {

		@Override
		public void run() {
			
			synchronized(synchronizedObject) {
			
				Context appctx = getActivity();
				// A detached fragment has no activity. Returning here, before any lock is taken,
				// leaves nothing to release.
				if(null == appctx) return; /* activity gone */
				final Context ctx = appctx.getApplicationContext();		

				/* CONGRESS INFO READ LOCK */
				ReentrantReadWriteLock rwl = LockMultiton.getInstance(
						currentCongress.getCongressObject().getName() /* congress name */  );
				// The lock is looked up by congress name. Readers of the same congress can
				// overlap, but a holder of that name's write lock excludes them.
				ReentrantReadWriteLock.ReadLock lock = rwl.readLock();
				
				// Held across the whole read and released only after the database is closed.
				lock.lock(); /* GET IN */
				
				final DataBaseHelper dbHelper = DataBaseHelper.getInstance(
						ctx, currentCongress.getCongressObject().getName ());

				// Paired with closeDatabase below, inside the same locked section.
				final SQLiteDatabase db = dbHelper.openDatabase();
				
				final ArrayList<UserConference> userConferences = 
						LocalSettings.readUserConferencesTEMP(
								ctx, currentCongress.getCongressId()  );
				
				// With no user conferences, daysTmp and dayIndex keep their previous values, but
				// the handler is still notified.
				if(null != userConferences && userConferences.size() > 0) {
					
					int congressId = currentCongress.getCongressObject().getLocalId();
					
					daysTmp = 
							AgendaActivityProvider.getDays(
									ctx, congressId, userConferences, db  );
					
					// If today's string is at position 2 of daysTmp, both indexes become 2 and
					// that page is selected.
					dayIndex = templateDayIndex = getClosestDateArrayIndex();
					
				} 
				
				dbHelper.closeDatabase();
				/* CONGRESS INFO READ LOCK */
				lock.unlock(); /* GET FREE */
				
    			// The Handler was created with the fragment and is tied to that thread's looper,
    			// so UI updates happen there rather than on this worker thread.
    			final Message dbmsg = activityUIHandler.obtainMessage(); 
    			dbmsg.what = DB_PREPARED_HANDLER;
    			activityUIHandler.sendMessage(dbmsg); 


			}
		}
		
	};
	
    /**
     * Static method to clone a list
     * @param list original list of strings
     * @return cloned list of strings
     */
    public static ArrayList<String> cloneListString(ArrayList<String> list) {
        // A null input gives null, which keeps getCount at 0.
        ArrayList<String> clone = null;
        if (list != null) {
            clone = new ArrayList<String>(list.size());
            // Copies each element, so the result shares no string objects with the source.
            for (String item : list) clone.add(new String(item));
            
        }
        return clone;
    }

    /**
    * Fragment handler
    */
    Handler activityUIHandler = new Handler() {

    	@Override
        public void handleMessage(Message msg) {
            switch(msg.what){

                case DB_PREPARED_HANDLER: 

                	// Gives the adapter its own list, separate from daysTmp, which the loader
                	// thread writes.
                	days = cloneListString(daysTmp);
                    
                    // The adapter is refreshed first so the indicator reads the new page count and
                    // titles.
                    mPagerAdapter.notifyDataSetChanged();
                    
                    pagerIndicator.notifyDataSetChanged();

                    // Jumps to the day chosen by getClosestDateArrayIndex during loading.
                    pagerIndicator.setCurrentItem(dayIndex);
                    
                    // Rebuild the menu now that a day page fragment exists.
                    if (getActivity() != null) {
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    
                    break;

                default:
                    break;
            }
        }
    };

	/**
	 * Pager adapter
	 */
	private class DayFragmentPagerAdapter extends FragmentStatePagerAdapter {
        
		/**
		 * One calendar reused for every title. Only year, month and day are overwritten, so the
		 * other fields keep their values from construction.
		 */
		Calendar mCalendar;
		SimpleDateFormat mDayLabels;
		
		/**
		 * Pages currently instantiated, keyed by position. Entries are added in instantiateItem
		 * and removed in destroyItem, so the menu can find the visible page.
		 */
		SparseArray<AgendaSingleDayFragment> registeredFragments = new SparseArray<AgendaSingleDayFragment>();

        @Override
        public AgendaSingleDayFragment getItem(int position) {
            // Each page receives its index and its yyyy-MM-dd day string.
            return AgendaSingleDayFragment.create(position, days.get(position));
        }

        /**
         * Datepicker generator
         */
        public DayFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            
            mCalendar = Calendar.getInstance();

            // Formats with the default locale: abbreviated weekday, day of month, abbreviated
            // month.
            mDayLabels = new SimpleDateFormat("EEE d MMM");
        }
        
        public AgendaSingleDayFragment getFragment(int position) {
            // Returns null for a position whose page is not instantiated.
            return registeredFragments.get(position);
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        	// The entry is dropped before the page is torn down, so getFragment never returns a
        	// destroyed page.
        	registeredFragments.remove(position);
        	
        	super.destroyItem(container, position, object);

        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            AgendaSingleDayFragment obj = 
            		(AgendaSingleDayFragment)super.instantiateItem(container, position);
            
            // Both newly created pages and pages restored by the state adapter are recorded here.
            registeredFragments.put(position, obj);
            return obj;
        }

        /**
         * Get page count
         */
        @Override
        public int getCount() {
        	return (days != null) ? days.size() : 0;
        }
        
        /**
         * Get page title according to selected date format
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String dayText = "";
            if (days != null) {
                // Slices yyyy-MM-dd by fixed offsets: year at 0–3, month at 5–6, day at 8–9. Month
                // "03" becomes Calendar.MONTH 2, because Calendar months start at 0.
                mCalendar.set(Calendar.YEAR, 
                		Integer.valueOf(days.get(position).substring(0, 4)) );

                mCalendar.set(Calendar.MONTH, 
                		Integer.valueOf(
                				days.get(position).substring(5, 7)) - 1);
                mCalendar.set(Calendar.DAY_OF_MONTH, 
                		Integer.valueOf(days.get(position).substring(8, 10)));

                dayText = mDayLabels.format(mCalendar.getTime());
            }
            return dayText;
        }
        
    }
	
    /**
     * Closest date to local date
     * @return index of today, of the first later day, 0 if none, -1 without days
     */
    private int getClosestDateArrayIndex() {
    	// Current moment including time of day. Parsed day strings fall at midnight, so a later
    	// day is after it but today is not.
    	Date currentDate = new GregorianCalendar().getTime();
    	SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd");
    	String currentDateString = dateFormater.format(currentDate);

    	if (daysTmp != null) {
    		// Exact match of today's formatted string wins first.
    		if (daysTmp.contains(currentDateString)) {
    			return daysTmp.indexOf(currentDateString);
    		}
    		else {
    			// Returns the first entry in list order whose date is after now.
    			for (int i = 0; i < daysTmp.size(); i++) {
    				try {
						Date dateObj = dateFormater.parse(daysTmp.get(i));
						if (dateObj.after(currentDate)) {
							return i;
						}
					} catch (ParseException e) {
						// Unparsable entries are logged and skipped.
						e.printStackTrace();
					}
    			}
    		}
    		// When every day is in the past, the first page is used.
    		return 0;
    	}
    	else {
    		// -1 is returned only when no day list was loaded.
    		return -1;
    	}

    }

    /**
     * Menu item click, passed on to the parent implementation
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// No items are handled here; every click goes to the superclass.
		switch (item.getItemId()) {

	    default:
	        break;
		}
		
		return super.onOptionsItemSelected(item);
	}    
    
    /**
     * Create a collapsible SearchView for the agenda fragment
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
    	
    	/* Register the search listeners only if the current fragment is AgendaSingleDayFragment! */
    	
        if (mPagerAdapter != null && mPager != null) {
        	
        	// The current page's fragment is null before days load or before the page is
        	// instantiated; in that case no search item is added.
        	final AgendaSingleDayFragment current = ((DayFragmentPagerAdapter) mPagerAdapter).getFragment(mPager.getCurrentItem());
        	
        	// The search menu is added only when a page fragment exists and the SDK is above 7.
        	if (current != null && Build.VERSION.SDK_INT > 7) {
        		inflater.inflate(R.menu.search_within_fragment, menu);
        		
        		// The SearchView is the action view of the filter item, obtained through the
        		// compat helper.
        		searchView = (SearchView) MenuItemCompat.getActionView(
        				menu.findItem(R.id.menu_filter_agenda));
        		  	
        		searchView.setQueryHint(getActivity().getString(R.string.search_hint));
        		        		
        		 // Filtering does not happen while typing. Only a submitted query acts, by opening
        		 // the search screen.
        		 SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
        			
					@Override
        	            public boolean onQueryTextChange(String newText) {
						
        				/* No real-time filtering */
        				
        				return true;
        	            }

        	            @Override
        	            public boolean onQueryTextSubmit(String query) {
        	            	
        	            	/* If fragment is AgendaSingleDayFragment start a new activity with query string */
        	            	if (query != null && query.length() >= 3) {
        	    				// Queries of three or more characters open
        	    				// SearchSherlockFragmentActivity with the text under
        	    				// "textToSearch".
        	    				Intent searchIntent = new Intent(getActivity(), SearchSherlockFragmentActivity.class);
        	    				searchIntent.putExtra("textToSearch", query);
        	    				searchIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        	            		
        	    				// The activity is captured before startActivity, so it can be
        	    				// finished after the search screen is launched.
        	    				Activity activityToQuit = null;
        	    				
        	    				/* finish sherlockFragmentActivity upon search */
        	    				if (getActivity() instanceof AgendaSherlockFragmentActivity) {
        	    					activityToQuit = (Activity) getActivity();
        	                    }
        	    				
        	    				startActivity(searchIntent);
        	    				
        	    				if (activityToQuit != null) {
        	    					try {
        	    						// Finishing may fail if the activity is already closing.
        	    						// Such a failure is only logged.
        	    						activityToQuit.finish();
        	    					}
        	    					catch (Exception e) {
        	    						Log.d(TAG, "Activity could not be finished or already finished!");
        	    					}
        	    				}
        	            	}
        	            	else if (query != null && query.length() < 3) {
        	    				// Shorter non-empty queries show the hint as a toast; a null query
        	    				// does nothing.
        	    				Toast.makeText(getActivity(), getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
        	            	}
        	    		
        		            // Returning true marks the submit as handled, so SearchView performs
        		            // no default action.
        		            return true;
        	            }
        	            
        		 };
        		 
        		 final MenuItem menuSearchItem = menu.findItem(R.id.menu_filter_agenda);

        		 MenuItemCompat.setOnActionExpandListener(menuSearchItem, 
        				new MenuItemCompat.OnActionExpandListener() {

        		    @Override
        		    public boolean onMenuItemActionExpand(MenuItem item) {
        		      
        		    	/* action expand */
                		return true; // Return true to expand action view
        		    }

        		    @Override
        		    public boolean onMenuItemActionCollapse(MenuItem item) {
        		    	// Resets the search state of the page that was current when this menu was
        		    	// built.
        		    	current.resetSearch();
        		    	
        		        return true; // Return true to collapse action view
        		    }
        		});
        		 
					
					searchView.setOnQueryTextListener(queryTextListener);
        	}
        	
        }
        
        // The superclass still gets its turn, whether or not the search item was added.
        super.onCreateOptionsMenu(menu, inflater);
    }  
    
}
