/*
 * Shows the downloaded congresses in a list and opens a popup of actions for the tapped row, with
 * a different set of actions for the current congress. When the activity is created, a background
 * DownloadedCongressesUpdater fetches fresh details for each listed congress from the master
 * servers and writes changed ones back to local storage. It reports to the main thread through
 * fragmentUIHandler, which refreshes the adapter and, once the pass ends, tells the host activity
 * and dismisses the progress dialog. The host activity is expected to implement both
 * OnCongressListener and OnExtraAppMetadataFinished, and a broadcast with DOWNLOADED_BR_ACTION
 * also refreshes the list.
 */
package pl.bramevex.myconf.congressmanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class DownloadedListFragment extends ListFragment {

	/**
	 * Built in onCreate with loadedTempList, which is still null at that point unless set earlier;
	 * updateDownloadedList supplies the real rows later.
	 */
	DownloadedListAdapter mDownloadedListAdapter;
	/**
	 * Cast from the host activity in onAttach; it stays null if that cast fails, and the action
	 * listener then calls through this field.
	 */
	OnCongressListener OnCongressListener;
	OnExtraAppMetadataFinished onExtraAppMetadataFinished;
	/**
	 * Rows on screen; each entry's _index is the key into the table returned by
	 * LocalSettings.readLoadedCongresses.
	 */
	ArrayList<DownloadedListAdapter.LoadedTemp> loadedTempList;

	/**
	 * Action ids given to the ActionItems and matched again in onItemClick.
	 */
	private static final int ID_START = 1;
	private static final int ID_INFO = 2;
	private static final int ID_CONFERENCES = 3;
	private static final int ID_REMOVE = 4;
	private BroadcastReceiver brFragment;

	private static final String TAG = "DownloadedListFragment";
	
	/**
	 * Read from the arguments bundle; getInt yields 0 for a key newInstance left out, so
	 * newInstance(null, 5) gives containerId 0.
	 */
	Integer containerId;
    Integer checkedCongressId;
    Integer selectedCongressId=null;
	public static final String CONTAINER_ID = "cont_id";
	public static final String CHECKED_CONGRESS_ID = "cong_id";
	public static final String DOWNLOADED_BR_ACTION = "refreash_downloaded_list";
	/**
	 * Created once in onCreate; a Thread can only be started once, which is what makes a second
	 * start in onActivityCreated throw.
	 */
	Thread updateDownloadedThread;
	/**
	 * Message codes sent by the updater thread to fragmentUIHandler.
	 */
	private final int UPDATED_CONGRESS = 1;
	private final int GO_TO_MAIN_APP = 2;
	ProgressDialog progressDialog;
    QuickAction quickAction;
    ActionItem okItem, infoItem, conferencesItem, removeItem;
    /**
     * Congress of the most recently tapped row; the action listener returns without doing anything
     * while it is null.
     */
    AvailableCongresses acv = null;
    
    /**
     * Null arguments are simply left out of the bundle rather than stored.
     */
    static DownloadedListFragment newInstance(Integer contId, Integer checkedCongId) 
    {
    	DownloadedListFragment dla = new DownloadedListFragment();
        
        Bundle args = new Bundle();
        if(contId != null)
        	args.putInt(CONTAINER_ID, contId);
        if(checkedCongId != null)
        	args.putInt(CHECKED_CONGRESS_ID, checkedCongId);
        dla.setArguments(args);
        
        return dla;
    }

	public interface OnCongressListener {
		public void onCongressSelected(CurrentCongress currentCongress);
		public void onRemoveCongress(AvailableCongresses ac);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The catch only logs, so the fragment keeps running with null listeners if the activity
		// implements neither interface; if only the second cast fails, the first listener is still
		// set.
		try 
        {
        	OnCongressListener = (OnCongressListener) activity;
            onExtraAppMetadataFinished = (OnExtraAppMetadataFinished) activity;
        } 
        catch (Exception e)
        {
            Log.e(TAG, activity.toString() + " must implement OnCongressListener");
            Log.e(TAG, activity.toString() + " must implement OnExtraAppMetadataFinished");
        }
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
	    if(getArguments() != null)
	    {
	    	containerId = getArguments().getInt(CONTAINER_ID);
	    	checkedCongressId = getArguments().getInt(CHECKED_CONGRESS_ID);
	    }

		// check whether the activity is the main app activity, or the congress manager
		if(getActivity() instanceof CongressManagerActivity)
			mDownloadedListAdapter = new DownloadedListAdapter(getActivity(), loadedTempList, (CongressManagerActivity) getActivity());
		else
			mDownloadedListAdapter = new DownloadedListAdapter(getActivity(), loadedTempList, null);

		// Built once and reused by every popup created in onListItemClick.
		okItem    		= new ActionItem(ID_START, getActivity().getString(R.string.congress_manager_actionitem_start), getResources().getDrawable(R.drawable.menu_ok));
        infoItem      	= new ActionItem(ID_INFO, getActivity().getString(R.string.congress_manager_actionitem_about), getResources().getDrawable(R.drawable.menu_info));
        conferencesItem = new ActionItem(ID_CONFERENCES, getActivity().getString(R.string.congress_manager_actionitem_filter), getResources().getDrawable(R.drawable.menu_checkboxes));
        removeItem = new ActionItem(ID_REMOVE, getActivity().getString(R.string.congress_manager_actionitem_delete), getResources().getDrawable(R.drawable.menu_eraser));
        
        // Action : OK button or item click
        onActionClickListener = new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) 
            {
            	if(acv == null)
            		return;
            	
            	if( actionId == ID_START )
				{
            	    // Wraps the selected congress in a CurrentCongress and hands it to the host to
            	    // switch to it.
            	    CurrentCongress cc = new CurrentCongress();
            	    cc.setCongressId(acv.getId());
            	    cc.setCongressObject(acv);
            		OnCongressListener.onCongressSelected(cc);
				}
            	else if( actionId == ID_INFO )
				{
                    // Opens the description screen, passing name, local id and server id as
                    // extras.
                    Intent intentCongress = new Intent(getActivity(), CongressDescriptionListView.class);
                    intentCongress.putExtra( "congress_name", acv.getName() );
                    intentCongress.putExtra( "congress_localid", acv.getLocalId() );
                    intentCongress.putExtra( SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, acv.getId() );
                    getActivity().startActivity( intentCongress );
				}
				else if( actionId == ID_CONFERENCES )
                {
                    // Only a FragmentSwitcher host can show the details; the last flag is true
                    // when the tapped congress is the one stored as current.
                    FragmentActivity afs = getActivity();
                    if (afs instanceof FragmentSwitcher) {
                        ((FragmentSwitcher) afs).switchFragment(containerId, CongressDetailsFragment.newInstance(
                                containerId,
                                acv.getName(),
                                acv.getLongname(),
                                acv.getLocalId(),
                                acv.getId(),
                                (LocalSettings.readCurrentCongress(getActivity()).getCongressId()==acv.getId())), 0, "Child");
                    }
				}
				else if( actionId == ID_REMOVE )
				{
					// Removal itself is left to the host activity.
					OnCongressListener.onRemoveCongress(acv);
				}
            }
        };
		
		// Registered on the activity, not the fragment, so onDestroy must unregister it or the
		// activity keeps a reference to it.
		brFragment = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(DOWNLOADED_BR_ACTION) && mDownloadedListAdapter != null)
					mDownloadedListAdapter.notifyDataSetChanged();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(DOWNLOADED_BR_ACTION);
		getActivity().registerReceiver(brFragment, filter);
		Log.v(TAG, "Registered broadcast receiver");
		// Only created here; it is started in onActivityCreated once the list adapter is in place.
		updateDownloadedThread = new Thread(new DownloadedCongressesUpdater());
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    	// Set only once so a re-created view keeps the same adapter instance.
    	if(getListAdapter() == null)
    		setListAdapter(mDownloadedListAdapter);
		
    	// now update extra resources (if needed)
		try {
    		// On a re-attach the thread has already run: start throws and no dialog is shown.
    		updateDownloadedThread.start();
    		// Indeterminate and not cancelable by the user; it is closed only by the
    		// GO_TO_MAIN_APP message.
    		progressDialog = ProgressDialog.show(getActivity(), 
					getActivity().getApplicationContext().getString(R.string.extra_app_update),
					getActivity().getApplicationContext().getString(R.string.extra_app_update_msg),
                    true,
                    false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

     @Override
    public void onDestroy() {
        if (brFragment != null) {
            getActivity().unregisterReceiver(brFragment);
            Log.v(TAG, "Unregistered broadcast receiver");
         }
        
         super.onDestroy();
    }

	QuickAction.OnActionItemClickListener onActionClickListener;

	/**
	 * The clicked position indexes loadedTempList, whose _index then looks up the stored congress;
	 * any failure in that lookup is silently ignored.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("FragmentList", "Item clicked: " + id);
		
			selectedCongressId = position;
        try
        {
			Integer keyCongress = loadedTempList.get(selectedCongressId)._index;
			acv = LocalSettings.readLoadedCongresses(getActivity().getApplicationContext()).get(keyCongress);
        }
        catch(Exception e)
        {
        }
        
		
        quickAction = null;
        // A fresh popup is built on every click so its items match the tapped congress.
        quickAction = new QuickAction(getActivity(), 0);
        if(acv != null)
        {
	        // For the current congress the filter action replaces remove, so the congress in use
	        // is never offered for deletion here.
	        if(LocalSettings.readCurrentCongress(getActivity()).getCongressId() == acv.getId())
	        {
	        	quickAction.addActionItem(conferencesItem);
		        quickAction.addActionItem(infoItem);
		        quickAction.addActionItem(okItem);
	        }
	        else
	        {
	        	quickAction.addActionItem(removeItem);
		        quickAction.addActionItem(infoItem);
		        quickAction.addActionItem(okItem);
	        }
	        quickAction.setOnActionItemClickListener(onActionClickListener);
			quickAction.show(v);
        }
	}
	
	/**
	 * Replaces the whole row list and repaints; the list object is shared with the adapter and
	 * with the updater loop.
	 */
	public void updateDownloadedList(ArrayList<DownloadedListAdapter.LoadedTemp> loadedList){
		loadedTempList = loadedList;
        mDownloadedListAdapter.setLoadedTempList(loadedTempList);
		mDownloadedListAdapter.notifyDataSetChanged();
	}

    /**
     * Runs off the main thread and talks to the UI only through fragmentUIHandler messages.
     */
    class DownloadedCongressesUpdater implements Runnable
	{
		public void run()
		{
			try
			{
				// get current conference details
				Context ctx = getActivity().getApplicationContext();

				if( mDownloadedListAdapter != null && ctx != null )   // "context" could get null if user quickly changed the tab
				{   // update the congress list
					// Iterates the adapter's own list field, so rows set later through
					// updateDownloadedList are the ones walked.
					for( DownloadedListAdapter.LoadedTemp lt : mDownloadedListAdapter.loadedTempList )
					{
						try
						{
							Integer keyCongress = lt._index;
							// Storage is re-read for every row so a congress deleted while the
							// loop runs is seen.
							Hashtable<Integer, AvailableCongresses> availableCongresses = LocalSettings.readLoadedCongresses(ctx);
							AvailableCongresses ac = availableCongresses.get(keyCongress);
							// A missing stored congress makes ac null and throws here; the inner
							// catch logs it and the loop moves on to the next row.
							JSONArray jsonArray = downloadCongressDetails(ac.getId());

							// Only a reply with exactly one congress row is used; anything else
							// leaves storage untouched.
							if( jsonArray != null && jsonArray.length()==1 )
							{
								JSONObject row = jsonArray.getJSONObject(0);
								AvailableCongresses updatedAvailableCongress = extractCongressFromJson(row, ctx);

								// Same lock object as CongressManagerActivity.getCongressesSync,
								// so the check and the write cannot interleave with work guarded
								// by it there.
								synchronized( CongressManagerActivity.getCongressesSync )
								{
									// if this congress still exists in storage (i.e. wasn't previously deleted by the user), update:
									if( availableCongresses.containsKey(ac.getId()) )
									{   // update InternalStorage list of congress
										// The UI is told to refresh only when updateLoadedCongress
										// returns true.
										if( LocalSettings.updateLoadedCongress(ctx, updatedAvailableCongress, row.toString()) )
											fragmentUIHandler.sendEmptyMessage( UPDATED_CONGRESS );
									}
								}
							}
						}
						catch(Exception e)
						{
							Log.e("DownloadedCongressesUpdater:for loop", (e.getMessage()!=null)?e.getMessage():"exception");
						}

					}
				}
			}
			catch(Exception e)
			{
				Log.e("DownloadedCongressesUpdater", (e.getMessage()!=null)?e.getMessage():"exception");
			}
			// Sent after success and after any error alike, so the host is always notified and the
			// dialog closed.
			fragmentUIHandler.sendEmptyMessage( GO_TO_MAIN_APP );
		}

		/**
		 * Dates go through CongressManagerActivity.sdf; the version comes from the first "ver"
		 * element when that array is non-empty, and each "and_p" element's keyV/valV pair becomes
		 * one map entry. A missing required key throws JSONException and a bad date throws
		 * ParseException.
		 */
		private AvailableCongresses extractCongressFromJson(JSONObject row, Context ctx)
		throws JSONException, ParseException
		{
			AvailableCongresses ac;
			if( row.has("ver") && row.getJSONArray("ver").length() > 0 )
				ac = new AvailableCongresses(
						CongressManagerActivity.sdf.parse(row.getString("startDate")), CongressManagerActivity.sdf.parse(row.getString("endDate")),
						row.getString("path"),
						row.getInt("id"), row.getInt("localId"),
						row.getString("name"), row.getString("longname"),
						row.getString("place"),
						row.getJSONArray("ver").getJSONObject(0).getString("version")
				);
			else
				ac = new AvailableCongresses(
						CongressManagerActivity.sdf.parse(row.getString("startDate")), CongressManagerActivity.sdf.parse(row.getString("endDate")),
						row.getString("path"),
						row.getInt("id"), row.getInt("localId"),
						row.getString("name"), row.getString("longname"),
						row.getString("place")
				);

			if( row.has("and_p") && ( row.getJSONArray("and_p").length()>0 ))
			{
				JSONArray jsonArray = row.getJSONArray("and_p");
				HashMap<String, String> andP = new HashMap<String, String>(jsonArray.length());
				for(int j = 0; j < jsonArray.length(); j++)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(j);
					andP.put( jsonObject.getString("keyV"), jsonObject.getString("valV") );
				}
				ac.setAndP(andP);
			}

			return ac;
		}

		/**
		 * Asks the master servers for one congress by id; returns null when no content arrives or
		 * the authentication check rejects the reply.
		 */
		private JSONArray downloadCongressDetails( int congressId )
		throws JSONException
		{
			JSONArray array = null;
			ByteArrayOutputStream baos = HttpConnector.tryToGetContent("/availableCon2/resources/entities.tcongresses/"+congressId, getActivity().getResources().getStringArray(R.array.master_servers));
			if(baos != null)
			{
				String json = baos.toString();
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if( HttpConnector.verifyServerAuthentication(getActivity(), json))
				{
					// Drops everything up to the first ';', e.g. "x;{...}" becomes "{...}"; with
					// no ';' indexOf gives -1 and substring(0) keeps the whole string.
					int firstSemicolonIdx = json.indexOf(';');
					json = json.substring(firstSemicolonIdx + 1);
					JSONObject jo = new JSONObject(json);

					array = jo.getJSONArray("tCongresses");
				}
			}
			return array;
		}
	}


	/**
     * Handler used for updating the UI.
     */
    private Handler fragmentUIHandler = new Handler()
    {
		// Exceptions are swallowed in each branch; jobDone runs before dismiss, so the host is
		// still notified when progressDialog was never shown and dismiss throws.
		@Override
		public void handleMessage(Message msg)
		{
			// check message type
			switch(msg.what)
			{
			case UPDATED_CONGRESS:
			    try{
			        mDownloadedListAdapter.notifyDataSetChanged();
			    }catch (Exception e){}
				break;
			case GO_TO_MAIN_APP:
			    try{
    				onExtraAppMetadataFinished.jobDone();
    				progressDialog.dismiss();
			    }catch (Exception e){}
				break;
			default:
				break;
			}
		}
    };
}
