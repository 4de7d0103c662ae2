/*
 * Shows the user's planned agenda as one swipeable page per day. On resume, a background thread
 * takes the congress's read lock and opens its database. It removes sessions and events that are
 * no longer available, then gathers session days, event days and b2match days as "yyyy-MM-dd"
 * strings in daysTmp. It picks the start page and posts DB_PREPARED_HANDLER with the
 * removed-session count. On the main thread the handler copies the list into days, rebinds the
 * pager and title indicator, or shows the empty text when there is no list. Runs of the loader are
 * serialized on synchronizedObject.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.ui.FixedViewPager;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;

public class MyAgendaPagerFragment extends SherlockFragmentActionTab {

	public static final int DB_PREPARED_HANDLER = 1;
	/**
	 * Written only by the loader thread; the handler copies it into days so the adapter never
	 * reads a list a later load is changing.
	 */
	ArrayList<String> daysTmp;
	public static boolean update = false;
	public static boolean areDataChanged = false;
	/**
	 * The list the adapter reads; null means no agenda and leads to the empty text instead of the
	 * pager.
	 */
	ArrayList<String> days;
	/**
	 * Set by the loader from getClosestDateArrayIndex and used by the handler to select the
	 * opening page.
	 */
	int dayIndex;
	private FixedViewPager mPager;
	private PagerAdapter mPagerAdapter;
	/**
	 * Lock that keeps overlapping loads, for example from quick repeated resumes, from
	 * interleaving their writes to daysTmp and dayIndex.
	 */
	Object synchronizedObject = new Object();
	TitlePageIndicator pagerIndicator;
	TextView emptyTextView;
	LinearLayout pagerContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPagerAdapter = new DayFragmentPagerAdapter(
				getChildFragmentManager());

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.myagenda_pager_fragment_view, container,false);

		mPager = (FixedViewPager)v.findViewById(R.id.pager);
		mPager.setPageMargin((int)Utils.convertDpToPixel(5, getActivity().getApplication()));
		pagerIndicator = (TitlePageIndicator)v.findViewById(R.id.indicator);
		
		pagerIndicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
		pagerIndicator.setTextColor(0xAABBCCDD);
		pagerIndicator.setSelectedColor(0xAA112233);
		
		emptyTextView = (TextView)v.findViewById(R.id.myagendaemptytext);
		pagerContainer = (LinearLayout)v.findViewById(R.id.myagenda_pager_container);
		return v;
	}
	@Override
	public void onResume(){
		super.onResume();
		Log.e("LC",MyAgendaPagerFragment.class.getName() + "before Thread getDataFromDB");
		// While isBlockDatabase() is true no load starts and the pager keeps what it showed
		// before.
		if(!isBlockDatabase())
		new Thread(getDataFromDB).start();
		
	}
	Handler activityUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {



			case DB_PREPARED_HANDLER:
				// days is null exactly when daysTmp was null, so dayIndex below is never -1 inside
				// this branch; an empty non-null list gives index 0 and zero pages.
				days=cloneListString(daysTmp);
				if(days!=null){
					try{
					mPager.setAdapter(mPagerAdapter);
					pagerIndicator.setViewPager(mPager);
					mPagerAdapter.notifyDataSetChanged();
					pagerIndicator.notifyDataSetChanged();
					pagerIndicator.setCurrentItem(dayIndex);
					emptyTextView.setVisibility(View.GONE);
					pagerContainer.setVisibility(View.VISIBLE);
					}catch(Exception e){
					}
				}
				else{
					emptyTextView.setVisibility(View.VISIBLE);
					pagerContainer.setVisibility(View.GONE);
				}
				// arg1 carries the number of removed sessions. Exactly one uses the singular text,
				// and zero, or a fragment already detached, shows no toast.
				if(msg.arg1>0 && getActivity()!=null){
					if(msg.arg1==1){
						Toast.makeText(getActivity(), msg.arg1+" "+getString(R.string.myagenda_removed_session),
								Toast.LENGTH_LONG).show();
					}
					else{
						Toast.makeText(getActivity(), msg.arg1+" "+getString(R.string.myagenda_removed_sessions),
								Toast.LENGTH_LONG).show();
					}
				}
				break;

			}
		}


	};


	Runnable getDataFromDB = new Runnable() {

		public void run() {
			synchronized (synchronizedObject) {
				Context ctx = getActivity();
				if (null == ctx) {
					return;
				}
				// The read lock is keyed by congress name and held from before opening the
				// database until after closing it, so a holder of that congress's write lock
				// cannot change the data mid-read.
				ReentrantReadWriteLock.ReadLock readLock=LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
				readLock.lock();
				DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,currentCongress.getCongressObject().getName());
				SQLiteDatabase db = dbHelper.openDatabase();
				int localCongressId = currentCongress.getCongressObject()
						.getLocalId();
				int congressId = currentCongress.getCongressId();
				// Sessions are pruned before getDays runs, so the day list no longer counts them;
				// the count goes to the handler in arg1.
				int deletedSessionsNumber=PlannerActivityProvider.deleteUnavailableSessionFromPlanner(ctx,db);
				daysTmp = PlannerActivityProvider.getDays(ctx, localCongressId,
						congressId,db);

				// Event days and b2match days are merged only when the planner_event table exists.
				if(PlannerActivityProvider.checkIfTableExists("planner_event",ctx,db)){

					PlannerActivityProvider.deleteUnavailableEventFromPlanner(ctx, db);
					ArrayList<String> eventDays = PlannerActivityProvider.getEventDays(ctx,  localCongressId,
							congressId,db);
					if(eventDays!=null && daysTmp!=null){
						for(String s:eventDays){
							// binarySearch assumes daysTmp is ascending. With days A and C and
							// event day B between them, the result is negative, so B is appended
							// and sorting gives A, B, C. A day already present is skipped.
							int s_index= Collections.binarySearch(daysTmp, s);
							if(s_index<0){
								daysTmp.add(s);
								Collections.sort(daysTmp);
							}
						}
					}
					else{
						// When there are no session days but there are event days, the event list
						// is taken over as is.
						if(eventDays!=null && daysTmp==null){
							daysTmp=eventDays;
						}

					}
					
					ArrayList<String> b2matchDays = PlannerActivityProvider.getB2matchDays(ctx,   congressId,currentCongress);
					if(b2matchDays != null && b2matchDays.size()>0){
						// With no days so far, the b2match list itself becomes daysTmp and is not
						// merged or re-sorted.
						if(daysTmp==null){
							daysTmp=b2matchDays;
						}else{
							for(String s:b2matchDays){
								int s_index= Collections.binarySearch(daysTmp, s);
								if(s_index<0){
									daysTmp.add(s);
									Collections.sort(daysTmp);
								}
							}
						}
					}
				
				}

				dayIndex=getClosestDateArrayIndex();

				dbHelper.closeDatabase();
				readLock.unlock();
				Message dbmsg = activityUIHandler.obtainMessage();
				dbmsg.what = DB_PREPARED_HANDLER;
				dbmsg.arg1=deletedSessionsNumber;
				activityUIHandler.sendMessage(dbmsg);

			}
		}
	};



	/**
	 * Returns null for null input, otherwise a new list holding a new String for each item.
	 */
	static public ArrayList<String> cloneListString(ArrayList<String> list) {
		 ArrayList<String> cloned=null;
		if(list!=null){
			 cloned = new ArrayList<String>(list.size());
		    for (String item: list) cloned.add(new String(item));
		}
	    return cloned; 
	}

	private class DayFragmentPagerAdapter extends FragmentStatePagerAdapter {

		Calendar mCalendar = Calendar.getInstance();
		SimpleDateFormat dayTextDayFormat = new SimpleDateFormat("EEE d MMM");
		public DayFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public MyAgendaSingleDayFragment getItem(int position) {

			return MyAgendaSingleDayFragment.create(position,days.get(position));
		}

		@Override
		public int getCount() {
			return (days!=null) ? days.size() : 0;
		}
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged recreate all pages, so pages follow
			// the new days even when the count is unchanged.
			return POSITION_NONE;
		}
		public CharSequence getPageTitle(int position) {
			CharSequence s;
			if(days!=null)
			{
				// The day string is cut at fixed offsets: year 0-4, month 5-7, day 8-10. Month
				// "06" becomes Calendar.MONTH 5 because Calendar months count from 0.
				mCalendar.set(Calendar.YEAR, Integer.valueOf(days.get(position).substring(0, 4)));
				mCalendar.set(Calendar.MONTH, Integer.valueOf(days.get(position).substring(5, 7))		- 1);
				mCalendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(days.get(position).substring(8, 10)));
				s= dayTextDayFormat.format(mCalendar.getTime()).toString();
			}
			else
			{
				s="";
			}
			return s;
		}

	}
	// Index of today, else of the first later day, else 0; -1 when there are no days
	private int getClosestDateArrayIndex() {
		Date currentDate = new GregorianCalendar().getTime();
		SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
		String currentString = formater.format(currentDate);
		int dateArrayIndex=-1;
		if (daysTmp != null) {
			if (daysTmp.contains(currentString)) {
				dateArrayIndex = daysTmp.indexOf(currentString);
				return dateArrayIndex;
			} else {
				for (int i = 0; i < daysTmp.size(); i++) {
					try {
						Date dateObj = formater.parse(daysTmp.get(i));
						// currentDate carries the time of day, while a parsed day is at midnight.
						// So today can only match through the contains check above, and after()
						// holds only for days later than today.
						if (dateObj.after(currentDate)) {

							dateArrayIndex = i;
							return dateArrayIndex;
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}

				// When every day has passed, or the list is empty, the first page is used.
				return 0;
			}
		}
		return dateArrayIndex;
	}
}
