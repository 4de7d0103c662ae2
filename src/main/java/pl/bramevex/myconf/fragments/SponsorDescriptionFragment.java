/*
 * Shows one sponsor's details in a detail pane. The sponsor id and a fallback name arrive in the
 * argument bundle, and onCreate copies them into fields. onCreateView inflates the layout, caches
 * its views, then starts a background thread running getDataFromDB. That runnable loads the
 * institution under the congress's read lock and posts a message to activityUIHandler, which fills
 * in only the sections that have data and then swaps the progress bar for the scroll view. A zero
 * id instead makes the handler replace this fragment with a default prompt; the institution field
 * is written by the worker thread and read by the handler after the message arrives.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.ExtInstitutionModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;
import pl.bramevex.myconf.sponsors.model.SponsorsActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;

public class SponsorDescriptionFragment extends SherlockFragmentMy {
    private WebViewFormatted sponsorsDescriptionDescription;
    private TextView sponsorsDescriptionLongName;
    private Button sponsorsDescriptionLink;
    private TextView sponsorsDescriptionAdditionInfo;
    private ImageView sponsorsDescriptionLogo;
    private TextView sponsorsDescriptionLogoLabel;
    private TextView sponsorsDescriptionContactPerson;
    private ScrollView scrv;
    private ProgressBar prb;
    private int sponsor_id;
    /**
     * Message codes the worker thread sends to activityUIHandler: data loaded, or no sponsor id to
     * load.
     */
    private final int DB_PREPARED_HANDLER = 1;
    private final int NO_SPONSOR_ID = 2;
    ExtInstitutionModel institution;
    String sponsorName;

    /**
     * Null arguments are simply left out of the bundle, so a missing id is later read as 0, which
     * the fragment treats as no sponsor selected.
     */
    static SponsorDescriptionFragment newInstance(Integer sponsorId, String sponsorName) {
        SponsorDescriptionFragment f = new SponsorDescriptionFragment();

        Bundle args = new Bundle();
        if (sponsorId != null) {
            args.putInt("sponsors_id", sponsorId);
        }
        if (sponsorName != null) {
            args.putString("sponsor_name", sponsorName);
        }
        f.setArguments(args);

        return f;
    }

    /**
     * Returns 0 when no id was stored; relies on an argument bundle being set, which newInstance
     * always does.
     */
    public int getShownIndex() {
        return getArguments().getInt("sponsors_id", 0);
    }

    View.OnClickListener onBtnSponsorLink = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                String linkUrl = v.getTag().toString();
                if (!linkUrl.startsWith("http://") && !linkUrl.startsWith("https://")) {
                    linkUrl = "http://" + linkUrl;
                }
                Intent browse = new Intent(Intent.ACTION_VIEW , Uri.parse(linkUrl));
                startActivity(browse);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are cached before the worker thread starts because the handler writes into
        // them once the data message arrives.
        View v = inflater.inflate(R.layout.sponsor_description_view_new, container, false);
        sponsorsDescriptionLogo = (ImageView) v.findViewById(R.id.sponsor_description_logo);
        sponsorsDescriptionLogoLabel = (TextView) v.findViewById(R.id.sponsor_description_logo_label);
        sponsorsDescriptionLongName = (TextView) v.findViewById(R.id.sponsor_description_longname);
        sponsorsDescriptionDescription = (WebViewFormatted) v.findViewById(R.id.sponsor_description);
        sponsorsDescriptionLink = (Button) v.findViewById(R.id.sponsor_webpage_btn);
        sponsorsDescriptionAdditionInfo = (TextView) v.findViewById(R.id.sponsor_description_additional_info);
        sponsorsDescriptionContactPerson = (TextView) v.findViewById(R.id.sponsor_contact_info);

        scrv = (ScrollView) v.findViewById(R.id.sponsor_description_mainview);
        prb = (ProgressBar) v.findViewById(R.id.sponsor_description_progress_large);

        AnimationManager.setAnimationOnObject(scrv, 1, 100);
        AnimationManager.setAnimationOnObject(prb, 2, 50);

        // Loading runs off the calling thread; results come back only through activityUIHandler
        // messages.
        new Thread(getDataFromDB).start();

        return v;
    }

    /**
     * onCreate runs before onCreateView, so sponsor_id is already set when the loading thread
     * reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arg = getArguments();
        // With no arguments or an empty bundle, sponsor_id keeps its default 0 and the no-sponsor
        // path is taken.
        if (arg != null && !arg.isEmpty()) {
            if (arg.containsKey("sponsors_id"))
                this.sponsor_id = arg.getInt("sponsors_id");
            else
                this.sponsor_id = 0;
            if (arg.containsKey("sponsor_name"))
                this.sponsorName = arg.getString("sponsor_name");
        }
    }

    /**
     * Always ends by sending exactly one message, except when the fragment has no activity.
     */
    Runnable getDataFromDB = new Runnable() {//loads the sponsor's institution from db
        public void run() {

            Context c = getActivity();
            // TODO: Can activity be null at this moment?
            if (c == null) {
                return;
            }
            Context appctx = c.getApplicationContext();
            if (sponsor_id != 0) {
                // The read lock is keyed by the congress name and held across opening, querying
                // and closing that congress's database.
                ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(
                    currentCongress.getCongressObject().getName()).readLock();
                readLock.lock();
                DataBaseHelper dbHelper = DataBaseHelper.getInstance(appctx,currentCongress.getCongressObject().getName());
                SQLiteDatabase db = dbHelper.openDatabase();
                institution = SponsorsActivityProvider.getInstitution(sponsor_id, appctx, db);
                dbHelper.closeDatabase();
                readLock.unlock();

                //INFORM ACTIVITY ABOUT TASK COMPLETION
                Message dbmsg = activityUIHandler.obtainMessage();
                // Sent only after the lock is released, so the handler sees the institution
                // already assigned.
                dbmsg.what = DB_PREPARED_HANDLER;
                activityUIHandler.sendMessage(dbmsg);
            } else { //there is not sponsor_id
                // A zero id skips the database entirely and asks the handler to show the default
                // panel.
                Message dbmsg = activityUIHandler.obtainMessage();
                dbmsg.what = NO_SPONSOR_ID;
                activityUIHandler.sendMessage(dbmsg);
            }
        }
    };

    /**
     * Created without an explicit looper, so messages are handled on the thread that constructed
     * the fragment.
     */
    Handler activityUIHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DB_PREPARED_HANDLER:
                    // A null institution skips every section, leaving an empty scroll view once
                    // the progress bar is hidden.
                    if (institution != null) {
                        // The institution's long name wins; the name passed in the arguments is
                        // used only when the long name is null or empty.
                        if (institution.getLongName() != null && institution.getLongName().length() > 0) {
                            sponsorsDescriptionLongName.setText(institution.getLongName());
                            sponsorsDescriptionLongName.setVisibility(View.VISIBLE);
                        } else if (sponsorName!=null && sponsorName.length()>0) {
                            sponsorsDescriptionLongName.setText(sponsorName);
                            sponsorsDescriptionLongName.setVisibility(View.VISIBLE);
                        }
                        if(!isNullOrBlank(institution.getDescription())){
                            sponsorsDescriptionDescription.setWellFormattedContent(institution.getDescription());
                            sponsorsDescriptionDescription.setVisibility(View.VISIBLE);
                        }
                        // The URL is stored as the button's tag so the shared click listener can
                        // read it.
                        if(!isNullOrBlank(institution.getLink())){
                            sponsorsDescriptionLink.setTag(institution.getLink());
                            sponsorsDescriptionLink.setOnClickListener(onBtnSponsorLink);
                            sponsorsDescriptionLink.setVisibility(View.VISIBLE);
                        }
                        //InfoList
                        if (institution.getInfoList() != null) {
                            // Each non-empty name, description and link is followed by a line
                            // break, giving one line per field.
                            String additionalInfoString = "<b>Additional info:</b><br />";
                            for (InfoModel extra : institution.getInfoList()) {
                                String name = extra.getName();
                                additionalInfoString += ((name != null && name.length() > 0) ? (name + "<br />") : "");
                                String descr = extra.getDescription();
                                additionalInfoString += ((descr != null && descr.length() > 0) ? (descr + "<br />") : "");
                                String link = extra.getLink();
                                additionalInfoString += ((link != null && link.length() > 0) ? (link + "<br />") : "");
                            }
                            // Drops the final six-character break. For one item named "A", the
                            // text "<b>Additional info:</b><br />A<br />" becomes "<b>Additional
                            // info:</b><br />A"; with an empty list the header's own break is
                            // removed.
                            additionalInfoString = additionalInfoString.substring(0, additionalInfoString.length() - ("<br />").length());//remove last line break
                            sponsorsDescriptionAdditionInfo.setText(Html.fromHtml(additionalInfoString));
                            sponsorsDescriptionAdditionInfo.setVisibility(View.VISIBLE);
                        }
                        //Contact
                        ContactInfoModel contactI = institution.getContact();
                        if (contactI != null) {
                            // First name and family name share one line separated by a space; only
                            // the family name, email, phone and link end with a break, and no
                            // trailing break is trimmed here.
                            String contactString = "<b>Contact:</b><br />";
                            if (contactI.getName() != null && contactI.getName().trim().length() > 0) {
                                contactString += (contactI.getName() + " ");
                            }
                            if (contactI.getFamilyname() != null && contactI.getFamilyname().trim().length() > 0) {
                                contactString += (contactI.getFamilyname() + "<br />");
                            }
                            if (contactI.getEmail() != null && contactI.getEmail().trim().length() > 0) {
                                contactString += (contactI.getEmail() + "<br />");
                            }
                            if (contactI.getPhone() != null && contactI.getPhone().trim().length() > 0) {
                                contactString += (contactI.getPhone() + "<br />");
                            }
                            if (contactI.getLink() != null && contactI.getLink().trim().length() > 0) {
                                contactString += (contactI.getLink() + "<br />");
                            }
                            sponsorsDescriptionContactPerson.setText(Html.fromHtml(contactString));
                            sponsorsDescriptionContactPerson.setVisibility(View.VISIBLE);
                        }
                        // The logo and its label appear only when an image is found for the logo
                        // path.
                        Drawable sLogo = MemoryAccess.getImage(institution.getLogoPath(),getActivity());
                        if (sLogo != null) {
                            sponsorsDescriptionLogoLabel.setVisibility(View.VISIBLE);
                            sponsorsDescriptionLogo.setImageDrawable(sLogo);
                            sponsorsDescriptionLogo.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs for every loaded result, including a null institution, so the spinner
                    // never stays after the data message.
                    prb.setVisibility(View.GONE);
                    scrv.setVisibility(View.VISIBLE);
                    break;
                // No break is needed since this is the last case.
                case NO_SPONSOR_ID:
                    FragmentActivity a = getActivity();
                    // The prompt replaces this fragment only when the host activity implements
                    // FragmentSwitcher; otherwise nothing changes and the progress bar remains.
                    if(a instanceof FragmentSwitcher) {
                        FragmentSwitcher fa = (FragmentSwitcher) a;
                        fa.switchFragment(R.id.sponsors_detail_fragment, DefaultDetailsFragment.newInstance("Select sponsor from the left panel", R.drawable.one_finger_tap_gestureworks),0,null);
                    }
            }
        }
    };

    @SuppressWarnings("RedundantIfStatement")
    private static boolean isNullOrBlank(String s) {
        // Whitespace-only text counts as blank, so "  " hides the matching section just like null.
        if (s == null || s.trim().equals("")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only delegates to the superclass; no state is refreshed on resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
