/*
 * Shows one session of the current congress: title, place, map link, date, chairs, abstract,
 * description, rating controls, a My agenda toggle and one button per presentation. onCreateView
 * inflates the layout and, unless the database is blocked, starts getDataFromDB on a new thread.
 * The runnable fills sessionInfo, chairs, events, stream and eps under the congress read lock,
 * then posts DB_PREPARED_HANDLER. activityUIHandler builds the views from those fields on the UI
 * thread and swaps the progress bar for the scroll view. Planner clicks, the add-to-calendar
 * dialog and RateDialog report back to this same fragment.
 */
package pl.bramevex.myconf.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.MapRegionActivity;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.SessionModel;
import pl.bramevex.myconf.agenda.model.SimpleEventModel;
import pl.bramevex.myconf.agenda.model.Videostream;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.InternalURLSpan;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.fragments.EventDescriptionFragment.EventPlannerState;
import pl.bramevex.myconf.fragments.dialogs.AddToCalendarDialogFragment;
import pl.bramevex.myconf.fragments.dialogs.RateDialog;
import pl.bramevex.myconf.planner.model.CalendarPlanner;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.ratings.RateStatModel;
import pl.bramevex.myconf.ratings.Ratings;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.stand.model.coordinates.RectType2;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

public class SessionEventListFragment extends SherlockFragmentMy implements RateDialog.RateDialogListener {

	/**
	 * The loader thread writes these four fields, and the UI handler reads them after its message
	 * arrives; the options menu can run earlier, while stream is still null.
	 */
	SessionModel sessionInfo;
	List<PersonModel> chairs;
	ArrayList<SimpleEventModel> events;
	List<Videostream> stream;

	/**
	 * Message code posted by getDataFromDB once every field is loaded.
	 */
	private final int DB_PREPARED_HANDLER = 1;

	/**
	 * Read from the arguments in onCreate; stays 0 when no arguments were given.
	 */
	private int sessionId;
	/**
	 * Id of the view that a presentation's fragment replaces when its row is tapped.
	 */
	private int containerId;

	/**
	 * ADDED when the session is already in My agenda, DENIED when the user lacks rights to it,
	 * ALLOWED otherwise. The loader sets it and addRemFromPlannerClick toggles it.
	 */
	public EventPlannerState eps;

	private RobotoTextView sessionTitle, sessionLocation, sessionDate, sessionChairs;
	private WebViewFormatted sessionAbstract, sessionDescription;
	private TextView sessionEventsLabel, sessionMap;
	private LinearLayout sessionEventsContainer;

	/**
	 * The stats row shows the vote count and the average; rb opens RateDialog.
	 * onRateDialogSubmitClick updates them after a vote.
	 */
	public LinearLayout rlStatsView;
	public TextView rlStatsNov;
	public TextView rlStatsRating;
	public ImageButton rb;

	private Button sessionAddToMyAgenda;
	private ScrollView scrv;
	private ProgressBar prb;
	/**
	 * Parses the session times in onAddClick, which runs on the UI thread, so the formatter is
	 * never shared across threads.
	 */
	DateFormat formatter;

