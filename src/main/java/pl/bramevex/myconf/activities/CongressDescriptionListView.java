/*
 * Loads one congress's description from its local database on a worker thread, then shows it.
 * onCreate reads an optional congress name and local id from the intent extras and starts
 * getDataFromDB. If no name was passed, getDataFromDB falls back to getCurrentCongress, which
 * resolves the congress from shared preferences and the loaded-congress table. The worker holds
 * the congress's read lock while it queries, stores the model in the congress field and posts
 * DB_PREPARED_HANDLER. The handler then fills the views on the main thread, hides the progress bar
 * and shows the scroll view.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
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
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congress.model.CongressActivityProvider;
import pl.bramevex.myconf.congress.model.CongressInfo;
import pl.bramevex.myconf.congress.model.CongressModel;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Congress description, from local database
 */
public class CongressDescriptionListView extends Activity implements CongressViewer {

	//UI elements
	private TextView congressDescriptionDate;
	private TextView congressDescriptionName;
	private ImageView congressDescriptionLogo;
	private TextView congressDescriptionContactPerson;
	private TextView congressDescriptionInfo;
	private ProgressBar prb;
	private ScrollView scrv;

	//Loading congress description
	CongressModel congress;
	/**
	 * Stays 0 unless the intent carries congress_localid or the fallback path in getDataFromDB
	 * sets it.
	 */
	private int congressId;

	//UI constants
	private final int DB_PREPARED_HANDLER = 1;

	//holds available congresses
	Hashtable<Integer, AvailableCongresses> loadedCongresses;

