/*
 * Shows the current congress's sponsors as an expandable list, grouped by conference and
 * exhibition, or by congress for a few congress ids. Creating the view starts a background thread
 * that reads the congress database under a per-congress read lock. The thread then posts the
 * loaded lists and the institution table to a handler on the UI thread. The handler stores them in
 * the fields, binds the adapter, expands every group and swaps the progress bar for the list.
 * Tapping a sponsor asks the hosting activity, if it is a FragmentSwitcher, to show that sponsor's
 * description in the container id passed to create.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ConferenceModel;
import pl.bramevex.myconf.sponsors.model.ExhibitionModel;
import pl.bramevex.myconf.sponsors.model.IExhibitionConference;
import pl.bramevex.myconf.sponsors.model.InstitutionModel;
import pl.bramevex.myconf.sponsors.model.SponsorsActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;

public class SponsorsFragment extends SherlockFragmentMy
{
	
	
	/**
	 * These hold the most recent load and are assigned only in the handler, so the adapter reads
	 * them on the UI thread.
	 */
	ArrayList<ConferenceModel> conferenceSponsors;
	ArrayList<ExhibitionModel> exhibitionSponsors;
	/**
	 * This is the list the adapter actually shows. Each entry is one group, and its getList()
	 * gives that group's children.
	 */
	ArrayList<IExhibitionConference> exhConfSponsors;
	/**
	 * Institution rows keyed by sponsor id. Children look up their displayed name and image here.
	 */
	Hashtable<Integer, InstitutionModel> hTable;
	
	private SponsorsExpandableListAdapter eXAdapter;
	private ExpandableListView elv;
	private ProgressBar prb;
	
	
	/**
	 * Layout container that receives the sponsor details fragment. It is read from the arguments
	 * in onCreate.
	 */
	private int detailsContainerId;
	
	/**
	 * Because the flag is static, it is shared by every instance. The next onResume that sees it
	 * set reloads the data and clears it.
	 */
	public static boolean update = false;
	final private int DB_PREPARED_HANDLER = 1;
	public final static String ARG_DETAILS_CONTAINER_ID = "detail_id";
	
	public SponsorsFragment()
	{
		// A retained instance keeps its fields, including the adapter and the loaded lists, when
		// the activity is recreated.
		setRetainInstance(true);
	}
	
	/**
	 * onCreate reads the container id from the arguments, so instances need to come from this
	 * factory with the id set.
	 */
	public static SponsorsFragment create(int detailsContainerId)
	{
		SponsorsFragment fragment = new SponsorsFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_DETAILS_CONTAINER_ID, detailsContainerId);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i("SponsorsFragment", "OnCreateView()");
		View v = inflater.inflate(R.layout.sponsors_view, container, false);
		
		elv = (ExpandableListView) v.findViewById(R.id.sponsorsexpandablelist);
		prb = (ProgressBar) v.findViewById(R.id.sponsors_progress_large);

		
		AnimationManager.setAnimationOnObject(elv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		
		// Each new view triggers a fresh load off the UI thread. The list stays unpopulated until
		// the handler receives the result.
		new Thread(getDataFromDB).start();
		return v;
	}
	
	ExpandableListView.OnChildClickListener sponsorClickEvent = new ExpandableListView.OnChildClickListener()
	{

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
		{
			 showDetails(groupPosition, childPosition);
			// Returning false leaves the click unconsumed, so the list's default click handling
			// still runs.
			return false;
		}
		
	};

	/**
	 * Maps the list position to a sponsor id, then to a name through hTable. The name is null when
	 * the table has no row for that id.
	 */
	void showDetails(int groupIndex, int childIndex)
	{
		int sponsorId = eXAdapter.getChildSponsorId(groupIndex, childIndex);
		FragmentActivity afs = getActivity();
		// If the host activity does not implement FragmentSwitcher, the click opens nothing.
		if (afs instanceof FragmentSwitcher) {
            ((FragmentSwitcher) afs).switchFragment(detailsContainerId, SponsorDescriptionFragment.newInstance(sponsorId,eXAdapter.getChildSponsorName(sponsorId)), 0, null);

        }
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("SponsorsFragment", "OnCreate()");
		// The adapter is built once per retained instance and rebound to each rebuilt list view in
		// the handler.
		eXAdapter = new SponsorsExpandableListAdapter(getActivity());
		Log.i("SponsorsFragment", "Created()");
		
		setRetainInstance(true);
		detailsContainerId = getArguments().getInt(ARG_DETAILS_CONTAINER_ID);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Log.i("SponsorsFragment", "OnResume()");
		// elv is assigned in onCreateView, which runs before onResume.
		elv.requestFocus();
		if (update)	
		{
			new Thread(getDataFromDB).start();
			update = false;
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		Log.i("SponsorsFragment", "OnAtach()");
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		Log.i("SponsorsFragment", "OnDetach()");
	}
	
	@Override
	public void onDestroyView()
	{
		Log.i("SponsorsFragment", "OnDestroyView()");
		super.onDestroyView();

	}
	
	Runnable getDataFromDB = new Runnable() {

		@Override
		public void run()
		{
			// If the fragment is detached by the time the thread runs, getActivity() returns null
			// and no load or message happens.
			Context ctx = getActivity();	
			if(ctx!= null)
			{
				Context appctx = ctx.getApplicationContext();
				// The read lock comes from the multiton keyed by congress name. It is held from
				// opening the database until after closing it, so this read never overlaps a
				// holder of the matching write lock.
				ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
				readLock.lock();
				DataBaseHelper dbHelper = DataBaseHelper.getInstance(appctx,currentCongress.getCongressObject().getName());
				SQLiteDatabase db = dbHelper.openDatabase();
				int congressId = currentCongress.getCongressObject().getLocalId();
				int congressGlobalId = currentCongress.getCongressId();
				ArrayList<ConferenceModel> loadedConference;
				// On the congress-grouped path this stays null, so the handler stores null in
				// exhibitionSponsors.
				ArrayList<ExhibitionModel> loadedExhibition = null;
				ArrayList<IExhibitionConference> loadedExhConf;
				// These congresses group their sponsors by congress instead of by conference and exhibition
				if(congressGlobalId==112 || congressGlobalId==111 || congressGlobalId==6)
				{
					loadedConference = SponsorsActivityProvider.getCongressesWithSponsors(appctx, congressId, db);
					loadedExhConf = new ArrayList<IExhibitionConference>();
					if(loadedConference !=null)
					{
						loadedExhConf.addAll(loadedConference);
					}
				}
				else
				{
					// Provider results that are null are skipped below, so loadedExhConf is never
					// null, only possibly empty. Conferences are added first, so they come before
					// exhibitions in the list.
					loadedConference = SponsorsActivityProvider.getConferecesWithSponsors(appctx, congressId, db);
					loadedExhibition = SponsorsActivityProvider.getExhibitionsWithSponsors(appctx, congressId, db);
					loadedExhConf = new ArrayList<IExhibitionConference>();
					if(loadedConference !=null)
					{
						loadedExhConf.addAll(loadedConference);
					}
					if(loadedExhibition !=null)
					{
						loadedExhConf.addAll(loadedExhibition);
					}
				}
				// Called without a congress id, so the table covers all institutions returned for
				// this database.
				Hashtable<Integer, InstitutionModel> loadedTable = SponsorsActivityProvider.getSponsoringInstitutions(appctx, db);
				
				dbHelper.closeDatabase();
				readLock.unlock();
				// The rows loaded above travel with this message and are stored in the fields on
				// the UI thread when it arrives.
				Message dbmsg = activityUIHandler.obtainMessage();
				dbmsg.what = DB_PREPARED_HANDLER;
				// The array order must match the indices the handler reads: 0 conferences, 1
				// exhibitions, 2 combined groups, 3 institution table.
				dbmsg.obj = new Object[] { loadedConference, loadedExhibition, loadedExhConf, loadedTable };
				activityUIHandler.sendMessage(dbmsg);
			}
		}
	};
	/**
	 * A Handler made without a Looper argument is bound to the looper of the thread that
	 * constructs the fragment. handleMessage therefore runs on that thread.
	 */
	Handler activityUIHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DB_PREPARED_HANDLER:
					Object[] loaded = (Object[]) msg.obj;
					conferenceSponsors = (ArrayList<ConferenceModel>) loaded[0];
					exhibitionSponsors = (ArrayList<ExhibitionModel>) loaded[1];
					exhConfSponsors = (ArrayList<IExhibitionConference>) loaded[2];
					hTable = (Hashtable<Integer, InstitutionModel>) loaded[3];

					// The adapter is set again on every load so a rebuilt list view gets bound
					// too. Each group is then expanded, so every sponsor is visible without
					// tapping.
					elv.setAdapter(eXAdapter);
					eXAdapter.notifyDataSetChanged();
					for (int i = 0; i < eXAdapter.getGroupCount(); i++)
					{
						elv.expandGroup(i);
					}
					elv.setOnChildClickListener(sponsorClickEvent);
					prb.setVisibility(View.GONE);
					elv.setVisibility(View.VISIBLE);
					break;
				default:
					break;

			}
		}
	};
	
	/**
	 * As an inner class, the adapter reads exhConfSponsors and hTable straight from the fragment,
	 * so it always reflects the last data the handler stored.
	 */
	private class SponsorsExpandableListAdapter extends BaseExpandableListAdapter
	{
		private LayoutInflater mInflater;
		
		public SponsorsExpandableListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			// A group whose list is null yields a null child.
			return (exhConfSponsors.get(groupPosition).getList()!=null) ? exhConfSponsors.
					get(groupPosition).getList().get(childPosition): null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Ids are plain positions. hasStableIds reports true on that basis.
			return childPosition;
		}
		
		public int getChildSponsorId(int groupPosition, int childPosition)
		{
			return exhConfSponsors.
					get(groupPosition).getList().get(childPosition).getSponsorID();
		}
		public String getChildSponsorName(int sponsorId)
		{
			return (hTable!=null && hTable.get(sponsorId)!=null) ? hTable.
					get(sponsorId).getInstitutionName(): null;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.sponsors_list_elem, null);
			}
			// Requires hTable to hold an entry for each child's sponsor id, since the name and
			// image are read from it directly.
			int sponsorId = exhConfSponsors.
					get(groupPosition).getList().get(childPosition).getSponsorID();
			((TextView) convertView.findViewById(R.id.spons_description)).setText(exhConfSponsors.
					get(groupPosition).getList().get(childPosition).getSponsorType().toUpperCase());
			((TextView) convertView.findViewById(R.id.spons_name)).setText(hTable.
					get(sponsorId).getInstitutionName());
			// Because convertView is recycled, the icon is set in both branches. Otherwise a
			// reused row would keep the previous sponsor's image when this one has none.
			Drawable sponsorImage = MemoryAccess.getImage(hTable.get(sponsorId).getInstitutionImage(), getActivity());
			if (sponsorImage != null)
			{
				((ImageView) convertView.findViewById(R.id.spons_list_icon)).setImageDrawable(sponsorImage);
			} else
			{
				((ImageView) convertView.findViewById(R.id.spons_list_icon)).setImageResource(R.drawable.blank);
			}

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			// A null list counts as zero children, so the group header still appears with nothing
			// under it.
			return (exhConfSponsors.get(groupPosition).getList() != null) ? exhConfSponsors.
					get(groupPosition).getList().size(): 0;
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return exhConfSponsors.get(groupPosition);
		}

		@Override
		public int getGroupCount()
		{
			// Returns zero before the first load, when exhConfSponsors is still null.
			return (exhConfSponsors != null) ? exhConfSponsors.size(): 0;
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = (RelativeLayout) mInflater.inflate(R.layout.sponsors_list_group_elem, parent, false);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.sponsors_group_name);
			tv.setText(exhConfSponsors.get(groupPosition).getName());
			return convertView;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}	
	}
}
