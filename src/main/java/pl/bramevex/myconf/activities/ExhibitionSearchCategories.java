/*
 * Provides a stand search dialog for the exhibition. A worker thread loads stand names and numbers
 * from the current congress's database under its read lock. The handler then turns these into
 * auto-complete suggestions. The search button broadcasts "search_stand" with trimmed inputs, or
 * "search_cancelled" when both fields are empty; the back key also broadcasts "search_cancelled".
 * The answer travels only by these broadcasts, not by setResult, so the caller must listen for
 * those actions.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.exhibition.model.ExhibitionActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class ExhibitionSearchCategories extends Activity implements CongressViewer {

	Context cont;
	AutoCompleteTextView acCatStandName;
	AutoCompleteTextView acCatStandNo;
	Button searchButton;
	/**
	 * Written on the worker thread and read by the handler after DB_PREPARED_HANDLER arrives.
	 */
	ArrayList<String> standsName;
	ArrayList<String> standsNo;
	ArrayList<String> institutionName;
	String standNameInput;
	String standNoInput;
	String institutionNameInput;
	Hashtable<Integer, AvailableCongresses> loadedCongresses;

	private final int DB_PREPARED_HANDLER = 1;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context also backs the dropdown adapters built in the handler.
		cont = getApplicationContext();

		// Hide title bar 
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.exhibition_search_categories);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		acCatStandName = (AutoCompleteTextView)findViewById(R.id.exhibition_search_edit_cat_stand_name);
		acCatStandNo = (AutoCompleteTextView)findViewById(R.id.exhibition_search_edit_cat_stand_no);
		searchButton = (Button)findViewById(R.id.exhibition_search_cat_button);
		searchButton.setOnClickListener(searchButtonClick);

		new Thread(getDataFromDB).start();
	}

	View.OnClickListener searchButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Send data back

			standNameInput = acCatStandName.getText().toString();
			standNoInput = acCatStandNo.getText().toString();
			
			
			
			// Whitespace-only input passes this test but fails the trimmed checks below, so
			// "search_stand" can go out with no extras.
			if ((standNameInput != null && standNameInput.length() != 0) || (standNoInput != null && standNoInput.length() != 0)) {
				Intent reply = new Intent();
				if (standNameInput != null && standNameInput.trim().length() > 0) {
					reply.putExtra("standName", standNameInput.trim());
				}
				if (standNoInput != null && standNoInput.trim().length() > 0) {
					reply.putExtra("standNo", standNoInput.trim());
				}
				
				reply.setAction("search_stand");
				sendBroadcast(reply);
				finish();
			}
			else {
				Intent reply = new Intent();
				reply.setAction("search_cancelled");
				sendBroadcast(reply);
				finish();

			}

		}
	};

	Runnable getDataFromDB = new Runnable() { 
		public void run() 
		{ 

			// The congress comes from the intent extra or the stored preference, resolved by
			// getCurrentCongress.
			AvailableCongresses ac =  getCurrentCongress().getCongressObject();

			/** OBSLUGA BLOKOWANIA */
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(ac.getName()).readLock();
			/** BLOKADA */
			readLock.lock();

			//ładuj CONTEXT
			Context ctx = ExhibitionSearchCategories.this;

			//readData
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, ac.getName());
			SQLiteDatabase db = dbHelper.openDatabase();

			ctx = ExhibitionSearchCategories.this.getApplicationContext();
			standsName = ExhibitionActivityProvider.getAllStanName(ctx, db);	
			standsNo = ExhibitionActivityProvider.getAllStanNo(ctx, db);	
			institutionName = ExhibitionActivityProvider.getAllInstitutionLongname(ctx, db);
			
			dbHelper.closeDatabase();
			/** ODBLOKOWANIE */
			readLock.unlock();

			// The UI is filled only after the lock is released and the lists are assigned.
			Message dbmsg = activityUIHandler.obtainMessage();
			dbmsg.what = DB_PREPARED_HANDLER;

			activityUIHandler.sendMessage(dbmsg);
		} 
	};

	Handler activityUIHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case DB_PREPARED_HANDLER:
				// A null list leaves that field without suggestions but still usable.
				if (standsName != null) {
					ArrayAdapter<String> adapterStandName = new ArrayAdapter<String>(cont, R.layout.c4me_dropdown_elem, standsName);

					acCatStandName.setAdapter(adapterStandName);
				}

				if (standsNo != null) {
					ArrayAdapter<String> adapterStandNo= new ArrayAdapter<String>(cont, R.layout.c4me_dropdown_elem, standsNo);

					acCatStandNo.setAdapter(adapterStandNo);
				}
				break; 
			}
		}
	};

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key broadcasts the cancel and finishes; the event still goes on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent reply = new Intent();
			reply.setAction("search_cancelled");
			sendBroadcast(reply);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/*
	 * (non-Javadoc)
	 * @see pl.bramevex.myconf.common.CongressViewer#getCurrentCongress()
	 */
	@Override
	public CurrentCongress getCurrentCongress() {
		//read current_congress from shared_preferences
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
				"current_congress", Context.MODE_PRIVATE);
		// -1 is the fallback id used when no preference is stored.
		int congId = -1;
		if (prefs != null) {
			congId = prefs.getInt("congressId", -1);			
		}
		//load congress from localsettings
		if (loadedCongresses == null) 
			loadedCongresses = LocalSettings.readLoadedCongresses(getApplicationContext());

		// An id in the intent overrides the stored preference.
		int congressId = this.getIntent().getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, congId);
		AvailableCongresses ac = loadedCongresses.get(congressId);

		CurrentCongress currentCongress = new CurrentCongress();
		currentCongress.setCongressId(ac.getId());
		currentCongress.setCongressObject(ac);
		return currentCongress;
	}
}
