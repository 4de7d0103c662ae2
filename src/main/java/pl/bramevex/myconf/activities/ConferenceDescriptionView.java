/*
 * Shows the details of one session, whose id and database name come from the launching intent.
 * onCreate binds the views and starts getDataFromDB on a new thread. That runnable takes the read
 * lock for dbName, loads the ConferenceModel using the current congress's local id, and stores it
 * in the shared conference field before posting DB_PREPARED_HANDLER. activityUIHandler then fills
 * the name, date range, description, contacts and logo on the UI thread, and swaps the progress
 * bar for the scroll view.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.ConferenceModel;
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Klasa reprezentuje wygl¹d ekranu widoku szczegó³ów sesji.
 *
 */
public class ConferenceDescriptionView extends Activity implements CongressViewer {
	
	/**
	 * Session to show. It stays 0 when the intent has no conference_id extra.
	 */
	private int conferenceId;
	
	private ImageView conferenceDescriptionLogo;
	private TextView conferenceDescriptionContactPerson;
	private TextView conferenceDescriptionLongName;
	private TextView conferenceDescriptionDescription;
	private TextView conferenceDescriptionDate;
	
	private ProgressBar prb;
	private ScrollView scrv;
	
	/**
	 * Names both the database to open and the LockMultiton lock to take. It stays null when the
	 * db_name extra is missing.
	 */
	private String dbName = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Called before setContentView, while the title feature can still be requested.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	setContentView(R.layout.conference_description_view);
    	
    	WindowManager.LayoutParams params = getWindow().getAttributes();
    	params.width = WindowManager.LayoutParams.FILL_PARENT;
    	getWindow().setAttributes(params);
    	
    	conferenceDescriptionLogo = (ImageView) findViewById(R.id.conference_description_logo);
    	conferenceDescriptionDate = (TextView) findViewById(R.id.conference_description_date);
    	conferenceDescriptionLongName = (TextView) findViewById(R.id.conference_description_longname);
    	conferenceDescriptionDescription = (TextView) findViewById(R.id.conference_description_description);
    	conferenceDescriptionContactPerson = (TextView) findViewById(R.id.conference_description_contact_person);
    	scrv = (ScrollView)findViewById(R.id.conference_description_scrollview);
    	prb = (ProgressBar)findViewById(R.id.conference_description_progress_large);
  
        Bundle b = getIntent().getExtras();
        if (b != null && !(b.isEmpty())) {
        	if (b.containsKey("conference_id"))
        		conferenceId = b.getInt("conference_id");  
			if (b.containsKey("db_name"))
				dbName = b.getString("db_name");
        }

