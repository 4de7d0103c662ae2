/*
 * Drives an incremental search over sessions, events and people, showing the results in one list
 * with a sticky header per section. A search starts an AsyncTask that reads one page of matches
 * under a shared read lock into the tmp* fields. When the task finishes it posts a message to a
 * main-thread Handler, which copies those lists into the displayed ones and refreshes the adapter.
 * The Handler then starts the next page until every section comes back short of the page limit.
 * onPause cancels a running search and onResume restarts it at the same page; tapping a row opens
 * its details in another container through the hosting activity.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.current.model.CurrentEvent;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.search.model.SearchActivityProvider;
import pl.bramevex.myconf.speakers.model.PersonSearchModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.update.LockMultiton;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchListFragment extends SherlockFragmentMy {
  public static final String ARG_DETAILS_CONTAINER_ID = "detail_id";
  public static final String STATE_PARAM_LV_POS = "listPosition";
  public static final String STATE_PARAM_ET_TEXT = "searchText";
  public static final String TEXT_TO_SEARCH = "textToSearch";
  public static final String STATE_PARAM_PB_VIS = "pbVisibility";
  
  /**
   * This class only ever resets this flag to false, in onResume; it never acts on its value.
   */
  public static boolean update = false;
  
	private StickyListHeadersListView lv;
	private EditText searchEditText;
	private ImageButton searchButton;
	private EfficientAdapter eAdapter;
	/**
	 * Index of the first visible row, refreshed when scrolling stops and on save, and used to
	 * re-select that row when the view is rebuilt.
	 */
	private int currentListPosition;
	/**
	 * Mirrors the search field's text so it can be put back when the view is recreated for this
	 * retained instance.
	 */
	private String currentSearchText;
	/**
	 * The plain lists back the adapter; the tmp lists are assigned by the background task and only
	 * read on the main thread after the task has posted its message.
	 */
	ArrayList<CurrentSession> currentScheduledSessions, tmpCurrentScheduledSessions;
	ArrayList<CurrentEvent> currentScheduledEvents, tmpCurrentScheduledEvents;
	ArrayList<PersonSearchModel> personModels, tmpPersonModels;
	String sessionsSeparatorLabel,eventsSeparatorLabel, peopleSeparatorLabel;
	/**
	 * The single running query task; a new search cancels it before replacing it.
	 */
	AsyncTask<Void, Void, Void> th;
	SimpleDateFormat formatter, formatterDayMonth;
	/**
	 * from is the offset of the next page to request and grows by limit each time a task starts,
	 * so it is already one page ahead while that task runs. Example: the first page is fetched
	 * with offset 0 and from is then 50.
	 */
	private int from =0, limit=50;
	/**
	 * Set by onPause while a search is unfinished; the Handler ignores results while it is true,
	 * and onResume clears it and re-runs the interrupted page.
	 */
	private boolean pauseSearching =false;
	/**
	 * Non-null only while a search still has pages to load; it keeps the text and which sections
	 * are finished so the search can resume.
	 */
	private LastSearchingState lastSearchingState=null;
	private final int DB_BEGIN_HANDLER = 1;
	private final int DB_NEXT_HANDLER = 2;
	private int detailsContainerId;
	private SmoothProgressBar prb;
	/**
	 * Kept in a field so the progress bar's state outlives view recreation and can be saved.
	 */
	private int progressBarVisibility = ProgressBar.GONE;
	private int personIconSmallSizePx, personIconLargeSizePx;
	int iconColor1, iconColor2, iconColor3, iconColor4;
	private int marginOneDp, marginHalfDp;
	private int textSizeSmallSp, textSizeLargeSp, textSizeExtraLargeSp;
	
	Object synchronizedObject=new Object();
	/**
	 * The roles legend shown with infinite duration; it is hidden and cleared by a touch on the
	 * list, by another tap on a person's icon, or by its close button.
	 */
	private Crouton infiniteCroutonRolesLegend;



  /**
   * Builds the fragment with only the details container id, so no search runs until the user asks
   * for one.
   */
  public static SearchListFragment create(int detailsContainerId) {
  	SearchListFragment fragment = new SearchListFragment();
  	Bundle args = new Bundle();
  	args.putInt(ARG_DETAILS_CONTAINER_ID, detailsContainerId);
  	fragment.setArguments(args);
  	return fragment;
  }
  
  /**
   * Like the other factory, but also stores text that onActivityCreated searches for once, when
   * there is no saved state.
   */
  public static SearchListFragment create(int detailsContainerId, String textToSearch) {
  	SearchListFragment fragment = new SearchListFragment();
  	Bundle args = new Bundle();
  	args.putInt(ARG_DETAILS_CONTAINER_ID, detailsContainerId);
    args.putString(TEXT_TO_SEARCH, textToSearch);
  	fragment.setArguments(args);
  	return fragment;
  }
  
  /**
   * Snapshot of an unfinished search, used by onResume to restart it. The flags mean a section
   * already came back with fewer than limit rows and must not be queried again.
   */
  private static class LastSearchingState{
  	String text;
  	boolean gotAllSessions, gotAllEvents;
  	public LastSearchingState(String text, boolean gotAllSessions, boolean gotAllEvents) {
			this.text=text;
			this.gotAllSessions=gotAllSessions;
			this.gotAllEvents=gotAllEvents;
		}
  }
 
  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.search_view, container, false);
		Context ctx=getActivity().getApplicationContext();
		// Icon sizes in pixels: 48dp for a large role tile and 24dp for a small one; two small
		// tiles fit into a large one.
		personIconLargeSizePx = (int)Utils.convertDpToPixel(48, ctx);
		personIconSmallSizePx = (int)Utils.convertDpToPixel(24, ctx);
		// Rounded up so the half-dp margin is at least one pixel. Example: at 1.5 px per dp, 0.75
		// px becomes 1 and marginOneDp becomes 2.
		marginHalfDp = (int)Math.ceil(Utils.convertDpToPixel(0.5f, ctx));
    marginOneDp = marginHalfDp*2;
    textSizeSmallSp = (int)getResources().getDimension(R.dimen.peopleRolesSTextsize);
    textSizeLargeSp = (int)getResources().getDimension(R.dimen.peopleRolesMTextsize);
    textSizeExtraLargeSp = (int)getResources().getDimension(R.dimen.peopleRolesLTextsize);
    searchEditText = (EditText)v.findViewById(R.id.searchet);
		searchButton = (ImageButton)v.findViewById(R.id.searchbt);
		lv = (StickyListHeadersListView) v.findViewById(R.id.speakerslist);
		lv.setFastScrollEnabled(true);
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	      if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	      	 currentListPosition = view.getFirstVisiblePosition();
	      }
	    }

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem,
	           int visibleItemCount, int totalItemCount) {
	    }
		});
		// Any touch on the list dismisses the roles legend; returning false lets the list still
		// handle the touch as a scroll or click.
		lv.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Crouton handling, make infinite roles legend hidden
		     if (infiniteCroutonRolesLegend != null) {
		       Crouton.hide(infiniteCroutonRolesLegend);
		       infiniteCroutonRolesLegend = null;
		     }
				return false;
			}
		});
		// Because the instance is retained, the text typed before the view was destroyed is put
		// back into the new field.
		if(currentSearchText!=null)
			searchEditText.setText(currentSearchText);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only editor action ids 5, 66 and 6 start a search. Returning false lets the
				// default handling of the action go on.
				if (5 == actionId || 66 == actionId || 6 == actionId) {
					String text = searchEditText.getText().toString();
					search(text);
				}
				return false;
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String text = searchEditText.getText().toString();
				search(text);
			}

		});
		// Keeps currentSearchText in step with every edit, so the text survives view recreation
		// even without a save.
		searchEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				currentSearchText=s.toString();
			}
		});

		// When scrolling stops, records the first visible row so it can be restored later.
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	      if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	      	 currentListPosition = view.getFirstVisiblePosition();
	      }
	    }

	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem,
	           int visibleItemCount, int totalItemCount) {
	    }
		});
		
		prb = (SmoothProgressBar)v.findViewById(R.id.search_progress);
		// Applies the stored state, so a search that is still running keeps its progress bar
		// visible after view recreation.
		prb.setVisibility(progressBarVisibility);
    AnimationManager.setAnimationOnObject(lv, 1, 100);
    AnimationManager.setAnimationOnObject(prb, 2, 50);
		// The adapter is created in onAttach and reads the fragment's lists, so a retained
		// instance shows its existing results at once.
		lv.setAdapter(eAdapter);
		lv.setOnItemClickListener(searchItemClickEvent);
		
		
    // restore the list position only if it is still within the adapter range
    if((lv != null) && (lv.getAdapter() != null) &&
        currentListPosition >= 0 && currentListPosition < lv.getAdapter().getCount()) {

      lv.setSelection(currentListPosition);
    }
		
		return v;
	}
	  
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Saved state wins over arguments; the argument search runs only on a fresh start.
    if(savedInstanceState != null) {
      if(savedInstanceState.containsKey(STATE_PARAM_LV_POS)) {
        currentListPosition = savedInstanceState.getInt(STATE_PARAM_LV_POS);
      }
      if(savedInstanceState.containsKey(STATE_PARAM_ET_TEXT)) {
        currentSearchText = savedInstanceState.getString(STATE_PARAM_ET_TEXT);
        searchEditText.setText(currentSearchText);
      }
      if(savedInstanceState.containsKey(STATE_PARAM_PB_VIS)) {
        progressBarVisibility = savedInstanceState.getInt(STATE_PARAM_PB_VIS);
        prb.setVisibility(progressBarVisibility);
      }
    } else {
      Bundle b = getArguments();
      // Runs the search passed to the text-taking factory and shows its text in the field.
      if(b.containsKey(TEXT_TO_SEARCH)) {
        String textToSearch = b.getString(TEXT_TO_SEARCH);
        if((textToSearch != null)) {
          searchEditText.setText(textToSearch);
          currentSearchText = textToSearch;
          search(textToSearch);
          // Removing the argument stops the same search from running again if the fragment is
          // created anew from these arguments.
          getArguments().remove(TEXT_TO_SEARCH); // handled
        }
      }
    }
  }
	


  @Override
  public void onAttach(Activity activity) {
  	super.onAttach(activity);
  
    // A new adapter is made on every attach so it uses the inflater of the current activity.
    eAdapter = new EfficientAdapter(); 
    eAdapter.setLayoutInflater(activity.getLayoutInflater());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    formatterDayMonth = new SimpleDateFormat("MMM dd");
    sessionsSeparatorLabel=getString(R.string.search_separator_sessions);
    eventsSeparatorLabel=getString(R.string.search_separator_events);
    peopleSeparatorLabel=getString(R.string.search_separator_people);
    // On platforms below API 11 the first page is large enough that, in practice, a single query
    // returns every result and no further pages are requested.
    if(Build.VERSION.SDK_INT < 11)
    	limit=100000; // older platforms load all results at once
    // Retaining the instance keeps the result lists, the running task and the paging counters
    // across configuration changes.
    setRetainInstance(true);

    Bundle b = getArguments();
    if(b != null && !b.isEmpty() && b.containsKey(ARG_DETAILS_CONTAINER_ID))
      detailsContainerId = b.getInt(ARG_DETAILS_CONTAINER_ID);

    Resources r = getResources();
    iconColor1=r.getColor(R.color.role_icon_bg_col1);
    iconColor2=r.getColor(R.color.role_icon_bg_col2);
    iconColor3=r.getColor(R.color.role_icon_bg_col3);
    iconColor4=r.getColor(R.color.role_icon_bg_col4);
  }

  @Override
  public void onPause() {
  	// A search is in progress only while lastSearchingState is set. Cancelling the task means its
  	// results are never posted, so from is moved back one page. Example: with limit 50 and from at
  	// 100, the running page was offset 50, and from returns to 50 so onResume asks for it again.
  	if (lastSearchingState!=null){
	  	th.cancel(true);
	  	pauseSearching=true;
	  	from-=limit;
  	}
  	super.onPause();
  }

  @Override
  public void onResume() {
  	super.onResume();
  	if(update){
      update=false;

  	}  	
  	// Restarts the page that onPause interrupted, keeping the finished-section flags so completed
  	// sections are not queried again.
  	if(pauseSearching && lastSearchingState !=null){
        pauseSearching=false;
        th=new GetDataFromDBAT(getActivity().getApplicationContext(), lastSearchingState.text, from,limit,lastSearchingState.gotAllSessions, lastSearchingState.gotAllEvents);
        from+=limit;
        if(Build.VERSION.SDK_INT>=11)
      		th.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
        else
        	th.execute();
  	}
  }
	
	/**
	 * Starts a new search from offset 0, replacing any running or paused one.
	 */
	private void search(String text) {
		if (text != null) {
      text = text.trim();
      // Text shorter than three characters after trimming, or null text, falls through to the hint
      // toast and starts no query.
      if (text.length() >= 3) {
      	from = 0;
        progressBarVisibility = ProgressBar.VISIBLE;
        prb.setVisibility(progressBarVisibility);
        lastSearchingState=new LastSearchingState(text,false,false);
        // The old task is cancelled so its results cannot arrive after the new search has begun.
        if (th != null)
            th.cancel(true);
        th = new GetDataFromDBAT(getActivity().getApplicationContext(), text,from,limit,false, false);
        // Advanced right away, so while this first page runs from is limit, which the Handler
        // treats as a sign that a search has started.
        from+=limit;
        // The serial executor runs these tasks one after another, so two pages never query or
        // write the tmp lists at the same time.
        if(Build.VERSION.SDK_INT>=11)
          th.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
        else
          th.execute();
        return;
      }
    }	
		Toast.makeText(getActivity(), getActivity().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
	}
	


	/**
	 * Runs on the thread that created the fragment and receives one message per finished page. If
	 * the fragment has no activity any more, the message is dropped.
	 */
	Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			Context activityCtx = getActivity(), applicationCtx = null;
			if(activityCtx != null)
				applicationCtx = activityCtx.getApplicationContext();

			if(applicationCtx != null) {
				switch(msg.what) {
				case DB_BEGIN_HANDLER:
					// First page: the lists shown so far are replaced by copies of the new
					// results.
					if (!pauseSearching && from>0){
						currentScheduledSessions= cloneListCurrentSession(tmpCurrentScheduledSessions);
						currentScheduledEvents= cloneListCurrentEvent(tmpCurrentScheduledEvents);
						personModels= cloneListPersons(tmpPersonModels);
						updateAndContinue(msg.obj.toString());
					}
					break;
				case DB_NEXT_HANDLER:
					// Later page: new rows are appended to the existing lists. Sections the task
					// skipped have null tmp lists and are left as they are.
					if (!pauseSearching && from>0){
						ArrayList<CurrentSession> nextScheduledSessions= cloneListCurrentSession(tmpCurrentScheduledSessions);
						ArrayList<CurrentEvent> nextScheduledEvents= cloneListCurrentEvent(tmpCurrentScheduledEvents);
						ArrayList<PersonSearchModel> nextPersonsModels= cloneListPersons(tmpPersonModels);
						// cause this is next data (getting from next sql query, not from beginning)
						if( tmpCurrentScheduledSessions!=null)
						  currentScheduledSessions.addAll(nextScheduledSessions);
						if( tmpCurrentScheduledEvents!=null)
							currentScheduledEvents.addAll(nextScheduledEvents);
						if( tmpPersonModels!=null)
							personModels.addAll(nextPersonsModels);
						updateAndContinue(msg.obj.toString());
					}
					break;

				}
			}
		}
	};
	
	/**
	 * The adapter item's type decides which details screen opens and which id is passed to it.
	 */
	private AdapterView.OnItemClickListener searchItemClickEvent = new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if(eAdapter != null) {
          Object itemObject = eAdapter.getItem(position);

          if(itemObject != null) {

            if(itemObject instanceof CurrentEvent) {
              eventClick( ((CurrentEvent)itemObject).getEvent_id());
            } else if (itemObject instanceof CurrentSession) {
              sessionClick( ((CurrentSession)itemObject).getSessionId());
            } else { //person
              peopleClick( ((PersonSearchModel)itemObject).getContactInfoID());
            }
          }
        }
      }
    };

	/**
	 * Opens the session's details in the details container, but only when the hosting activity can
	 * switch fragments; otherwise the tap does nothing. eventClick and peopleClick below work the
	 * same way.
	 */
	private void sessionClick (int sessionId){
		 FragmentActivity afs = getActivity();

		 if(afs instanceof FragmentSwitcher)
     ((FragmentSwitcher)afs).
       switchFragment(detailsContainerId, SessionEventListFragment.newInstance(sessionId,detailsContainerId),0,null);
	 }
	
	private void eventClick (int eventId){
		 FragmentActivity afs = getActivity();

		 if(afs instanceof FragmentSwitcher)
     ((FragmentSwitcher)afs).
       switchFragment(detailsContainerId, EventDescriptionFragment.newInstance(eventId),0,null);
	 }
	
	private void peopleClick (int contactId){
		 FragmentActivity afs = getActivity();

		 if(afs instanceof FragmentSwitcher)
     ((FragmentSwitcher)afs).
       switchFragment(detailsContainerId, PersonDescriptionFragement.newInstance(contactId, detailsContainerId),0,null);
	 }


	
  @Override
  public void onSaveInstanceState(Bundle outState) {
    if(lv != null) {
      // Reads the live widgets rather than the cached fields, so the saved state matches what is
      // on screen now.
      currentListPosition = lv.getFirstVisiblePosition();
      outState.putInt(STATE_PARAM_LV_POS, currentListPosition);
    }

    if(searchEditText != null) {
      currentSearchText = searchEditText.getText().toString();
      outState.putString(STATE_PARAM_ET_TEXT, currentSearchText);
    }
    if(prb != null) {
      progressBarVisibility = prb.getVisibility();
      outState.putInt(STATE_PARAM_PB_VIS, progressBarVisibility);
    }
  	super.onSaveInstanceState(outState);
  }

	/**
	 * Lays out one flat list as all sessions, then all events, then all people, reading the
	 * fragment's lists on every call. It recycles row views by a string tag that names the row
	 * kind.
	 */
	private class EfficientAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private LayoutInflater mInflater;
		
		public static final int TYPE_SESSION = 0;
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_PEOPLE = 2;
		
		public void setLayoutInflater(LayoutInflater li) {
			mInflater = li;
		}
		
		/**
		 * Null lists count as empty, so before any search the list shows no rows.
		 */
		public int getCount() {
			int sessionsSize=0;
			int eventsSize=0;
			int peopleSize=0;
			if(currentScheduledSessions!=null)
				sessionsSize=currentScheduledSessions.size();
			if(currentScheduledEvents!=null)
				eventsSize=currentScheduledEvents.size();
			if(personModels!=null)
			  peopleSize=personModels.size();
			return sessionsSize+eventsSize+peopleSize;
		}

		@Override
    public int getItemViewType(int position) {
			int sessionsSize=0;
			int eventsSize=0;
			if(currentScheduledSessions!=null)
				sessionsSize=currentScheduledSessions.size();
			if(currentScheduledEvents!=null)
				eventsSize=currentScheduledEvents.size();
      if(position < sessionsSize) {
        return TYPE_SESSION;
      } else if (position < sessionsSize+eventsSize){
        return TYPE_EVENT;
      }  else return TYPE_PEOPLE;
    }

    @Override
    public int getViewTypeCount() {
      return 3;
    }
		
		public Object getItem(int position) {
			int sessionsSize=0;
			int eventsSize=0;
			if(currentScheduledSessions!=null)
				sessionsSize=currentScheduledSessions.size();
			if(currentScheduledEvents!=null)
				eventsSize=currentScheduledEvents.size();
			int type = getItemViewType(position);
			// Turns the flat position into an index within its section. Example: with 3 sessions
			// and 2 events, position 6 is person index 1.
			return (type == TYPE_EVENT) ? currentScheduledEvents.get(position - sessionsSize) :
        ((type == TYPE_SESSION) ? currentScheduledSessions.get(position) :
          (type == TYPE_PEOPLE) ? personModels.get(position - (sessionsSize+eventsSize)) : null);
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		private View getSessionElementView(int position, View convertView){
			 // A recycled view is reused only if it was made for this row kind; otherwise a
			 // session layout is inflated. The tag is then set so the view can be recognised
			 // later.
			 if(convertView == null || !convertView.getTag().equals("ses")) {
		        convertView = mInflater.inflate(R.layout.search_session_list_elem, null);
			 }	
	      convertView.setTag("ses");
	      Object obj = getItem(position);
			  CurrentSession cs=(CurrentSession) obj;
			  String timeString = "", monthDayString="";
			  if (cs.getStartTime()!=null){
	          try {
							Date d=formatter.parse(cs.getStartTime());
							monthDayString+=formatterDayMonth.format(d);
						} catch (ParseException e) {
							e.printStackTrace();
						}
	          // Keeps the text between the first space and the last colon. Example: "2014-05-12
	          // 09:30:00" gives "09:30"; the end time, if present, goes on a second line.
	          timeString += cs.getStartTime().substring(cs.getStartTime().indexOf(" ")+1,cs.getStartTime().lastIndexOf(":"));
	          if (cs.getEndTime()!= null)
	          	timeString += "\n"+cs.getEndTime().substring(cs.getEndTime().indexOf(" ")+1,cs.getEndTime().lastIndexOf(":"));
	         }	   
	        TextView sess_start_time=(TextView)convertView.findViewById(R.id.my_agenda_sess_start_time);
	        sess_start_time.setText(timeString);
	        TextView sessMonthDayTV=(TextView)convertView.findViewById(R.id.my_agenda_sess_day);
	        sessMonthDayTV.setText(monthDayString);
		      ((RobotoTextView)convertView.findViewById(R.id.myagenda_sess_elem_subject)).setText(cs.getSessionName());
		      ArrayList<PersonModel> pml=cs.getSessionPersons();
		      String persons="";
		      if(pml!=null){
		    	  // Builds the chair label followed by names joined with ", ". Names that are
		    	  // blank after trimming are skipped, and with an empty person list only the label
		    	  // is shown.
		    	  persons=getString(R.string.chair)+" ";
			      for (PersonModel pm: pml){
			      	String nameAndFamilyName=pm.getName()+" "+pm.getLastName();
			        persons+=(nameAndFamilyName.trim().length()>0?nameAndFamilyName+", ":"");
		          }
		      // Removes the separator left after the last name.
		      if (persons.endsWith(", "))
		         persons=persons.substring(0, persons.length()-", ".length());
		      }
		      ((RobotoTextView)convertView.findViewById(R.id.myagenda_sess_elem_chairs)).setText(persons);
		      RobotoTextView sess_place=(RobotoTextView)convertView.findViewById(R.id.myagenda_sess_elem_place);
	         // Without a place the text is cleared, so a recycled row does not show the previous
	         // session's place.
	         if (cs.getSessionPlace()!=null){
	           sess_place.setText(getResources().getString(R.string.my_agenda_location_string)+ " "+ cs.getSessionPlace());
	         } else {
	           sess_place.setText("");
	         }

			return convertView; 
		}
		
		private View getEventElementView(int position, View convertView){
			 if(convertView == null || !convertView.getTag().equals("eve")) {
		        convertView = mInflater.inflate(R.layout.search_event_list_elem, null);
			 }	
	      convertView.setTag("eve");
	      Object obj = getItem(position);
			  CurrentEvent ce=(CurrentEvent) obj;
			  String timeString = "", monthDayString="";
			  if (ce.getStartTime()!=null){
	          try {
							Date d=formatter.parse(ce.getStartTime());
							monthDayString+=formatterDayMonth.format(d);
						} catch (ParseException e) {
							e.printStackTrace();
						}
	          timeString += ce.getStartTime().substring(ce.getStartTime().indexOf(" ")+1,ce.getStartTime().lastIndexOf(":"));
	          if (ce.getEndTime()!= null)
	          	timeString += "\n"+ce.getEndTime().substring(ce.getEndTime().indexOf(" ")+1,ce.getEndTime().lastIndexOf(":"));
	         }	   
	        TextView eventTimeTV=(TextView)convertView.findViewById(R.id.my_agenda_event_start_time);
	        eventTimeTV.setText(timeString);
	        TextView eventMonthDayTV=(TextView)convertView.findViewById(R.id.my_agenda_event_day);
	        eventMonthDayTV.setText(monthDayString);
	        RobotoTextView eventSubjectTV = (RobotoTextView)convertView.findViewById(R.id.my_agenda_event_elem_subject);
	        if (ce.getSessionName()!=null){
	        	eventSubjectTV.setText(ce.getSessionName());
	        } else {
	        	eventSubjectTV.setText("");
	        }
		      
			return convertView; 
		}
		
		private View getPeopleElementView(int position, View convertView){
	  	 // Person rows reuse a recycled view only if it is tagged "ppl".
	  	 if(convertView == null || !convertView.getTag().equals("ppl")) {
			        convertView = mInflater.inflate(R.layout.speakers_element_list, null);
			 }	
	      convertView.setTag("ppl");
	      
	      TextView name = (TextView)convertView.findViewById(R.id.speaker_name);
	      TextView extra = (TextView)convertView.findViewById(R.id.person_extra);
	      ImageView icon = (ImageView)convertView.findViewById(R.id.speaker_list_icon);

        ViewSwitcher iconsViewSwitcher = (ViewSwitcher) convertView.findViewById(R.id.speaker_list_icon_container);
        GridLayout iconsGridLayout = (GridLayout) convertView.findViewById(R.id.speaker_list_icon_gridview);

	      Object obj = getItem(position);
	      PersonSearchModel sm = (PersonSearchModel)obj;
	      try {
		      name.setText(sm.getName()+ " "+ sm.getFamilyName());
          // A missing photo falls back to the placeholder icon; whether a photo was found also
          // decides whether prepareIconsView shows it or role tiles.
          Drawable speakerImage=MemoryAccess.getImage(sm.getImageLocation(), getActivity());
		      if(speakerImage!=null)
            icon.setImageDrawable(speakerImage);
          else
          	icon.setImageResource(R.drawable.person_no_image_icon);

	      if (sm.getPhone()!=null && sm.getPhone().length()>0)
	         extra.setText(sm.getPhone());
	      else extra.setText("");

        // The model is stored on the view so the click listener reads the person bound to the row
        // now, not the one bound when the listener was made.
        iconsViewSwitcher.setTag(sm);
        iconsViewSwitcher.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Crouton handling, make infinite roles legend hidden
            if (infiniteCroutonRolesLegend != null) {
              Crouton.hide(infiniteCroutonRolesLegend);
              infiniteCroutonRolesLegend = null;
            }

            // Any legend already open is hidden first, so at most one legend is tracked at a time.
            // A legend is shown only when the person's roles list is not null.
            PersonSearchModel pm = (PersonSearchModel)v.getTag();

            if(pm.getPersonRoles() != null) {
              StringBuilder roles = new StringBuilder();
              for(String role : pm.getPersonRoles()) {
                roles.append(role).append(" ");
              }

              try {
                View croutonView = prepareCroutonRolesView(pm);
                Crouton c = Crouton.make(getActivity(), croutonView);
                infiniteCroutonRolesLegend = c;
                // An infinite duration keeps the legend open until the user dismisses it through
                // one of the paths that hide infiniteCroutonRolesLegend.
                c.setConfiguration(new Configuration.Builder()
                    .setDuration(Configuration.DURATION_INFINITE).build());
                c.show();
              } catch(Exception e) {
              }
            }
          }
        });

        prepareIconsView(iconsViewSwitcher, iconsGridLayout, sm, speakerImage);
	      } catch (Exception e) {}
			return convertView; 
		}
		
		private View prepareCroutonRolesView(PersonSearchModel pm) throws SpeakersListFragment.NoPersonRolesException {
       // Having no roles is reported as an exception, which the icon's click handler catches, so
       // no legend appears.
       if(pm == null || pm.getPersonRoles() == null || pm.getPersonRoles().size() <= 0)
         throw new SpeakersListFragment.NoPersonRolesException("There is no roles related with the contactinfo id: "+
             pm.getContactInfoID());

       View v =getLayoutInflater(null).inflate(R.layout.roles_legend_crouton, null);
       ImageView closeButton = (ImageView)v.findViewById(R.id.close_iv);
       LinearLayout rolesContainer = (LinearLayout)v.findViewById(R.id.roles_container_ll);

       closeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
           // Crouton handling, make infinite roles legend hidden
           if (infiniteCroutonRolesLegend != null) {
             Crouton.hide(infiniteCroutonRolesLegend);
             infiniteCroutonRolesLegend = null;
           }
         }
       });


       int rolesCount = pm.getPersonRoles().size();
       String[] rolesArray = new String[rolesCount];

       try {
        rolesArray = pm.getPersonRoles().toArray(new String[rolesCount]);
       } catch(Exception e) {
         e.printStackTrace();
       }

       RobotoLightTextView tvMarked = null;
       LinearLayout.LayoutParams markerLLparams = new LinearLayout.LayoutParams(personIconSmallSizePx,personIconSmallSizePx);
       // Each role is drawn as a square tile with its initial, followed by the rest of the word in
       // a second text view with a wider right margin.
       markerLLparams.setMargins(0,0,personIconSmallSizePx/8,0);  // Marked for role

       LinearLayout.LayoutParams restLLparams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, personIconSmallSizePx);
       restLLparams.setMargins(0,0,personIconSmallSizePx/3,0);  // Not marked for role
       Context ctx = getActivity().getApplicationContext();

       for(int i=0; i< rolesCount; i++) {
         RobotoLightTextView tv = null;
         // Splits each role after its first character. Example: "Speaker" gives the tile text "S"
         // and the trailing text "peaker"; an empty role gives two empty texts.
         String notMarkedRoleText = rolesArray[i].length() > 0 ?
             rolesArray[i].substring(1) : "";

         tvMarked = new RobotoLightTextView(ctx);
         tvMarked.setGravity(Gravity.CENTER);
         tvMarked.setTextColor(Color.WHITE);
         tvMarked.setText((rolesArray[i].length() > 0 ?
             rolesArray[i].substring(0,1) : "").toUpperCase());
         tvMarked.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
             textSizeSmallSp);
         tvMarked.setTypeface(null, Typeface.BOLD);
         tvMarked.setLayoutParams(markerLLparams);

         // Tiles are coloured by position; the fourth role and all later ones share the fourth
         // colour.
         switch(i) {
           case 0:
             tvMarked.setBackgroundColor(iconColor1);
             break;
           case 1:
             tvMarked.setBackgroundColor(iconColor2);
             break;
           case 2:
             tvMarked.setBackgroundColor(iconColor3);
             break;
           case 3:
             tvMarked.setBackgroundColor(iconColor4);
             break;
           default:
             tvMarked.setBackgroundColor(iconColor4);
             break;
         }

         rolesContainer.addView(tvMarked);

         tv = new RobotoLightTextView(ctx);
         tv.setGravity(Gravity.CENTER);
         tv.setTextColor(Color.WHITE);
         tv.setText(notMarkedRoleText);
         // Zero alpha makes the trailing text's background fully transparent, so only the initial
         // sits on a coloured tile.
         tv.setBackgroundColor(0x00FFFFFF);
         tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
             textSizeSmallSp);
         tv.setTypeface(null, Typeface.BOLD);

         tv.setLayoutParams(restLLparams);

         rolesContainer.addView(tv);
       }
      return v;
    }


    /**
     * Inflates a separator layout unless the recycled view is already tagged "sep", then shows the
     * given section label.
     */
    private View getSeparatorElementView(int position, View convertView, String labelText){
			 if(convertView == null || !convertView.getTag().equals("sep")) {
			        convertView = mInflater.inflate(R.layout.search_separator_list_elem, null);
				 }	
		      convertView.setTag("sep");
		      
		      TextView label = (TextView)convertView.findViewById(R.id.search_separator_text);
		      label.setText(labelText);
			  return convertView; 
		}
		
		
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
		    int type = getItemViewType(position);
            View returnView=null;
		    switch(type){
	        case TYPE_SESSION: //session
	        	returnView=getSessionElementView(position, convertView);
	          break;
	        case TYPE_EVENT:
	          //event
	    	  returnView=getEventElementView(position, convertView);
	          break;
            case TYPE_PEOPLE:
              //people
                returnView=getPeopleElementView(position, convertView);
                break;
            }
		    return returnView;
        }
		
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			View returnView;
			if(type==TYPE_EVENT)
				returnView=getSeparatorElementView(position,convertView,eventsSeparatorLabel);
			else if(type==TYPE_SESSION)
				returnView=getSeparatorElementView(position,convertView,sessionsSeparatorLabel);
            else  returnView=getSeparatorElementView(position,convertView,peopleSeparatorLabel);
			return returnView;
		}

		@Override
		public long getHeaderId(int position) {
			int type = getItemViewType(position);
			return (type==TYPE_EVENT)?1:(type==TYPE_SESSION?0:2);
		}
	}
	
    /**
     * Copies each element with its copy constructor; a null list gives null. The copies give the
     * adapter its own lists, so appending later pages never changes the lists the task produced.
     */
    public static ArrayList<CurrentSession> cloneListCurrentSession(ArrayList<CurrentSession> list) {    	
        ArrayList<CurrentSession> cloned = null;
        if (list!=null){
        cloned = new ArrayList<CurrentSession>(list.size());
          for (CurrentSession item : list) cloned.add(new CurrentSession(item));   
        }
    return cloned;
}
    
    public static ArrayList<PersonSearchModel> cloneListPersons(ArrayList<PersonSearchModel> list) {    	
        ArrayList<PersonSearchModel> cloned = null;
        if (list!=null){
        cloned = new ArrayList<PersonSearchModel>(list.size());
          for (PersonSearchModel item : list) cloned.add(new PersonSearchModel(item));   
        }
    return cloned;
}
    public static ArrayList<CurrentEvent> cloneListCurrentEvent(ArrayList<CurrentEvent> list) {    	
        ArrayList<CurrentEvent> cloned = null;
        if (list!=null){
        cloned = new ArrayList<CurrentEvent>(list.size());
          for (CurrentEvent item : list) cloned.add(new CurrentEvent(item));   
        }
    return cloned;
}	
    /**
     * Refreshes the list, then either ends the search or asks for the next page.
     */
    private void updateAndContinue(String searchText){
	     eAdapter.notifyDataSetChanged();
	     // A section is finished when the page skipped it or returned fewer than limit rows.
	     // Example: with limit 50, 50 sessions and 10 events, sessions are not finished and events
	     // are.
	     boolean foundAllSessions=(!(tmpCurrentScheduledSessions!=null && tmpCurrentScheduledSessions.size()>=limit));
	     boolean foundAllEvents=(!(tmpCurrentScheduledEvents!=null && tmpCurrentScheduledEvents.size()>=limit));
	     // When both are finished, the search ends: its state is cleared, the progress bar hidden
	     // and the keyboard closed. Any exception while closing the keyboard is ignored.
	     if (foundAllSessions && foundAllEvents){	
	  		 lastSearchingState=null;
	  		 progressBarVisibility = ProgressBar.GONE;
	  		 prb.setVisibility(progressBarVisibility);	
	  		 //hide soft keyboard
         View view = getActivity().getCurrentFocus();
         if (view != null){
            try{
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception e){
            	
            }
	  		}
    	 } else {
    		 // Requests the next page at the current offset and passes the finished flags, so only
    		 // unfinished sections are queried again.
    		 lastSearchingState=new LastSearchingState(searchText,foundAllSessions,foundAllEvents);
		     th=new GetDataFromDBAT(getActivity().getApplicationContext(), searchText, from,limit,foundAllSessions,foundAllEvents);
		     from+=limit;
		     if(Build.VERSION.SDK_INT>=11)
		       th.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void[])null);
		     else
		       th.execute();
    	 }

    }

  /**
   * Fetches one page of matching sessions and events, plus people on the first page only, into the
   * fragment's tmp lists. It then hands control back to the Handler.
   */
  private class GetDataFromDBAT extends AsyncTask<Void, Void, Void> {
  	String searchText;
  	int limitT, fromT;
  	int congressId;
  	boolean dontLookForSessions,dontLookForEvents;
  	Context ctx;
  	public GetDataFromDBAT(Context ctx, String text, int fromT, int limitT, boolean dontLookForSessions, boolean dontLookForEvents) {
			this.searchText = text;
			this.fromT=fromT;
			this.limitT=limitT;
			this.dontLookForSessions=dontLookForSessions;
			this.dontLookForEvents=dontLookForEvents;
			this.ctx=ctx;
			// The congress id is read once here, on the thread that creates the task.
			congressId = currentCongress.getCongressObject().getLocalId();
		}
  	
  	private GetDataFromDBAT(){
    }
  	
	@Override
  	protected Void doInBackground(Void... arg0) {
		Log.e("GetDataFromDB", "working.. (ctx="+ctx+")");
	  if (ctx!=null) {

        // Holds the read lock keyed by the congress name for the whole time the database is open.
        ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(
            currentCongress.getCongressObject().getName()).readLock();

        readLock.lock();

        DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());
        SQLiteDatabase db = dbHelper.openDatabase();
	  if (!dontLookForSessions)
        tmpCurrentScheduledSessions=SearchActivityProvider.searchSessions(ctx, congressId, searchText,fromT,limitT,db);
      else
        tmpCurrentScheduledSessions=null;
      
      if (!dontLookForEvents)
     	 tmpCurrentScheduledEvents=SearchActivityProvider.searchEvents(ctx, congressId, searchText, fromT, limitT, db);
      else
    	 tmpCurrentScheduledEvents=null;
      
      // People are fetched only with the first page and never paged. Later pages leave the people
      // list null, so the Handler adds nothing to that section.
      if(fromT==0)
         tmpPersonModels=SearchActivityProvider.getPeople(ctx, db, searchText);
      else
    	 tmpPersonModels=null;

        // The database is closed before the read lock is released.
        dbHelper.closeDatabase();
	  readLock.unlock();
     }
      return null;
  	}
  	
	@Override 
	protected void onPostExecute(Void result){		
		super.onPostExecute(result);
        Message dbmsg=activityUIHandler.obtainMessage();
	      if (fromT==0)
	    	dbmsg.what=DB_BEGIN_HANDLER;
	      else dbmsg.what=DB_NEXT_HANDLER;
	  	dbmsg.obj=searchText;
	  	activityUIHandler.sendMessage(dbmsg);
	}
  }

	/**
	 * The switcher shows either the photo view or the grid of role tiles. It is first set to the
	 * grid, then moved back to the photo when there is a photo or there are no roles.
	 */
	private void prepareIconsView(final ViewSwitcher vs,final GridLayout gl,
      final PersonSearchModel pm, Drawable speakerImage) {

    // If the photo is showing, this switches to the grid, so the next step below always starts
    // from the grid.
    if(vs.getCurrentView() instanceof ImageView) {
      vs.showNext();
    }

		if(speakerImage != null) {
			vs.showNext();
			return;
		}

		gl.removeAllViews();

    // Without roles the switcher goes back to the image, which already holds the placeholder.
    if(pm.getPersonRoles() == null || pm.getPersonRoles().size() <= 0) {
      vs.showNext();
      return;
    }

    Context ctx = getActivity();
    if(ctx == null) {
      return;
    }

    int rolesCount = pm.getPersonRoles().size();
    String[] rolesArray = new String[rolesCount];

		try {
			rolesArray = pm.getPersonRoles().toArray(new String[rolesCount]);
		} catch(Exception e) {
			e.printStackTrace();
		}

    // Shows at most four tiles, sized by the role count. One role: a single tile large in both
    // directions. Two: two tiles of large height side by side. Three: two small tiles above a wide
    // one. Four or more: four small tiles.
    for(int i=0; i< rolesCount && i<4; i++) {
      RobotoLightTextView tv = new RobotoLightTextView(ctx);
      GridLayout.LayoutParams gllp = new GridLayout.LayoutParams();
      tv.setGravity(Gravity.CENTER);
      tv.setTextColor(Color.WHITE);
      tv.setText(rolesArray[i].length() > 0 ? rolesArray[i].substring(0,1) : "");
      tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmallSp);
      tv.setHeight(personIconSmallSizePx);
      tv.setWidth(personIconSmallSizePx);

      switch(i) {
        case 0:
          tv.setBackgroundColor(iconColor1);
          // With fewer than three roles the first tile is as tall as the large icon; with a single
          // role it is also as wide as two small tiles plus their margins, and gets the largest
          // text.
          if(rolesCount < 3) {
          	tv.setHeight(personIconLargeSizePx);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeLargeSp);
          }
        	if(rolesCount < 2) {
        	  tv.setWidth(personIconLargeSizePx + marginOneDp);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeExtraLargeSp);
          }
          break;
        case 1:
          tv.setBackgroundColor(iconColor2);
          if(rolesCount < 3) {
            tv.setHeight(personIconLargeSizePx);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeLargeSp);
          }
          break;
        case 2:
          tv.setBackgroundColor(iconColor3);
          // With exactly three roles the third tile spans two columns and is widened to match the
          // row of two small tiles above it.
          if(rolesCount < 4) {
            tv.setWidth(personIconLargeSizePx + marginOneDp);
            gllp.columnSpec = GridLayout.spec(0, 2);
          }
          break;
        case 3:
          tv.setBackgroundColor(iconColor4);
          // With more than four roles the fourth tile shows an ellipsis instead of an initial,
          // since only four tiles fit.
          if(rolesCount > 4) {
            tv.setText("...");
          }
          break;
      }

			gllp.setMargins(marginHalfDp, marginHalfDp, marginHalfDp, marginHalfDp);
	    tv.setLayoutParams(gllp);
      gl.addView(tv);
    }
	}
}
