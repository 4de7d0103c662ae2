/*
 * Shows one month's list of available congresses as a page of the month pager. On the first start
 * it runs a background thread that fetches a JSON range from the master servers. The thread hands
 * the array to the host activity under a lock shared through CongressManagerActivity, then posts a
 * message to a main-thread handler that refreshes the adapter and reveals the list. A broadcast
 * receiver tied to the month's timestamp also refreshes the adapter on demand. Tapping a row takes
 * the congress at that row from the cursor's list for the month and passes it to the activity.
 */
package pl.bramevex.myconf.congressmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.congresses.AvailableCongresses;

public class AvailableListFragment extends ListFragment {

	private static final String TAG = "AvailableListFragment";
	/**
	 * Set by newInstance; when it is still null, onCreate casts the host activity to the cursor
	 * type instead.
	 */
	AvailableMonthAdapter.AvailableMonthCursor availableMonthCursor;
	public static final String POSITION = "position";
	public static final String CONTAINER_ID = "cont_id";
	public static final String QUERY_STRING = "query_string";
	public static final String DATE_STRING = "date_string";
	/**
	 * onCreate appends date.getTime() to this action, so each month's fragment reacts only to
	 * broadcasts for its own month.
	 */
	public static final String AVAILABLE_BR_ACTION = "refreash_available_list";
	Integer containerId;
	private String dateString;
	private Integer position = null;
	AvailableListAdapter mAvailableListAdapter;
	AvailableCongresses acv = null;
	int selectedRow = 0;
	public boolean endOfDownloading = false;
	public boolean fragmentStopped = true;

	private Date date = null;
	/**
	 * startIdx and lastIdx are appended to the query as "startIdx/lastIdx", so with these defaults
	 * the request path ends in "0/100".
	 */
	private int startIdx = 0;
	private int lastIdx = 100;
	private int getCount = 100;
	private boolean hasMore = true;
	/**
	 * Reset to false in onCreate and set true after the first onStart, so the download thread
	 * starts once per fragment instance, not on every restart.
	 */
	private boolean fragmentAfterOnActivityResult = false;
	private final int DOWNLOADED_CONGRESSES_OF_MONTH = 1;
	private static final int ID_DOWNLOAD = 1;

	private BroadcastReceiver brFragment;
	/*
	 * interface with activity
	 */
	public interface OnAvailableCongressListener {

		// handles the downloaded JSON array of available congresses
		public ArrayList<AvailableCongresses> onAvailableListDownload(
				Date date, JSONArray congrees);

		// called when the user picks a congress to download
		public void onCongressDownload(AvailableCongresses acv, Date date,
				int row);

		public void deleteAvailableResult(Date date);
	}

	/*
	 * Event listener for communication AvailableListFragment with
	 * CongressManagerActivity
	 */
	OnAvailableCongressListener onAvailableCongressListener;
	/*
	 * URL to date and query info
	 */
	private String query;

	public AvailableListFragment() {
	
	}

	/**
	 * Only non-null values go into the argument bundle; the cursor is kept in a field because it
	 * is not part of the arguments.
	 */
	static AvailableListFragment newInstance(Integer contId, String queryS,
			String dateS, Integer pos, AvailableMonthAdapter.AvailableMonthCursor amc) {
		AvailableListFragment alf = new AvailableListFragment();
		alf.availableMonthCursor = amc;
		Bundle args = new Bundle();
		if (contId != null)
			args.putInt(CONTAINER_ID, contId);
		if (queryS != null)
			args.putString(QUERY_STRING, queryS);
		if (dateS != null)
			args.putString(DATE_STRING, dateS);
		if (pos != null)
			args.putInt(POSITION, pos);
		alf.setArguments(args);
		return alf;

	}

