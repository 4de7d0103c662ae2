/*
 * Shows a dialog that describes one exhibition stand. onCreate reads the stand and exhibition ids
 * from the arguments, and onCreateView binds the views and starts a background thread. That thread
 * loads the stand and its voting state from the congress database while holding a read lock. It
 * then sends a message to a Handler, which fills in and reveals each section that has data, then
 * swaps the progress bar for the scroll view. The stand field is written by the worker and read by
 * the handler only after that message arrives.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockDialogFragmentMy;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.stand.model.StandActivityProvider;
import pl.bramevex.myconf.stand.model.StandDescriptionModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class StandDescriptionFragment extends SherlockDialogFragmentMy{
	private TextView standsDescriptionName;
	private TextView standsDescriptionDescription;
	private TextView standsDescriptionAdditionInfo;
	private TextView standsDescriptionStandPersons;
	private TextView standsDescriptionStandPersonsLabel;
	private TextView standsDescriptionContactPersonsLabel;
	private TextView standsDescriptionContactPerson;
	private ImageView standsDescriptionLogo;
	private RelativeLayout standsDescriptionNameCont; 
	private Button standsDescriptionVote;
	private ScrollView scrv;
	private ProgressBar prb;
	
	/**
	 * Stays 0 when the arguments carry no ids.
	 */
	private int standId;
	/**
	 * Null means no exhibition is known, so the worker skips the voting query.
	 */
	private Integer exhibitionId = null;
	
	StandDescriptionModel stand;

	/**
	 * Changed by the worker only when voting is enabled and a stored vote exists.
	 */
	VoteState voteState=VoteState.NON_VOTED;	
	/**
	 * Set to false only when the database reports voting enabled for exhibitionId.
	 */
	boolean votingDisabled = true;
	ArrayList<Point> centerPoints = null;
	
	private final int DB_PREPARED_HANDLER =  1;
	Handler activityUIHandler;
	Runnable getDataFromDB;
	
	{
		// Runs on the thread started in onCreateView and calls getActivity(), so the fragment must
		// still be attached while it runs.
		getDataFromDB = new Runnable() {

			@Override
			public void run() {
				// Takes the read lock from the lock kept for this congress name, so holders of its
				// write lock are kept out while the database is read.
				ReentrantReadWriteLock readWriteLock = LockMultiton.getInstance(
						currentCongress.getCongressObject().getName());
				ReentrantReadWriteLock.ReadLock lock = readWriteLock.readLock();
				lock.lock();

		    		DataBaseHelper dbHelper = DataBaseHelper.getInstance(getActivity(),
			    			currentCongress.getCongressObject().getName());
		    		// Each openDatabase here is paired with the closeDatabase below before the
		    		// lock is released.
		    		SQLiteDatabase db = dbHelper.openDatabase();
		    		Context ctx = getActivity();
		    		stand = StandActivityProvider.getStandDescription(standId, ctx, db);
		    		// Short-circuit evaluation keeps a null exhibitionId from being unboxed.
		    		if(exhibitionId != null && StandActivityProvider.isVotingEnabled(exhibitionId,ctx, db)) {
		    			votingDisabled = false;
		    			// The stored value is the stand voted for in this exhibition, or null. For
		    			// example, with a stored 12: standId 12 gives VOTED_THIS and standId 7
		    			// gives VOTED_OTHER.
		    			Integer voted = LocalSettings.checkIfVoted(ctx, currentCongress.getCongressId(), exhibitionId);
		    			if(voted != null) {
		    				if(voted.intValue() == standId)
		    					voteState = VoteState.VOTED_THIS;
		    				else
		    					voteState = VoteState.VOTED_OTHER;
		    			}
		    		}
		    		dbHelper.closeDatabase();
		    		
		    	
				lock.unlock();
				
	    		// The message is sent only after loading and unlocking, so the handler sees the
	    		// finished stand.
	    		Message dbmsg = activityUIHandler.obtainMessage();
		    	dbmsg.what=DB_PREPARED_HANDLER;
		    	activityUIHandler.sendMessage(dbmsg);
			}
	    };
	    
	    // Created in the instance initializer without a Looper, so it is bound to the looper of
	    // the thread that constructs the fragment, and handleMessage touches views there.
	    activityUIHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case DB_PREPARED_HANDLER:
					// With no stand, every section stays hidden, but the progress bar is still
					// replaced below.
					if(stand!=null){
						standsDescriptionNameCont.setVisibility(View.VISIBLE);
						if(stand.getStandName()!=null){
							String standno = stand.getStand_no();
							String beforeSN = "";
							// A stand number of "A3" and a name of "Acme" give "A3: Acme". An
							// empty number gives just "Acme".
							if(standno != null && standno.length() > 0)
								beforeSN = standno+": ";
							standsDescriptionName.setText(beforeSN + stand.getStandName());
							standsDescriptionName.setVisibility(View.VISIBLE);
						}
						
						if(!isNullOrBlank(stand.getDescription())){		
							standsDescriptionDescription.setText(Html.fromHtml((stand.getDescription())));
							standsDescriptionDescription.setVisibility(View.VISIBLE);
						}
						
						if(stand.getInfoModelList()!=null){
							// Each non-empty name, description or link of an entry adds one line
							// ending in a break.
							String additionalInfoString = "<b>Additional info:</b><br />";
							for (InfoModel extra : stand.getInfoModelList()){							
								String name = extra.getName();
								additionalInfoString += (name.length() > 0)? name + "<br />" : "";
								String descr = extra.getDescription();
								additionalInfoString += (descr.length() > 0)? descr + "<br />" : "";
								String link = extra.getLink();
								additionalInfoString += (link.length() > 0)? link + "<br />" : "";
							}
							// Cuts the final "<br />". When the list is empty, this removes the
							// header's own break instead.
							additionalInfoString = additionalInfoString.substring(0, additionalInfoString.length()-"<br />".length());
							standsDescriptionAdditionInfo.setText(Html.fromHtml(additionalInfoString));
							standsDescriptionAdditionInfo.setVisibility(View.VISIBLE);
						}
						
						if(stand.getStandPersons()!=null){
							standsDescriptionStandPersonsLabel.setVisibility(View.VISIBLE);
							String standPersons = "";
							for(PersonModel person : stand.getStandPersons()){
								// Entries whose joined name is blank after trimming are skipped.
								// For example, "Ann Lee" and "Bo Chen" give "Ann Lee, Bo Chen, "
								// before the trim below.
								String nameAndFamilyName = person.getName() + " " + person.getLastName();
								standPersons += (nameAndFamilyName.trim().length() > 0)?
										nameAndFamilyName + ", " : "";
							}
							// Removes the separator after the last person, if any person was
							// added.
							if(standPersons.endsWith(", "))
								standPersons = standPersons.substring(0, standPersons.length()-", ".length());
							standsDescriptionStandPersons.setText(Html.fromHtml(standPersons));
							standsDescriptionStandPersons.setVisibility(View.VISIBLE);
						}
						
						ContactInfoModel contactI = stand.getContactInfo();
						if(contactI != null) {
							standsDescriptionContactPersonsLabel.setVisibility(View.VISIBLE);
							String contactString = "";
							String NameAndFamilyName = contactI.getName()+ " " + contactI.getFamilyname();
							contactString += (NameAndFamilyName.trim().length() > 0)? 
									NameAndFamilyName+"<br />":"";
							String email = contactI.getEmail();
							contactString += (email.length()  > 0)? 
									email+"<br />":"";
							String phone = contactI.getPhone();
							contactString += (phone.length()  > 0)? 
									phone+"<br />":"";
							String link = contactI.getLink();
							// The link comes last with no break after it, so there is no trailing
							// break to trim.
							contactString += link;
							standsDescriptionContactPerson.setText(Html.fromHtml(contactString));
							standsDescriptionContactPerson.setVisibility(View.VISIBLE);
						}
						// The logo view is shown only when an image is found for the stand's logo
						// value.
						Drawable sLogo = MemoryAccess.getImage(stand.getStandLogo(), getActivity());
						if(sLogo != null){
							standsDescriptionLogo.setImageDrawable(sLogo);
							standsDescriptionLogo.setVisibility(View.VISIBLE);							}
					}
					// Runs whether or not a stand was loaded, replacing the spinner with the
					// content.
					prb.setVisibility(View.GONE);
					scrv.setVisibility(View.VISIBLE);
		    	}	
		    	
			}
	    };
	}
	
	/**
	 * 
	 * Create new instance of Dialog
	 * @param standId - id of the stand to describe
	 * @param exhibitionId - id of current Exhibition
	 * @return new StandDescription Fragment
	 */
	public static StandDescriptionFragment newInstance(int standId, int exhibitionId){
		StandDescriptionFragment f = new StandDescriptionFragment();

	    Bundle args = new Bundle();
	    // Both ids are stored only when both are positive. Otherwise the bundle is empty and the
	    // defaults stay.
	    if (standId > 0 && exhibitionId > 0)
	    {
		    args.putInt("stand_id",standId);
		    args.putInt("exhibition_id", exhibitionId);
	    }
	    f.setArguments(args);

	    return f;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_stand_dialog_description_view, container, false);
        
		standsDescriptionLogo = (ImageView) v.findViewById(R.id.new_stand_descripiton_logo);
		standsDescriptionNameCont = (RelativeLayout) v.findViewById(R.id.new_stand_description_name_cont);
		standsDescriptionVote= (Button) v.findViewById(R.id.new_stand_description_vote);
		// The vote button starts hidden.
		standsDescriptionVote.setVisibility(View.GONE);
		standsDescriptionName = (TextView) v.findViewById(R.id.new_stand_description_name);
		standsDescriptionDescription = (TextView) v.findViewById(R.id.new_stand_description_description);
		standsDescriptionAdditionInfo = (TextView) v.findViewById(R.id.new_stand_description_additional_info);
		standsDescriptionStandPersons = (TextView) v.findViewById(R.id.new_stand_persons_value);
		standsDescriptionStandPersonsLabel = (TextView) v.findViewById(R.id.new_stand_persons_label);
		standsDescriptionContactPersonsLabel = (TextView) v.findViewById(R.id.new_contact_persons_label);
		standsDescriptionContactPerson = (TextView) v.findViewById(R.id.new_contact_persons_value);
		scrv = (ScrollView) v.findViewById(R.id.stand_description_scrollview);
		prb = (ProgressBar) v.findViewById(R.id.stand_description_progress_large);

		// Started after every view field is assigned, because the handler writes to those views.
		new Thread(getDataFromDB).start();

        return v;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog has no title bar and uses the custom dialog theme.
		setStyle(STYLE_NO_TITLE, R.style.Theme_CustomDialog);
		Bundle b = getArguments();
		// Missing keys leave standId at 0 and exhibitionId at null.
		if(b != null && !b.isEmpty()){
			if(b.containsKey("stand_id"))
				standId = b.getInt("stand_id");
			if(b.containsKey("exhibition_id"))
				exhibitionId = b.getInt("exhibition_id");
		}
	}
	
	/**
	 * Whitespace-only text counts as blank, so a description of "   " is not shown.
	 */
	private static boolean isNullOrBlank(String s){
		return s == null || s.trim().equals("");
	}

    public enum VoteState{
	VOTED_THIS,VOTED_OTHER,NON_VOTED;
    }
}
