/*
 * Shows one day of a congress agenda as an expandable list, with conferences as groups and their
 * sessions as children. onResume (and resetSearch) start a worker thread that reads the day's
 * conferences and sessions from the database into the *Tmp and template fields. The worker then
 * posts a message, and the UI handler copies that data into the fields the adapter reads, expands
 * every group and restores a saved scroll position. GroupFilter narrows the sessions shown by
 * searching the template data. A scroll listener shows a floating time balloon for the first
 * visible session.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.ConferenceDescriptionView;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.SimpleConfModel;
import pl.bramevex.myconf.agenda.model.SimpleSessionModel;
import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.ui.RobotoBoldTextView;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

public class AgendaSingleDayFragment extends SherlockFragmentMy {

	/**
	 * Reads conferencesOfDay, sessionsOfConference and setOfSessionHours directly from the
	 * fragment rather than holding its own copy.
	 */
	private AgendaExpandableListAdapter eXAdapter;

	private int mPageNumber;
	private String mPageDateString;

	public static final String ARG_PAGE = "page";
	public static final String ARG_PAGE_DATE = "page_date";

	/**
	 * Fallback palette for track colors, indexed by track id modulo colorsCount.
	 */
	private TypedArray colors;
	private int defaultTrackColor;

	private SearchView searchView;
	
	/**
	 * Created lazily by the adapter's getFilter and reused for every search.
	 */
	private GroupFilter groupFilter;

	/**
	 * Displayed data, read by the adapter on the UI thread; it is replaced only in the handler and
	 * in publishResults.
	 */
	private ArrayList<SimpleConfModel> conferencesOfDay;
	/**
	 * Written by the loader thread; the handler copies them into the displayed fields.
	 */
	private ArrayList<SimpleConfModel> conferencesOfDayTmp;
	/**
	 * Keys are group positions in conferencesOfDay, not conference ids.
	 */
	private Hashtable<Integer, ArrayList<SimpleSessionModel>> sessionsOfConference;
	private Hashtable<Integer, ArrayList<SimpleSessionModel>> sessionsOfConferenceTmp;

	/**
	 * Unfiltered result of the last load; GroupFilter always searches these, so narrowing a search
	 * does not compound earlier filters.
	 */
	private ArrayList<SimpleConfModel> templateConferencesOfDay;
	private Hashtable<Integer, ArrayList<SimpleSessionModel>> templateSessionsOfConference;

	private ExpandableListView elv;
	private ProgressBar prb;
	/**
	 * Message code the loader sends once the *Tmp fields are filled.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	
	/**
	 * Floating label showing the time range of the first visible session while the list scrolls.
	 */
	private TextView balloon;

	// Maps conference id + start time + end time to the first session id seen with those hours
	private HashMap<String, Integer> setOfSessionHours = new HashMap<String, Integer>();
	
	private int colorsCount=0;
	
	/**
	 * -1 means no position to restore; otherwise a group/child pair to reselect after the next
	 * load.
	 */
	private int currentGroupPosition = -1;
	private int currentChildPosition = -1;
	
	/**
	 * Serialises loader threads, so the one from onResume and the one from resetSearch never
	 * rebuild the shared fields at the same time.
	 */
	private Object synchronizedObject = new Object();
	

	/**
	 * Opens the tapped session's event list in the same container and remembers where the list was
	 * scrolled.
	 */
	ExpandableListView.OnChildClickListener sessionClickEvent = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			
			int session_id = eXAdapter.getChildSessionId(groupPosition, childPosition);
			 
			FragmentActivity afs = getActivity();
			if (afs instanceof FragmentSwitcher) {
				((FragmentSwitcher) afs).switchFragment(R.id.agenda_days_fragment,
						SessionEventListFragment.newInstance(session_id, R.id.agenda_days_fragment), 0, "Child");
			}
			
			
			// Records the first visible row, not the tapped one, so that coming back restores the
			// same scroll position via onSaveInstanceState or the next load.
			long longPosition = elv.getExpandableListPosition(elv.getFirstVisiblePosition());
			currentGroupPosition = ExpandableListView.getPackedPositionGroup(longPosition);
			currentChildPosition = ExpandableListView.getPackedPositionChild(longPosition);
			
			// Returning false leaves the click unconsumed, so the list's default child-click
			// handling still runs.
			return false;
		}
	};

	/**
	 * Page number and date travel in the arguments bundle so they survive fragment re-creation;
	 * onCreate reads them back.
	 */
	public static AgendaSingleDayFragment create(int pageNumber, String pageDateString) {
		AgendaSingleDayFragment fragment = new AgendaSingleDayFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putString(ARG_PAGE_DATE, pageDateString);
		fragment.setArguments(args);
		return fragment;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		Resources res = getResources();
		colors = res.obtainTypedArray(R.array.colors);
		// Cached once because getChildView uses it as the modulus for fallback track colors.
		colorsCount = colors.length();
		defaultTrackColor = res.getColor(R.color.agenda_menu_subject);

		mPageNumber = getArguments().getInt(ARG_PAGE);
		mPageDateString = getArguments().getString(ARG_PAGE_DATE);

		eXAdapter = new AgendaExpandableListAdapter(getActivity());
		
		// Restores the position saved by onSaveInstanceState; both keys must be present or the -1
		// defaults stay.
		if(savedInstanceState != null && 
				savedInstanceState.containsKey("groupPosition") && savedInstanceState.containsKey("childPosition"))
		{
			currentGroupPosition = savedInstanceState.getInt("groupPosition");
			currentChildPosition = savedInstanceState.getInt("childPosition");
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (mPageDateString != null) {
			// Reloads on every resume, so returning from a session's detail picks up any database
			// change and reapplies the saved position.
			new Thread(getNewDayDataFromDB).start();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Saved even when -1, which onCreate then restores as "nothing to select".
		outState.putInt("groupPosition", currentGroupPosition);
		outState.putInt("childPosition", currentChildPosition);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
		// Hides a balloon that a pending hideBaloon callback might otherwise leave visible.
		balloon.setVisibility(View.GONE);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.agenda_single_day_view, container, false);

		elv = (ExpandableListView) rootView.findViewById(R.id.agendadaysexpandablelist);
		prb = (ProgressBar) rootView.findViewById(R.id.agenda_days_progress_large);
		balloon = (TextView) rootView.findViewById(R.id.agenda_days_baloon);
		
		setHasOptionsMenu(true);
		
		// The list is still hidden here; the handler makes it visible after the first load.
		elv.setOnScrollListener(scrollListener);
		
		return rootView;
	}
	
	/**
	 * Loads the day's data off the UI thread. If the fragment has no activity, it does nothing and
	 * sends no message, so the progress bar stays up.
	 */
	Runnable getNewDayDataFromDB = new Runnable() {
		public void run() {
			synchronized(synchronizedObject)
			{
				Context appCont = getActivity();
				if (appCont != null) {
					
					// Read lock per congress name, held for the whole time the database is open,
					// so other holders of that name's write lock are kept out while this reads.
					ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
					readLock.lock();
					
					DataBaseHelper dbHelper = DataBaseHelper.getInstance(appCont , currentCongress.getCongressObject().getName());
					SQLiteDatabase db = dbHelper.openDatabase();
					
					// When the user has no selected conferences, the *Tmp fields keep whatever a
					// previous load left in them.
					ArrayList<UserConference> userConferences = LocalSettings.readUserConferencesTEMP(appCont,
							currentCongress.getCongressId());
	
					if (userConferences != null && userConferences.size() > 0) {
	
						int congressId = currentCongress.getCongressObject().getLocalId();
	
						if (mPageDateString != null) {
							conferencesOfDayTmp = AgendaActivityProvider.getConferencesOfDay(appCont , congressId,
									mPageDateString, userConferences, db);
						}
	
						if (conferencesOfDayTmp != null) {
							
							// Rebuilt from scratch on each load, so stale session ids from an
							// earlier day or search cannot mark times.
							setOfSessionHours= new HashMap<String, Integer>();
							sessionsOfConferenceTmp = new Hashtable<Integer, ArrayList<SimpleSessionModel>>();
	
							int conferencesCount = conferencesOfDayTmp.size();
							int emtpyConferencesCount = 0;
	
							// Conferences without sessions are removed, so indexes shift by the number removed so far
							for (int i = 0; i < conferencesCount; i++) {
	
								// Example: with three conferences where the second has no
								// sessions, i=1 removes index 1 and the count becomes 1, then i=2
								// reads index 1, the third conference, and stores its sessions
								// under key 1.
								int confId = conferencesOfDayTmp.get(i - emtpyConferencesCount).getConfId();
								
								ArrayList<SimpleSessionModel> ssm = AgendaActivityProvider.getSessionsOfConference(appCont ,
									confId, mPageDateString, congressId, db);
								
								if (ssm != null) {

									for (SimpleSessionModel s : ssm) {
										if (s != null) {
											// The key is a string concatenation, for example
											// conference 7 with "10:00" and "11:00" gives
											// "710:0011:00". The first session seen with those
											// hours wins.
											String key = confId + s.getStartTime() + s.getEndTime();
											int value = s.getId();
											
											if (!setOfSessionHours.containsKey(key)) 
												setOfSessionHours.put(key, value);
										}
									}
										
									// Stored under the shifted index so map keys line up with
									// positions in the shrunken list.
									sessionsOfConferenceTmp.put(i - emtpyConferencesCount, ssm);
								} else {
									conferencesOfDayTmp.remove(i - emtpyConferencesCount);
									emtpyConferencesCount++;
								}
	
							}
	
						}
	
						templateConferencesOfDay = conferencesOfDayTmp;
						templateSessionsOfConference = sessionsOfConferenceTmp;
	
					}
					
					// The database is closed before the read lock is released, and the UI is told
					// only after both.
					dbHelper.closeDatabase();
					
					readLock.unlock();

					Message dbmsg = activityUIHandler.obtainMessage();
					dbmsg.what = DB_PREPARED_HANDLER;
					activityUIHandler.sendMessage(dbmsg);
				}
			}
		};
	};

	/**
	 * Copies the map but not its lists; each value is the same ArrayList object as in the source.
	 * Returns null for null input.
	 */
	public static Hashtable<Integer, ArrayList<SimpleSessionModel>> cloneList(
			Hashtable<Integer, ArrayList<SimpleSessionModel>> list) {
		
		Hashtable<Integer, ArrayList<SimpleSessionModel>> cloned = null;
		
		if (list != null) {
			cloned = new Hashtable<Integer, ArrayList<SimpleSessionModel>>(list.size());
			cloned.putAll(list);
		}

		return cloned;
	}

	/**
	 * Builds a new SimpleConfModel from each item through its copy constructor. Returns null for
	 * null input.
	 */
	public static ArrayList<SimpleConfModel> cloneList(ArrayList<SimpleConfModel> list) {
		
		ArrayList<SimpleConfModel> cloned = null;
		
		if (list != null) {
			cloned = new ArrayList<SimpleConfModel>(list.size());
			
			for (SimpleConfModel item : list) {
				cloned.add(new SimpleConfModel(item));
			}
			
		}

		return cloned;
	}

	/**
	 * Created with the default constructor, so it runs on the looper of the thread that builds the
	 * fragment. The scroll listener also posts its hide callback here.
	 */
	Handler activityUIHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DB_PREPARED_HANDLER: {

				// Copying means a later reload into the *Tmp fields does not change what the
				// adapter is drawing.
				sessionsOfConference = cloneList(sessionsOfConferenceTmp);
				conferencesOfDay = cloneList(conferencesOfDayTmp);

				elv.setAdapter(eXAdapter);

				// Every conference group starts expanded.
				for (int i = 0; i < eXAdapter.getGroupCount(); i++) {
					elv.expandGroup(i);
				}
				
				// The position is applied only when the group exists and the child is in range;
				// otherwise it is kept for a later load.
				if(elv != null && currentGroupPosition >= 0 && currentGroupPosition <  elv.getExpandableListAdapter().getGroupCount())
				{
					if(!(currentChildPosition >= 0 && currentChildPosition < elv.getExpandableListAdapter().getChildrenCount(currentGroupPosition)))
					{
						
					}
					else
					{
						elv.setSelectedGroup(currentGroupPosition);
						elv.setSelectedChild(currentGroupPosition, currentChildPosition, true);
						// Cleared once used, so later reloads or searches do not jump back to it.
						currentGroupPosition = currentChildPosition = -1;
					}
				}
				
				eXAdapter.notifyDataSetChanged();
				
				elv.setOnChildClickListener(sessionClickEvent);
				
				prb.setVisibility(View.GONE);
				elv.setVisibility(View.VISIBLE);
			}
				break;
			}
		}
	};

	/**
	 * Filters sessions by name or place while keeping every conference group, which may end up
	 * with no children.
	 */
	class GroupFilter extends Filter {

		public GroupFilter() {
			
		}
		
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			FilterResults results = new FilterResults();

			// An empty query restores the full template map itself, not a copy.
			if (constraint == null || constraint.length() == 0) {
				results.values = templateSessionsOfConference;
				results.count = templateSessionsOfConference.size();
			} else {
				Hashtable<Integer, ArrayList<SimpleSessionModel>> filteredData = new Hashtable<Integer, ArrayList<SimpleSessionModel>>();
				
				for (int i = 0; i<templateConferencesOfDay.size(); i++) {
					ArrayList<SimpleSessionModel> listOfSessions = new ArrayList<SimpleSessionModel>();
				
					for (SimpleSessionModel ssm : templateSessionsOfConference.get(i)) {
						// Case-insensitive substring match; the session's name and place are
						// trimmed, the query is not. Place is checked only when it is non-null,
						// but the name is assumed non-null.
						if (ssm.getSessionName().trim().toUpperCase().contains(constraint.toString().toUpperCase())
								|| (ssm.getPlace() != null && ssm.getPlace().trim().toUpperCase().contains(constraint.toString().toUpperCase()))) {
							
							SimpleSessionModel foundSession = new SimpleSessionModel(ssm.getId(), 
									ssm.getStartTime(), 
									ssm.getEndTime(), 
									ssm.getSessionPersons(), 
									ssm.getPlace(), 
									ssm.getTracksList(), 
									ssm.getSessionName());
							
							// Duplicate check relies on SimpleSessionModel.equals.
							if (!listOfSessions.contains(foundSession))
								listOfSessions.add(foundSession);
						}
					}
					
					// Every conference index gets an entry, possibly an empty list, so
					// getChildrenCount sees no null group.
					filteredData.put(i, listOfSessions);
				}

				results.values = filteredData;
				// Counts conferences, not matched sessions.
				results.count = filteredData.size();
			}

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence s, FilterResults results) {
			// Both fields are set, so the displayed map and the one the handler would copy stay
			// the same object. conferencesOfDay is left unchanged.
			sessionsOfConference = sessionsOfConferenceTmp = (Hashtable<Integer, ArrayList<SimpleSessionModel>>) results.values;
			eXAdapter.notifyDataSetChanged();
		}

	}

	public void doSearch(String query) {
		// Length is checked before trimming, so "ab " passes as three characters and filters on
		// "ab", while "ab" shows the hint toast. A null query does nothing.
		if (query != null && query.length() >= 3) {
			eXAdapter.getFilter().filter(query.trim());
		} else if (query != null && query.length() < 3) {
			Toast.makeText(getActivity(), getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Clears a search by reloading from the database instead of filtering with an empty string.
	 */
	public void resetSearch() {
		new Thread(getNewDayDataFromDB).start();
	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		// Posted one second after scrolling stops; touch or fling cancels it and shows the balloon
		// again.
		Runnable hideBaloon = new Runnable() {
			@Override
			public void run() {
				balloon.setVisibility(View.GONE);
			}
		};

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) { // 0
				activityUIHandler.postDelayed(hideBaloon, 1000);
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) { // 1
				activityUIHandler.removeCallbacks(hideBaloon);
				balloon.setVisibility(View.VISIBLE);
			} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) { // 2
				activityUIHandler.removeCallbacks(hideBaloon);
				balloon.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			try {
				// Turns the flat index into a packed group/child pair; a group header gives child
				// -1, which hides the balloon.
				long pos = elv.getExpandableListPosition(firstVisibleItem);
				int groupPos = ExpandableListView.getPackedPositionGroup(pos);
				int childPos = ExpandableListView.getPackedPositionChild(pos);

				if (groupPos >= 0 && childPos >= 0) {
					SimpleSessionModel ssm = sessionsOfConference.get(groupPos).get(childPos);
					String timeString = "";

					String startTime = ssm.getStartTime();
					String endTime = ssm.getEndTime();

					if (startTime != null) {
						// Keeps the text between the first space and the last colon, for example
						// "2014-05-12 09:30:00" becomes "09:30". Any exception here, such as a
						// missing colon, is printed and the balloon is left as it was.
						timeString += startTime.substring(startTime.indexOf(" ") + 1, startTime.lastIndexOf(":"));
						if (endTime != null) {
							timeString += "\n" + endTime.substring(endTime.indexOf(" ") + 1, endTime.lastIndexOf(":"));
						}
					}

					// Only the very first session of the day gets a 30 dp top margin; every other
					// row resets the margin to zero.
					if (groupPos == 0 && childPos == 0) {
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(balloon.getLayoutParams());
						lp.setMargins(0, (int)(Utils.convertDpToPixel(30.0f, getActivity())), 0, 0);
						balloon.setLayoutParams(lp);
					} else {
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(balloon.getLayoutParams());
						lp.setMargins(0, 0, 0, 0);
						balloon.setLayoutParams(lp);
					}

					balloon.setText(timeString);

				} else {
					balloon.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Inner adapter over the fragment's displayed data; group and child ids are their positions.
	 */
	public class AgendaExpandableListAdapter extends BaseExpandableListAdapter implements Filterable {

		private LayoutInflater mInflater;

		public AgendaExpandableListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public Filter getFilter() {
			
			if (groupFilter == null)
				groupFilter = new GroupFilter();
			
			return groupFilter;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return sessionsOfConference.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Returning the position as id matches hasStableIds only as long as the data does not
			// change under the list.
			return childPosition;
		}

		public int getChildSessionId(int groupPosition, int childPosition) {
			return sessionsOfConference.get(groupPosition).get(childPosition).getId();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			try {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.agenda_days_list_elem, null);
				}

				LinearLayout linearLayout = ((LinearLayout) convertView.findViewById(R.id.main_layout));

				TextView sessionTrack = (TextView) convertView.findViewById(R.id.sess_track);

				TextView sessionStartTime = (TextView) convertView.findViewById(R.id.sess_start_time);

				final RobotoBoldTextView sessionTitle = (RobotoBoldTextView) convertView
						.findViewById(R.id.session_elem_title);
				final RobotoTextView sessionPlace = (RobotoTextView) convertView.findViewById(R.id.session_elem_place);
				final RobotoTextView sessionPersons = (RobotoTextView) convertView
						.findViewById(R.id.session_elem_chairs);

				ImageView personIcon = (ImageView) convertView.findViewById(R.id.session_elem_person_icon);
				ImageView placeIcon = (ImageView) convertView.findViewById(R.id.session_elem_home_icon);

				// A missing session gives a freshly inflated, unfilled row instead of the recycled
				// one.
				if (sessionsOfConference == null || sessionsOfConference.get(groupPosition) == null
						|| sessionsOfConference.get(groupPosition).get(childPosition) == null) {
					return mInflater.inflate(R.layout.agenda_days_list_elem, null);
				}

				int confId = conferencesOfDay.get(groupPosition).getConfId();
				SimpleSessionModel ssm = sessionsOfConference.get(groupPosition).get(childPosition);
				ArrayList<TrackModel> listOfTracks = ssm.getTracksList();

				if (listOfTracks != null && listOfTracks.size() > 0) {
					try {
						// A track's description is used as a color string when Color.parseColor
						// accepts it. Otherwise the track id picks from the palette, for example
						// id 13 with 8 colors uses entry 5.
						int trackColor = Color.parseColor(listOfTracks.get(0).getDescription());
						sessionTrack.setBackgroundColor(trackColor);
					} catch (Exception e) {
						sessionTrack.setBackgroundColor(colors.getColor(listOfTracks.get(0).getId() % colorsCount, 0));
					}
				} else {
					sessionTrack.setBackgroundColor(defaultTrackColor);
				}

				String timeString = "";

				String startTime = ssm.getStartTime();
				String endTime = ssm.getEndTime();

				if (startTime != null) {
					timeString += startTime.substring(startTime.indexOf(" ") + 1, startTime.lastIndexOf(":"));
					if (endTime != null) {
						timeString += "\n" + endTime.substring(endTime.indexOf(" ") + 1, endTime.lastIndexOf(":"));
					}
				}

				// Only the first session with the same hours in a conference shows its time in white
				if (setOfSessionHours.containsKey(confId + ssm.getStartTime() + ssm.getEndTime())) {
					int sessionId = setOfSessionHours.get(confId + ssm.getStartTime() + ssm.getEndTime());

					if (ssm.getId() == sessionId) {
						sessionStartTime.setTextColor(getActivity().getResources().getColor(R.color.white));
					} else {
						sessionStartTime.setTextColor(getActivity().getResources().getColor(
								R.color.new_holo_background));
					}
				} else {
					sessionStartTime.setTextColor(getActivity().getResources().getColor(R.color.white));
				}
				
				sessionStartTime.setText(timeString);

				ArrayList<PersonModel> pml = ssm.getSessionPersons();

				String persons = "";

				if (pml != null) {
					for (PersonModel pm : pml) {
						String nameAndFamilyName = pm.getName() + " " + pm.getLastName();
						// Blank names are skipped, but a kept name is appended untrimmed. The
						// trailing ", " is removed afterwards.
						persons += (nameAndFamilyName.trim().length() > 0 ? (nameAndFamilyName + ", ") : "");
					}

					if (persons.endsWith(", ")) {
						persons = persons.substring(0, persons.length() - ", ".length());
					}

					sessionPersons.setText(Html.fromHtml(persons));
					sessionPersons.setVisibility(View.VISIBLE);
					personIcon.setVisibility(View.VISIBLE);
				} else {
					sessionPersons.setVisibility(View.GONE);
					personIcon.setVisibility(View.GONE);
				}

				String sessionPlaceString = ssm.getPlace();

				// Html.fromHtml renders any markup in the place text; a null or empty place gives
				// empty text and hides the place icon.
				sessionPlace.setText(Html.fromHtml(sessionPlaceString != null && sessionPlaceString.length() > 0 ? sessionPlaceString
						: ""));

				sessionPlace.setVisibility(View.VISIBLE);

				if (sessionPlaceString != null && sessionPlaceString.length() > 0) {
					placeIcon.setVisibility(View.VISIBLE);
				} else {
					placeIcon.setVisibility(View.GONE);
				}

				sessionTitle.setText(ssm.getSessionName());

				// Alternates row backgrounds by child position, restarting at white in each group.
				if (childPosition % 2 == 0) {
					linearLayout.setBackgroundColor(getResources().getColor(R.color.white));
				} else {
					linearLayout.setBackgroundColor(getResources().getColor(R.color.abs__background_holo_light));
				}
			} catch (Exception e) {
			}

			// Any exception while binding is ignored and the view is returned as far as it was
			// filled, which may be partly from a recycled row.
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Returns 0 for a group position that has no entry in the map.
			return (sessionsOfConference.get(groupPosition) != null) ? sessionsOfConference.get(groupPosition).size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return conferencesOfDay.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return (conferencesOfDay != null) ? conferencesOfDay.size() : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = (RelativeLayout) mInflater.inflate(R.layout.agenda_days_list_group_elem2, parent, false);
			}

			TextView tv = (TextView) convertView.findViewById(R.id.agenda_days_conf_group_name);

			TextView but = (TextView) convertView.findViewById(R.id.agenda_days_conf_group_info);

			try {
				tv.setText(conferencesOfDay.get(groupPosition).getConfName());

				but.setTag(conferencesOfDay.get(groupPosition).getConfId());

				// Keeping the info button unfocusable lets the group row itself still take clicks
				// for expanding and collapsing.
				but.setFocusable(false);
				but.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), ConferenceDescriptionView.class);
						// The conference id comes from the view's tag, set at bind time, so a
						// recycled header launches the conference it currently shows.
						intent.putExtra("conference_id", (Integer) v.getTag());
						intent.putExtra("db_name", currentCongress.getCongressObject().getName());
						intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, currentCongress.getCongressId());
						
						startActivity(intent);
					}
				});
			} catch (Exception e) {
			}

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Ids are positions, so they are stable only between data changes.
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

}
