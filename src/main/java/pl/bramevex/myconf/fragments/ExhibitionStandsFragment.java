/*
 * Shows a congress's exhibition stands as an expandable list grouped by exhibition, and lets the
 * user mark stands as visited through the planner. The full list is loaded by the getDataFromDB
 * runnable and search results by the searchStands runnable. Each runs on its own thread under the
 * congress's read lock and posts a DB_PREPARED_HANDLER message to activityUIHandler. On the UI
 * thread that handler swaps in the list, rebinds the adapter, expands every group and restores any
 * saved scroll position. Search parameters arrive through the broadcast receiver registered in
 * onAttach. The update flag, set in onStop or by a pending restore, makes onResume reload.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.ExhibitionSearchCategories;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stand.model.ExhibitionWithStandsModel;
import pl.bramevex.myconf.stand.model.StandActivityProvider;
import pl.bramevex.myconf.stand.model.StandModel;
import pl.bramevex.myconf.update.LockMultiton;

public class ExhibitionStandsFragment extends SherlockFragmentActionTab {

	/**
	 * Created once in onCreate and attached to the list again by the handler after every load.
	 */
	private StandsExpandableListAdapter eXAdapter;
	/**
	 * Read by every adapter method and assigned only by the handler; it is null before the first
	 * load, when getGroupCount reports 0.
	 */
	ArrayList<ExhibitionWithStandsModel> exhibitionsWithStands;
	private ExpandableListView elv;
	private Button showAllButton;
	private ProgressBar prb;
	/**
	 * The handler acts only on messages with this code.
	 */
	final private int DB_PREPARED_HANDLER = 1;
	private Button searchButton;
	private int searchActivityRC = 1;
	/**
	 * Both are -1 when no position is pending; they are set on a child click or from saved state,
	 * and cleared only once the handler has reapplied them.
	 */
	private int currentGroupPosition = -1;
	private int currentChildPosition = -1;
	/**
	 * True while onResume owes a reload; it is cleared only once a load thread has actually
	 * started.
	 */
	private boolean update = false;
	private MyListener listener = null;
	/**
	 * Guards so the receiver is registered at most once and unregistered only if it was
	 * registered.
	 */
	private Boolean MyListenerIsRegistered = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.stands_view, container, false);
		elv = (ExpandableListView) v.findViewById(R.id.standslist);
		showAllButton = (Button) v.findViewById(R.id.exhibition_stands_show_all);
		showAllButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When isBlockDatabase() returns true the tap does nothing and the current list
				// stays.
				if (!isBlockDatabase())
					new Thread(getDataFromDB).start();
			}
		});

		prb = (ProgressBar) v.findViewById(R.id.stands_progress_large);
		searchButton = (Button) v.findViewById(R.id.exhibition_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ExhibitionSearchCategories.class);
				intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, currentCongress.getCongressId());
				// The search screen gets the congress id, and its outcome reaches this fragment
				// through the search_stand or search_cancelled broadcasts handled by MyListener.
				startActivityForResult(intent, searchActivityRC);
			}
		});

		// A pending position means a restore is waiting, so the load is left to onResume (update
		// is set here) and the handler uses the position once.
		if (currentGroupPosition < 0 && currentChildPosition < 0) {
			if (!isBlockDatabase())
				new Thread(getDataFromDB).start();
		}
		else {
			update = true;
		}

		return v;

	}

	ExpandableListView.OnChildClickListener standClickEvent = new ExpandableListView.OnChildClickListener() {

		// when child view was clicked then it load its specific fragment
		// (single stand page) i.e. stand description
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
				int childPosition, long id) {

			// Both ids are read from the current list before the fragment switch, using the
			// clicked positions.
			int standId = eXAdapter.getChildStandId(groupPosition, childPosition);
			int exhibitionId = eXAdapter.getChildExhibitionId(groupPosition);

			FragmentActivity afs = getActivity();
			if (afs instanceof FragmentSwitcher) {
				((FragmentSwitcher) afs).switchFragment(R.id.exhibition_stands_fragment,
						StandDescriptionFragment.newInstance(standId, exhibitionId), 0, "Child");
			}

			// save the first visible position of the list
			long longPosition = elv.getExpandableListPosition(elv.getFirstVisiblePosition());
			currentGroupPosition = ExpandableListView.getPackedPositionGroup(longPosition);
			currentChildPosition = ExpandableListView.getPackedPositionChild(longPosition);

			// Returning false leaves the list's default click handling in place.
			return false;
		}
	};

	public class StandsExpandableListAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;
		/**
		 * The 15 dp logo padding is converted to pixels once per adapter, using the activity's
		 * display metrics.
		 */
		int dpLogoPadding;

		public StandsExpandableListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			dpLogoPadding = (int) Utils.convertDpToPixel(15,
					ExhibitionStandsFragment.this.getActivity());
		}

		public Object getChild(int groupPosition, int childPosition) {
			return exhibitionsWithStands.get(groupPosition).getStands().get(childPosition);
		}

		/**
		 * Ids are just positions, which hasStableIds() reports as stable.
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

		/*
		 * View holding class used to to show stand's details in stand list
		 */
		class ViewHolder {

			TextView name;
			CheckBox addRemStand;
			ImageView logo;
			TextView boothNo;

		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Rows are recycled, so the child views are looked up once and kept in a ViewHolder
			// stored as the row's tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.stands_element_list, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.stand_list_name);
				holder.addRemStand = (CheckBox) convertView.findViewById(R.id.stand_add_button);
				holder.logo = (ImageView) convertView.findViewById(R.id.stand_list_logo);
				holder.boothNo = (TextView) convertView.findViewById(R.id.stand_list_no);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			StandModel smTMP = exhibitionsWithStands.get(groupPosition).getStands()
					.get(childPosition);

			// A null booth number hides the field so the row collapses around the name.
			if (smTMP.getStand_no() != null) {
				holder.boothNo.setText(smTMP.getStand_no());
				holder.boothNo.setVisibility(View.VISIBLE);
			}
			else {
				holder.boothNo.setVisibility(View.GONE);
			}

			if (smTMP.getName() != null) {
				holder.name.setText(smTMP.getName());
			}
			else {
				// The fallback label uses the zero-based position, so the third stand in a group
				// shows "Booth #2".
				holder.name.setText("Booth #" + childPosition);
			}

			// A stand without an image gets the dimmed, padded placeholder; one with an image gets
			// its bitmap at full opacity.
			if (smTMP.getImageLocation() == null) {
				holder.logo.setAlpha((float) 0.4);
				holder.logo.setPadding(dpLogoPadding, dpLogoPadding, dpLogoPadding, dpLogoPadding);
				holder.logo.setImageDrawable(getResources().getDrawable(
						R.drawable.grey_c4me_placeholder));
			}
			else {
				Bitmap bm = MemoryAccess.getBitmap(smTMP.getImageLocation(),
						ExhibitionStandsFragment.this.getActivity());
				holder.logo.setAlpha((float) 1);
				holder.logo.setImageBitmap(bm);
			}

			// The checked state is set on every bind, because a recycled row still carries the
			// previous stand's state.
			if (smTMP.getVisited()) {
				holder.addRemStand.setChecked(true);
			}
			else {
				holder.addRemStand.setChecked(false);
			}
			// The listener reads the stand from this tag, so a recycled row acts on the stand it
			// currently shows.
			holder.addRemStand.setTag(smTMP);

			holder.addRemStand.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The box is disabled while the planner call runs on the UI thread and enabled
					// again afterwards, whatever the outcome.
					v.setEnabled(false);

					boolean visited;
					StandModel sm = (StandModel) v.getTag();

					// The model's visited flag and the checkbox are changed only when the planner
					// call returns true.
					if (!sm.getVisited()) {
						visited = addToPlanner(sm.getStandId());
						if (visited) {
							sm.setVisited(true);
							((CheckBox) v).setChecked(true);

							// get access to visited fragment to refresh it
							Fragment sf = getActivity().getSupportFragmentManager()
									.findFragmentById(R.id.exhibition_visited_fragment);

							// onResume is called directly as a refresh hook, so the visited
							// fragment reloads from the planner.
							if (sf != null)
								sf.onResume();

							// if the default fragment occupies the visited
							// fragment's place then switch to the visited one
							if (sf instanceof DefaultDetailsFragment) {
								FragmentActivity afs = getActivity();
								if (afs instanceof FragmentSwitcher) {
									((FragmentSwitcher) afs).switchFragment(
											R.id.exhibition_visited_fragment,
											new ExhibitionVisitedFragment(), 0, null);
								}
							}
						}
					}
					else {
						// Removing a stand only refreshes the visited fragment and never swaps it
						// out.
						visited = remFromPlanner(sm.getStandId());
						if (visited) {
							sm.setVisited(false);
							((CheckBox) v).setChecked(false);

							Fragment sf = getActivity().getSupportFragmentManager()
									.findFragmentById(R.id.exhibition_visited_fragment);

							// refresh the visited fragment only if its
							// present
							if (sf != null)
								sf.onResume();

						}
					}
					v.setEnabled(true);
				}
			});

			return convertView;

		}

		public int getChildrenCount(int groupPosition) {
			// A null group or a null stand list counts as zero children instead of throwing.
			return (exhibitionsWithStands.get(groupPosition) != null && exhibitionsWithStands
					.get(groupPosition).getStands() != null) ? exhibitionsWithStands.get(
					groupPosition).getStands().size() : 0;
		}

		public Object getGroup(int groupPosition) {
			return exhibitionsWithStands.get(groupPosition);
		}

		public int getGroupCount() {
			return (exhibitionsWithStands != null) ? exhibitionsWithStands.size() : 0;
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		// receiving view at make some changes if needed (or create new one)
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {

			// Group headers are recycled as well; only the exhibition name is rebound.
			if (convertView == null) {
				convertView = (RelativeLayout) mInflater.inflate(
						R.layout.exhibition_stands_list_group_elem, parent, false);
			}

			TextView tv = (TextView) convertView
					.findViewById(R.id.exhibition_stands_conf_group_name);

			tv.setText(exhibitionsWithStands.get(groupPosition).getExhibitionName());
			return convertView;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Passes the application context and returns the provider's result unchanged; the click
	 * listener depends on it to decide whether to flip the flag.
	 */
	private boolean addToPlanner(int standId) {
		boolean added = PlannerActivityProvider
				.addStandToPlanner(currentCongress.getCongressId(), standId, getActivity()
						.getApplicationContext());
		return added;
	}

	private boolean remFromPlanner(int standId) {
		boolean removed = PlannerActivityProvider
				.deleteStandFromPlanner(currentCongress.getCongressId(), standId, getActivity()
						.getApplicationContext());
		return removed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter needs the activity for its inflater and padding; onAttach has already run,
		// so getActivity() is set.
		eXAdapter = new StandsExpandableListAdapter(getActivity());

		// The saved values can be -1 when nothing was pending, and that reads the same as having
		// no saved state.
		if (savedInstanceState != null && savedInstanceState.containsKey("groupPosition")
				&& savedInstanceState.containsKey("childPosition")) {
			currentGroupPosition = savedInstanceState.getInt("groupPosition");
			currentChildPosition = savedInstanceState.getInt("childPosition");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		listener = new MyListener();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("search_stand");
		intentFilter.addAction("search_cancelled");
		// A new receiver object is created on each attach, but it is registered with the activity
		// only if none is registered yet.
		if (!MyListenerIsRegistered) {
			getActivity().registerReceiver(listener, intentFilter);
			MyListenerIsRegistered = true;
		}
	}

	@Override
	public void onDetach() {
		if (MyListenerIsRegistered) {
			getActivity().unregisterReceiver(listener);
			MyListenerIsRegistered = false;
		}
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// The positions are saved even when they are -1; onCreate restores them as is.
		outState.putInt("groupPosition", currentGroupPosition);
		outState.putInt("childPosition", currentChildPosition);

		super.onSaveInstanceState(outState);
	}

	protected class MyListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {
			// The search fields are set here on the main thread and then read by the searchStands
			// thread. The list is hidden and the progress bar shown until the handler finishes.
			if (data.getAction().equals("search_stand")) {
				standName = data.getStringExtra("standName");
				standNo = data.getStringExtra("standNo");
				institutionName = data.getStringExtra("institutionName");
				elv.setVisibility(View.GONE);
				prb.setVisibility(View.VISIBLE);
				new Thread(searchStands).start();
			}
			else if (data.getAction().equals("search_cancelled")) {
				// Cancelling a search brings back the full, unfiltered list.
				onUpdate();
			}
		}
	}

	/**
	 * The list is shown again at once, and a full reload follows unless the database is blocked.
	 */
	public void onUpdate() {
		prb.setVisibility(View.GONE);
		elv.setVisibility(View.VISIBLE);
		if (!isBlockDatabase())
			new Thread(getDataFromDB).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (update) {
			prb.setVisibility(View.VISIBLE);
			elv.setVisibility(View.GONE);
			// If the database is blocked, update stays true so a later onResume retries; until
			// then the progress bar stays visible.
			if (!isBlockDatabase()) {
				new Thread(getDataFromDB).start();
				update = false;
			}
		}
	}

	@Override
	public void onStop() {
		// Any stop marks the data as stale, so returning to this fragment reloads it.
		update = true;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	Runnable getDataFromDB = new Runnable() {
		@Override
		public void run() {
			Context ctx = getActivity();
			// With no activity (a detached fragment) no message is sent, and the screen keeps its
			// previous state.
			if (ctx != null) {
				// The read lock is looked up by congress name and held across open, query and
				// close, so a holder of the matching write lock cannot change the database
				// mid-read.
				ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(
						currentCongress.getCongressObject().getName()).readLock();
				readLock.lock();
				DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, currentCongress
						.getCongressObject().getName());
				SQLiteDatabase db = dbHelper.openDatabase();
				int congressId = currentCongress.getCongressObject().getLocalId();
				// The new list is handed to the handler, which swaps it in on the UI thread when it
				// receives DB_PREPARED_HANDLER.
				ArrayList<ExhibitionWithStandsModel> result = StandActivityProvider.getStandsPerExhibition(ctx,
						congressId, db, currentCongress.getCongressId());
				dbHelper.closeDatabase();
				readLock.unlock();
				Message dbmsg = activityUIHandler.obtainMessage();
				dbmsg.what = DB_PREPARED_HANDLER;
				// arg1 = 1 tells the handler to replace the current list with this result.
				dbmsg.arg1 = 1;
				dbmsg.obj = result;
				activityUIHandler.sendMessage(dbmsg);
			}
		}
	};

	String standName;
	String standNo;
	String institutionName;
	Runnable searchStands = new Runnable() {

		public void run() {
			Context ctx = getActivity();
			if (ctx != null) {
				ArrayList<ExhibitionWithStandsModel> result = null;
				boolean searched = false;
				// With all three search fields null, no query runs; arg1 = 0 makes the handler
				// keep the current list but still rebind it and hide the progress bar.
				if (standName != null || standNo != null || institutionName != null) {
					ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(
							currentCongress.getCongressObject().getName()).readLock();
					readLock.lock();
					DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, currentCongress
							.getCongressObject().getName());
					SQLiteDatabase db = dbHelper.openDatabase();
					int congressId = currentCongress.getCongressObject().getLocalId();
					result = StandActivityProvider.searchStandsPerExhibition(ctx,
							congressId, standName, standNo, institutionName, db,
							currentCongress.getCongressId());
					searched = true;
					dbHelper.closeDatabase();
					readLock.unlock();
				}
				Message dbmsg = activityUIHandler.obtainMessage();
				dbmsg.what = DB_PREPARED_HANDLER;
				dbmsg.arg1 = searched ? 1 : 0;
				dbmsg.obj = result;
				activityUIHandler.sendMessage(dbmsg);
			}
		}
	};

	/*
	 * This handler is messaged when the data required to generate
	 * the screen content are prepared
	 */
	Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DB_PREPARED_HANDLER:
				// When arg1 is 0 the current list is kept and everything below is redone with it.
				if (msg.arg1 == 1)
					exhibitionsWithStands = (ArrayList<ExhibitionWithStandsModel>) msg.obj;
				// Setting the adapter again each time makes the list rebuild from the new data.
				elv.setAdapter(eXAdapter);

				/*
				 * This iteration is here just to expand all groups, the main
				 * iteration is done inside the adapter - getChildView
				 */
				for (int i = 0; i < eXAdapter.getGroupCount(); i++) {
					elv.expandGroup(i);
				}

				// The restore runs only when both positions fit the new list. For example, a saved
				// group 2 and child 5 against a group 2 holding 3 stands is skipped, and the
				// positions stay pending.
				if (elv != null && currentGroupPosition >= 0
						&& currentGroupPosition < elv.getExpandableListAdapter().getGroupCount()) {
					if (currentChildPosition >= 0
							&& currentChildPosition < elv.getExpandableListAdapter()
									.getChildrenCount(currentGroupPosition)) {
						elv.setSelectedGroup(currentGroupPosition);
						elv.setSelectedChild(currentGroupPosition, currentChildPosition, true);
						// Clearing the positions keeps later reloads from jumping back to this
						// spot.
						currentGroupPosition = -1;
						currentChildPosition = -1;
					}
				}

				eXAdapter.notifyDataSetChanged();
				// Child clicks are handled only after the first load, since the listener is
				// attached here.
				elv.setOnChildClickListener(standClickEvent);

				// The progress bar shown by a search or by onResume is hidden only here, once the
				// data is bound.
				prb.setVisibility(View.GONE);
				elv.setVisibility(View.VISIBLE);

				break;
			}
		}
	};
}
