/*
 * Shows the congresses matching one query path as a list and fetches them when the fragment is
 * first set up. GetCongresses clears the listener's stored results for the fragment's date and
 * hides the list. In the background it appends a paging range to the query, downloads from the
 * configured master servers and verifies the response. It then drops everything up to the first
 * ';', parses the "tCongresses" array and gives it to the listener under a shared static lock.
 * Rows come from availableMonthCursor for the same date, and a broadcast whose action is
 * AVAILABLE_BR_ACTION plus the date's millisecond value refreshes them.
 */
package pl.bramevex.myconf.congressmanager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.congresses.AvailableCongresses;

public class SearchResultListFragment extends ListFragment {

	public static final String CONTAINER_ID = "cont_id";

	public static final String QUERY_STRING = "query_string";

	public static final String DATE_STRING = "date_string";

	private static final String TAG = "SearchResultListFragment";

	private static final int ID_DOWNLOAD = 1;
	private String query;
	
	private String dateString;

	/**
	 * Stays null unless the date argument parses; then no broadcast receiver is registered.
	 */
	private Date date = null;
	/**
	 * Container id for fragment
	 */

	Integer containerId;

	/**
	 * Set from the activity in onAttach; if the activity does not implement the interface, the
	 * failure is only logged and the field stays null.
	 */
	AvailableListFragment.OnAvailableCongressListener onAvailableCongressListener;

	AvailableListAdapter mAvailableListAdapter;

	private BroadcastReceiver brFragment;

	/**
	 * Set directly by newInstance and not stored in the arguments, so onCreate falls back to the
	 * activity when it is null.
	 */
	AvailableMonthAdapter.AvailableMonthCursor availableMonthCursor;

	AvailableCongresses acv = null;

	int selectedRow = 0;

	/**
	 * Tells onActivityCreated whether to show the list or the progress indicator.
	 */
	public boolean endOfDownloading = false;

	public static final String AVAILABLE_BR_ACTION = "refreash_available_list";

	/**
	 * Appended to the query as "<startIdx>/<lastIdx>", so ".../pname/x/" is requested as
	 * ".../pname/x/0/100".
	 */
	private int startIdx = 0;
	private int lastIdx = 100;
	private int getCount = 100;
	private boolean hasMore = true;

	
	/**
	 * Static, so listener updates from every instance's download are serialized on one lock.
	 */
	public static Object getCongressesSync = new Object();



	/**
	 * Create a new instance of SearchResultListFragment for the given query.
	 */
	static SearchResultListFragment newInstance(Integer contId,
			String queryS, String dateS,
			AvailableMonthAdapter.AvailableMonthCursor amc) {
		SearchResultListFragment alf = new SearchResultListFragment();
		alf.availableMonthCursor = amc;
		Bundle args = new Bundle();
		if (contId != null)
			args.putInt(CONTAINER_ID, contId);
		if (queryS != null)
			args.putString(QUERY_STRING, queryS);
		if (dateS != null)
			args.putString(DATE_STRING, dateS);
		alf.setArguments(args);
		return alf;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			onAvailableCongressListener = (AvailableListFragment.OnAvailableCongressListener) activity;
		} catch (Exception e) {
			Log.e(TAG, activity.toString()
					+ " must implement OnAvailableCongressListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			containerId = getArguments().getInt(CONTAINER_ID);
			query = getArguments().getString(QUERY_STRING);
			dateString = getArguments().getString(DATE_STRING);
			try {
				if (dateString != null)
					date = CongressManagerActivity.sdf3.parse(dateString);
			} catch (ParseException e1) {
				Log.e(TAG, "parse date err yyyy-MM");
			}
		}

		if (availableMonthCursor == null)
			availableMonthCursor = (AvailableMonthAdapter.AvailableMonthCursor) getActivity();
		mAvailableListAdapter = new AvailableListAdapter(getActivity(), date,
				availableMonthCursor);
		// Registered on the activity; onDestroy unregisters through getActivity, so it relies on
		// the same activity still being attached.
		if (date != null) {
			brFragment = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(AVAILABLE_BR_ACTION+date.getTime()))
						mAvailableListAdapter.notifyDataSetChanged();

				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(AVAILABLE_BR_ACTION+date.getTime());
			getActivity().registerReceiver(brFragment, filter);
			Log.v(TAG,(dateString != null ? dateString : "")+"Registered broadcast receiver");
		}

		// Resets the flag so only the first onActivityCreated of this instance starts a download.
		fragmentAfterOnActivityResult = false;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setEmptyText(getActivity().getString(R.string.congress_search_no_results_found_message));
		setListAdapter(mAvailableListAdapter);

		// When the view is rebuilt for the same instance, the flag is already true and the earlier
		// results are kept rather than fetched again.
		if (!fragmentAfterOnActivityResult) {
			new GetCongresses().execute();
		}

		fragmentAfterOnActivityResult = true;
		if (endOfDownloading)
			setListShown(true);
		else
			setListShown(false);

	}

	private boolean fragmentAfterOnActivityResult = false;
	
	@Override
	public void onDestroy() {
		if (brFragment != null){
			getActivity().unregisterReceiver(brFragment);
			Log.v(TAG,(dateString != null ? dateString : "")+"Unregistered broadcast receiver");
		}
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("AvailableFragmentList", "Item clicked: " + id);
		// Indexes the cursor's list for the same date and cursor the adapter was built with, so
		// positions match the rows shown.
		acv = availableMonthCursor.getAvailableListForMonth(date).get(position);

		selectedRow = position;
		onAvailableCongressListener.onCongressDownload(acv, date, selectedRow);

	}

	public void updateAvailableList() {
		mAvailableListAdapter.notifyDataSetChanged();
	}

	class GetCongresses extends AsyncTask<Void, Void, Void> {

		protected void onPreExecute() {
			endOfDownloading = false;

			// Exceptions are swallowed, for example when the listener is null or the list view is
			// not ready.
			try {
				
				onAvailableCongressListener.deleteAvailableResult(date);
				setListShown(false);
				
			} catch (Exception e) {

			}
		}

		protected Void doInBackground(Void... urls) {

			try {

				// Builds the paged request path from the query and the index range.
				String filename = query + startIdx + "/" + lastIdx;
				ByteArrayOutputStream baos = HttpConnector.tryToGetContent(
						filename, getActivity().getResources().getStringArray(
								R.array.master_servers));
				/**
				 * If got anything
				 */
				if (baos != null) {

					String json = baos.toString("UTF8");
					try {
						baos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (HttpConnector.verifyServerAuthentication(getActivity(),
							json)) {

						// Without a ';', indexOf returns -1 and substring(0) keeps the whole
						// response.
						int firstSemicolonIdx = json.indexOf(';');

						json = json.substring(firstSemicolonIdx + 1);
						JSONObject jsonObject = new JSONObject(json);
						JSONArray congresses = jsonObject
								.getJSONArray("tCongresses");

						synchronized (getCongressesSync) {

							onAvailableCongressListener.onAvailableListDownload(date,
									congresses);
						}
					}
				}

			} catch (Exception e) {
				// Network, authentication and JSON failures all end here, leaving the listener's
				// results cleared.
				Log.e(TAG, "Bad JSON filename");
			}

			return null;

		}

		/**
		 * Runs on the UI thread after the download, whether or not it succeeded; setListShown may
		 * throw once the view is gone, which is ignored.
		 */
		protected void onPostExecute(Void result) {

			updateAvailableList();
			endOfDownloading = true;
			try {
				setListShown(true);
			} catch (Exception e) {

			}
		}
	}
	/**
	 * Returns the query without the paging suffix that the download appends.
	 */
	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
}
