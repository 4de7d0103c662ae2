/*
 * Shows the details of a stand whose id arrives in the launching intent, and lets the user either
 * accept it as visited or cancel. onCreate binds the views and buttons, then starts getDataFromDB
 * on a new thread. That runnable reads the stand under the congress read lock and stores it in the
 * shared stand field. Only then does it post DB_PREPARED_HANDLER to activityUIHandler, which fills
 * the views on the UI thread. Accepting returns stand_id with RESULT_OK, and cancelling returns
 * RESULT_CANCELED; getCurrentCongress picks the congress from an intent extra or a stored
 * preference.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.stand.model.StandActivityProvider;
import pl.bramevex.myconf.stand.model.StandDescriptionModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Klasa reprezentuje wygląd ekranu wyniku skanowania kodu stoiska.
 *
 */
public class BarcodeResultView extends Activity implements CongressViewer {
	
	/**
	 * Id of the stand to show. It stays 0 when the intent has no stand_id extra, and
	 * addVisitedClickListener sends it back to the caller.
	 */
	private int standId;
	
	private ImageView standsDescriptionLogo;
	private TextView standsDescriptionContactPerson;
	private TextView standsDescriptionName;
	private TextView standsDescriptionDescription;
	private TextView standsDescriptionAdditionInfo;
	private TextView standsDescriptionStandPersons;
	private ImageView standsDescriptionMap;
	
	
	private Button addVisitedButton;
	private Button cancelButton;
	
	private LinearLayout ll;
	private ProgressBar prb;
	private ScrollView scrv;
	
	/**
	 * Closes the screen with RESULT_CANCELED and no result intent, so the caller gets no stand id.
	 */
	View.OnClickListener cancelClickListener = new View.OnClickListener(){
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
	};
	
	/**
	 * Returns the stand id under the same stand_id key it was received with, together with
	 * RESULT_OK.
	 */
	View.OnClickListener addVisitedClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			Intent odpowiedz = new Intent();
			odpowiedz.putExtra("stand_id", standId);
			