	/**
	 * Checks if the parent Activity implements the OnAvailableCongressListener
	 * interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity does not implement the interface, the failed cast is only logged and the
		// listener stays null.
		try {

			onAvailableCongressListener = (OnAvailableCongressListener) activity;
		} catch (Exception e) {
			Log.e(TAG, activity.toString()
					+ " must implement OnAvailableCongressListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {

			// getInt returns 0 when CONTAINER_ID was not put into the bundle.
			containerId = getArguments().getInt(CONTAINER_ID);
			query = getArguments().getString(QUERY_STRING);
			dateString = getArguments().getString(DATE_STRING);
			// The containsKey check keeps position null when none was passed, since getInt would
			// otherwise give 0.
			if (getArguments().containsKey(POSITION)) {
				setPosition(getArguments().getInt(POSITION));
			}

			try {

				// date stays null when no date string was given or parsing fails; then no receiver
				// is registered below and the adapter gets a null date.
				if (dateString != null)
					date = CongressManagerActivity.sdf3.parse(dateString);

			} catch (ParseException e1) {
				Log.e(TAG, "parse date err yyyy-MM");
			}
		}

		if (availableMonthCursor == null)
			availableMonthCursor = (AvailableMonthAdapter.AvailableMonthCursor) getActivity();
		mAvailableListAdapter = new AvailableListAdapter(getActivity(), date, availableMonthCursor);

		if (date != null) {
			this.brFragment = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(AVAILABLE_BR_ACTION+date.getTime()))
						mAvailableListAdapter.notifyDataSetChanged();


				}

			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(AVAILABLE_BR_ACTION+date.getTime());
			getActivity().registerReceiver(brFragment, filter);
			Log.v(TAG, (this.dateString != null ? this.dateString : "") + "Registered broadcast receiver");
		}
	
		fragmentAfterOnActivityResult = false;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setEmptyText(getActivity().getString(
				R.string.available_list_got_all_events_message));
		setListAdapter(mAvailableListAdapter);

	}

	@Override
	public void onStart() {
		super.onStart();
		fragmentStopped = false;
		// Later restarts skip the download and only restore the visibility below.
		if (!fragmentAfterOnActivityResult)
		new GetCongressesTh().start();
		fragmentAfterOnActivityResult = true;
		
		// If the thread finished before this start, the list is shown at once; otherwise the
		// progress view stays until the handler reveals the list.
		if (endOfDownloading){
			Log.v(TAG,"onActivityCreated setListShown(true)"+date);
			setListShown(true);}
		else{
			Log.v(TAG,"onActivityCreated setListShown(false)"+date);
			setListShown(false);}
	
	}
	
	
	@Override
	public void onStop() {
		// While this is true, the handler still refreshes the data but skips setListShown.
		fragmentStopped = true;
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// A receiver exists only when onCreate parsed a date, so this check matches the
		// registration.
		if (brFragment != null) {
			getActivity().unregisterReceiver(brFragment);
				Log.v(TAG, (this.dateString != null ? this.dateString : "") + "Unregistered broadcast receiver");
		}
		
		super.onDestroy();
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("AvailableFragmentList", "Item clicked: " + id);
		// The clicked position indexes straight into the cursor's list for this month, so the
		// adapter must present that same list in the same order.
		acv = availableMonthCursor.getAvailableListForMonth(date).get(
				position);
		selectedRow = position;
		onAvailableCongressListener.onCongressDownload(acv, date, selectedRow);

	}

	public void updateAvailableList() {
		mAvailableListAdapter.notifyDataSetChanged();
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
	
	public void setAvailableMonthCursorAndNotifyDataSetChange(AvailableMonthAdapter.AvailableMonthCursor availableMonthCursor){
		this.availableMonthCursor = availableMonthCursor;
		mAvailableListAdapter.setAvailableMonthCursorAndNotifyDataSetChange(this.availableMonthCursor);
	}

	public Integer getPosition() {
		return position;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	/*
	 * Thread downloading JSON array of available congresses from server
	 */
	class GetCongressesTh extends Thread {

		/**
		 * The constructor runs on the caller's thread (onStart, the main thread), so it can touch
		 * views; any exception from setListShown is only logged.
		 */
		public GetCongressesTh() {
			endOfDownloading=false;
			try {
				Log.v(TAG,"onPreExecute setListShown(false)"+ String.valueOf(date));
				setListShown(false);
			} catch (Exception e) {
				Log.v(TAG,"onPreExecute setListShown(false) error" +String.valueOf(date));
				
			}
	
		}

	
		public void run() {

			try {
				// For example, a query ending in ".../1422748799/" with the default indices
				// requests ".../1422748799/0/100". A null result returns early, but the finally
				// block still notifies the handler.
				ByteArrayOutputStream baos = HttpConnector.tryToGetContent(query+startIdx+
						   "/"+lastIdx, getActivity().getResources().getStringArray(
								   R.array.master_servers));
				if (baos ==null) return;
			
				String json = baos.toString();
				try {
					baos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				if (!HttpConnector.verifyServerAuthentication(getActivity(), json))
					return;
				
				// Everything up to the first ';' is dropped; if there is none, indexOf gives -1
				// and substring(0) keeps the whole string.
				int firstSemicolonIdx = json.indexOf(';');
				json = json.substring(firstSemicolonIdx + 1);
				JSONObject jObject = new JSONObject(json);
				JSONArray jcongresses = jObject.getJSONArray("tCongresses");

				// The lock is shared by every month fragment's thread, so only one at a time
				// passes its array to the activity.
				synchronized (CongressManagerActivity.getCongressesSync) {
					Log.v(TAG,"start sync"+ String.valueOf(date));
					onAvailableCongressListener.onAvailableListDownload(date,
							jcongresses);
					Log.v(TAG,"end sync"+ String.valueOf(date));

				}

			


			} catch (Exception e) {
				Log.e(TAG, "Bad JSON filename");

			}
			finally {
				
				// Posted after success, early return or exception alike, so the progress view
				// always ends.
				fragmentUIHandler.sendEmptyMessage(DOWNLOADED_CONGRESSES_OF_MONTH);

			}

		} 

	}

	/**
	 * A Handler built without a Looper binds to the thread that creates the fragment, so
	 * handleMessage runs on that thread and may update views.
	 */
	private Handler fragmentUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOADED_CONGRESSES_OF_MONTH:
				try {
					updateAvailableList();
					endOfDownloading = true;
					if (!fragmentStopped) {
						Log.v(TAG,"DOWNLOADED_CONGRESSES_OF_MONTH setListShown(true)"+String.valueOf(date));
					setListShown(true);
					
					}
				} catch (Exception e) {
					Log.v(TAG,"DOWNLOADED_CONGRESSES_OF_MONTH setListShown(true) error"+String.valueOf(date));
					e.printStackTrace();

				}

				break;
			
			}

		}
	};

}