	/**
	 * Null means no congress_name extra arrived, which makes getDataFromDB resolve the congress
	 * through getCurrentCongress instead.
	 */
	private String congressName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 *  Requesting to turn the title OFF
		 */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.congress_description_view);


		// Stretches the window to the full screen width, since the attributes default to the
		// layout's own width.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		congressDescriptionLogo = (ImageView)findViewById(R.id.congress_description_logo);
		congressDescriptionDate = (TextView)findViewById(R.id.congress_description_date);
		congressDescriptionName = (TextView)findViewById(R.id.congress_description_name);
		congressDescriptionContactPerson = (TextView)findViewById(R.id.congress_description_contact_person);
		congressDescriptionInfo= (TextView)findViewById(R.id.congress_description_info);

		prb = (ProgressBar)findViewById(R.id.congress_description_progress_large);
		scrv = (ScrollView)findViewById(R.id.congress_description_scrollview);

		//get parameters for loading congress content
		//bundle
		Bundle b = getIntent().getExtras();		
		// Both extras are optional; a missing key leaves the field at its default.
		if (b != null) {
			if (b.containsKey("congress_name"))
				congressName= b.getString("congress_name");
			if (b.containsKey("congress_localid"))
				congressId = b.getInt("congress_localid");
		}

		// Database work runs off the main thread; its result comes back only through
		// activityUIHandler.
		new Thread(getDataFromDB).start();
	}



	/**
	 * Runs on the worker thread. It opens and closes the database inside the read lock and only
	 * then messages the handler, so the UI never reads a half-built model.
	 */
	Runnable getDataFromDB = new Runnable()
	{
		public void run()
		{
			String tmpCongressName;

			if (congressName != null) {
				tmpCongressName = congressName;
			} else {

				// This overwrites congressId with the current congress's local id, so an id passed
				// without a name is replaced.
				CurrentCongress cc = getCurrentCongress();
				congressId = cc.getCongressObject().getLocalId();	

				AvailableCongresses ac =  cc.getCongressObject();

				tmpCongressName = ac.getName();
			}

			
			
			/** OBSLUGA BLOKOWANIA */
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(tmpCongressName).readLock();
			/** BLOKADA */
			readLock.lock();

			//readData
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(CongressDescriptionListView.this, tmpCongressName);

			SQLiteDatabase db = dbHelper.openDatabase();

			// May return null; the handler then shows an empty scroll view.
			congress = CongressActivityProvider.getCongressModel(CongressDescriptionListView.this.getApplicationContext(), congressId, db);

			dbHelper.closeDatabase();

			/** ODBLOKOWANIE */
			readLock.unlock();
			
			//Handler call
			Message dbmsg = activityUIHandler.obtainMessage();
			dbmsg.what = DB_PREPARED_HANDLER;

			activityUIHandler.sendMessage(dbmsg);
		}
	};

	/**
	 * Created with the activity on the main thread, so the no-argument Handler binds to that
	 * thread's looper and may touch views.
	 */
	Handler activityUIHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case DB_PREPARED_HANDLER:

				// When the model is null, every section stays hidden and only the progress bar is
				// swapped for the scroll view below.
				if (congress != null) {
					if (congress.getName() != null) {
						congressDescriptionName.setText(congress.getName());
						congressDescriptionName.setVisibility(View.VISIBLE);
					}

					if (congress.getStartTime() != null || congress.getEndTime() != null) {
						String congressDate = "<b>Date: </b>";
						String startDateTime = congress.getStartTime();
						if (startDateTime != null) {
							// Keeps the text before the first space, so a "day time" value shows
							// only the day part; the stored value must contain a space, because
							// indexOf gives -1 otherwise.
							startDateTime = startDateTime.substring(0, startDateTime.indexOf(' '));
						}
						String endTime = congress.getEndTime();
						if (endTime != null) {
							endTime = " - " + endTime.substring(0, endTime.indexOf(' '));
						}
						// With only a start "A" the text is "Date: A"; with a start "A" and an end
						// "B" it becomes "Date: A - B"; with only an end it is "Date:  - B".
						congressDate = congressDate + (startDateTime != null ? startDateTime : "") + (endTime != null ? endTime : "");
						congressDescriptionDate.setText(Html.fromHtml(congressDate));
						congressDescriptionDate.setVisibility(View.VISIBLE);
					}

					//contactPerson
					ContactInfoModel contactIM;
					if ((contactIM = congress.getContactInfoModel()) != null ) {
						String contactString = "<b>Contact:</b>";

						contactString += "<br />";

						String NameAndFamilyName = "";

						// String concatenation never yields null, so in practice only the
						// trimmed-length test below decides whether the name line appears.
						NameAndFamilyName = contactIM.getName() + " " + contactIM.getFamilyname();

						contactString += (NameAndFamilyName != null && NameAndFamilyName.trim().length() > 0) ? NameAndFamilyName + "<br />" : "";

						String email = contactIM.getEmail();
						contactString += email != null && email.length() > 0 ? email + "<br />" : "";

						String phone = contactIM.getPhone();
						contactString += phone != null && phone.length() > 0 ? phone + "<br />" :"";

						String link = contactIM.getLink();
						// The link goes last, with no trailing break; unlike the fields above, an
						// empty link is not skipped.
						contactString += link != null ? link : "";

						congressDescriptionContactPerson.setText(Html.fromHtml(contactString));

						congressDescriptionContactPerson.setVisibility(View.VISIBLE);
					}

					// Each info adds its description and its link, each on its own line when
					// non-empty; an empty list still makes the section visible, with no text.
					ArrayList<CongressInfo> congressI = congress.getCongressInfos();
					if (congressI != null) {
						String congressString = "";

						for (CongressInfo congressIM : congressI) {
							String infoDescr = congressIM.getDescription();
							congressString += infoDescr != null && infoDescr.length() >0 ? infoDescr + "<br />" : "";
							String infoLink = congressIM.getLink();
							congressString += infoLink!= null && infoLink.length() > 0 ? infoLink + "<br />" : "";
						}
						congressDescriptionInfo.setText(Html.fromHtml(congressString));
						congressDescriptionInfo.setVisibility(View.VISIBLE);
					}

					// The logo view stays hidden unless a drawable is found for the stored logo
					// reference.
					Drawable sLogo = MemoryAccess.getImage(congress.getCongressLogo(), getApplicationContext());
					if (sLogo != null) {
						congressDescriptionLogo.setImageDrawable(sLogo);
						congressDescriptionLogo.setVisibility(View.VISIBLE);
					}




				}

				// Runs whether or not the model loaded, so the spinner never stays up after the
				// message arrives.
				prb.setVisibility(View.GONE);;
				scrv.setVisibility(View.VISIBLE);

				break;
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * @see pl.bramevex.myconf.common.CongressViewer#getCurrentCongress()
	 */
	@Override
	public CurrentCongress getCurrentCongress() {
		//read current_congress from shared_preferences
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				"current_congress", Context.MODE_PRIVATE);
		// -1 is the fallback id used when the preference is absent.
		int congId = -1;
		if (prefs != null) {
			congId = prefs.getInt("congressId", -1);			
		}
		//load congress from localsettings
		if (loadedCongresses == null) 
			loadedCongresses = LocalSettings.readLoadedCongresses(getApplicationContext());

		// An id in the intent takes precedence over the stored preference; without either, the
		// lookup uses -1.
		int congressId = this.getIntent().getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, congId);
		AvailableCongresses ac = loadedCongresses.get(congressId);

		CurrentCongress currentCongress = new CurrentCongress();
		currentCongress.setCongressId(ac.getId());
		currentCongress.setCongressObject(ac);
		return currentCongress;
	}


}