	/**
	 * Builds the fragment with the session id under "session_id" and the container that
	 * presentations of the session are opened in under "container_id".
	 */
	public static SessionEventListFragment newInstance(int session_id, int container_id) {

		SessionEventListFragment fragment = new SessionEventListFragment();
		Bundle args = new Bundle();
		args.putInt("session_id", session_id);
		args.putInt("container_id", container_id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the default locale and time zone, so parsed times are local to the device.
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Bundle args = getArguments();
		// Without arguments, sessionId and containerId stay 0.
		if (args != null && !args.isEmpty()) {
			sessionId = args.getInt("session_id");
			containerId = args.getInt("container_id");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("SessionEventListFragment", "onCreateView");
		// Needed so that onCreateOptionsMenu is called to add the stream entries.
		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.session_event_list_view, container, false);

		sessionTitle = (RobotoTextView) v.findViewById(R.id.session_event_list_title);
		sessionLocation = (RobotoTextView) v.findViewById(R.id.session_event_list_location);
		sessionMap = (TextView) v.findViewById(R.id.session_event_list_map);
		sessionDate = (RobotoTextView) v.findViewById(R.id.session_event_list_date);
		sessionChairs = (RobotoTextView) v.findViewById(R.id.session_event_list_chairs);
		sessionAbstract = (WebViewFormatted) v.findViewById(R.id.session_event_list_abstract);
		sessionDescription = (WebViewFormatted) v.findViewById(R.id.session_event_list_desc);
		sessionEventsLabel = (TextView) v.findViewById(R.id.session_event_list_events_label);
		sessionEventsContainer = (LinearLayout) v.findViewById(R.id.session_event_list_events_container);
		sessionAddToMyAgenda = (Button) v.findViewById(R.id.session_event_list_add_del_planner);

		scrv = (ScrollView) v.findViewById(R.id.session_event_list_scrollview);
		prb = (ProgressBar) v.findViewById(R.id.session_event_list_progress_large);

		rlStatsView = (LinearLayout) v.findViewById(R.id.session_event_list_stats_view);
		rlStatsNov = (TextView) v.findViewById(R.id.session_event_list_stats_nov);
		rlStatsRating = (TextView) v.findViewById(R.id.session_event_list_stats_rate);
		rb = (ImageButton) v.findViewById(R.id.session_event_list_rate_button);

		AnimationManager.setAnimationOnObject(scrv, 1, 200);
		AnimationManager.setAnimationOnObject(prb, 2, 50);

		// When the database is blocked, no load starts here, so the progress bar stays visible and
		// the content stays hidden.
		if (!this.isBlockDatabase()) {
			// A plain thread not tied to the lifecycle; the runnable and the handler each check
			// getActivity() in case the fragment has been detached by then.
			new Thread(getDataFromDB).start();
		}
		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.event_menu, menu);

		// stream is null until the load finishes; the handler then invalidates the menu when
		// streams exist, so this runs again with them.
		EventDescriptionFragment.showStreamMenu(this, menu, stream);
		super.onCreateOptionsMenu(menu, inflater);
	}

