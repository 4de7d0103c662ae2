/*
 * Shows one speaker's details. onCreate reads the speaker id and an optional container id from the
 * arguments. onCreateView inflates the layout, starts animations on the scroll view and progress
 * bar, and launches a background thread. That thread reads the speaker, their events and their
 * sessions from the congress database under a per-congress read lock, stores them in fields and
 * posts a message to a Handler. The Handler fills the name, email, phone, link and photo views and
 * adds one button per event and per session. Each button keeps its id, address or link in the view
 * tag, and click listeners read it back to open a mail chooser, a browser, or a child fragment
 * through the host's FragmentSwitcher.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.EventModel;
import pl.bramevex.myconf.agenda.model.SessionExtendedModel;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.speakers.model.SpeakerModel;
import pl.bramevex.myconf.speakers.model.SpeakersActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;

public class PersonDescriptionFragement extends SherlockFragmentMy {

    /**
     * Message code posted by the loader thread once the data fields are set; the handler ignores
     * any other value.
     */
    final private int DB_PREPARED_HANDLER = 1;
    /**
     * Written by the loader thread and read by the handler; stays null if the loader never runs.
     */
    private SpeakerModel contactInfo;
    /**
     * Speaker id taken from the arguments in onCreate; stays 0 when the key is absent.
     */
    private int contactInfoId;
    private ImageView speakerPhoto;
    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    private Button personDesctiptionLink;
    private Button personDesctiptionEmail;
    private ScrollView scrv;
    private ProgressBar prb;
    private LinearLayout ll;
    private LinearLayout sessionsll;
    private TextView speakerEventHeader;
    private TextView persionSessionHeader;
    /**
     * Both lists stay null until the loader runs. A null list keeps its section hidden, while an
     * empty list shows the header with no buttons.
     */
    private ArrayList<EventModel> personEvents = null;
    private ArrayList<SessionExtendedModel> personSessions = null;
    private RobotoLightTextView personDesctiptionPhone;
    private TextView personDesctiptionName;
    /**
     * Container handed to switchFragment when opening child fragments. It defaults to the speakers
     * detail container and is replaced by the "container" argument in onCreate.
     */
    private int containerId=R.id.speakers_detail_fragment;

    /**
     * A containerId of 0 is treated as absent and not stored, so onCreate keeps the default
     * container.
     */
    public static PersonDescriptionFragement newInstance(int info_id,
            int containerId) {
        PersonDescriptionFragement fragment = new PersonDescriptionFragement();
        Bundle b1 = new Bundle();
        b1.putInt("contact_info_id", info_id);
        if (containerId != 0)
            b1.putInt("container", containerId);
        fragment.setArguments(b1);
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the returned view is attached by the framework.
        View v = inflater.inflate(R.layout.person_description_fragment,
                container, false);
        speakerPhoto = (ImageView) v
                .findViewById(R.id.speaker_description_photo);
        personDesctiptionName = (TextView) v
                .findViewById(R.id.speaker_description_name);
        personDesctiptionEmail = (Button) v
                .findViewById(R.id.speaker_description_email);
        speakerEventHeader = (TextView) v
                .findViewById(R.id.speaker_description_events_label);
        persionSessionHeader = (TextView) v
                .findViewById(R.id.person_description_sessions_label);
        personDesctiptionPhone = (RobotoLightTextView) v
                .findViewById(R.id.speaker_description_aff);
        personDesctiptionLink = (Button) v
                .findViewById(R.id.speaker_description_link);
        scrv = (ScrollView) v.findViewById(R.id.speaker_description_scrollview);
        prb = (ProgressBar) v
                .findViewById(R.id.speaker_description_progress_large);
        ll = (LinearLayout) v.findViewById(R.id.speaker_events_container);
        sessionsll = (LinearLayout) v
                .findViewById(R.id.person_sessions_container);
        AnimationManager.setAnimationOnObject(scrv, 1,
                200);
        AnimationManager.setAnimationOnObject(prb, 2,
                50);
        // Load the speaker data off the UI thread
        new Thread(getDataFromDB).start();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bndl = getArguments();
        // A bundle with no keys leaves the id at 0 and the container at its default.
        if (bndl != null && !bndl.isEmpty()) {
            if (bndl.containsKey("contact_info_id")) {
                contactInfoId = bndl.getInt("contact_info_id");
            }
            if (bndl.containsKey("container")) {
                containerId=bndl.getInt("container");   
            }
        }
    }

    View.OnClickListener onEmailButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag holds the address set by the handler; an address that does not fully match
            // the pattern makes the click do nothing.
            String email = (String) v.getTag();
            if (checkEmail(email)) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("plain/text");
                // EXTRA_EMAIL takes an array of recipients, so the single address is wrapped in
                // one.
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                startActivity(Intent.createChooser(i, getString(R.string.speaker_description_send_mail_intent_dialog)));
            }
        }
    };
    View.OnClickListener onWebsiteButtonClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the link string set by the handler; opening it is delegated to
            // HttpConnector with the current activity.
            String url = v.getTag().toString();
            HttpConnector.openLinkInBrowser(getActivity(), url);
        }
    };
    
    View.OnClickListener onSpeakerEventClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passed as the third switchFragment argument; the session listener passes the same 0
            // literally.
            int fragmentContainer=0;
            // The tag holds the event id set when the button was built; it is read back through
            // toString and parseInt.
            int event_id=Integer.parseInt(v.getTag().toString());
            FragmentActivity activity = getActivity();
            // If the host activity does not implement FragmentSwitcher, the click has no effect.
            if( activity instanceof FragmentSwitcher) {
                FragmentSwitcher fragmentSwitcher = (FragmentSwitcher)activity; 
                fragmentSwitcher.switchFragment(containerId, EventDescriptionFragment.newInstance(event_id), fragmentContainer, "Child");
                }

            }

    };
    View.OnClickListener onPersonSessionClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int sessionId = Integer.parseInt(v.getTag().toString());
            FragmentActivity activity = getActivity();
            if (activity instanceof FragmentSwitcher) {
                FragmentSwitcher fragmentSwitcher = (FragmentSwitcher) activity;
                // Unlike the event view, the session list also receives containerId so it can open
                // its own children in the same container.
                fragmentSwitcher.switchFragment(containerId,
                        SessionEventListFragment.newInstance(sessionId, containerId),
                        0, "Child");
            }

        }

    };
    /**
     * Created during field initialisation, so it binds to the Looper of the thread constructing
     * the fragment and handleMessage runs there, not on the loader thread.
     */
    Handler activityUIHandler = new Handler() {

        public void handleMessage(Message mg) {
            switch (mg.what) {
            case DB_PREPARED_HANDLER:
                // When contactInfo is null, nothing in this block runs, including the visibility
                // change at its end, so the progress bar keeps showing.
                if (contactInfo != null) {
                    // The name is shown only when both parts are non-null; fromHtml renders any
                    // markup stored in them.
                    if (contactInfo.getName() == null
                            || contactInfo.getFamilyName() == null) {

                    } else {
                        personDesctiptionName.setText(Html
                                .fromHtml(contactInfo.getName() + " "
                                        + contactInfo.getFamilyName()));
                        personDesctiptionName.setVisibility(View.VISIBLE);
                    }
                    // The email button stays in its layout state unless the address is non-empty;
                    // its tag gives the click listener the address.
                    if (contactInfo.getEmail() != null
                            && contactInfo.getEmail().length() > 0) {

                        personDesctiptionEmail.setTag(contactInfo.getEmail());
                        personDesctiptionEmail
                                .setOnClickListener(onEmailButtonClick);
                        personDesctiptionEmail.setVisibility(View.VISIBLE);
                        personDesctiptionEmail.setEnabled(true);
                    }
                    if (contactInfo.getPhone() != null
                            && contactInfo.getPhone().length() > 0) {

                        personDesctiptionPhone.setText(Html
                                .fromHtml(contactInfo.getPhone()));
                        personDesctiptionPhone.setVisibility(View.VISIBLE);

                    }

                    if (contactInfo.getLink() != null
                            && contactInfo.getLink().length() > 0) {
                        personDesctiptionLink.setTag(contactInfo.getLink());
                        personDesctiptionLink
                                .setOnClickListener(onWebsiteButtonClick);
                        personDesctiptionLink.setVisibility(View.VISIBLE);
                        personDesctiptionLink.setEnabled(true);
                    }

                    // A non-empty name is resolved through MemoryAccess.getImage; otherwise the
                    // photo is set to GONE so it takes no space.
                    String imageName = contactInfo.getImageLocation();
                    if (imageName != null && imageName.length() > 0) {
                        Drawable imageD = MemoryAccess.getImage(imageName,
                                getActivity());
                        speakerPhoto.setImageDrawable(imageD);
                    } else {
                        speakerPhoto.setVisibility(View.GONE);
                    }
                    if (personEvents != null) {
                        // The header is uppercased from its layout text at runtime, so the string
                        // resource keeps its normal case.
                        speakerEventHeader.setText(speakerEventHeader.getText()
                                .toString().toUpperCase());
                        speakerEventHeader.setVisibility(View.VISIBLE);
                        Context ctx = getActivity();
                        for (EventModel event : personEvents) {
                            // ctx is fixed before the loop, so if the fragment is detached
                            // (getActivity null) the loop breaks on the first event and adds
                            // nothing.
                            if (ctx != null && ll != null) {
                                Button tv = new Button(ctx);
                                tv.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                String eventText = event.getTitle();
                                tv.setText(eventText);
                                tv.setBackgroundDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.tab_bottom_bg_blue_selector));

                                // onSpeakerEventClick reads this id back.
                                tv.setTag(event.getId());
                                tv.setTextColor(Color.WHITE);
                                tv.setMinLines(2);
                                tv.setPadding(5, 5, 5, 5);
                                tv.setTypeface(Typeface.DEFAULT_BOLD);
                                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                        android.R.drawable.ic_menu_view, 0);
                                tv.setOnClickListener(onSpeakerEventClick);
                                // addView with these params applies them in place of the earlier
                                // WRAP_CONTENT ones, so the buttons fill the width with a 2-pixel
                                // gap below each.
                                LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                pr.setMargins(0, 0, 0, 2);
                                ll.addView(tv, pr);
                            } else
                                break;
                        }
                    }
                    // Session buttons are built the same way, but tagged with the session id and
                    // wired to onPersonSessionClick.
                    if (personSessions != null) {
                        persionSessionHeader
                                .setText(persionSessionHeader.getText()
                                        .toString().toUpperCase());
                        persionSessionHeader.setVisibility(View.VISIBLE);
                        Context ctx = getActivity();
                        for (SessionExtendedModel sessionModel : personSessions) {
                            if (ctx != null && sessionsll != null) {
                                Button tv = new Button(ctx);
                                tv.setLayoutParams(new ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                                String sessionText = sessionModel
                                        .getSessionName();
                                tv.setText(sessionText);
                                tv.setBackgroundDrawable(getResources()
                                        .getDrawable(
                                                R.drawable.tab_bottom_bg_blue_selector));

                                tv.setTag(sessionModel.getSessionId());
                                tv.setTextColor(Color.WHITE);
                                tv.setMinLines(2);
                                tv.setPadding(5, 5, 5, 5);
                                tv.setTypeface(Typeface.DEFAULT_BOLD);
                                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                        android.R.drawable.ic_menu_view, 0);
                                tv.setOnClickListener(onPersonSessionClick);
                                LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                pr.setMargins(0, 0, 0, 2);
                                sessionsll.addView(tv, pr);
                            } else
                                break;
                        }
                    }

                    // The spinner is hidden and the content shown only after every section has
                    // been filled.
                    prb.setVisibility(View.GONE);
                    scrv.setVisibility(View.VISIBLE);

                }
                break;
            }
        };
    };
    Runnable getDataFromDB = new Runnable() {
        @Override
        public void run() {
            Message dbmsg;
            // If the fragment is detached before this runs, nothing is loaded and no message is
            // sent. The application context, which outlives the activity, is what the helper and
            // providers receive.
            Context ctx = getActivity();
            if (ctx != null) {
                ctx = ctx.getApplicationContext();
                // The read lock is chosen by congress name from LockMultiton and held across the
                // open, three queries and close. While it is held, no holder of the write lock for
                // the same name can run.
                final ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(
                        currentCongress.getCongressObject().getName())
                        .readLock();
                readLock.lock();
                DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,
                        currentCongress.getCongressObject().getName());
                final SQLiteDatabase db = dbHelper.openDatabase();
                // All three fields are written before sendMessage, so the handler reads them only
                // after they are set.
                contactInfo = SpeakersActivityProvider.getSpeakerInfo(ctx,
                        contactInfoId, db);
                personEvents = AgendaActivityProvider.getPersonEvents(ctx,
                        contactInfoId, db);
                personSessions = AgendaActivityProvider.getPersonSessions(ctx,
                        contactInfoId, db);
                // The database is closed and the lock released before posting, so UI work never
                // runs under the lock.
                dbHelper.closeDatabase();
                readLock.unlock();
                // obtainMessage takes a Message from the shared pool rather than allocating a new
                // one.
                dbmsg = activityUIHandler.obtainMessage();
                dbmsg.what = DB_PREPARED_HANDLER;
                activityUIHandler.sendMessage(dbmsg);

            }

        }
    };

    private boolean checkEmail(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each time the fragment resumes, the host is cast to AppCompatActivity and title display
        // is re-enabled on its support action bar.
        AppCompatActivity a = (AppCompatActivity) getActivity();
        a.getSupportActionBar().setDisplayShowTitleEnabled(true);

    }
}
