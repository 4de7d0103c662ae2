/*
 * Shows one day of the user's saved agenda as a list mixing conference sessions, presentations and
 * b2match meetings, and opens a detail screen when a row is tapped. The factory stores the page
 * number and date in the fragment arguments, and onCreate reads them back. onCreateView must run
 * before onResume, because onResume uses the list and progress bar it finds. onResume starts a
 * worker thread that prunes and reloads the planner data into currentScheduledSessions. That
 * thread then posts a message to activityUIHandler, which attaches EfficientAdapter, shows the
 * list and reports how many sessions were removed.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.b2match.gson.Meeting;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.current.model.CurrentB2matchEvent;
import pl.bramevex.myconf.current.model.CurrentEvent;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.xml.ParticipiantModel;

public class MyAgendaSingleDayFragment extends SherlockFragmentMy {

	private ListView lv;
	private EfficientAdapter eAdapter;
	private int mPageNumber;
	private String mPageDateString;
	private ProgressBar prb;
	/**
	 * Rows for the shown day, in the order the provider returns them; replaced by the worker
	 * thread and read by the adapter once the handler message arrives.
	 */
	ArrayList<CurrentSession> currentScheduledSessions;
	/**
	 * Argument keys that create writes and onCreate reads back.
	 */
	public static final String ARG_PAGE = "page";
	public static final String ARG_PAGE_DATE = "page_date";
	public static final String TAG = "AgendaMyAgendaView";
    /**
     * Background colour for the time cell of b2match rows, read once in onCreate.
     */
    private int defaultDateColor;

	/**
	 * Message code the worker thread sends to activityUIHandler when loading is done.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	public ParticipiantModel pm = null;

	/**
	 * Bundles the page number and date string as arguments; a null date makes onResume skip
	 * loading, so the list stays empty.
	 */
	public static MyAgendaSingleDayFragment create(int pageNumber, String pageDateString) {
		MyAgendaSingleDayFragment fragment = new MyAgendaSingleDayFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putString(ARG_PAGE_DATE, pageDateString);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Opens a detail fragment chosen by the row's runtime type, but only when the host activity
	 * implements FragmentSwitcher; otherwise the tap does nothing.
	 */
	AdapterView.OnItemClickListener sessionClickEvent = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Object obj = eAdapter.getItem(position);
			// Computed for every row, but only the presentation and session branches use it.
			int session_id = eAdapter.getItemSessionId(position);
			if (obj instanceof CurrentEvent) {
				FragmentActivity afs = MyAgendaSingleDayFragment.this.getActivity();
				if (afs instanceof FragmentSwitcher) {
					((FragmentSwitcher) afs).switchFragment(
							R.id.agenda_days_fragment,
							EventDescriptionFragment.newInstance(session_id), 0,
							"Child");
				}
			} else if (obj instanceof CurrentB2matchEvent){
				// Any exception while building the meeting screen is caught and dropped, so the
				// tap simply has no effect; substring(0, 20) keeps the first 20 characters of each
				// timestamp.
				try{
				CurrentB2matchEvent currentB2matchEvent = (CurrentB2matchEvent) obj;
				Meeting meeting = currentB2matchEvent.getB2mMeeting();
				FragmentActivity afs = MyAgendaSingleDayFragment.this.getActivity();
				if (afs instanceof FragmentSwitcher) {
					((FragmentSwitcher) afs).switchFragment(
							R.id.agenda_days_fragment, 
							B2matchMeetingDescriptionFragment.newInstance(
									currentB2matchEvent.getB2mSessionTitle(), 
									meeting.getBegin().substring(0, 20), 
									meeting.getEnd().substring(0, 20), 
									meeting.getTable(),
									meeting.getLocation(), 
									meeting.getType(),
									meeting.getPartner().getName(), 
									meeting.getPartner().getOrganisation()), 0,
							"Child");
				}} catch(Exception e){

				}
			} else {
				// Any row that is neither a presentation nor a b2match meeting opens its session's
				// event list in the same container.
				FragmentActivity afs = MyAgendaSingleDayFragment.this.getActivity();
				if (afs instanceof FragmentSwitcher) {
					((FragmentSwitcher) afs).switchFragment(
							R.id.agenda_days_fragment,
							SessionEventListFragment.newInstance(session_id,
									R.id.agenda_days_fragment), 0, "Child");
				}
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPageNumber = getArguments().getInt(ARG_PAGE);
		mPageDateString = getArguments().getString(ARG_PAGE_DATE);
		eAdapter = new EfficientAdapter(this.getActivity());
        // Read here so each b2match row binding can reuse it without a resource lookup.
        defaultDateColor = getResources().getColor(R.color.tab_bg_blue_inactive);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the list behind the progress bar until the handler swaps them back; this reload
		// runs on every resume.
		if (mPageDateString != null) {
			prb.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
			new Thread(getNewDayDataFromDB).start();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.myagenda_single_day_view, container, false);
		lv = (ListView) rootView.findViewById(R.id.agendamyagendalist);
		prb = (ProgressBar) rootView.findViewById(R.id.agenda_myagenda_progress_large);
		return rootView;
	}

	/**
	 * Holds three row layouts and picks one per position from the runtime class of the stored
	 * object.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private static final int TYPE_COUNT = 3; // Event + conf + b2match = 3
		private static final int TYPE_SESSION = 0; // = 0
		private static final int TYPE_EVENT = 1;
		private static final int TYPE_B2MATCH_MEETING= 2; // = 2

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * A null list, meaning nothing has loaded yet, gives zero rows instead of failing.
		 */
		public int getCount() {
			return currentScheduledSessions != null ? currentScheduledSessions
					.size() : 0;
		}
		
		@Override
        public int getItemViewType(int position) {
			// CurrentEvent is tested before CurrentB2matchEvent, and anything that matches neither
			// is drawn as a session.
			Object obj = currentScheduledSessions.get(position);
            if (obj instanceof CurrentEvent) {
            	return TYPE_EVENT;
            }  
            if (obj instanceof CurrentB2matchEvent) {
            	return TYPE_B2MATCH_MEETING;
            }  
            return TYPE_SESSION;
        }
		
		@Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }

		public Object getItem(int position) {
			return isEvent(position) ? (CurrentEvent) currentScheduledSessions
					.get(position) : currentScheduledSessions.get(position);
		}

		/**
		 * Positions act as ids because the list is replaced as a whole on reload.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Presentations give their event id and every other row gives getSessionId; the click
		 * listener passes this value on to the detail fragment.
		 */
		public int getItemSessionId(int position) {
			return isEvent(position) ? ((CurrentEvent) currentScheduledSessions
					.get(position)).getEvent_id()
					: currentScheduledSessions.get(position).getSessionId();
		}

		public boolean isEvent(int position) {
			boolean result = false;
			if (currentScheduledSessions.get(position) instanceof CurrentEvent) {
				result = true;
			}
			return result;
		}

		public View getSessionElementView(int position, View convertView) {
			// The string tag marks which layout a recycled view was inflated from, so a view of
			// another kind is never rebound with the wrong ids.
			if (convertView == null || !convertView.getTag().equals("ses")) {
				convertView = mInflater.inflate(
						R.layout.agenda_my_agenda_list_elem, null);
			}
			// Set on every pass so that a freshly inflated view also carries the tag the next
			// reuse check reads.
			convertView.setTag("ses");

			Object obj = currentScheduledSessions.get(position);
			if (!isEvent(position)) {
				CurrentSession cs = (CurrentSession) obj;
				TextView conf_name = (TextView) convertView
						.findViewById(R.id.myagenda_sess_conf_name);
				conf_name.setText(cs.getConferenceName() + " ("
						+ getString(R.string.session) + ")");
				// Keeps the text between the first space and the last colon, e.g. "2014-05-12
				// 09:30:00" becomes "09:30"; the end time goes on a second line only when a start
				// time exists.
				String timeString = "";
				if (cs.getStartTime() != null) {
					timeString += cs.getStartTime().substring(
							cs.getStartTime().indexOf(" ") + 1,
							cs.getStartTime().lastIndexOf(":"));
					if (cs.getEndTime() != null) {
						timeString += "\n"
								+ cs.getEndTime()
										.substring(
												cs.getEndTime().indexOf(" ") + 1,
												cs.getEndTime().lastIndexOf(":"));
					}
				}
				TextView sess_start_time = (TextView) convertView
						.findViewById(R.id.my_agenda_sess_start_time);
				sess_start_time.setText(timeString);

				RobotoTextView sess_subject = (RobotoTextView) convertView
						.findViewById(R.id.myagenda_sess_elem_subject);
				sess_subject.setText(cs.getSessionName());

				ArrayList<PersonModel> pml = cs.getSessionPersons();
				String persons = "";
				String nameAndFamilyName;
				// Builds "<chair label> first last, first last": names that are blank after
				// trimming are skipped and the trailing ", " is cut off. A non-null empty list
				// leaves just the label and a space.
				if (pml != null) {
					persons = getString(R.string.chair) + " ";
					for (PersonModel pm : pml) {
						nameAndFamilyName = pm.getName() + " "
								+ pm.getLastName();
						persons += nameAndFamilyName.trim().length() > 0 ? nameAndFamilyName
								+ ", "
								: "";
					}
					if (persons.endsWith(", ")) {
						persons = persons.substring(0,
								persons.length() - ", ".length());
					}
				}

				RobotoTextView sess_chairs = (RobotoTextView) convertView
						.findViewById(R.id.myagenda_sess_elem_chairs);
				sess_chairs.setText(persons);
				RobotoTextView sess_place = (RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_place);
				// The place is set on both branches because a recycled row would otherwise keep
				// the previous row's text.
				if (cs.getSessionPlace() != null) {
					sess_place.setText(getResources().getString(R.string.my_agenda_location_string) + " " + cs.getSessionPlace());
				} else {
					sess_place.setText("");
				}
			}
			return convertView;
		}

		/**
		 * Binds a presentation row showing its conference, time range and title; other row kinds
		 * leave the inflated view unfilled.
		 */
		public View getEventElementView(int position, View convertView) {
			if (convertView == null || !convertView.getTag().equals("eve")) {
				convertView = mInflater.inflate(
						R.layout.agenda_my_agenda_event_list_elem, null);
			}
			convertView.setTag("eve");
			Object obj = currentScheduledSessions.get(position);
			if (isEvent(position)) {
				CurrentEvent ce = (CurrentEvent) obj;

				TextView conf_name = (TextView) convertView
						.findViewById(R.id.my_agenda_event_conf_name);
				conf_name.setText(ce.getConferenceName() + " ("
						+ getString(R.string.presentation) + ")");

				// Same time trimming as session rows: "2014-05-12 14:00:00" to "15:30:00" shows
				// "14:00" over "15:30".
				String timeString = "";
				if (ce.getStartTime() != null) {
					timeString += ce.getStartTime().substring(
							ce.getStartTime().indexOf(" ") + 1,
							ce.getStartTime().lastIndexOf(":"));
					if (ce.getEndTime() != null) {
						timeString += "\n"
								+ ce.getEndTime()
										.substring(
												ce.getEndTime().indexOf(" ") + 1,
												ce.getEndTime().lastIndexOf(":"));
					}
				}
				TextView eventTimeTV = (TextView) convertView
						.findViewById(R.id.my_agenda_event_start_time);
				eventTimeTV.setText(timeString);

				RobotoTextView eventSubjectTV = (RobotoTextView) convertView
						.findViewById(R.id.my_agenda_event_elem_subject);
				// Cleared explicitly so a reused row never shows the previous title.
				if (ce.getSessionName() != null) {
					eventSubjectTV.setText(ce.getSessionName());
				} else {
					eventSubjectTV.setText("");
				}

			}
			return convertView;
		}
		
		/**
		 * Binds a b2match meeting row: the session title, times, partner name and organisation,
		 * and the meeting's location and table.
		 */
		public View getB2MatchMeetingElementView(int position, View convertView) {
			if (convertView == null || !convertView.getTag().equals("b2m")) {
				convertView = mInflater.inflate(
						R.layout.agenda_my_agenda_b2match_list_elem, null);
			}
			convertView.setTag("b2m");

			Object obj = currentScheduledSessions.get(position);
			if (obj instanceof CurrentB2matchEvent) {
				CurrentB2matchEvent cs = (CurrentB2matchEvent) obj;
				TextView conf_name = (TextView) convertView
						.findViewById(R.id.myagenda_sess_conf_name);
				conf_name.setText(cs.getB2mSessionTitle() + " ("
						+ getString(R.string.b2match_label) + ")");
				String timeString = "";
				if (cs.getStartTime() != null) {
					timeString += cs.getStartTime().substring(
							cs.getStartTime().indexOf(" ") + 1,
							cs.getStartTime().lastIndexOf(":"));
					if (cs.getEndTime() != null) {
						timeString += "\n"
								+ cs.getEndTime()
										.substring(
												cs.getEndTime().indexOf(" ") + 1,
												cs.getEndTime().lastIndexOf(":"));
					}
				}
				TextView sess_start_time = (TextView) convertView
						.findViewById(R.id.my_agenda_sess_start_time);
				sess_start_time.setText(timeString);
				// Set on each bind, so a recycled view always gets this colour.
				sess_start_time.setBackgroundColor(defaultDateColor);
				TextView sess_subject = (TextView) convertView
						.findViewById(R.id.myagenda_sess_elem_subject);
				sess_subject.setText(
						getResources().getString(R.string.b2match_meeting_with) +
						cs.getB2mMeeting().getPartner().getName());
				
				String affilation = cs.getB2mMeeting().getPartner().getOrganisation();
				TextView sess_chairs = (TextView) convertView
						.findViewById(R.id.myagenda_sess_elem_affilation);
				sess_chairs.setText(affilation);
				TextView sess_place = (TextView) convertView.findViewById(R.id.myagenda_sess_elem_place);
				// Location "Hall A" with table "12" gives "<location label> Hall A <table label>
				// 12". An empty location with table "12" gives only the table part, with no
				// leading space, and when both are null the text is cleared.
				if (cs.getB2mMeeting().getLocation() != null || 
						cs.getB2mMeeting().getTable() != null ) {
					String localization = "",
							table = "";
					if (cs.getB2mMeeting().getLocation() != null &&
							cs.getB2mMeeting().getLocation().length() > 0) {
						localization = getResources().getString(R.string.my_agenda_location_string) + 
								" " + cs.getB2mMeeting().getLocation();
					}
					if (cs.getB2mMeeting().getTable() != null &&
							cs.getB2mMeeting().getTable().length() > 0) {
						table = getResources().getString(R.string.b2match_table) + 
							" " + cs.getB2mMeeting().getTable();
					}
					sess_place.setText(localization + 
							(localization.length() > 0 ? " " : "" ) + table);
				} else {
					sess_place.setText("");
				}
			}
			return convertView;
		}
		
		/**
		 * Hands off to the binder for the position's type; returnView stays null only for a type
		 * that getItemViewType never returns.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View returnView = null;
            
            switch (type) {
            case TYPE_SESSION:
            	returnView = getSessionElementView(position, convertView);
                break;
            case TYPE_EVENT:
            	returnView = getEventElementView(position, convertView);
                break;
            case TYPE_B2MATCH_MEETING:
            	returnView = getB2MatchMeetingElementView(position, convertView);
                break;
            }

            return returnView;
        }

	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
	 * the view updates below run there and not on the worker thread.
	 */
	Handler activityUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DB_PREPARED_HANDLER:
				// Setting the adapter again on each message makes the ListView re-query getCount
				// and the rows for the new list.
				lv.setAdapter(eAdapter);
				eAdapter.notifyDataSetChanged();
				lv.setOnItemClickListener(sessionClickEvent);
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				// arg1 holds the number of pruned sessions: 1 shows "1 <removed_session>", 3 shows
				// "3 <removed_sessions>", and 0 shows nothing.
				if (msg.arg1 > 0) {
					if (msg.arg1 == 1) {
						Toast.makeText(MyAgendaSingleDayFragment.this.getActivity(), msg.arg1 + " " + getString(R.string.myagenda_removed_session), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MyAgendaSingleDayFragment.this.getActivity(), msg.arg1 + " " + getString(R.string.myagenda_removed_sessions), Toast.LENGTH_LONG).show();
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs on the worker thread started in onResume. It holds the congress's read lock while it
	 * uses the database, and it posts to the handler only when the fragment still has an activity.
	 */
	Runnable getNewDayDataFromDB = new Runnable() {
	
		public void run() {
			Context appCont = MyAgendaSingleDayFragment.this
					.getActivity();
			// With no activity, for example once the fragment has been detached, nothing is loaded
			// or posted and the progress bar stays visible.
			if (appCont != null) {
				// The read lock comes from a multiton keyed by the congress name, so this reader
				// shares the lock with any other code that asks for the same name.
				ReentrantReadWriteLock.ReadLock readL = LockMultiton.getInstance( currentCongress.getCongressObject().getName()).readLock();
				readL.lock();
				DataBaseHelper dbHelper = DataBaseHelper.getInstance(appCont, MyAgendaSingleDayFragment.this.currentCongress.getCongressObject().getName()); 
				SQLiteDatabase db = dbHelper.openDatabase();
				int localCongressId = currentCongress
						.getCongressObject().getLocalId();
				int congressId = currentCongress.getCongressId();
				// Pruning runs before the day is read, so removed sessions never reach the list;
				// the returned count travels to the handler in arg1.
				int deletedSessionsNumber = PlannerActivityProvider.deleteUnavailableSessionFromPlanner(appCont,
						db);
				
				// Events are pruned only when the planner_event table exists.
				if (PlannerActivityProvider.checkIfTableExists("planner_event", appCont, db)) {
				    PlannerActivityProvider.deleteUnavailableEventFromPlanner(appCont,
                            db);
                }
				
				if (mPageDateString != null) {
					currentScheduledSessions = 
							PlannerActivityProvider.getCurrentScheduledSessions(
									appCont,
									localCongressId,
									congressId, mPageDateString, db, currentCongress);
				}
				// The database is closed before the read lock is released, so all access happens
				// while the lock is held.
				dbHelper.closeDatabase();
				readL.unlock();
				// The message is sent only after the new list is assigned, so the handler binds
				// the freshly loaded rows.
				Message dbmsg = activityUIHandler.obtainMessage();
				dbmsg.what = DB_PREPARED_HANDLER;
				dbmsg.arg1 = deletedSessionsNumber;
				activityUIHandler.sendMessage(dbmsg);
			}
			
		}
	};
}
