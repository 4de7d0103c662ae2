/*
 * Shows the hotel entries of the current congress in a list, loading them on a worker thread and
 * handing the result back through a Handler. getDataFromDB holds the congress read lock while it
 * reads the "hotel" extra-info rows. It then posts the list as the message object under
 * DB_PREPARED_HANDLER or DB_NO_HOTELS. activityUIHandler stores that list in hotels and switches
 * between the progress bar, the list and the empty text. Link and map taps in the rows come back
 * through the same Handler as SHOW_MAP_HANDLER messages, which open the address in a viewing
 * activity.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueExtraInfoModel;

public class HotelsListFragment extends SherlockFragmentActionTab
{
    private EfficientAdapter eAdapter;
    private ListView lv;

    /**
     * Message code and Bundle key for a request to open an address; both the link and the map
     * buttons use them.
     */
    private final int SHOW_MAP_HANDLER = 2;
    private final String MSG_MAP = "mapurl";

    private TextView emptyTextView;
    private ProgressBar prb;
    /**
     * Static, so it is shared by every instance. When it is true and the database is not blocked,
     * the next onResume reloads and resets it to false. If the database is blocked, it stays true
     * until a later resume.
     */
    public static boolean update = false;
    private final int DB_PREPARED_HANDLER = 1;
    private final int DB_NO_HOTELS = 3;
    private static final String INFOTYPE = "hotel";

    /**
     * Read by the adapter and replaced only in activityUIHandler. It is null before the first
     * load, and getCount then reports 0 rows.
     */
    ArrayList<VenueExtraInfoModel> hotels;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.venue_hotels_view, container, false);
        lv = (ListView) v.findViewById(R.id.venuehotelslist);
        prb = (ProgressBar) v.findViewById(R.id.venue_hotels_progress_large);
        emptyTextView = (TextView) v.findViewById(R.id.venuehotelsemptytext);

        AnimationManager.setAnimationOnObject(lv, 1, 100);
        AnimationManager.setAnimationOnObject(prb, 2, 50);
        Log.e(HotelsListFragment.class.getName(), ": onCreateView");
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        /* puszczenie wczytywania bazy w watku */
        if (!isBlockDatabase()) new Thread(getDataFromDB).start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        eAdapter = new EfficientAdapter(getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (update && !isBlockDatabase()) {
            new Thread(getDataFromDB).start();
            update = false;
        }
    }
    
    Runnable getDataFromDB = new Runnable()
    {

        public void run()
        {
            // A detached fragment has no activity. Then nothing is posted and the view stays in
            // its loading state.
            Context ctx = getActivity();
            if (ctx != null) {
                // The lock is looked up by congress name, so readers of the same congress run
                // together but wait for anyone holding that congress's write lock. It covers open,
                // query and close.
                ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName())
                                                .readLock();
                readLock.lock();
                DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());
                SQLiteDatabase db = dbHelper.openDatabase();
                int congressId = currentCongress.getCongressObject().getLocalId();
                ArrayList<VenueExtraInfoModel> loaded = VenueActivityProvider.getVenueExtraInfo(ctx, INFOTYPE, congressId, db);
                dbHelper.closeDatabase();
                readLock.unlock();
                Message dbmsg = activityUIHandler.obtainMessage();
                dbmsg.obj = loaded;
                // A null result and an empty list both end as DB_NO_HOTELS, for example when the
                // query finds 0 rows.
                if ((loaded != null) && (loaded.size() > 0))
                    dbmsg.what = DB_PREPARED_HANDLER;
                else
                    dbmsg.what = DB_NO_HOTELS;
                activityUIHandler.sendMessage(dbmsg);
            }
        }
    };

    /**
     * Klasa adaptera do listy hoteli, z obsluga listenerow.
     */
    private class EfficientAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            return (hotels != null) ? hotels.size() : 0;
        }

        /**
         * Returns the position rather than the hotel; getView reads hotels directly.
         */
        public Object getItem(int position)
        {
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View elemView = convertView;
            // A recycled row is reused as is, so every branch below must set visibility and tags
            // again. Otherwise a row would keep another hotel's buttons.
            if (convertView == null) {
                elemView = mInflater.inflate(R.layout.venue_extra_info_list_elem, null);               
            }
            TextView name = (TextView) elemView.findViewById(R.id.venu_extra_info_name);
            RobotoLightTextView description = (RobotoLightTextView) elemView.findViewById(R.id.venu_extra_info_description);
            ImageView link = (ImageView) elemView.findViewById(R.id.venu_extra_info_link);
            ImageView map = (ImageView) elemView.findViewById(R.id.venu_extra_info_map);
            
            VenueExtraInfoModel hotel = hotels.get(position);
            name.setText(hotel.getName());
            String descriptionString = hotel.getDescription();
            // Descriptions are rendered as HTML; a null or empty description hides the view so it
            // takes no space.
            if (descriptionString !=null && descriptionString.length()>0) {
                description.setText(Html.fromHtml(descriptionString));
                description.setVisibility(View.VISIBLE);
            } else {
                description.setVisibility(View.GONE);
            }
            if (hotel.getLink()!=null && hotel.getLink().length()>0) {
                link.setVisibility(View.VISIBLE);
                // The address goes into the view tag and the listener reads the tag at tap time.
                // As a result, a recycled row opens the hotel it shows now.
                link.setTag(hotel.getLink());
                link.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {
                       String website = v.getTag().toString();
                       if (!website.equals("")) {
                           Message mapmsg = activityUIHandler.obtainMessage();
                           mapmsg.what = SHOW_MAP_HANDLER;
                           Bundle data = new Bundle();
                           data.putString(MSG_MAP, website);
                           mapmsg.setData(data);
                           activityUIHandler.sendMessage(mapmsg);
                       }
                   }
                });
            } else {
                link.setVisibility(View.GONE);            
            }
            // Only null hides the map button. An empty URL still shows the button, but the tap
            // then sends nothing.
            if (hotel.getMapUrl()!=null) {
                map.setTag(hotel.getMapUrl());
                map.setFocusable(true);
                map.setVisibility(View.VISIBLE);
                map.setOnClickListener(new View.OnClickListener()
                {

                    public void onClick(View v)
                    {
                        // A tag of null gives the no_map toast instead of a request.
                        if (v.getTag() == null) {
                            Toast.makeText(getActivity(), getString(R.string.no_map), Toast.LENGTH_SHORT)
                                 .show();
                        } else {
                            String googleMapURL = v.getTag().toString();
                            if (!googleMapURL.equals("")) { 
                                Message mapmsg = activityUIHandler.obtainMessage();
                                mapmsg.what = SHOW_MAP_HANDLER;
                                Bundle data = new Bundle();
                                data.putString(MSG_MAP, googleMapURL);
                                mapmsg.setData(data);
                                activityUIHandler.sendMessage(mapmsg);
                            }
                        }
                    }
                });
            } else {
                map.setVisibility(View.GONE);
            }
            return elemView;
        }
    }

    /**
     * Built with no Looper argument, so it runs handleMessage on the thread that creates the
     * fragment. That thread must be the UI thread, because every case here touches views.
     */
    Handler activityUIHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case DB_PREPARED_HANDLER:
                    // The object is the list built in getDataFromDB. The list gets its adapter
                    // only here, on the first non-empty result.
                    hotels = (ArrayList<VenueExtraInfoModel>) msg.obj;
                    lv.setAdapter(eAdapter);
                    eAdapter.notifyDataSetChanged();
                    emptyTextView.setVisibility(TextView.GONE);
                    prb.setVisibility(ProgressBar.GONE);
                    lv.setVisibility(ListView.VISIBLE);
                    break;
                case DB_NO_HOTELS:
                    // The object is null or empty, so getCount drops to 0 before the list is
                    // hidden.
                    hotels = (ArrayList<VenueExtraInfoModel>) msg.obj;
                    eAdapter.notifyDataSetChanged();
                    prb.setVisibility(ProgressBar.GONE);
                    lv.setVisibility(ListView.GONE);
                    emptyTextView.setVisibility(TextView.VISIBLE);
                    break;
                case SHOW_MAP_HANDLER:
                    try {
                        String googleMapURL = msg.getData().getString(MSG_MAP);
                        if (!googleMapURL.startsWith("http://") && !googleMapURL.startsWith("https://")) {
                            googleMapURL = "http://" + googleMapURL;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapURL));
                        startActivity(intent);
                    } 
                    catch (Exception showMapHandlerExc) {
                        Log.e(HotelsListFragment.class.getSimpleName(), showMapHandlerExc.getMessage());
                    }
                    break;
            }
        }
    };

}
