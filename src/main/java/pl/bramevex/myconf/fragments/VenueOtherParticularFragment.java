/*
 * Shows the extra venue entries for one info type of the current congress. Each row has a name, an
 * HTML description and optional link and map icons that open a browser view. newInstance stores
 * the type id and description in the arguments, onCreate reads them back and builds the adapter,
 * and onCreateView starts a worker thread that loads the entries under the congress read lock.
 * When the load finishes, the thread posts a message to activityUIHandler, which binds the adapter
 * on the main thread and swaps the progress bar for the list. The loaded list is shared between
 * the worker thread and the adapter through otherParticular.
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
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueExtraInfoModel;

public class VenueOtherParticularFragment extends SherlockFragmentMy {

    private ListView lv;
    private String infoType;
    /**
     * Stays 0 when the arguments carry no "infotype_id" key; it is the filter passed to the
     * database query.
     */
    private int infotypeId;
    /**
     * Null until the worker thread assigns it; the adapter reports zero rows until then.
     */
    private ArrayList<VenueExtraInfoModel> otherParticular;
    private EfficientAdapter eAdapter;
    private ProgressBar prb;
    /**
     * Message code the worker sends to activityUIHandler once otherParticular has been filled.
     */
    private final int DB_PREPARED_HANDLER = 1;

    /**
     * Either argument may be null, in which case its key is left out of the bundle and onCreate
     * keeps the field default (0 or null).
     */
    static VenueOtherParticularFragment newInstance(Integer infotypeId, String infotypeDescription) {
        VenueOtherParticularFragment vopf = new VenueOtherParticularFragment();
        Bundle args = new Bundle();
        if (infotypeId != null) args.putInt("infotype_id", infotypeId);
        if (infotypeDescription != null)
            args.putString("infotype_description", infotypeDescription);
        vopf.setArguments(args);
        return vopf;
    }

    /**
     * Runs on the worker thread started from onCreateView. If the fragment is already detached,
     * getActivity returns null, nothing is loaded or posted, and the progress bar stays visible.
     */
    Runnable getDataFromDB = new Runnable() {
        @Override
        public void run() {
            Context ctx = getActivity();
            if (ctx != null) {
                Context appctx = ctx.getApplicationContext();

                // Takes the read lock obtained for this congress name, so the query cannot overlap
                // a holder of the matching write lock, while other readers may run at the same
                // time.
                ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
                readLock.lock();

                // The helper is looked up by the same congress name as the lock, and it is opened
                // and closed entirely while the read lock is held.
                DataBaseHelper dbHelper = DataBaseHelper.getInstance(appctx, currentCongress.getCongressObject().getName());
                SQLiteDatabase db = dbHelper.openDatabase();
                int congressId = currentCongress.getCongressObject().getLocalId();
                // Replaces the list reference from the worker thread; the adapter is bound and
                // notified only after the message below reaches the main thread.
                otherParticular = VenueActivityProvider.getVenueOtherExtraInfo(appctx, infotypeId, congressId, db);
                dbHelper.closeDatabase();

                readLock.unlock();

                // Hands control to the main thread, because views may only be touched there.
                Message dbmsg = activityUIHandler.obtainMessage();
                dbmsg.what = DB_PREPARED_HANDLER;
                activityUIHandler.sendMessage(dbmsg);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.venue_other_particular_view, container, false);
        lv = (ListView) v.findViewById(R.id.venueotherparticularlist);
        prb = (ProgressBar) v.findViewById(R.id.venue_other_particular_progress_large);
        AnimationManager.setAnimationOnObject(lv, 1, 100);
        AnimationManager.setAnimationOnObject(prb, 2, 50);
        // The load starts each time the view is created, so recreating the view reloads from the
        // database.
        new Thread(getDataFromDB).start();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so the adapter exists before the worker thread that
        // ends up using it is started.
        eAdapter = new EfficientAdapter(getActivity());
        Bundle b = getArguments();
        // Missing or empty arguments leave infotypeId at 0 and infoType null.
        if (b != null && !b.isEmpty()) {
            if (b.containsKey("infotype_description")) {
                infoType = b.getString("infotype_description");
            }
            if (b.containsKey("infotype_id")) {
                infotypeId = b.getInt("infotype_id");
            }
        }
    }

    /**
     * A Handler built with no Looper uses the creating thread's Looper, normally the main thread,
     * so handleMessage may update views.
     */
    Handler activityUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DB_PREPARED_HANDLER:
                    // The adapter is attached only now, so the list is never bound before loading
                    // ends; notifyDataSetChanged then redraws the rows from otherParticular.
                    lv.setAdapter(eAdapter);
                    eAdapter.notifyDataSetChanged();
                    prb.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Caches a row's child views in the row's tag, so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView name;
        TextView description;
        ImageView link;
        ImageView map;
    }

    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context cont;

        public EfficientAdapter(Context context) {
            cont = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Null-safe, so the list can ask for a count before loading finishes.
            return otherParticular != null ? otherParticular.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the model; entries are read from
            // otherParticular directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View elemView = convertView;

            ViewHolder holder;
            // A null convertView means there is no recycled row, so one is inflated and given a
            // fresh holder; otherwise the holder stored in its tag is reused.
            if (convertView == null) {
                elemView = mInflater.inflate(R.layout.venue_extra_info_other_list_elem, null);
                holder = new ViewHolder();
                holder.name = (TextView) elemView.findViewById(R.id.venu_extra_info_name);
                holder.description = (TextView) elemView.findViewById(R.id.venu_extra_info_description);
                holder.link = (ImageView) elemView.findViewById(R.id.venu_extra_info_link);
                holder.map = (ImageView) elemView.findViewById(R.id.venu_extra_info_map);
                elemView.setTag(holder);
            } else {
                holder = (ViewHolder) elemView.getTag();
            }

            VenueExtraInfoModel extra = otherParticular.get(position);
            String title = extra.getName();
            String descriptionText = extra.getDescription();

            // Every field is reset on each call, because a recycled row still shows the previous
            // entry's content.
            if (title != null) {
                holder.name.setText(title.trim());
            } else {
                holder.name.setText("");
            }
            if (descriptionText != null) {
                // The description is stored as HTML and rendered as styled text; null becomes an
                // empty string.
                holder.description.setText(Html.fromHtml(descriptionText.trim()));
            } else {
                holder.description.setText("");
            }

            // A null or empty link hides the icon. The link is kept in the view's tag, so the
            // listener reads the value of the row it currently shows, even after recycling.
            if (extra.getLink() != null && extra.getLink().length() > 0) {
                holder.link.setTag(extra.getLink());
                holder.link.setVisibility(View.VISIBLE);
                holder.link.setFocusable(true);
                holder.link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            String linkUrl = v.getTag().toString();
                            if (!linkUrl.startsWith("http://") && !linkUrl.startsWith("https://"))
                                linkUrl = "http://" + linkUrl;

                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                            startActivity(browserIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                holder.link.setVisibility(View.GONE);
            }

            // Only a null map URL hides the icon; an empty string keeps it visible, but a tap then
            // does nothing.
            if (extra.getMapUrl() != null) {
                holder.map.setTag(extra.getMapUrl());
                holder.map.setFocusable(false);
                holder.map.setVisibility(View.VISIBLE);
                holder.map.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(v.getTag() == null){
                            Toast.makeText(getActivity(), getString(R.string.no_map), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            try {
                                String googleMapURL = v.getTag().toString();
                                if (!googleMapURL.equals("")) {
                                    if (!googleMapURL.startsWith("http://") && !googleMapURL.startsWith("https://"))
                                        googleMapURL = "http://" + googleMapURL;
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(googleMapURL));
                                    startActivity(intent);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                });
            } else {
                holder.map.setVisibility(View.GONE);
            }
            return elemView;
        }
    }
}
