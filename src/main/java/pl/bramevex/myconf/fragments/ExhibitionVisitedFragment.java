/*
 * Shows the stands marked as visited for the current congress, grouped by exhibition in an
 * expandable list. Each resume shows the progress bar and, unless the database is blocked, starts
 * a worker thread that reads the visited stands under the congress's read lock and posts a message
 * to the UI handler. The handler either binds the adapter and expands every group, or, when
 * nothing was found, swaps in a default details fragment with a "no visited stands" text. Tapping
 * a stand opens its description. Unticking its checkbox deletes it from the planner, prunes it
 * from the shared exhibitionsWithStands list, refreshes the stands fragment and reloads.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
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
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stand.model.ExhibitionWithStandsModel;
import pl.bramevex.myconf.stand.model.StandModel;
import pl.bramevex.myconf.update.LockMultiton;

public class ExhibitionVisitedFragment extends SherlockFragmentActionTab {
	/**
	 * Written by the worker thread and read by the adapter on the UI thread; it is null until the
	 * first load finishes, which getGroupCount treats as zero groups.
	 */
	ArrayList<ExhibitionWithStandsModel> exhibitionsWithStands;
	private ExpandableListView elv;
	private ProgressBar prb;
	private StandsExpandableListAdapter eXAdapter;

	/**
	 * Message codes sent by the loader: DB_PREPARED_HANDLER when at least one exhibition was
	 * returned, DB_NO_OTHERS when the result is null or empty.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	private final int DB_NO_OTHERS = 2;
	
	private boolean addToPlanner(int standId){
		boolean added= PlannerActivityProvider.addStandToPlanner(currentCongress.getCongressId(),standId, getActivity().getApplicationContext());
		return added;
		}

	/**
	 * The checkbox handler prunes local data and reloads only when this returns true.
	 */
	private boolean remFromPlanner(int standId){
		boolean removed= PlannerActivityProvider.deleteStandFromPlanner(currentCongress.getCongressId(),standId, getActivity().getApplicationContext());
		return removed;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.visited_stands_view, container,
				false);
		elv = (ExpandableListView) v.findViewById(R.id.standslist);
		prb = (ProgressBar) v.findViewById(R.id.stands_progress_large);
		
		AnimationManager.setAnimationOnObject(elv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		return v;
	}
	/**
	 * Resolves the stand and exhibition ids from the clicked positions. The
	 * StandDescriptionFragment is swapped in only when the host activity implements
	 * FragmentSwitcher; returning false reports the click as unhandled.
	 */
	ExpandableListView.OnChildClickListener standClickEvent = new ExpandableListView.OnChildClickListener(){

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			int standId = eXAdapter.getChildStandId(groupPosition, childPosition);
			int exhibitionId = eXAdapter.getChildExhibitionId(groupPosition);
			FragmentActivity afs = getActivity();
			if(afs instanceof FragmentSwitcher){
				((FragmentSwitcher) afs).switchFragment(R.id.exhibition_stands_fragment, StandDescriptionFragment.newInstance(standId, exhibitionId), 0, "Child");
			}
			return false;
		}
		
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Utils.convertDpToPixel in the adapter constructor calls getActivity, so the adapter must
		// be built while the fragment is attached.
		eXAdapter = new StandsExpandableListAdapter(getActivity());

	}
	@Override
	public void onResume() {
		super.onResume();
		
		// The list stays hidden until the handler replies; if the database is blocked, no load
		// starts and the progress bar stays shown.
		prb.setVisibility(View.VISIBLE);
		elv.setVisibility(View.GONE);
		if(!isBlockDatabase()) new Thread(getDataFromDB).start();
	}
	
	/**
	 * Reads exhibitionsWithStands directly: each group is an exhibition and each child is one of
	 * its stands. Both ids are plain positions, even though hasStableIds reports true.
	 */
	public class StandsExpandableListAdapter extends BaseExpandableListAdapter {
		private LayoutInflater mInflater;
		int dpLogoPadding;

		public StandsExpandableListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// The 15 dp padding is converted to pixels once and is applied only to the placeholder
			// logo.
			dpLogoPadding = (int) Utils.convertDpToPixel(15, getActivity());
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return exhibitionsWithStands.get(groupPosition).getStands().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		public int getChildStandId(int groupPosition, int childPosition) {
			return exhibitionsWithStands.get(groupPosition).getStands().get(childPosition).getStandId();
		}
		
		public int getChildExhibitionId(int groupPosition) {
			return exhibitionsWithStands.get(groupPosition).getExhibitionId();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is inflated only once; the holder caches its child views in the tag so
			// recycled rows skip the findViewById lookups.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.stands_element_list, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.stand_list_name);
				holder.addRemStand = (CheckBox) convertView
						.findViewById(R.id.stand_add_button);
				holder.logo = (ImageView) convertView
						.findViewById(R.id.stand_list_logo);
				holder.boothNo = (TextView) convertView
						.findViewById(R.id.stand_list_no);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			StandModel smTMP = exhibitionsWithStands.get(groupPosition).getStands()
					.get(childPosition);
			// The booth number is hidden when absent so that a recycled row never shows the
			// previous stand's number.
			if (smTMP.getStand_no() != null) {
				holder.boothNo.setText(smTMP.getStand_no());
				holder.boothNo.setVisibility(View.VISIBLE);
			} else {
				holder.boothNo.setVisibility(View.GONE);
			}
			// The fallback label is zero-based: an unnamed third stand in a group reads "Booth
			// #2".
			if (smTMP.getName() != null)
				holder.name.setText(smTMP.getName());
			else
				holder.name.setText("Booth #" + childPosition);
			
			// A real logo is drawn at full opacity, and the placeholder at 0.4. Alpha is set in
			// both branches because the row may be recycled.
			if (smTMP.getImageLocation() != null) {
				Bitmap bm = MemoryAccess.getBitmap(smTMP
						.getImageLocation(), getActivity());
				holder.logo.setAlpha(1.0f);
				holder.logo.setImageBitmap(bm);
			} else {
				holder.logo.setAlpha(.4f);
				holder.logo.setPadding(dpLogoPadding, dpLogoPadding, dpLogoPadding, dpLogoPadding);
				holder.logo.setImageDrawable(getResources().getDrawable(
						R.drawable.grey_c4me_placeholder));
			}
			// The checked state is set on every bind because a recycled checkbox keeps whatever
			// state it had before.
			if(smTMP.getVisited()){
				holder.addRemStand.setChecked(true);
			} else holder.addRemStand.setChecked(false);
				
			
			// The tag carries this row's model, so the listener acts on the stand the row
			// currently shows and not on an earlier binding.
			holder.addRemStand.setTag(smTMP);
			holder.addRemStand.setOnClickListener(new View.OnClickListener() {
				@Override
	              public void onClick(View v) {
	            	// The checkbox is disabled while the planner call runs and is enabled again
	            	// afterwards, whether or not the removal succeeded.
	            	v.setEnabled(false);
	                                StandModel sm = (StandModel) v.getTag();
	                                	if(remFromPlanner(sm.getStandId())){
	                                		int standIdTemp=sm.getStandId();
	                                		// Both loops run backwards so that removing by index
	                                		// does not shift entries that are still to be checked.
	                                		// An exhibition whose stand list becomes empty is
	                                		// dropped, so no empty group remains.
	                                		for(int i=exhibitionsWithStands.size()-1;i>=0;i--){
	                                			ArrayList<StandModel> sma=exhibitionsWithStands.get(i).getStands();
	                                			for(int j=sma.size()-1;j>=0;j--){
	                                				if(sma.get(j).getStandId()==standIdTemp) sma.remove(j);
	                                			}
	                                			if(sma==null || sma.size()==0) exhibitionsWithStands.remove(i);
	                                		}
	                                		// The exhibition stands fragment, if one is attached,
	                                		// is told to refresh so that it reflects the changed
	                                		// planner.
	                                		Fragment sf = getActivity().getSupportFragmentManager().findFragmentById(R.id.exhibition_stands_fragment);
	                                		if(sf != null && sf instanceof ExhibitionStandsFragment)
	                                			((ExhibitionStandsFragment)sf).onUpdate();
	                                		eXAdapter.notifyDataSetChanged();
	                                		// Reloads from the database. If the removed stand was
	                                		// the last one, the handler then replaces this view
	                                		// with the default details fragment.
	                                		onResume();
	                                	}
	                                v.setEnabled(true);
	              }
			});
			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView boothNo;
			CheckBox addRemStand;
			ImageView logo;
		}

		/**
		 * Get the number of stands in the given group
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			// A null exhibition or a null stand list counts as zero children.
			return (exhibitionsWithStands.get(groupPosition) != null && exhibitionsWithStands
					.get(groupPosition).getStands() != null) ? exhibitionsWithStands
					.get(groupPosition).getStands().size() : 0;
		}

		/**
		 * Get the group (the exhibition)
		 */
		@Override
		public Object getGroup(int groupPosition) {
			return exhibitionsWithStands.get(groupPosition);
		}

		/**
		 * Get the number of groups
		 */
		@Override
		public int getGroupCount() {
			return exhibitionsWithStands != null ? exhibitionsWithStands.size()
					: 0;
		}

		/**
		 * Group ID
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Get group view (what is displayed)
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = (RelativeLayout) mInflater.inflate(
						R.layout.exhibition_stands_list_group_elem, parent,
						false);
			}
			TextView tv = (TextView) convertView
					.findViewById(R.id.exhibition_stands_conf_group_name);
			tv.setText(exhibitionsWithStands.get(groupPosition)
					.getExhibitionName());
			return convertView;
		}

		/**
		 * Check whether IDs are stable
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Check whether the specified child in a group is selectable
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Does nothing if the fragment has been detached. The per-congress read lock, keyed by
	 * congress name, is held from opening the database until it is closed. The message code is
	 * chosen by whether the list holds anything.
	 */
	Runnable getDataFromDB = new Runnable() {
		@Override
		public void run() {
			Context ctx = getActivity();
			if (ctx != null) {
				ReentrantReadWriteLock.ReadLock readLock = LockMultiton
						.getInstance(
								currentCongress.getCongressObject()
										.getName()).readLock();
				readLock.lock();
				DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,
						currentCongress
								.getCongressObject().getName());
				SQLiteDatabase db = dbHelper.openDatabase();
				int congressId = currentCongress
						.getCongressObject().getLocalId();
				exhibitionsWithStands = PlannerActivityProvider
						.getVisitedStandsPerExhibition(ctx, congressId, db,
								currentCongress
										.getCongressId());
				dbHelper.closeDatabase();
				readLock.unlock();
				Message dbmsg = activityUIHandler.obtainMessage();
				if (exhibitionsWithStands != null
						&& exhibitionsWithStands.size() > 0)
					dbmsg.what = DB_PREPARED_HANDLER;
				else
					dbmsg.what = DB_NO_OTHERS;
				activityUIHandler.sendMessage(dbmsg);
			}

		}
	};

	Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DB_PREPARED_HANDLER:

				// The adapter is set again on every reload. Every group is then expanded, so all
				// visited stands are visible without any taps.
				elv.setAdapter(eXAdapter);
				eXAdapter.notifyDataSetChanged();
				for (int i = 0; i < eXAdapter.getGroupCount(); i++) {
					elv.expandGroup(i);
				}
				elv.setOnChildClickListener(standClickEvent);
				prb.setVisibility(View.GONE);
				elv.setVisibility(View.VISIBLE);
				break;
			case DB_NO_OTHERS:
				// Replaces the exhibition_visited_fragment container with a DefaultDetailsFragment
				// that shows the no_visited_stands text. This happens only when the host
				// implements FragmentSwitcher.
				FragmentActivity afs = getActivity();
				if(afs instanceof FragmentSwitcher){
					((FragmentSwitcher) afs).switchFragment(R.id.exhibition_visited_fragment, DefaultDetailsFragment.newInstance(getString(R.string.no_visited_stands), -1), 0, null);
				}
				break;
			}

		};
	};
	
}