	// Loads the session, its chairs, presentations and streams under the congress read lock, then
	// notifies the UI handler.
	Runnable getDataFromDB = new Runnable() {
		public void run() {
			Context ctx = getActivity();
			// A detached fragment has no activity; then nothing is loaded and no message is sent.
			if (ctx != null) {
				// The lock is per congress name, so this read waits while a writer holds the lock
				// for the same congress.
				ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
				readLock.lock();

				DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());
				// Opened after the read lock is taken and closed before it is released, so every
				// query runs inside the lock.
				SQLiteDatabase db = dbHelper.openDatabase();

				// A session outside the user's conferences cannot be added to My agenda.
				ArrayList<UserConference> userConferences = LocalSettings.readUserConferencesTEMP(ctx,
						currentCongress.getCongressId());
				// The planner check comes first, so a session already in the planner is ADDED even
				// if the rights check would now deny it.
				if (PlannerActivityProvider.checkSessionInPlanner(ctx, sessionId, currentCongress.getCongressId())) {
					eps = EventPlannerState.ADDED;
				} else if (userConferences == null
						|| PlannerActivityProvider.checkRightsToSession(ctx, sessionId, userConferences, db) == -1) {
					eps = EventPlannerState.DENIED;
				} else {
					eps = EventPlannerState.ALLOWED;
				}

				sessionInfo = AgendaActivityProvider.getSessionInfo(ctx, sessionId, db);
				chairs = AgendaActivityProvider.getChairs(ctx, sessionId, db);
				events = AgendaActivityProvider.getEventsOfSession(ctx, sessionId, db);
				stream = AgendaActivityProvider.getStreamsForSession(ctx, sessionId, db);

				// Closed before unlocking, so no database access happens outside the lock.
				dbHelper.closeDatabase();
				readLock.unlock();

				// The message carries no data; the handler reads the fields that were just
				// written.
				Message dbmsg = activityUIHandler.obtainMessage();
				dbmsg.what = DB_PREPARED_HANDLER;
				activityUIHandler.sendMessage(dbmsg);
			}
		}
	};

	View.OnClickListener onEventClick = new View.OnClickListener() {
		public void onClick(View v) {
			// The tag holds the event's Integer id, so toString and parseInt recover the number.
			int eventId = Integer.parseInt(v.getTag().toString());
			FragmentActivity activity = getActivity();
			// Only an activity implementing FragmentSwitcher can open the presentation; otherwise
			// the tap does nothing.
			if (activity instanceof FragmentSwitcher) {
				((FragmentSwitcher) activity).switchFragment(containerId, EventDescriptionFragment.newInstance(eventId), 0, "Child");
			}
		}
	};

	/**
	 * Toggles the planner state. The text and icon change only when the provider reports success.
	 */
	View.OnClickListener addRemFromPlannerClick = new View.OnClickListener() {
		public void onClick(View v) {
			// DENIED falls to default, so the button does nothing for a session the user has no
			// rights to.
			switch (eps) {
			case ALLOWED:
				// The text, icon and state change only after the planner write returns true.
				if (PlannerActivityProvider.addToMyAgendaSessions(currentCongress.getCongressId(), sessionId, getActivity()
						.getApplicationContext())) {
					eps = EventPlannerState.ADDED;

					((Button) v).setText(getString(R.string.session_event_list_view_del_from_planner));
					Drawable del = getResources().getDrawable(R.drawable.del_from_planer);
					((Button) v).setCompoundDrawablesWithIntrinsicBounds(del, null, null, null);

					// "zero" asks through a dialog, "one" adds to the calendar straight away, any
					// other value skips the calendar.
					String addToCal = Preferences.getMyAgendaPrefs(getActivity());
					// The calendar step needs sessionInfo for the times and name; without it, the
					// session is still added to the planner.
					if (sessionInfo != null) {
						if (addToCal.equals(getString(R.string.zero))) {
							// The dialog is handed this fragment, which answers through onAddClick
							// or onDontAddClick.
							AddToCalendarDialogFragment atcdf = AddToCalendarDialogFragment.newInstance(SessionEventListFragment.this);
							atcdf.show(getActivity().getSupportFragmentManager(), "Dialog");
						} else if (addToCal.equals(getString(R.string.one))) {
							onAddClick();
						}
					}
					// Runs whether or not a calendar step happened, so the agenda pane shows the
					// new entry at once.
					refreshMyAgenda();
				}
				break;
			case ADDED:
				if (PlannerActivityProvider.deleteFromMyAgendaSessions(currentCongress.getCongressId(), sessionId, getActivity()
						.getApplicationContext())) {
					eps = EventPlannerState.ALLOWED;

					((Button) v).setText(getString(R.string.session_event_list_view_add_to_planner));
					Drawable add = getResources().getDrawable(R.drawable.add_to_planer);
					((Button) v).setCompoundDrawablesWithIntrinsicBounds(add, null, null, null);
					refreshMyAgenda();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * When the My agenda pane exists in this activity, it is rebuilt from the updated planner.
	 */
	private void refreshMyAgenda() {
		// Searched in the activity's fragment manager; it is null in layouts without that pane,
		// and then nothing is rebuilt.
		Fragment sf = getActivity().getSupportFragmentManager().findFragmentById(R.id.agenda_my_agenda_fragment);
		if (sf != null && getActivity() instanceof FragmentSwitcher) {
			((FragmentSwitcher) getActivity()).switchFragment(R.id.agenda_my_agenda_fragment, new MyAgendaPagerFragment(), 0, null);
		}
	}

	/**
	 * The anonymous handler holds the fragment, and its message can arrive after the fragment is
	 * detached, which the getActivity() check below covers.
	 */
	@SuppressLint("HandlerLeak")
	Handler activityUIHandler = new Handler() {
		public void handleMessage(Message msg) {

			// A message arriving after the fragment has left its activity is dropped.
			if (getActivity() != null) {
				switch (msg.what) {
				case DB_PREPARED_HANDLER:

					// Rebuilds the options menu so that the stream entry appears now that streams
					// are loaded.
					if (stream != null && !stream.isEmpty()) {
						getActivity().supportInvalidateOptionsMenu();
					}
					// With no session row, the content stays empty and only the progress bar is
					// swapped out.
					if (sessionInfo != null) {
						if (sessionInfo.getSessionName() != null) {
							sessionTitle.setText(sessionInfo.getSessionName());
							sessionTitle.setVisibility(View.VISIBLE);
						}

						if (sessionInfo.getLocation() != null) {
							// The label comes from resources, and the location is shown in bold
							// through Html.fromHtml.
							sessionLocation.setText(Html.fromHtml(getString(R.string.my_agenda_location_string) + " <b>"
									+ sessionInfo.getLocation() + "</b>"));
							sessionLocation.setVisibility(View.VISIBLE);
						}

						// With a map region for the place, the map opens with the region's centres
						// marked, as for a stand.
						final ArrayList<String> regions = regionCenters(sessionInfo.getCoordinates());
						// Both a non-blank map image and at least one parsed centre are required;
						// otherwise the map link stays hidden.
						if (!isNullOrBlank(sessionInfo.getImageLocation()) && regions != null) {
							sessionMap.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(getActivity(), MapRegionActivity.class);
									intent.putStringArrayListExtra("regions", regions);
									intent.putExtra("map_path", sessionInfo.getImageLocation());
									// SINGLE_TOP reuses a map activity already on top instead of
									// stacking another one.
									intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
									startActivity(intent);
								}
							});
							sessionMap.setVisibility(View.VISIBLE);
						}

						// "2014-05-12 09:30:00" and "2014-05-12 11:00:00" give "2014-05-12, 09:30 - 11:00".
						if (!isNullOrBlank(sessionInfo.getStartTime()) && !isNullOrBlank(sessionInfo.getEndTime())) {
							String start = sessionInfo.getStartTime();
							String end = sessionInfo.getEndTime();
							// Each time needs at least 16 characters: characters 0-10 hold the
							// date and 11-16 the hours and minutes.
							sessionDate.setText(Html.fromHtml(start.substring(0, 10) + ", <b>" + start.substring(11, 16) + " - "
									+ end.substring(11, 16) + "</b>"));
							sessionDate.setVisibility(View.VISIBLE);
						}

						// Chairs are joined with ", ", each name opening the person through
						// InternalURLSpan.
						if (chairs != null) {
							// Starts with the localized chair label and a space, which appear even
							// when the list is empty.
							SpannableString finalChairs = new SpannableString(getString(R.string.chair) + " ");
							for (int i = 0; i < chairs.size(); i++) {
								PersonModel person = chairs.get(i);
								// trim drops the joining space when either part of the name is
								// empty.
								String nameAndFamilyName = (person.getName() + " " + person.getLastName()).trim();
								SpannableString ss = new SpannableString(nameAndFamilyName);
								ss.setSpan(new InternalURLSpan(person.getId(), (SherlockFragmentActivityMy) getActivity(), nameAndFamilyName),
										0, nameAndFamilyName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								// TextUtils.concat keeps each part's spans; the separator goes
								// before every name except the first.
								finalChairs = new SpannableString(TextUtils.concat(finalChairs, i == 0 ? "" : ", ", ss));
							}
							// The link colour and LinkMovementMethod together make the name spans
							// styled and clickable.
							sessionChairs.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
							sessionChairs.setText(finalChairs);
							sessionChairs.setMovementMethod(LinkMovementMethod.getInstance());
							sessionChairs.setVisibility(View.VISIBLE);
						}

						if (!isNullOrBlank(sessionInfo.getSessionAbstract())) {
							sessionAbstract.setWellFormattedContent(sessionInfo.getSessionAbstract());
							sessionAbstract.setVisibility(View.VISIBLE);
						}
						if (!isNullOrBlank(sessionInfo.getDescription())) {
							sessionDescription.setWellFormattedContent(sessionInfo.getDescription());
							sessionDescription.setVisibility(View.VISIBLE);
						}

						// The stats row is shown only when the session was voted on and stats
						// exist; the rate button only when not yet voted.
						if (Ratings.forSessions) {
							// Ratings.forSessions is a static switch; when it is false, neither
							// the stats nor the button appear.
							RateStatModel rsm = Ratings.getSessionRate(getActivity(), currentCongress.getCongressId(), sessionId);
							// A session that was voted on but has no stats shows neither the stats
							// row nor the rate button.
							if (Ratings.wasVoted(getActivity(), currentCongress.getCongressId(), sessionId, Ratings.SESSION) && rsm != null) {
								rlStatsNov.setText("" + rsm.getNov());
								// Two decimals in the default locale: 4.333 shows as '4.33', or
								// '4,33' where the comma is the decimal mark.
								rlStatsRating.setText(String.format("%1$.2f", rsm.getAvg()));
								rlStatsView.setVisibility(View.VISIBLE);
							} else if (!Ratings.wasVoted(getActivity(), currentCongress.getCongressId(), sessionId, Ratings.SESSION)) {
								rb.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										// Rating needs the network, so offline the button only
										// shows a toast.
										if (!HttpConnector.isOnline(getActivity().getApplicationContext())) {
											Toast.makeText(getActivity().getApplicationContext(),
													getString(R.string.session_event_list_view_offline_mode), Toast.LENGTH_SHORT).show();
										} else {
											RateDialog newFragment = RateDialog.newInstance(sessionId, Ratings.SESSION,
													currentCongress.getCongressId());
											// Shown through the child fragment manager; this
											// fragment implements RateDialogListener to receive
											// the submit.
											newFragment.show(getChildFragmentManager(), "rateDialog");
										}
									}
								});
								rb.setVisibility(View.VISIBLE);
							}
						}

						// Attached in every state; for DENIED, the text and visibility are left as
						// the layout set them.
						sessionAddToMyAgenda.setOnClickListener(addRemFromPlannerClick);
						switch (eps) {
						case ALLOWED:
							sessionAddToMyAgenda.setText(getString(R.string.session_event_list_view_add_to_planner));
							Drawable add = getResources().getDrawable(R.drawable.add_to_planer);
							sessionAddToMyAgenda.setCompoundDrawablesWithIntrinsicBounds(add, null, null, null);
							sessionAddToMyAgenda.setVisibility(View.VISIBLE);
							break;
						case ADDED:
							sessionAddToMyAgenda.setText(getString(R.string.session_event_list_view_del_from_planner));
							Drawable del = getResources().getDrawable(R.drawable.del_from_planer);
							sessionAddToMyAgenda.setCompoundDrawablesWithIntrinsicBounds(del, null, null, null);
							sessionAddToMyAgenda.setVisibility(View.VISIBLE);
							break;
						default:
							break;
						}

						// One row per presentation, "09:30 - 09:45  Title"; the event id is kept in
						// the view tag for onEventClick.
						if (events != null) {
							// The label appears even when the list is empty.
							sessionEventsLabel.setVisibility(View.VISIBLE);
							for (SimpleEventModel event : events) {
								Button button = new Button(getActivity());
								String eventText = event.getTitle();
								if (!isNullOrBlank(event.getStartTime()) && !isNullOrBlank(event.getEndTime())) {
									// Only when both times are non-blank; substring(11, 16) takes
									// HH:mm, so '2014-05-12 09:30:00' gives '09:30'.
									eventText = event.getStartTime().substring(11, 16) + " - " + event.getEndTime().substring(11, 16) + "  "
											+ eventText;
								}
								button.setText(eventText);
								// Stored as an Integer, which onEventClick turns back into the id.
								button.setTag(event.getId());
								button.setOnClickListener(onEventClick);
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
										LinearLayout.LayoutParams.WRAP_CONTENT);
								// A 2-pixel bottom margin separates consecutive rows.
								lp.setMargins(0, 0, 0, 2);
								sessionEventsContainer.addView(button, lp);
							}
						}
					}
					// Runs even when sessionInfo was null, so the loading state always ends.
					prb.setVisibility(ProgressBar.GONE);
					scrv.setVisibility(ScrollView.VISIBLE);
					break;
				}
			}
		}
	};

	private static boolean isNullOrBlank(String s) {
		// Text of only whitespace counts as blank.
		return (s == null || s.trim().equals(""));
	}

	/**
	 * Centres "x,y" of a region: "1;x,y,r;..." circles or "2;x1,y1,x2,y2;..." rectangles. Null
	 * when there are none or the text does not parse.
	 */
	private static ArrayList<String> regionCenters(String coordinates) {
		ArrayList<String> centers = new ArrayList<String>();
		try {
			// '1;10,20,5;30,40,5' gives the centres '10,20' and '30,40'; for '2;0,0,10,20' both
			// corners go to RectType2, which computes the centre.
			String[] parts = coordinates.split(";");
			// Starts at 1 because parts[0] holds the shape type.
			for (int i = 1; i < parts.length; i++) {
				String[] c = parts[i].split(",");
				// For circles, the first two numbers are the centre and the radius is ignored.
				Point center = new Point(Integer.parseInt(c[0].trim()), Integer.parseInt(c[1].trim()));
				if (parts[0].equals("2")) {
					center = new RectType2(center, new Point(Integer.parseInt(c[2].trim()), Integer.parseInt(c[3].trim())))
							.getCenterPoint();
				} else if (!parts[0].equals("1")) {
					return null;
				}
				centers.add(center.x + "," + center.y);
			}
		} catch (Exception e) {
			return null;
		}
		// A type with no points never enters the loop, so the list is empty and null is returned.
		return centers.isEmpty() ? null : centers;
	}

	/**
	 * Called after the add-to-calendar choice; adds the session with its own start and end.
	 */
	public void onAddClick() {
		Long startTimeLong = null;
		Long endTimeLong = null;
		try {
			// If the start parses but the end does not, only the start is set; any unparsed time
			// is passed on as null.
			startTimeLong = formatter.parse(sessionInfo.getStartTime()).getTime();
			endTimeLong = formatter.parse(sessionInfo.getEndTime()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// The session abstract becomes the calendar event's description.
		CalendarPlanner.addCalendarEventByIntent(sessionInfo.getSessionName(), sessionInfo.getSessionAbstract(),
				sessionInfo.getLocation(), startTimeLong, endTimeLong, getActivity());

		// Closes the dialog when the add came from it; after a direct add no dialog is found and
		// nothing more happens.
		onDontAddClick();
	}

	public void onDontAddClick() {
		// Finds the add-to-calendar dialog by the 'Dialog' tag it was shown with; null when none
		// is showing.
		DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("Dialog");
		if (dialogFragment != null) {
			dialogFragment.dismiss();
		}
	}

	@Override
	public void onRateDialogSubmitClick(DialogFragment dialog) {
		// Fetches the stats after the vote; when none come back, the views are not changed and the
		// dialog stays open.
		RateStatModel rsm = Ratings.getSessionRate(getActivity(), currentCongress.getCongressId(), sessionId);
		if (rsm != null) {
			rlStatsNov.setText("" + rsm.getNov());
			rlStatsRating.setText(String.format("%1$.2f", rsm.getAvg()));
			// Hides the rate button so that no further vote can be started from this screen.
			rb.setVisibility(View.GONE);
			rlStatsView.setVisibility(View.VISIBLE);
			if (dialog instanceof RateDialog) {
				((RateDialog) dialog).clicked = false;
			}
			dialog.dismiss();
		}
	}
}
