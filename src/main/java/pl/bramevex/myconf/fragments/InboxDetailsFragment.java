/*
 * Shows one stored push message, picked by the id passed to newInstance. onCreate copies the id
 * from the arguments into messageId. onCreateView then starts a thread that runs getMessage, which
 * parses the JSON list kept in the congress's shared preferences and keeps the entry with a
 * matching id. The thread posts DB_PREPARED_HANDLER, and the Handler hides the progress bar and
 * fills the text views only when a message was found.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.push.model.DetailedPushMessage;

public class InboxDetailsFragment extends SherlockFragmentMy
{
    private ProgressBar prb;
    DetailedPushMessage message;
    private final int DB_PREPARED_HANDLER = 1;

    private RelativeLayout messageGroup;
    private TextView messageTitle;
    private TextView messageBody;
    private TextView messageTimestamp;

    private String messageId;

    /**
     * With a null pushId the Bundle gets no key and messageId stays null. No stored id then equals
     * it, so only the progress bar is cleared.
     */
    static InboxDetailsFragment newInstance(String pushId)
    {
        InboxDetailsFragment vopf = new InboxDetailsFragment();
        Bundle args = new Bundle();
        if (pushId != null) {
            args.putString("pushId", pushId);
        }
        vopf.setArguments(args);
        return vopf;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.inbox_details_message, container, false);
        prb = (ProgressBar) v.findViewById(R.id.inbox_details_progress_large);
        messageBody = (TextView) v.findViewById(R.id.pnot_body);
        messageTitle = (TextView) v.findViewById(R.id.pnot_title);
        messageTimestamp = (TextView) v.findViewById(R.id.pnot_timestamp);
        messageGroup = (RelativeLayout) v.findViewById(R.id.pnot_message_group);
        // The thread starts after the views are looked up, so the Handler finds them set when the
        // result arrives.
        new Thread(getDataFromDB).start();
        return v;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null && !b.isEmpty()) {
            if (b.containsKey("pushId")) {
                this.messageId = b.getString("pushId");
            }
        }
    }
        
    public DetailedPushMessage getMessage(Context ctx, int congressId)
    {
        String key = "messages";
        ArrayList<DetailedPushMessage> tmpMessages = null;    
        DetailedPushMessage tmpMessage = null;
        // One preferences file per congress id in mode 0 (private); congress 7 reads "MSGID7".
        // InboxListFragment reads the same file.
        SharedPreferences prefs = ctx.getSharedPreferences("MSGID" + congressId, 0);
        if (prefs.contains(key)) {
            String messagesAsAString = prefs.getString(key, null);
            if (messagesAsAString == null) {
              // do nothing
            } else {
                // TypeToken keeps the generic list type, so Gson builds DetailedPushMessage
                // objects instead of plain maps.
                Type listOfTestObject = new TypeToken<List<DetailedPushMessage>>(){}.getType();
                tmpMessages  = new Gson().fromJson(messagesAsAString, listOfTestObject);
            }
        }
        if (tmpMessages!=null) {
            // The loop does not stop at the first hit, so with duplicate ids the last matching
            // entry is returned.
            for (DetailedPushMessage pNot:tmpMessages) {
                if (pNot.getId().equals(messageId)) {
                    tmpMessage = pNot;
                }
            }
        }
        return tmpMessage;
    }    
    
    Runnable getDataFromDB = new Runnable()
    {

        public void run()
        {
            // With no activity nothing is posted and the progress bar keeps spinning.
            Context ctx = getActivity();
            if (ctx != null) {
                Context appctx = ctx.getApplicationContext();
                int congressId = currentCongress.getCongressId();
                // Written on the worker thread and read in the Handler only after sendMessage
                // hands control to the UI thread.
                message = getMessage(appctx, congressId);
                Message dbmsg = activityUIHandler.obtainMessage();
                dbmsg.what = DB_PREPARED_HANDLER;
                activityUIHandler.sendMessage(dbmsg);
            }
        }
    };

    Handler activityUIHandler = new Handler()
    {

        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case DB_PREPARED_HANDLER:
                    prb.setVisibility(ProgressBar.GONE);
                    if (message!=null) {
                        messageBody.setText(message.getMessage());
                        messageTitle.setText(message.getTitle());
                        // The timestamp is taken as milliseconds since the epoch, as Date expects.
                        Utils.PrettyDate pd = new Utils.PrettyDate(new Date(message.getTimestamp()));
                        messageTimestamp.setText(pd.toString());
                        messageGroup.setVisibility(View.VISIBLE);    
                    }
                    break;
            }
        }
    };
}
