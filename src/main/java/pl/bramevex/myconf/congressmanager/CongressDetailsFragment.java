/*
 * Shows the conferences of one congress as a checkable list and lets the user pick which ones to
 * follow. onCreate reads the congress from the fragment arguments and starts a background thread.
 * That thread loads the conferences from the congress database under a read lock, then loads the
 * saved user selection and posts a message. The handler then attaches the adapter, builds the
 * checkbox flags and swaps the progress bar for the list. Checkbox changes update the sorted `ucs`
 * list, which onPause writes back to LocalSettings.
 */
package pl.bramevex.myconf.congressmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.ConferenceDescriptionView;
import pl.bramevex.myconf.agenda.model.SimpleConfModel;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congress.model.CongressActivityProvider;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

public class CongressDetailsFragment extends Fragment {
	private static final String TAG = "CongressDetailsFragment";
	// Konferencja, ktora powinna byc domyslna po ściągnięciu kongresu
	public final static String CONGRESS_DEFAULT = "cong_default";
	/**
	 * Bundle keys that newInstance writes and onCreate reads back.
	 */
	public final static String CONGRESS_ID = "cong_id";
	public final static String CONGRESS_LOCAL_ID = "cong_local_id";
	public final static String CONGRESS_LONGNAME = "cong_longname";
	public final static String CONGRESS_NAME = "cong_name";
	// Do identyfikacji fragmentu
	public final static String CONTAINER_ID = "cont_id";

	/**
	 * Przekazywanie danych do obiektu Bundle jako argumenty używane podczas
	 * tworzenia fragmentu
	 */
	static CongressDetailsFragment newInstance(Integer contId,
			String congName, String congLongname, int localId, int id,
			boolean defaultCong) {
		CongressDetailsFragment cdf = new CongressDetailsFragment();
		Bundle args = new Bundle();
		// Null values are simply left out, so the matching field stays null in onCreate; the
		// literal "cont_id" is the same key as CONTAINER_ID.
		if (contId != null)
			args.putInt("cont_id", contId);
		if (congName != null)
			args.putString(CONGRESS_NAME, congName);
		if (congLongname != null)
			args.putString(CONGRESS_LONGNAME, congLongname);
		args.putInt(CONGRESS_LOCAL_ID, localId);
		args.putInt(CONGRESS_ID, id);
		args.putBoolean(CONGRESS_DEFAULT, defaultCong);
		cdf.setArguments(args);
		return cdf;
	}

	/**
	 * Stays null when the host activity does not implement the interface, because onAttach only
	 * logs the failed cast.
	 */
	DownloadedListFragment.OnCongressListener OnCongressListener;
	CheckBox checkAllButton;
	TextView congressName;
	Integer containerId;
	String kongresNazwa;
	String congressLongname;
	/**
	 * congressId comes from CONGRESS_LOCAL_ID and selects the conferences in the database query;
	 * Id comes from CONGRESS_ID and keys the saved selection and the intent extra.
	 */
	Integer congressId;
	Integer Id;

	EfficientAdapter eAdapter;
	/**
	 * Written on the background thread in getDataFromDB and read on the UI thread only after
	 * DB_PREPARED_HANDLER arrives.
	 */
	ArrayList<SimpleConfModel> conferences;

	ListView lv;
	ImageView startButtonBack;
	/**
	 * Kept sorted in UserConference's natural order so that Collections.binarySearch works on it;
	 * stays null until the saved selection is loaded or a checkbox first changes.
	 */
	ArrayList<UserConference> ucs = null;