        new Thread(getDataFromDB).start();
    }

	/**
	 * The worker thread writes this before sending the message, and activityUIHandler reads it.
	 * When it is null, every detail view is left untouched.
	 */
	ConferenceModel conference;
	
	/**
	 * W¹tek pobierania danych dla widoku szczegó³ów sesji.
	 */
	Runnable getDataFromDB = new Runnable() {
		public void run() {
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(dbName).readLock();
			readLock.lock();
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(ConferenceDescriptionView.this, dbName);
			SQLiteDatabase db = dbHelper.openDatabase();
			// The local congress id is fetched while the lock is held, and it narrows the session
			// lookup.
			int congressId = getCurrentCongress().getCongressObject().getLocalId();
			
			conference = AgendaActivityProvider.getConferenceInfo(getApplicationContext(), conferenceId, congressId, db);	
			dbHelper.closeDatabase();
			readLock.unlock();
			
			// Sent only after conference is set, so the UI thread reads the loaded value.
			Message dbmsg = activityUIHandler.obtainMessage();
			dbmsg.what=DB_PREPARED_HANDLER;
			activityUIHandler.sendMessage(dbmsg);	
		}
	};
	
	final private int DB_PREPARED_HANDLER = 1;
	
	Handler activityUIHandler = new Handler() {
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case DB_PREPARED_HANDLER:
	    		if (conference != null) {
	    			if (conference.getLongName() != null) {
	    				conferenceDescriptionLongName.setText(conference.getLongName());
	    				conferenceDescriptionLongName.setVisibility(View.VISIBLE);
	    			}
	    			
	    			// A date line appears when either end is known. Each value keeps only the text
	    			// before its first space, so start 'S x' and end 'E y' give 'Date: S - E', and
	    			// an end alone gives 'Date:  - E'.
	    			if (conference.getStartDate() != null || conference.getEndDate() != null) {
	    				String conferenceDate = "<b>Date: </b>";
	    				
	    				String startDateTime = conference.getStartDate();
	    				if (startDateTime != null)
	    					startDateTime = startDateTime.substring(0, startDateTime.indexOf(' '));
	    				
	    				String endTime = conference.getEndDate();
	    				if (endTime != null)
	    					endTime = " - " + endTime.substring(0, endTime.indexOf(' '));
	    				
	    				conferenceDate += ((startDateTime != null ? startDateTime : "") + (endTime != null ? endTime : ""));
	    				
	    				conferenceDescriptionDate.setText(Html.fromHtml(conferenceDate));
	    				conferenceDescriptionDate.setVisibility(View.VISIBLE);
	    			}
	    			
	    			if (conference.getDescription() != null) {
	    				// The description is parsed as HTML, while the long name is set as plain
	    				// text.
	    				conferenceDescriptionDescription.setText(Html.fromHtml(conference.getDescription()));
	    				conferenceDescriptionDescription.setVisibility(View.VISIBLE);
	    			}
	    			
	    			ArrayList<ContactInfoModel> contactI = conference.getContactInfoModels();
	    			if (contactI != null) {
	    				
	    				// Each contact starts with a break, then its non-empty name, email and
	    				// phone lines, then its link with no trailing break. For example, two
	    				// contacts with only links L1 and L2 give 'Contact:<br />L1<br />L2'.
	    				String contactString = "<b>Contact:</b>";
	    				
	    				for (ContactInfoModel contactIM : contactI) {
	    					
	    					contactString += "<br />";
	    					
	    					String NameAndFamilyName = contactIM.getName() + " " + contactIM.getFamilyname();
	    					contactString += (NameAndFamilyName.trim().length() > 0 ? NameAndFamilyName + "<br />" : "");
		    				
		    				String email = contactIM.getEmail();
		    				contactString += (email.length() > 0 ? email + "<br />" : "");
		    				
		    				String phone = contactIM.getPhone();
		    				contactString += (phone.length() > 0 ? phone + "<br />" : "");
		    				
		    				String link = contactIM.getLink();
		    				contactString += link;
		    			}
	    				
	    				conferenceDescriptionContactPerson.setText(Html.fromHtml(contactString));
	    				conferenceDescriptionContactPerson.setVisibility(View.VISIBLE);
	    			}
	    			
	    			Drawable sLogo = MemoryAccess.getImage(conference.getLogoPath(), getApplicationContext());
	    			if (sLogo != null) {
	    				conferenceDescriptionLogo.setImageDrawable(sLogo);
	    				conferenceDescriptionLogo.setVisibility(View.VISIBLE);
	    			}
	    		}
	    		// Runs whether or not a session was loaded, so the progress bar always gives way
	    		// to the scroll view.
	    		prb.setVisibility(View.GONE);
	    		scrv.setVisibility(View.VISIBLE);
	    		break;
	        }
	    }
	};
	
	/**
	 * Filled on the first getCurrentCongress call and reused afterwards.
	 */
	Hashtable<Integer, AvailableCongresses> loadedCongresses;

	/**
	 * The intent extra CURRENT_CONGRESS_ID_KEY wins over the congressId preference, with -1 when
	 * neither is set, and the id is expected to be a key of loadedCongresses. getDataFromDB calls
	 * this from the worker thread.
	 */
	@Override
	public CurrentCongress getCurrentCongress() {
		int congId;

		SharedPreferences prefs = getApplicationContext().getSharedPreferences("current_congress", MODE_PRIVATE);
		congId = -1;

		if (prefs != null) {
			congId = prefs.getInt("congressId", -1);
		}
		
		if (loadedCongresses == null) {
			loadedCongresses = LocalSettings.readLoadedCongresses(getApplicationContext());
		}
		
		int congressId = getIntent().getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, congId);
		AvailableCongresses ac = loadedCongresses.get(congressId);
		CurrentCongress currentCongress = new CurrentCongress();
		currentCongress.setCongressId(ac.getId());
		currentCongress.setCongressObject(ac);
		return currentCongress;
	}
}
