/*
 * Pager adapter that creates one AvailableListFragment per month from a cursor, all at once, and
 * keeps them in an array. Each fragment gets a query path covering its month's time span in epoch
 * seconds. getItemPosition returns POSITION_NONE, so each notifyDataSetChanged makes the pager
 * drop and rebuild every page. clearAdapter discards the array, so getCount falls to 0.
 */
package pl.bramevex.myconf.congressmanager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.congresses.AvailableCongresses;

public class AvailableMonthAdapter extends FragmentStatePagerAdapter {

	private static final String TAG = "AvailableMonthAdapter";
	Fragment[] fragments;
	Integer contId;
	static final int SHORT_TOAST = 100;
		public interface AvailableMonthCursor {

			public Hashtable<Date, ArrayList<AvailableCongresses>> getAvailableMonthList();

			public ArrayList<Date> getMonths();

			public ArrayList<AvailableCongresses> getAvailableListForMonth(Date date);

		}

		private AvailableMonthCursor availableMonthCursor;

		public AvailableMonthAdapter(FragmentManager fm, Integer contId,
				AvailableMonthCursor amc) {
			super(fm);
			this.contId = contId;
			this.availableMonthCursor = amc;
			setAvailableMonthList(this.availableMonthCursor);
		}

		@Override
		public int getCount() {
			return fragments == null ? 0 : fragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Returns an empty title when the cursor has no month list.
			return availableMonthCursor.getMonths() != null ? CongressManagerActivity.sdf4
					.format(availableMonthCursor.getMonths().get(position)) : "";
		}
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Builds "start/end/" in epoch seconds. The start is the given date; the end is one month
		 * later minus one second. For a date at midnight on 1 March, the end is 23:59:59 on 31
		 * March.
		 */
		private String getBeginningAndEndOfMonth(Date date) {

			String s = date.getTime() / 1000 + "/";
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.SECOND, -1);
			String s1 = cal.getTimeInMillis() / 1000 + "/";
			return s + s1;
		}

		public void setAvailableMonthList(AvailableMonthCursor amc) {

			// Fragments are built only when both lists are non-empty and of equal size; otherwise
			// any earlier fragments array is kept unchanged.
			if (amc.getAvailableMonthList() != null
					&& amc.getAvailableMonthList().size() > 0
					&& amc.getMonths() != null && amc.getMonths().size() > 0
					&& amc.getMonths().size() == amc.getAvailableMonthList().size()) {
				this.fragments = new Fragment[amc.getMonths().size()];
				for (int i = 0; i < amc.getMonths().size(); i++) {

					String month = CongressManagerActivity.sdf3.format(amc
							.getMonths().get(i));
					// The month index i becomes the fragment's position, and the formatted month
					// string becomes its date argument.
					fragments[i] = AvailableListFragment.newInstance(
							contId,
							"/availableCon2/resources/entities.tcongresses/dates/"
									+ getBeginningAndEndOfMonth(amc.getMonths().get(i)),
							month, i, amc);

				}

			}

		}

		public void clearAdapter() {
			this.fragments = null;
			Log.v(TAG,"Adapter has been cleared");
		}

	}