	private ProgressBar prb;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			OnCongressListener = (DownloadedListFragment.OnCongressListener) activity;
		} catch (Exception e) {
			Log.e(TAG,
					activity.toString()
							+ " must implement OnCongressListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context ctx = getActivity();

		// pobieranie argumentów
		Bundle b = this.getArguments();
		if (b != null) {
			if (b.containsKey(CONTAINER_ID))
				this.containerId = b.getInt(CONTAINER_ID);
			if (b.containsKey(CONGRESS_NAME))
				this.kongresNazwa = b.getString(CONGRESS_NAME);
			if (b.containsKey(CONGRESS_LONGNAME))
				this.congressLongname = b.getString(CONGRESS_LONGNAME);
			if (b.containsKey(CONGRESS_LOCAL_ID))
				this.congressId = b.getInt(CONGRESS_LOCAL_ID, 1);
			if (b.containsKey(CONGRESS_ID))
				this.Id = b.getInt(CONGRESS_ID);
		}
		// The adapter exists before the thread starts, so the handler always has one to attach.
		eAdapter = new EfficientAdapter(ctx);

		// Thread for getting conferences list
		new Thread(getDataFromDB).start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.set_congress_fragment, container,
				false);
		checkAllButton = (CheckBox) v
				.findViewById(R.id.import_congress_check_all);
		checkAllButton.setOnClickListener(klikniecieCA);
		congressName = (TextView) v.findViewById(R.id.import_congress_name);
		if (congressLongname != null) {
			congressName.setText(congressLongname);
		}
		lv = (ListView) v.findViewById(R.id.import_congress_list);

		prb = (ProgressBar) v.findViewById(R.id.set_congress_progress_large);

		return v;
	}

	public boolean gettingAvailableCongresses = false;
	private final int DB_PREPARED_HANDLER = 1;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// Saves the selection under the congress Id each time the fragment pauses; nothing is
		// written while ucs is still null.
		if (ucs != null)
			LocalSettings.setUserConferences(this.getActivity(), ucs, Id);
		super.onPause();
	}

	/**
	 * Adapter producing list:
	 * 
	 * NAZWA KONFERENCJI [CHECKBOX: 0|1]
	 * 
	 * CHECKBOX is checked only when user conferences contain the conference
	 * 
	 */
	private class EfficientAdapter extends BaseAdapter {
		/**
		 * Holds one flag per entry in conferences, at the same index, so getView can read the flag
		 * by list position.
		 */
		public ArrayList<Boolean> konferencjeB;// Stany checkboxow (zaznaczone
												// konferencje)
		private LayoutInflater mInflater; // Inflater do list_view
		public Context mContext;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			konferencjeB = new ArrayList<Boolean>();
			this.mContext = context;
		}

		/**
		 * Set on TRUE every cell whose conference is in the user conferences
		 */
		public void prepareBooleanArray() {
			// Appends a flag for each conference: true when a UserConference with the same
			// conference id is found in the sorted ucs. For example, three conferences of which
			// only the second is saved give [false, true, false].
			if (conferences != null) {
				for (int i = 0; i < conferences.size(); i++) {
					UserConference uctmp = new UserConference();
					uctmp.setConferenceId(conferences.get(i).getConfId());
					if (ucs != null && Collections.binarySearch(ucs, uctmp) >= 0) {
						konferencjeB.add(true);
					} else {
						konferencjeB.add(false);
					}
				}
			}
		}

		@Override
		public int getCount() {
			return conferences != null ? conferences.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return conferences.get(position);
		}

		@Override
		public long getItemId(int position) {
			return conferences.get(position).getConfId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View elemView = mInflater.inflate(R.layout.import_congress_list_elem, null);
			TextView text = (TextView) elemView.findViewById(R.id.konf_elem_name);
			CheckBox check = (CheckBox) elemView.findViewById(R.id.konf_elem_checkbox);
			
			text.setText(conferences.get(position).getConfName());
			// The checked state is set before the listener is attached, so setting the initial
			// state does not fire the listener and toggle ucs.
			check.setChecked(konferencjeB.get(position));
			// The position is stored in the tag so the listener can find its row.
			check.setTag(position);
			
			// Ucinanie focus ułatwia w prawidłowej pracy CheckBox
			check.setFocusable(false);
			// Keeps konferencjeB and ucs in step with the box, and adds or removes the conference
			// in ucs without breaking its sort order.
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(
						CompoundButton buttonView, boolean isChecked) {
					// Pobiera pozycje i wpisuje akcje
					int positionOnList = (Integer) buttonView.getTag();
					konferencjeB.set(positionOnList, isChecked);
					if (ucs == null) {
						ucs = new ArrayList<UserConference>();
					}
					UserConference uc = new UserConference();
					uc.setConferenceId(conferences.get(positionOnList)
							.getConfId());
					uc.setConferenceName(conferences.get(positionOnList)
							.getConfName());
					// Adds or removes conference
					// Returned index is NOT idenitcal with positionOnList
					//if conference exists then its removed from the list, otherwise added
					int ucsIndex = Collections.binarySearch(ucs, uc);
					if (ucsIndex < 0) {
						// A negative binarySearch result is -(insertionPoint) - 1. For example, -3
						// gives insertion point 2, so adding there keeps ucs sorted.
						ucsIndex = Math.abs(ucsIndex + 1);
						ucs.add(ucsIndex, uc);
					} else
						ucs.remove(ucsIndex);
				}
			});

			return elemView;
		}
	}

	AdapterView.OnItemClickListener klikniecieEL = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent = new Intent(getActivity(), ConferenceDescriptionView.class);
			intent.putExtra("conference_id", conferences.get(position).getConfId());
			intent.putExtra("db_name", kongresNazwa);
			intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, Id);
			startActivity(intent);
		}
	};

	View.OnClickListener klikniecieCA = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Zapisuje na ktora konferencje ma kliknac i 1 lub 0
			Boolean checkState = checkAllButton.isChecked();
			// Both "check all" and "uncheck all" start from an empty selection.
			if (ucs == null)
				ucs = new ArrayList<UserConference>();
			else
				ucs.clear();
			// Iteruje po calej tabeli, i ma kliknac w kno zgodnie z checkState
			for (int i = 0; i < eAdapter.getCount(); i++) {
				// Every flag is set, then every conference is added only when checkState is true.
				eAdapter.konferencjeB.set(i, checkState);
				if (checkState) {
					UserConference uc = new UserConference();
					uc.setConferenceId(conferences.get(i).getConfId());
					uc.setConferenceName(conferences.get(i).getConfName());
					ucs.add(uc);
				}
			}
			// A null comparator sorts by natural order, which gives back the order that
			// binarySearch needs.
			Collections.sort(ucs, null);
			eAdapter.notifyDataSetChanged();
		}
	};
	
	Runnable getDataFromDB = new Runnable() {
		@Override
		public void run() {
			Context ctx = getActivity();
			
			// The read lock for this congress name is held only while the database is open, so a
			// holder of the matching write lock waits until the query ends.
			ReentrantReadWriteLock.ReadLock rl = LockMultiton.getInstance(
					kongresNazwa).readLock();
			rl.lock();
			
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, kongresNazwa);			
			SQLiteDatabase db = dbHelper.openDatabase();
			conferences = CongressActivityProvider.getCongressConferences(ctx, congressId, db);
			dbHelper.closeDatabase();
			// rozlacz zamek po sciaganiu programu konferencji
			rl.unlock();
			
			// Read after the lock is released, because the saved selection comes from settings and
			// not from the database.
			ucs = LocalSettings.readUserConferencesTEMP(ctx, Id);
			
			Message dbmsg = activityUIHandler.obtainMessage();
			dbmsg.what = DB_PREPARED_HANDLER;
			activityUIHandler.sendMessage(dbmsg);			
		}
	};
	
	/**
	 * Created during field initialisation, so it runs on the Looper of the thread that built the
	 * fragment.
	 */
	Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DB_PREPARED_HANDLER:
				// Ustawia nowego Adaptera dopiero po pobraniu wszystkich
				// WYBRANYCH konferencji, oraz pobraniu jednego egzemplarza
				// Adaptera (eAdapter)
				lv.setAdapter(eAdapter);
				// The flags must exist before the list draws its rows, because getView reads
				// konferencjeB at each position.
				eAdapter.prepareBooleanArray();
				eAdapter.notifyDataSetChanged();
				// Dodaje Listenera na event gdy odkliknie myszką w cal view
				lv.setOnItemClickListener(klikniecieEL);
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
}
