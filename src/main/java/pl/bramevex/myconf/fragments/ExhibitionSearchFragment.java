/*
 * A search screen that lists conference stands grouped by exhibition in an expandable list and
 * lets each stand be added to or removed from the user's planner. The button opens a category
 * screen with the current congress id, and a "search_stand" broadcast delivers the criteria into
 * fields. Each broadcast, and every resume, starts a worker thread that runs the query under the
 * congress read lock and fills exhibitionsWithStands. The worker then posts to the UI handler,
 * which binds the adapter, expands the groups and swaps the progress bar for the list. The
 * criteria fields and the result list are written on the worker thread and read by the adapter on
 * the UI thread.
 */
package pl.bramevex.myconf.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.ExhibitionSearchCategories;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stand.model.ExhibitionWithStandsModel;
import pl.bramevex.myconf.stand.model.StandActivityProvider;
import pl.bramevex.myconf.stand.model.StandModel;
import pl.bramevex.myconf.update.LockMultiton;

public class ExhibitionSearchFragment extends SherlockFragmentMy {
	/**
	 * Message code the worker posts to activityUIHandler once the query step has finished.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	
	private Button searchButton;

	/**
	 * Search criteria taken from the last broadcast; while all three are null, the worker skips
	 * the query.
	 */
	String standName;
	String standNo;
	String institutionName;

	/**
	 * Groups the adapter reads; it stays null until the first query, and the adapter then reports
	 * zero groups.
	 */
	ArrayList<ExhibitionWithStandsModel> exhibitionsWithStands;

	/**
	 * Request code passed to startActivityForResult for the category screen.
	 */
	private int searchActivityRC = 1;
	private ExpandableListView elv;
	private StandsExpandableListAdapter eXAdapter;
	private ProgressBar prb;
	private MyListener listener = null;
	/**
	 * Guards registration so the receiver is registered once in onCreate and unregistered once in
	 * onDestroy.
	 */
	private Boolean MyListenerIsRegistered = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listener = new MyListener();
		
		if (!MyListenerIsRegistered) {
			// The receiver is registered with the host activity, so it has to be unregistered from
			// that same activity in onDestroy.
			getActivity().registerReceiver(listener, new IntentFilter("search_stand"));
			MyListenerIsRegistered = true;
		}

