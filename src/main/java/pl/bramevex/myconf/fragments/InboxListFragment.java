/*
 * Lists the push messages stored for the current congress, newest first, and opens
 * InboxDetailsFragment for a tapped row. GetInboxAsyncTask holds the congress read lock while it
 * loads the congress header (title and image) from the database and the messages from shared
 * preferences. Its onPostExecute then shows either the list or the empty text. afterAsyncTask
 * becomes true after the first onActivityCreated. When the view is rebuilt, for example on return
 * from the details screen, onViewCreated restores the last state instead of loading again.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.congress.model.NavigationDrawerProvider;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.navigationdrawer.NDHeader;
import pl.bramevex.myconf.push.PushHistory;
import pl.bramevex.myconf.push.model.DetailedPushMessage;
import pl.bramevex.myconf.update.LockMultiton;

public class InboxListFragment extends SherlockFragmentActionTab
{
    private ListView lv;
    private EfficientAdapter eAdapter;
    private ProgressBar prb;
    private TextView emptyTextView;
    private List<DetailedPushMessage> messages;
    private NDHeader congressInfo;

    /**
     * Keeps its value while the fragment's view is destroyed and recreated on the back stack. That
     * lets later views skip the reload.
     */
    private boolean afterAsyncTask = false;

    public InboxListFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.inbox_list, container, false);
        lv = (ListView) v.findViewById(R.id.pnotlist);
        // eAdapter comes from onCreate, which runs before onCreateView, so it is never null here.
        lv.setAdapter(eAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Replaces the list with the details screen and adds the change to the back stack,
                // so Back returns to this fragment with its fields intact.
                getFragmentManager().beginTransaction().replace(R.id.inbox_list_fragment,
                        InboxDetailsFragment.newInstance(messages.get(position).getId())).addToBackStack(null).commit();
            }
        });
        prb = (ProgressBar) v.findViewById(R.id.pnot_particular_progress_large);
        emptyTextView = (TextView) v.findViewById(R.id.pnotempty);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // On a first creation afterAsyncTask is still false and both branches are skipped; the
        // task sets visibility instead.
        if (afterAsyncTask && messages != null && messages.size() > 0) {
            emptyTextView.setVisibility(View.GONE);
            prb.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        }
        else if (afterAsyncTask && (messages == null || messages.size() == 0)) {
            prb.setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        eAdapter = new EfficientAdapter(getActivity());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Only the first onActivityCreated of an instance can start a load. The flag is set even
        // when the database was blocked.
        if (!afterAsyncTask && !isBlockDatabase()) {
            new GetInboxAsyncTask().execute();
        }
        afterAsyncTask = true;
    }

    public List<DetailedPushMessage> getMessages(Context ctx, int congressId)
    {
        PushHistory.INSTANCE.get(ctx, currentCongress.getCongressId());
        String key = "messages";
        ArrayList<DetailedPushMessage> tmpMessages = null;
        // Same per-congress file that InboxDetailsFragment reads, so ids shown here can be found
        // there.
        SharedPreferences prefs = ctx.getSharedPreferences("MSGID" + congressId, 0);
        if (prefs.contains(key)) {
            String messagesAsAString = prefs.getString(key, null);
            if (messagesAsAString == null) {
              // do nothing
            } else {
                Type listOfTestObject = new TypeToken<List<DetailedPushMessage>>(){}.getType();
                tmpMessages  = new Gson().fromJson(messagesAsAString, listOfTestObject);
            }
        }
        if (tmpMessages!=null) {
            // Reverses the stored order in place, so the last stored entry appears first; [a, b,
            // c] becomes [c, b, a].
            Collections.reverse(tmpMessages);
        }
        return tmpMessages;
    }

    private class GetInboxAsyncTask extends AsyncTask<Void, Void, List<DetailedPushMessage>>
    {
        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread before the background work and shows only the progress bar.
            emptyTextView.setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
            prb.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<DetailedPushMessage> doInBackground(Void... params)
        {
            Context ctx = getActivity();
            // A detached fragment yields null, which onPostExecute shows as the empty text.
            if (ctx == null) {
                return null;
            } else {
                int congressId = currentCongress.getCongressId();
                int localCongressId = currentCongress.getCongressObject().getLocalId();
                // Per-congress read lock, held across the database read and the preferences read.
                // Database writers for that congress must wait.
                ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject()
                                                                            .getName()).readLock();
                readLock.lock();
                DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());
                SQLiteDatabase db = dbHelper.openDatabase();
                congressInfo = NavigationDrawerProvider.getCongressModel(ctx, localCongressId, db);
                messages = getMessages(ctx, congressId);
                dbHelper.closeDatabase();
                readLock.unlock();
                return messages;
            }
        }

        @Override
        protected void onPostExecute(List<DetailedPushMessage> detailedPushMessages)
        {
            // Assigned again on the UI thread, so the adapter sees the final list when notified.
            messages = detailedPushMessages;
            if (messages == null || messages.size() == 0) {
                prb.setVisibility(View.GONE);
                lv.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
            }
            else {
                // Makes the list recount through getCount, which reads messages.
                eAdapter.notifyDataSetChanged();
                emptyTextView.setVisibility(View.GONE);
                prb.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Holds one row's views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder
    {
        TextView timestamp;
        TextView title;
        TextView who;
        TextView body;
        ImageView icon;
    }

    private class EfficientAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount()
        {
            return (messages != null) ? messages.size() : 0;
        }

        public Object getItem(int position)
        {
            // Returns the position; the click listener and getView index messages directly.
            return position;
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View elemView = convertView;
            ViewHolder vh;
            if (convertView == null) {
                elemView = mInflater.inflate(R.layout.inbox_message, null);
                vh = new ViewHolder();
                vh.body = (TextView) elemView.findViewById(R.id.inbox_text);
                vh.icon = (ImageView) elemView.findViewById(R.id.inbox_avatar);
                vh.timestamp = (TextView) elemView.findViewById(R.id.inbox_timestamp);
                vh.title = (TextView) elemView.findViewById(R.id.inbox_title);
                vh.who = (TextView) elemView.findViewById(R.id.inbox_screenname);
                elemView.setTag(vh);
            } else {
                vh = (InboxListFragment.ViewHolder) elemView.getTag();
            }

            DetailedPushMessage pnot = messages.get(position);
            if (pnot != null) {
                // With a null timestamp the field is not set, so a recycled row keeps its previous
                // text.
                if (pnot.getTimestamp() != null) {
                    Utils.PrettyDate pd = new Utils.PrettyDate(new Date(pnot.getTimestamp()));
                    vh.timestamp.setText(pd.toString());
                }
                // Default title, used when the message title is null or empty.
                String title = parent.getContext().getString(R.string.inbox_message_from_organiser);
                if (pnot.getTitle() != null && pnot.getTitle().length() > 0) {
                    title = pnot.getTitle();
                }
                vh.title.setText(title);
                if (pnot.getMessage() != null) {
                    vh.body.setText(pnot.getMessage());
                }
            }
            if (congressInfo != null) {
                if (congressInfo.getTitle() != null) {
                    // Titles over 10 characters are cut: "ABCDEFGHIJKLMN" becomes "ABCDEFGHIJ...".
                    // Exactly 10 characters are shown whole.
                    if (congressInfo.getTitle().length() > 10)
                        vh.who.setText(congressInfo.getTitle().substring(0, 10) + "...");
                    else
                        vh.who.setText(congressInfo.getTitle());
                }
                // Without a congress image the bundled logo is used. If congressInfo is null,
                // neither sender field is set.
                if (congressInfo.getImage() != null) {
                    vh.icon.setImageDrawable(congressInfo.getImage());
                } else
                vh.icon.setImageDrawable(parent.getContext().getResources().getDrawable(R.drawable.c4me_logo_2_200_200));
            }
            return elemView;
        }
    }

}
