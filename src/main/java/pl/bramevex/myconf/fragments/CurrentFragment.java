/*
 * Shows the sessions of the user's chosen conferences that are running now, each row with a
 * progress bar of elapsed minutes and the time left. onResume starts a worker thread. Under the
 * congress's read lock, that thread opens the database, queries current sessions into
 * rbCurrentSessions and posts a code to activityUIHandler. The handler publishes that list to the
 * adapter and swaps the progress bar for either the list or the empty text. The views found in
 * onCreateView and the adapter and suffix built in onCreate must exist before that message
 * arrives.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.current.model.CurrentActivityProvider;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

public class CurrentFragment extends SherlockFragmentActionTab {
	/**
	 * Message codes for activityUIHandler: 1 when the worker holds at least one current session, 2
	 * when rbCurrentSessions is null or empty.
	 */
	private final int DB_PREPARED_HANDLER = 1, DB_NO_OTHERS = 2;
	/**
	 * Result written by the worker thread; the handler copies it into currentSessions, the list
	 * the adapter actually reads.
	 */
	ArrayList<CurrentSession> rbCurrentSessions;
	private String leftString;

	/**
	 * Shared pattern used both to stamp "now" and to parse session start and end times, so those
	 * times must be in this exact form or calculateTimeDifference falls back to its -1 results.
	 */
	static SimpleDateFormat dateFormater = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private ListView lv;
	ArrayList<CurrentSession> currentSessions;
	private TextView emptyTextView;
	private EfficientAdapter eAdapter;
	private ProgressBar prb;

	AdapterView.OnItemClickListener sessionClickEvent = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> arg0, final View arg1,
				final int arg2, final long arg3) {
			// Maps the clicked row to its session id; if the host activity is not a
			// FragmentSwitcher the tap does nothing.
			int session_id = eAdapter.getItemSessionId(arg2);
			FragmentActivity afs = getActivity();
			if (afs instanceof FragmentSwitcher) {
				((FragmentSwitcher) afs).switchFragment(
						R.id.agenda_days_fragment,
						SessionEventListFragment.newInstance(session_id,
								R.id.agenda_days_fragment), 0, "Child");
			}
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.agenda_current_view, container,
				false);
		lv = (ListView) v.findViewById(R.id.agendacurrentlist);
		prb = (ProgressBar) v
				.findViewById(R.id.agenda_current_progress_large);
		emptyTextView = (TextView) v
				.findViewById(R.id.agendacurrentemptytext);
		AnimationManager.setAnimationOnObject(lv, 1, 100);
		return v;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		leftString = getString(R.string.agenda_current_left_time);
		eAdapter = new EfficientAdapter(getActivity());
	}

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(final Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is determined by the number of
		 * elements in this list
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			// Stays zero until the first DB_PREPARED_HANDLER message sets currentSessions.
			return currentSessions != null ? currentSessions.size() : 0;
		}

		/**
		 * Since the data comes from an array, just returning the index is
		 * sufficent to get at the data. If we were using a more complex data
		 * structure, we would return whatever object represents one row in the
		 * list.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(final int position) {
			return currentSessions.get(position);
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(final int position) {
			return position;
		}

		public int getItemSessionId(final int position) {
			return currentSessions.get(position).getSessionId();
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid
			// unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need
			// to re-inflate it. We only inflate a new View when the convertView
			// supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.agenda_current_list_elem, null);

				// Creates a ViewHolder and store references to the children
				// views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.conferenceName = (TextView) convertView
						.findViewById(R.id.agenda_current_conf_name);
				holder.sessionName = (RobotoTextView) convertView
						.findViewById(R.id.agenda_current_session_name);
				holder.sessionPersons = (RobotoTextView) convertView
						.findViewById(R.id.agenda_current_session_persons);
				holder.sessionPlace = (RobotoTextView) convertView
						.findViewById(R.id.agenda_current_session_place);
				holder.progressbar = (ProgressBar) convertView
						.findViewById(R.id.agenda_current_session_progressbar);
				holder.progressText = (TextView) convertView
						.findViewById(R.id.agenda_current_session_progresstext);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			CurrentSession cs = currentSessions.get(position);
			holder.conferenceName.setText(cs.getConferenceName());
			holder.sessionName.setText(cs.getSessionName());
			holder.sessionPlace.setText(cs.getSessionPlace());

			ArrayList<PersonModel> pml = cs.getSessionPersons();
			// Joins "first last" for each person with ", ", skipping people whose joined name is
			// blank; e.g. Ann Lee, a blank entry and Bo Wu give "Ann Lee, Bo Wu" once the trailing
			// separator is cut below. A null list leaves the row empty.
			String persons = "";
			if (pml != null) {
				for (PersonModel pm : pml) {
					String nameAndFamilyName = pm.getName() + " "
							+ pm.getLastName();
					persons = persons
							+ ((nameAndFamilyName.trim().length() > 0) ? nameAndFamilyName
									+ ", "
									: "");
				}
				if (persons.endsWith(", ")) {
					persons = persons.substring(0, persons.length()
							- ", ".length());
				}
			}
			holder.sessionPersons.setText(persons);

			// Start-to-end minutes become the bar's max, start-to-now minutes its progress, and
			// now-to-end its label: for 10:00 to 11:30 viewed at 10:45, max 90, progress 45, label
			// "45' " plus leftString.
			String currentTimeS = dateFormater.format((new GregorianCalendar())
					.getTime());

			int diff = (Integer) calculateTimeDifference(cs.getStartTime(),
					cs.getEndTime(), true);
			int progress = (Integer) calculateTimeDifference(
					cs.getStartTime(), currentTimeS, true);
			String progressString = (String) calculateTimeDifference(
					currentTimeS, cs.getEndTime(), false);

			holder.progressbar.setMax(diff);
			holder.progressbar.setProgress(progress);
			holder.progressText.setText(progressString);

			return convertView;
		}

		/**
		 * Parses both times with dateFormater and measures end minus start. With asInt it returns
		 * whole minutes, truncated; otherwise it returns a label, splitting minutes above 60 into
		 * hours and hours above 24 into days, so 150 minutes gives "2h 30' " and exactly 60 gives
		 * "60' ", each followed by leftString.
		 */
		Object calculateTimeDifference(final String startTime, final String endTime, final boolean asInt) {
			int diffMinutes = -1,diffHours = -1, diffDays = -1;
			try {
				Date start = dateFormater.parse(startTime);
				Date end = dateFormater.parse(endTime);

				Calendar start2 = Calendar.getInstance();
				start2.setTime(start);

				Calendar end2 = Calendar.getInstance();
				end2.setTime(end);
				long startM = start2.getTimeInMillis();
				long endM = end2.getTimeInMillis();

				long diff = endM - startM;
				
				diffMinutes = (int) (diff / (60*1000));
				if(!asInt){
					if(diffMinutes > 60){
						diffMinutes = diffMinutes%60;
						diffHours = (int) (diff / (60*60*1000));
						if (diffHours > 24) {
							diffHours = diffHours%24;
							diffDays = (int) (diff / (24*60*60*1000));
						}
					}
				}
				
			} catch (ParseException e) {
				e.printStackTrace();
			} finally {
				// The return inside finally always decides the result, also after a
				// ParseException: the -1 defaults then give -1 as an int or a bare leftString as a
				// label.
				if(asInt){
					return diffMinutes;
				} else {
					String returnedString = "";
					// Only positive parts are printed, so a session already past its end (negative
					// difference) shows just leftString.
					if(diffDays>0) returnedString = returnedString + diffDays + "d ";
					if(diffHours>0) returnedString = returnedString + diffHours + "h ";
					if(diffMinutes>0) returnedString = returnedString + diffMinutes + "' ";
					return returnedString+leftString;
				}
			}
		}

		class ViewHolder {
			TextView conferenceName;
			RobotoTextView sessionName, sessionPlace, sessionPersons;
			ProgressBar progressbar;
			TextView progressText;
		}
	}

	/**
	 * Runs on a plain thread started from onResume; does nothing once the fragment has no
	 * activity.
	 */
	Runnable getDataFromDB = new Runnable() {

		@Override
		public void run() {
			Context ctx = getActivity();
			if (ctx != null) {
				// The read lock named after the congress is held across open, query and close, so
				// this load cannot overlap a holder of the matching write lock.
				ReentrantReadWriteLock.ReadLock rl = LockMultiton.getInstance(currentCongress
						.getCongressObject().getName()).readLock();

				rl.lock();
				DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,
						currentCongress.getCongressObject().getName());
				SQLiteDatabase db = dbHelper.openDatabase();

				Date currentDate = (new GregorianCalendar()).getTime();
				String currentDateString = dateFormater.format(currentDate);
				ArrayList<UserConference> userConferences = LocalSettings
						.readUserConferencesTEMP(ctx,
								currentCongress.getCongressId());

				// With no user conferences the query is skipped and rbCurrentSessions keeps
				// whatever it held before, which then decides the message code below.
				if (userConferences != null && userConferences.size() > 0) {
					rbCurrentSessions = CurrentActivityProvider
							.getCurrentSessions2(ctx, userConferences,
									currentDateString, db);
				}
				dbHelper.closeDatabase();
				rl.unlock();

				// Only the code crosses threads; the handler reads the list itself from the shared
				// field when it runs.
				Message dbmsg = activityUIHandler.obtainMessage();
				if ((rbCurrentSessions != null) && rbCurrentSessions.size() > 0)
					dbmsg.what = DB_PREPARED_HANDLER;
				else
					dbmsg.what = DB_NO_OTHERS;
				activityUIHandler.sendMessage(dbmsg);
			}
		}
	};
	
	/**
	 * akcje jakie muszą być wykonane w zależności od rodzaju bazy danych
	 */
	Handler activityUIHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			// Runs on the looper of the thread that built this fragment, since the Handler is
			// created without a looper argument, and relies on onCreateView having set lv, prb and
			// emptyTextView.
			switch (msg.what) {
			case DB_PREPARED_HANDLER:
				currentSessions = rbCurrentSessions;
				lv.setAdapter(eAdapter);
				eAdapter.notifyDataSetChanged();
				lv.setOnItemClickListener(sessionClickEvent);

				prb.setVisibility(View.GONE);

				emptyTextView.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				break;
			case DB_NO_OTHERS:
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.GONE);
				emptyTextView.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onResume() {
		super.onResume();

		// Reloads on every resume unless the database is blocked; in that case the views keep
		// their current state.
		if (!isBlockDatabase()) {
			new Thread(getDataFromDB).start();
		}
	}
}