		// The adapter reads exhibitionsWithStands directly, so swapping that list and calling
		// notifyDataSetChanged is enough to refresh it.
		eXAdapter = new StandsExpandableListAdapter(getActivity());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("EXHIBITION SEARCH", "OnCreateView()");
		View v = inflater.inflate(R.layout.exhibition_search_result_view, container, false);
		elv = (ExpandableListView) v.findViewById(R.id.standslist);
		searchButton = (Button) v.findViewById(R.id.exhibition_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ExhibitionSearchCategories.class);
				// Sends the congress id to the category screen so its search runs against the same
				// congress.
				intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, currentCongress.getCongressId());
				ExhibitionSearchFragment.this.startActivityForResult(intent, searchActivityRC);
			}
		});
		prb = (ProgressBar) v.findViewById(R.id.exhibition_search_progress_large);
		return v;
	}

	/**
	 * Takes a new search from the broadcast, stores its criteria, shows the progress bar and
	 * reruns the query off the UI thread.
	 */
	protected class MyListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			// Any extra missing from the intent comes back as null, and that criterion is then
			// left out of the search.
			if (data.getAction().equals("search_stand")) {
				standName = data.getStringExtra("standName");
				standNo = data.getStringExtra("standNo");
				institutionName = data.getStringExtra("institutionName");
				elv.setVisibility(View.GONE);
				prb.setVisibility(View.VISIBLE);
				new Thread(getDataFromDB).start();
			}			
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume reruns the last stored search, so planner changes made on other screens show
		// up in the visited icons.
		elv.setVisibility(View.GONE);
		prb.setVisibility(View.VISIBLE);
		new Thread(getDataFromDB).start();

	}

	@Override
	public void onDestroy() {
		if (MyListenerIsRegistered) {
			getActivity().unregisterReceiver(listener);
			MyListenerIsRegistered = false;
		}
		super.onDestroy();
	}

	Runnable getDataFromDB = new Runnable() {
		@Override
		public void run() {
			Context ctx = getActivity();
			// Once the fragment is detached, getActivity returns null, so the thread does nothing
			// and the progress bar stays up.
			if (ctx != null) {

				Context appCtx = ctx.getApplicationContext();
				// Example: with no broadcast received yet, all three are null, the query is
				// skipped, and the handler still shows the list with the results it already has.
				if ((standName != null || standNo != null || institutionName != null)) {
					// The read lock for this congress name is held while the database is open and
					// being queried.
					ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(
							currentCongress.getCongressObject().getName()).readLock();

					readLock.lock();
					DataBaseHelper dbHelper = DataBaseHelper.getInstance(appCtx,
							currentCongress.getCongressObject().getName());
					SQLiteDatabase db = dbHelper.openDatabase();
					int congressId = currentCongress.getCongressObject().getLocalId();
					exhibitionsWithStands = StandActivityProvider
							.searchStandsPerExhibition(appCtx, congressId, standName, standNo,
									institutionName, db, currentCongress.getCongressId());
					// The helper is closed before the lock is released, so the open and the close
					// both happen while the lock is held.
					dbHelper.closeDatabase();
					
					readLock.unlock();
				}
				// The adapter is updated only from the handler, never from this worker thread.
				Message dbmsg = activityUIHandler.obtainMessage();
				dbmsg.what = DB_PREPARED_HANDLER;
				activityUIHandler.sendMessage(dbmsg);
			}
		}
	};

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that built
	 * the fragment.
	 */
	Handler activityUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DB_PREPARED_HANDLER:
				elv.setAdapter(eXAdapter);
				eXAdapter.notifyDataSetChanged();
				// keep it open -now all groups expanded
				for (int i = 0; i < eXAdapter.getGroupCount(); i++) {
					// Expands every group so all matching stands are visible without tapping.
					elv.expandGroup(i);
				}

				elv.setOnChildClickListener(standClickEvent);

				prb.setVisibility(View.GONE);
				elv.setVisibility(View.VISIBLE);
			default:
				break;
			}
		}
	};

	/**
	 * Returns false, so child clicks are not consumed and get the list's default handling.
	 */
	ExpandableListView.OnChildClickListener standClickEvent = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {
			return false;
		}
	};

	public class StandsExpandableListAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;

		public StandsExpandableListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * Child and group lookups index straight into exhibitionsWithStands and expect positions
		 * that came from the current counts.
		 */
		public Object getChild(int groupPosition, int childPosition) {
			return exhibitionsWithStands.get(groupPosition).getStands().get(childPosition);
		}

		/**
		 * Ids are plain positions, and hasStableIds reports them as stable.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public int getChildStandId(int groupPosition, int childPosition) {
			return exhibitionsWithStands.get(groupPosition).getStands().get(childPosition)
					.getStandId();
		}

		public int getChildExhibitionId(int groupPosition) {
			return exhibitionsWithStands.get(groupPosition).getExhibitionId();
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to reinflate it. We only inflate a new View when the view
			// supplied by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.stands_element_list, null);

				// Creates a ViewHolder and store references to the two children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.stand_list_name);
				holder.addRemStand = (ImageView) convertView.findViewById(R.id.stand_add_button);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextView
				// and the ImageView.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			StandModel smTMP = exhibitionsWithStands.get(groupPosition).getStands()
					.get(childPosition);
			// Example: stand number "B7" and name "Main Hall" show as "B7: Main Hall"; with a null
			// or empty number, only the name shows.
			String standno = smTMP.getStand_no();
			String beforeSN = "";
			if (standno != null && standno.length() > 0)
				beforeSN = standno + ": ";

			holder.name.setText(beforeSN + smTMP.getName());
			// The icon shows the action a tap will take: delete when the stand is already planned,
			// add when it is not.
			if (smTMP.getVisited()) {
				holder.addRemStand.setImageResource(R.drawable.delete_icon);
			} else {
				holder.addRemStand.setImageResource(R.drawable.add_icon);
			}

			// The model travels on the view's tag, so a recycled row's click handler always acts
			// on the stand it currently shows.
			holder.addRemStand.setTag(smTMP);
			holder.addRemStand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Turning the icon off during the planner call ignores repeated taps until the
					// call returns.
					v.setEnabled(false);
					StandModel sm = (StandModel) v.getTag();
					// The visited flag and the icon change only when the planner call reports
					// success, so they keep matching the stored planner.
					if (!sm.getVisited()) {
						// add
						if (addToPlanner(sm.getStandId())) {
							sm.setVisited(true);
							((ImageView) v).setImageResource(R.drawable.delete_icon);
						}

					} else {
						// rem
						if (remFromPlanner(sm.getStandId())) {
							sm.setVisited(false);
							((ImageView) v).setImageResource(R.drawable.add_icon);
						}
					}
					v.setEnabled(true);
				}
			});
			return convertView;
		}

		/**
		 * A group that is null, or has a null stand list, counts as having zero children.
		 */
		public int getChildrenCount(int groupPosition) {
			return exhibitionsWithStands.get(groupPosition) != null
					&& exhibitionsWithStands.get(groupPosition).getStands() != null ? exhibitionsWithStands
					.get(groupPosition).getStands().size() : 0;
		}

		public Object getGroup(int groupPosition) {
			return exhibitionsWithStands.get(groupPosition);
		}

		public int getGroupCount() {
			return exhibitionsWithStands != null ? exhibitionsWithStands.size() : 0;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			// Group rows are reused when they can be; the title is set again on every call, so a
			// reused row never shows stale text.
			if (convertView == null) {
				convertView = (RelativeLayout) mInflater.inflate(
						R.layout.exhibition_stands_list_group_elem, parent, false);
			}
			
			TextView tv = (TextView) convertView.findViewById(R.id.exhibition_stands_conf_group_name);
			tv.setText(exhibitionsWithStands.get(groupPosition).getExhibitionName());
			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		class ViewHolder {
			ImageView addRemStand;
			TextView name;
		}

	}
	
	/**
	 * Adds the stand to the planner for the current congress and returns the provider's success
	 * flag.
	 */
	private boolean addToPlanner(int standId) {
		boolean added = PlannerActivityProvider.addStandToPlanner(currentCongress.getCongressId(), standId, getActivity().getApplicationContext());
		
		return added;
	}

	/**
	 * Removes the stand from the current congress's planner and returns the provider's success
	 * flag.
	 */
	private boolean remFromPlanner(int standId) {
		boolean removed = PlannerActivityProvider.deleteStandFromPlanner(currentCongress.getCongressId(), standId, getActivity().getApplicationContext());
		
		return removed;
	}
}
