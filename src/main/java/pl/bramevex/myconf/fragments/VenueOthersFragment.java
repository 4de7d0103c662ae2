/*
 * Lists the extra-info types of the current congress's venue and opens a detail fragment for the
 * type the user taps. Unless isBlockDatabase returns true, onCreateView starts a worker thread
 * that reads the types under the congress read lock and posts either a data or an empty message to
 * activityUIHandler. The handler then shows the list with its click listener, or shows the empty
 * text. The static update flag requests a reload, which runs on the next onResume. A tap passes
 * the type id and description to VenueOtherParticularFragment through FragmentSwitcher.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueOtherModel;

public class VenueOthersFragment extends SherlockFragmentActionTab {

    /**
     * Static, so it is shared by every instance; onResume clears it only after starting a reload.
     */
    public static boolean update = false;

    private ListView lv;
    private TextView emptyTextView;
    private ProgressBar prb;
    private EfficientAdapter eAdapter;
    /**
     * Set by the worker thread and read by the adapter and showDetails; null until the first load.
     */
    ArrayList<VenueOtherModel> other;

    private final int DB_PREPARED_HANDLER = 1;
    private final int DB_NO_OTHERS = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.venue_other_view, container, false);
        lv = (ListView) v.findViewById(R.id.venueotherlist);
        prb = (ProgressBar) v.findViewById(R.id.venue_other_progress_large);
        emptyTextView = (TextView) v.findViewById(
                R.id.venueotheremptytext);

        AnimationManager.setAnimationOnObject(lv, 1, 100);
        AnimationManager.setAnimationOnObject(prb, 2, 50);

        // When isBlockDatabase returns true, no load starts here and the progress bar stays
        // visible.
        if (!isBlockDatabase()) {
            new Thread(getDataFromDB).start();
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eAdapter = new EfficientAdapter(getActivity());
    }

    Runnable getDataFromDB = new Runnable() {
        public void run() {
            Context ctx = getActivity();
            if (ctx != null) {

                // The same per-congress read lock as in the detail fragment, held only around the
                // query.
                ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
                readLock.lock();

                DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());
                SQLiteDatabase db = dbHelper.openDatabase();
                int congressId = currentCongress.getCongressObject().getLocalId();
                other = VenueActivityProvider.getVenueOthers(ctx, congressId, db);
                dbHelper.closeDatabase();

                readLock.unlock();

                Message dbmsg = activityUIHandler.obtainMessage();
                // A null or empty result is reported as DB_NO_OTHERS, which shows the empty text
                // instead of the list.
                if (other != null && other.size() > 0)
                    dbmsg.what = DB_PREPARED_HANDLER;
                else dbmsg.what = DB_NO_OTHERS;
                activityUIHandler.sendMessage(dbmsg);
            }
        }
    };

    /**
     * Runs on the main thread. The click listener is attached only in the data case, so taps reach
     * showDetails only after a non-empty list has been loaded.
     */
    Handler activityUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DB_PREPARED_HANDLER:
                    lv.setAdapter(eAdapter);
                    eAdapter.notifyDataSetChanged();
                    lv.setOnItemClickListener(otherClickEvent);
                    emptyTextView.setVisibility(View.GONE);
                    prb.setVisibility(View.GONE);
                    lv.setVisibility(View.VISIBLE);
                    break;
                case DB_NO_OTHERS:
                    prb.setVisibility(View.GONE);
                    lv.setVisibility(View.GONE);
                    emptyTextView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared only when a reload actually starts, so while the database is blocked
        // the request stays pending for a later resume.
        if (update && !isBlockDatabase()) {
            new Thread(getDataFromDB).start();
            update = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    AdapterView.OnItemClickListener otherClickEvent = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            showDetails(position);
        }
    };

    /**
     * The position indexes straight into other, matching the adapter's row order; if the host
     * activity is not a FragmentSwitcher, the tap does nothing.
     */
    void showDetails(int position) {
        int infotypeId = other.get(position).getId();
        String infotypeDescription = other.get(position).getDescription();
        FragmentActivity afs = getActivity();
        if (afs instanceof FragmentSwitcher) {
            ((FragmentSwitcher) afs).switchFragment(R.id.venue_other_fragment, VenueOtherParticularFragment.newInstance(infotypeId, infotypeDescription), 0, "Child");
        }
    }

    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return other != null ? other.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getInfotypeId(int position) {
            return other.get(position).getId();
        }

        public String getInfotypeDescription(int position) {
            return other.get(position).getDescription();
        }

        /**
         * Rows are recycled without a holder, so the text view is looked up again on every call.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View elemView = convertView;
            if (convertView == null) {
                elemView = mInflater.inflate(R.layout.venue_other_list_elem, null);
            }
            TextView infotype = (TextView) elemView.findViewById(R.id.venue_other_infotyp);
            infotype.setText(other.get(position).getDescription());
            return elemView;
        }
    }
}
