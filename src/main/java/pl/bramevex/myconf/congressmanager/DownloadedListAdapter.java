/*
 * Lists the downloaded congresses and lets the user choose the current one with a checkbox in each
 * row. Each row position maps through a LoadedTemp entry to a key into the congresses that
 * LocalSettings returns. getView fills in the name, dates and place, and ticks the box only for
 * the congress whose id matches the current congress. Clicking a box saves the new current
 * congress and refreshes the list. The adapter keeps at most one registered DataSetObserver.
 */
package pl.bramevex.myconf.congressmanager;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class DownloadedListAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	Context mContext;

	// Tablica, ktora posortowana jest juz wedlug pozycji adaptera
	ArrayList<LoadedTemp> loadedTempList;
	/**
	 * The last observer registered; a new registration first unregisters this one.
	 */
	DataSetObserver mObserver;
	CongressManagerActivity cmActivity;

	public DownloadedListAdapter(Context context,
			ArrayList<LoadedTemp> loadedList, CongressManagerActivity cma) {
		super();
		this.loadedTempList = loadedList;
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
		this.cmActivity = cma;
	}

	/**
	 * Only swaps the list; the caller must call notifyDataSetChanged to redraw.
	 */
	public void setLoadedTempList(ArrayList<LoadedTemp> loadedTempList) {
		this.loadedTempList = loadedTempList;
	}

	/**
	 * Pairs a key into the loaded congresses with that congress's start date.
	 */
	public static class LoadedTemp {
		int _index;
		public Date _startDate;

		public LoadedTemp(int index, Date startDate) {
			super();
			this._index = index;
			this._startDate = startDate;
		}
	}

	@Override
	public int getCount() {
		return this.loadedTempList != null ? this.loadedTempList.size() : 0;
	}

	@Override
	public AvailableCongresses getItem(int position) {
		// Settings are read again on each call, so the row shows the stored state at the time it
		// is drawn.
		Integer keyCongress = this.loadedTempList.get(position)._index;
		return LocalSettings.readLoadedCongresses(mContext)
				.get(keyCongress);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, not the congress id.
		return position;
	}

	@Override
	public View getView(int position, View elemView, ViewGroup parent) {
		// A recycled row is reused, so every view state below is set on each call and not only on
		// first inflation.
		if (elemView == null)
			elemView = mInflater.inflate(
					R.layout.manage_congress_list_elem, null);
		RelativeLayout rl = (RelativeLayout) elemView.findViewById(R.id.manage_congress_downloaded_list_elem);
		
		TextView name = (TextView) elemView.findViewById(R.id.cong_elem_name);
		TextView date = (TextView) elemView.findViewById(R.id.cong_elem_date);
		TextView place = (TextView) elemView.findViewById(R.id.cong_elem_place);
		CheckBox check = (CheckBox) elemView.findViewById(R.id.cong_elem_checkbox);
		Button butt_arrow = (Button) elemView.findViewById(R.id.cong_elem_arrow_button);
		try {
			AvailableCongresses ac = this.getItem(position);
			
			// Uses the long name when it is non-empty and falls back to the short name.
			name.setText(ac.getLongname() != null
					&& ac.getLongname().length() > 0 ? ac.getLongname() : ac
							.getName());
			String startDate = CongressManagerActivity.sdf2.format(ac
					.getStartDate());
			String endDate = CongressManagerActivity.sdf2.format(ac.getEndDate());
			date.setText(startDate + " - " + endDate);
			place.setText(ac.getPlace());
			// Exactly one row, the current congress, shows as checked.
			if (ac.getId() == LocalSettings.readCurrentCongress(
					mContext).getCongressId())
				check.setChecked(true);
			else
				check.setChecked(false);
			check.setTag(ac);
			check.setEnabled(true);

			// Focus na linii dodawania zmusza do z-index CheckBox
			check.setFocusable(false);

			butt_arrow.setFocusable(false);
			butt_arrow.setClickable(false);
			
			// Bottom padding of the last element on the list
			int sizeOfAdapter = getCount()-1;
			RelativeLayout.LayoutParams absListViewParams = (RelativeLayout.LayoutParams) rl.getLayoutParams();
			// Only the last row gets extra bottom padding.
			if(position == sizeOfAdapter)
			{				
				if(absListViewParams != null){
					int whitePanelLength = mContext.getResources().getString(R.dimen.manage_congress_white_panel_size).length();
					String whitePanelDimensions = mContext.getResources().getString(R.dimen.manage_congress_white_panel_size);
					// Drops the last five characters of the dimension string and parses the rest
					// as an integer.
					final int dimensionWhitePanel = Integer.parseInt(whitePanelDimensions.substring(0, whitePanelLength-5));
					
					int logoLength = mContext.getResources().getString(R.dimen.manage_congress_logo_size).length();
					String logoDimensions = mContext.getResources().getString(R.dimen.manage_congress_logo_size);
					final int logoDimension = Integer.parseInt(logoDimensions.substring(0, logoLength-5));
					
					// The difference between the logo size and the panel size goes through
					// Utils.convertDpToPixel. For example, 80 and 50 pass 30.
					final int diff = (int)Utils.convertDpToPixel(logoDimension-dimensionWhitePanel,mContext);
					Log.i("MARGIN", diff+"");
					rl.setPadding(0,0,0,diff);
				}
			}else{	
				// Reset here because a recycled last row would otherwise keep its extra padding.
				rl.setPadding(0,0,0,0);
			}
			
			check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Odczytanie selekcjonowanego kongresu
					AvailableCongresses acv = (AvailableCongresses) v.getTag();
					// Clicking the current congress only checks it again, so it cannot be
					// unchecked. Any other congress becomes current, is saved, and
					// notifyDataSetChanged redraws the list so the old box is cleared.
					if (LocalSettings.readCurrentCongress(mContext)
							.getCongressId() == acv.getId())
						((CheckBox) v).setChecked(true);
					else {
						CurrentCongress cc = new CurrentCongress();
						cc.setCongressId(acv.getId());
						cc.setCongressObject(acv);
						LocalSettings.setCurrentCongress(mContext, cc);
						notifyDataSetChanged();
						if (cmActivity != null)
							cmActivity.setBottomCongressBar(cc.getCongressObject().getLongname(), cc.getCongressId());
					}
				}
			});

		} catch (Exception e) {
			// Any failure while filling the row leaves the box disabled, and the row is still
			// returned.
			check.setEnabled(false);
		}

		return elemView;
	}

	public void unregisterOldDataSetObserver() {
		if (mObserver != null) {
			try {
				// Exceptions are swallowed, for example the IllegalStateException that
				// DataSetObservable throws for an observer that is not registered.
				unregisterDataSetObserver(mObserver);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Drops the previous observer first, so at most one observer is registered at a time.
		unregisterOldDataSetObserver();
		mObserver = observer;

		super.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
	}
}