			setResult(RESULT_OK, odpowiedz);
			finish();
		}
	};
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		getWindow();
		// The title feature has to be requested before setContentView adds content, because
		// Android rejects the request afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	super.onCreate(savedInstanceState);
              
    	setContentView(R.layout.barcode_result_view);
    	
    	// Stretches the window to the full screen width.
    	WindowManager.LayoutParams params = getWindow().getAttributes();
    	params.width = WindowManager.LayoutParams.FILL_PARENT;
    	getWindow().setAttributes(params);
    	
    	standsDescriptionLogo = (ImageView) findViewById(R.id.stand_description_logo);
    	standsDescriptionName = (TextView) findViewById(R.id.stand_description_name);
    	standsDescriptionDescription = (TextView) findViewById(R.id.stand_description_description);
    	standsDescriptionAdditionInfo = (TextView) findViewById(R.id.stand_description_additional_info);
    	standsDescriptionStandPersons = (TextView) findViewById(R.id.stand_description_stand_persons);
    	standsDescriptionContactPerson = (TextView) findViewById(R.id.stand_description_contact_person);
    	standsDescriptionMap = (ImageView) findViewById(R.id.stand_description_map);
    	
    	addVisitedButton = (Button) findViewById(R.id.barcode_result_add_visited_button);
    	addVisitedButton.setOnClickListener(addVisitedClickListener);
    	
    	cancelButton = (Button) findViewById(R.id.barcode_result_cancel_button);
    	cancelButton.setOnClickListener(cancelClickListener);

    	
    	scrv = (ScrollView)findViewById(R.id.stand_description_scrollview);
    	prb = (ProgressBar)findViewById(R.id.stand_description_progress_large);
    	ll  = (LinearLayout)findViewById(R.id.barcode_result_buttons_layout);
    	
        // All three checks must pass before standId is read. Otherwise it keeps its default of 0,
        // and the lookup runs for that id.
        Bundle b = getIntent().getExtras();
      if (b != null && !(b.isEmpty()) && b.containsKey("stand_id")) {
			standId = b.getInt("stand_id");  
      }

      // The database read runs off the UI thread, and its result comes back through
      // activityUIHandler.
      new Thread(getDataFromDB).start();
    }
    
	
	/**
	 * The worker thread writes this before posting the message, and activityUIHandler reads it
	 * afterwards. Null means no stand was found for standId.
	 */
	StandDescriptionModel stand;

	/**
	 * W¹tek pobierania danych dla widoku szczegó³ów stoiska.
	 */
	Runnable getDataFromDB = new Runnable() {
		public void run() {
			AvailableCongresses ac = getCurrentCongress().getCongressObject();
			// LockMultiton supplies a lock keyed by congress name. Several read locks can be held
			// at once, but a holder of the same instance's write lock excludes them for the whole
			// open, read and close sequence, which ends at unlock.
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(ac.getName()).readLock();
			readLock.lock();
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(BarcodeResultView.this, ac.getName());
			SQLiteDatabase db = dbHelper.openDatabase();
			stand = StandActivityProvider.getStandDescription(standId, getApplicationContext(), db);	
			dbHelper.closeDatabase();
			readLock.unlock();
			
			// The message is posted only after stand is assigned, so the handler sees the loaded
			// value. It is delivered on the thread that created activityUIHandler.
			Message dbmsg = activityUIHandler.obtainMessage();
			dbmsg.what=DB_PREPARED_HANDLER;
			activityUIHandler.sendMessage(dbmsg);	
		}
	};
	
	final private int DB_PREPARED_HANDLER = 1;
	
	/**
	 * Handler odbierajacy komunikaty po zakoñczeniu wczytywania danych.
	 */
	Handler activityUIHandler = new Handler() {
	    // Each optional part of the stand is shown only when it is present. Afterwards the
	    // progress bar gives way to the scroll view and the button row, whether or not a stand was
	    // found.
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	        case DB_PREPARED_HANDLER:
	    		if (stand != null) {
	    			if (stand.getStandName() != null) {
	    				standsDescriptionName.setText(stand.getStandName());
	    				standsDescriptionName.setVisibility(View.VISIBLE);
	    			}
	    			if (stand.getDescription() != null) {
	    				standsDescriptionDescription.setText(stand.getDescription());
	    				standsDescriptionDescription.setVisibility(View.VISIBLE);
	    			}
	    			if (stand.getInfoModelList() != null) {
	    				// Each non-empty name, description and link becomes its own line ending in
	    				// <br />.
	    				String additionalInfoString = "<b>Additional info:</b><br />";
	    				for (InfoModel extra : stand.getInfoModelList()) {
	    					String name = extra.getName();
							additionalInfoString += (name.length() > 0 ? name + "<br />" : "");
	    					
	    					String descr = extra.getDescription();
							additionalInfoString += (descr.length() > 0 ? descr + "<br />" : "");
	    					
	    					String link = extra.getLink();
							additionalInfoString += (link.length() > 0 ? link + "<br />" : "");
	    				}
	    				// Every appended piece ends with <br />, so cutting its six characters
	    				// drops the last break. For example, one entry with name A and an empty
	    				// description and link gives '<b>Additional info:</b><br />A'. With an
	    				// empty list, the header's own break is removed instead.
	    				additionalInfoString = additionalInfoString.substring(0, additionalInfoString.length() - (new String("<br />")).length() );
	    				standsDescriptionAdditionInfo.setText(Html.fromHtml(additionalInfoString));
	    				standsDescriptionAdditionInfo.setVisibility(View.VISIBLE);
	    			}
	    			
	    			if (stand.getStandPersons() != null) {
	    				String standPersons;
	    				// More than one person switches the header to the plural form.
	    				if (stand.getStandPersons().size() > 1)
	    					standPersons = "<b>Stand persons:</b><br />";
	    				else
	    					standPersons = "<b>Stand person:</b><br />";
	    					
	    				for (PersonModel person : stand.getStandPersons()) {
	    					String nameAndFamilyName = person.getName() + " " + person.getLastName();
	    					
							// The trimmed text decides whether a person counts, but the untrimmed
							// text is what gets appended, so a missing last name leaves a space
							// before the comma.
							standPersons += (nameAndFamilyName.trim().length() > 0 ? nameAndFamilyName + ", " : "");
	    				}
	    				// Removes the separator after the last person: persons A B and C D give 'A
	    				// B, C D'. When no person has a name, the header is left ending in its own
	    				// break.
	    				if (standPersons.endsWith(", ")) {
		    				standPersons = standPersons.substring(0, standPersons.length() - (new String(", ")).length() );
		    			}
	    				standsDescriptionStandPersons.setText(Html.fromHtml(standPersons));
	    				standsDescriptionStandPersons.setVisibility(View.VISIBLE);
	    			}
	    			
	    			ContactInfoModel contactI = stand.getContactInfo();
	    			if (contactI != null) {
	    				// Name, email and phone each get their own line when non-empty. The link
	    				// is appended last, with no emptiness test and no closing break.
	    				String contactString = "<b>Contact:</b><br />";
		    			String NameAndFamilyName = contactI.getName() + " " + contactI.getFamilyname();
						contactString += (NameAndFamilyName.trim().length() > 0 ? NameAndFamilyName + "<br />" : "");
		    				
		    			String email = contactI.getEmail();
		    			contactString += (email.length() > 0 ? email + "<br />" : "");
		    			
		    			String phone = contactI.getPhone();
		    			contactString += (phone.length() > 0 ? phone + "<br />" : "");
		    			
		    			String link = contactI.getLink();
		    			contactString += link;
	    				standsDescriptionContactPerson.setText(Html.fromHtml(contactString));
	    				standsDescriptionContactPerson.setVisibility(View.VISIBLE);
	    			}
	    			// Logo and map are fetched through MemoryAccess by their stored paths. Each
	    			// image view is shown only when a drawable comes back.
	    			Drawable sLogo = MemoryAccess.getImage(stand.getStandLogo(), getApplicationContext());
	    			if (sLogo != null) {
	    				standsDescriptionLogo.setImageDrawable(sLogo);
	    				standsDescriptionLogo.setVisibility(View.VISIBLE);
	    			}
	    			Drawable sMap = MemoryAccess.getImage(stand.getMapImage(), getApplicationContext());
	    			if (sMap != null) {
	    				standsDescriptionMap.setImageDrawable(sMap);
	    				standsDescriptionMap.setVisibility(View.VISIBLE);
	    			}
	    			// Marking as visited is possible only once a stand was loaded. The else branch
	    			// shows the undefined-stand text and keeps the button disabled.
	    			addVisitedButton.setEnabled(true);
	    		}
	    		else {
	    			standsDescriptionName.setText(getString(R.string.qr_undefined_stand_number));
	    			standsDescriptionName.setVisibility(View.VISIBLE);
	    			addVisitedButton.setEnabled(false);
	    		}
	    		// Runs for both outcomes, replacing the progress bar with the content and the
	    		// button row.
	    		prb.setVisibility(View.GONE);
	    		scrv.setVisibility(View.VISIBLE);
	    		ll.setVisibility(View.VISIBLE);
	    		break;
	        }
	    }
	};
	
	/**
	 * Maps congress ids to their entries. It is loaded on the first getCurrentCongress call and
	 * reused after that.
	 */
	Hashtable<Integer, AvailableCongresses> loadedCongresses;
	
	/**
	 * The intent extra CURRENT_CONGRESS_ID_KEY wins. When it is absent, the congressId value from
	 * the current_congress preferences is used, and -1 when neither exists. getDataFromDB calls
	 * this, so it runs on the worker thread.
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
		// The chosen id is expected to be a key of loadedCongresses, and its entry supplies both
		// fields of the result.
		AvailableCongresses ac = loadedCongresses.get(congressId);
		CurrentCongress currentCongress = new CurrentCongress();
		currentCongress.setCongressId(ac.getId());
		currentCongress.setCongressObject(ac);
		return currentCongress;
	}
}
