/*
 * Shows the current congress's venue: a title, formatted description, a button that opens the
 * venue's web address, and a button that opens a floor-plans gallery dialog. A background thread
 * loads the venue info under the per-congress read lock and checks whether any floor plans exist,
 * storing both in fields. It then signals a UI-thread handler that fills and reveals the views.
 * Whether the gallery was open is kept in the activity's isShowingDialog flag and in the saved
 * instance state, and the handler reopens the gallery after a load when that flag is set.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.data.VenueInfo;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.fragments.dialogs.VenuePlansGalleryFragment;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueMapsModel;

public class VenueInfoFragment extends SherlockFragmentActionTab
{
	private RobotoTextView name;
	private WebViewFormatted description;
	private Button map;
	private Button link;
	private VenueInfo venueInfo;
	private boolean hasFloorPlans;
	private ScrollView scrv;
	private ProgressBar prb;
	/**
	 * Gallery dialog instance. It is looked up by retainedFragmentTag in the child fragment
	 * manager so an existing dialog is reused rather than duplicated.
	 */
	private VenuePlansGalleryFragment vpgs;
	
	/**
	 * Static, so it is shared by all instances. onResume reloads when it is set and
	 * isBlockDatabase() is false, then clears it.
	 */
	public static boolean update = false;
	private final int DB_PREPARED_HANDLER = 1;
	private String retainedFragmentTag = "VenueMapsFragment";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		View v = inflater.inflate(R.layout.new_venue_info_view, container, false);
		
		name = (RobotoTextView)v.findViewById(R.id.venue_info_title);
		description = (WebViewFormatted)v.findViewById(R.id.venue_info_description);
		link = (Button)v.findViewById(R.id.venue_info_maps);
		
		map = (Button)v.findViewById(R.id.venue_info_plans);
	
		scrv = (ScrollView) v.findViewById(R.id.venue_venue_scrollview);
		prb = (ProgressBar) v.findViewById(R.id.venue_venue_progress_large);

		
		AnimationManager.setAnimationOnObject(scrv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		
		return v;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Loading starts only when isBlockDatabase() returns false.
		if(!isBlockDatabase())
			new Thread(getDataFromDB).start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Copies the saved flag back onto the activity before any load finishes, so the handler
		// can reopen the gallery.
		if(savedInstanceState!= null && savedInstanceState.containsKey("isDialogOpened"))
		{
			((SherlockFragmentActivityMy)getActivity()).isShowingDialog = savedInstanceState.getBoolean("isDialogOpened");	
		}	
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the activity flag so onCreate can restore it after recreation.
		outState.putBoolean("isDialogOpened", ((SherlockFragmentActivityMy)getActivity()).isShowingDialog);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		if (update && !isBlockDatabase())	
		{
			new Thread(getDataFromDB).start();
			update = false;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	private View.OnClickListener onLocationButtonClick = new View.OnClickListener() {
       
        @Override
        public void onClick(View v) {
        		FragmentManager fm = getChildFragmentManager();
        		vpgs =  (VenuePlansGalleryFragment) fm.findFragmentByTag(retainedFragmentTag);
        		// A new dialog is created only when none is registered under the tag, so repeated
        		// taps do not stack dialogs. The activity flag is set in either case.
        		if(vpgs==null)
        		{
        			vpgs = VenuePlansGalleryFragment.newInstance(venueInfo.getId());
        			vpgs.show(fm, retainedFragmentTag);
        		}
            	((SherlockFragmentActivityMy)getActivity()).isShowingDialog = true;
                         
        }
    };
	
	private View.OnClickListener onGoogleMapsClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				String s = v.getTag().toString();
				
				if(!(s.startsWith("http://") || s.startsWith("https://")))
		            s = "http://" + s;
		            
                Intent browse = new Intent(Intent.ACTION_VIEW, 
                		Uri.parse(s));
                startActivity(browse);
			} catch (Exception e)
			{
				// Any failure, such as a missing tag or no activity to handle the intent, is only
				// printed, and the click has no other effect.
				e.printStackTrace();
			}
		}
	};
	Runnable getDataFromDB = new Runnable()
	{
		@Override
		public void run()
		{
			Context ctx = getActivity();	
			if(ctx!= null)
			{
				ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
				readLock.lock();
				DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,currentCongress.getCongressObject().getName());
				SQLiteDatabase db = dbHelper.openDatabase();
				int congressId = currentCongress.getCongressObject().getLocalId();
				
				// Written to the fields from this worker thread. The handler reads them after the
				// message arrives.
				venueInfo = VenueActivityProvider.getVenueInfo(ctx, congressId, db);
				if(venueInfo!= null)
				{
					ArrayList<VenueMapsModel> onlyForCheckiFMapsExists = VenueActivityProvider.getVenueMaps(ctx, venueInfo.getId(), db);
					// The maps are fetched only to decide whether the floor-plans button should be
					// enabled.
					if(onlyForCheckiFMapsExists!=null && onlyForCheckiFMapsExists.size()>0 )
						hasFloorPlans = true;
					
				}
				
				dbHelper.closeDatabase();
				readLock.unlock();	
				Message dbmsg = activityUIHandler.obtainMessage();
				dbmsg.what = DB_PREPARED_HANDLER;
				activityUIHandler.sendMessage(dbmsg);
			}
		}
	};

	Handler activityUIHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DB_PREPARED_HANDLER:
					if(venueInfo!= null)
					{
						// Reopens the gallery when the activity flag says one was showing, keeping
						// any dialog already registered under the tag.
						if(getActivity()!= null && ((SherlockFragmentActivityMy)getActivity()).isShowingDialog )
						{
							FragmentManager fm = getChildFragmentManager();
							vpgs =  (VenuePlansGalleryFragment) fm.findFragmentByTag(retainedFragmentTag);
							if(vpgs==null)
							{
								vpgs = VenuePlansGalleryFragment.newInstance(venueInfo.getId());
								vpgs.show(fm, retainedFragmentTag);
							}
						}
						// The plans button is always made visible here, but it is enabled further
						// down only when floor plans were found.
						map.setOnClickListener(onLocationButtonClick);
						map.setVisibility(View.VISIBLE);
						
						if(venueInfo.getName()!=null)
						{
							name.setText(venueInfo.getName());
							name.setVisibility(View.VISIBLE);
						}
						if(venueInfo.getDescription()!= null)
						{
							description.setWellFormattedContent(venueInfo.getDescription());
							description.setVisibility(View.VISIBLE);
						}
						// The link button is wired, tagged, shown and enabled only when the venue
						// has a link.
						if(venueInfo.getLink()!=null)
						{
							link.setOnClickListener(onGoogleMapsClick);
							link.setTag(venueInfo.getLink());
							link.setVisibility(View.VISIBLE);
							link.setEnabled(true);
						}
						if(hasFloorPlans)
							map.setEnabled(true);
					}
					
					// This also runs when no venue was loaded, so the progress bar is always
					// replaced by the scroll view.
					prb.setVisibility(View.GONE);
					scrv.setVisibility(View.VISIBLE);
					break;
				default:
					break;
			}
		}
	};
}
