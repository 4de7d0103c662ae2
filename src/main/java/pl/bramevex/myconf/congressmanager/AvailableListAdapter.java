/*
 * List adapter that shows the congresses available in one month. It takes its rows from an
 * AvailableMonthAdapter.AvailableMonthCursor, keyed by the month's Date. Every count and row
 * lookup goes back to the cursor through getAvailableListForMonth, so swapping the cursor with
 * setAvailableMonthCursorAndNotifyDataSetChange refreshes the whole list. The last row gets extra
 * bottom padding derived from two dimension resources. Registering an observer replaces the one
 * this adapter registered before.
 */
package pl.bramevex.myconf.congressmanager;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.congresses.AvailableCongresses;

public class AvailableListAdapter extends BaseAdapter {
    
	/// Layout inflater
	private LayoutInflater mInflater;
    Date monthDate;
    Context mContext;
    AvailableMonthAdapter.AvailableMonthCursor availableMonthCursor;
    
    public AvailableListAdapter(Context context, Date mDate, AvailableMonthAdapter.AvailableMonthCursor amc) {
    	// Cache the Layout Inflater
        mInflater = LayoutInflater.from(context);
        monthDate = mDate;
        availableMonthCursor = amc;
        mContext = context;
	}

	@Override
	public int getCount(){
		// Returns zero when the cursor, the month or that month's list is missing. The list is
		// looked up twice: once to test it and once to size it.
		return 	(availableMonthCursor != null && monthDate != null && availableMonthCursor.getAvailableListForMonth(monthDate) != null)
			? availableMonthCursor.getAvailableListForMonth(monthDate).size() : 0;
	}
	
	/**
	 * Returns the position itself rather than the congress; getView fetches the congress from the
	 * cursor by position.
	 */
	@Override
	public Object getItem(int position) {
	    return position;
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

	    // Get view for row item
	    if(convertView == null){
	        convertView = mInflater.inflate(R.layout.manage_congress_avail_list_elem, null);
	    }

	    RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.manage_congress_avail_list_elem);
	    TextView name = (TextView) convertView.findViewById(R.id.congress_name);
	    TextView date = (TextView) convertView.findViewById(R.id.congress_date);
	    TextView place = (TextView) convertView.findViewById(R.id.congress_place);
	    Button butt_arrow = (Button) convertView.findViewById(R.id.congress_button);
		
	    // Any failure while filling the row, such as a missing list or an unparsable dimension, is
	    // printed, and the row is returned with whatever was already set.
	    try {
		    final AvailableCongresses ac = availableMonthCursor.getAvailableListForMonth(monthDate).get(position);
		    name.setText((ac.getLongname() != null && ac.getLongname().length() > 0) ? ac.getLongname() : ac.getName());
		    String startDate = CongressManagerActivity.sdf2.format(ac.getStartDate());
		    String endDate = CongressManagerActivity.sdf2.format(ac.getEndDate());
		    date.setText(startDate + " - " + endDate);
		    place.setText(ac.getPlace());

		    final int sizeOfAdapter = this.getCount() - 1;

			RelativeLayout.LayoutParams absListViewParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();

			// Only the last row gets bottom padding. The else branch resets it because a recycled
			// view may have been the last row before.
			if (position == sizeOfAdapter) {
				if (absListViewParams != null) {
					int whitePanelLength = mContext.getResources().getString(R.dimen.manage_congress_white_panel_size).length();
					String whitePanelDimensions = mContext.getResources().getString(R.dimen.manage_congress_white_panel_size);
					// Each dimension string has its last five characters dropped and the rest
					// parsed as an integer. The padding is the logo size minus the white panel
					// size, converted from dp to pixels.
					int dimensionWhitePanel = Integer.parseInt(whitePanelDimensions.substring(0, whitePanelLength -5));

					int logoLength = mContext.getResources().getString(R.dimen.manage_congress_logo_size).length();
					String logoDimensions = mContext.getResources().getString(R.dimen.manage_congress_logo_size);
					int logoDimension = Integer.parseInt(logoDimensions.substring(0,logoLength -5));

					int diff = (int) Utils.convertDpToPixel(logoDimension - dimensionWhitePanel, mContext);
					Log.i("MARGIN", diff+ "");
					rl.setPadding(0, 0, 0, diff);
				}
			} else {
				rl.setPadding(0, 0, 0, 0);
			}

			 
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    // The button is made non-focusable and non-clickable so that touches and focus go to the
	    // list row instead.
	    butt_arrow.setFocusableInTouchMode(false);
	    butt_arrow.setFocusable(false);
	    butt_arrow.setClickable(false);
	    
	    return convertView;
	}
	 
    DataSetObserver mObserver;
    
    public void unregisterOldDataSetObserver(){
	    if (mObserver!=null){
	    	try{
	    		unregisterDataSetObserver(mObserver);
	    	} catch(Exception e){
	    		Log.v("DownloadListAdapter", "can't unregisterDataSetObserver within registerDataSetObserver method");
	    	}
	    }
    }

	/**
	 * Unregisters the observer stored by the previous call before adding the new one. If that
	 * observer is no longer registered, the exception is caught and logged.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		unregisterOldDataSetObserver();
		mObserver = observer;
		super.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
	}

	/**
	 * Replaces the data source and tells observers to redraw, which reruns getCount and getView
	 * against the new cursor.
	 */
	public void setAvailableMonthCursorAndNotifyDataSetChange(
			AvailableMonthAdapter.AvailableMonthCursor availableMonthCursor) {
		this.availableMonthCursor = availableMonthCursor;
		notifyDataSetChanged();
	}
}
