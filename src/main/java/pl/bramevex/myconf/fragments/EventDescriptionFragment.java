/*
 * Shows the details of one agenda event and lets the user add it to or remove it from the personal
 * planner. onCreate reads the event id from the arguments. onCreateView then starts the
 * getDataFromDB runnable on a new thread, which loads the planner state, event, streams and
 * session data into fields and posts DB_PREPARED_HANDLER to activityUIHandler. On the main thread,
 * the handler fills in the people links, rating widgets, location, times, description and document
 * buttons, and wires the planner button to addRemFromPlannerClick. The calendar dialog calls back
 * onAddClick or onDontAddClick, and the rate dialog calls back onRateDialogSubmitClick. The
 * options menu is rebuilt once streams are known, so that the stream item can appear.
 */
package pl.bramevex.myconf.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.DocumentModel;
import pl.bramevex.myconf.agenda.model.EventModel;
import pl.bramevex.myconf.agenda.model.OtherEventPersons;
import pl.bramevex.myconf.agenda.model.SessionModel;
import pl.bramevex.myconf.agenda.model.Videostream;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Hyperlink;
import pl.bramevex.myconf.common.InternalURLSpan;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.fragments.dialogs.AddToCalendarDialogFragment;
import pl.bramevex.myconf.fragments.dialogs.ChatAccountDialogFragment;
import pl.bramevex.myconf.fragments.dialogs.RateDialog;
import pl.bramevex.myconf.fragments.dialogs.StreamListDialogFragment;
import pl.bramevex.myconf.planner.model.CalendarPlanner;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.ratings.RateStatModel;
import pl.bramevex.myconf.ratings.Ratings;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.stats.AddNewLogTask;
import pl.bramevex.myconf.stream.StreamIntentIntegrator;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Implements RateDialog.RateDialogListener so that the rate dialog opened from the rating button
 * can report a submitted vote through onRateDialogSubmitClick.
 */
public class EventDescriptionFragment extends SherlockFragmentMy implements RateDialog.RateDialogListener {
	/**
	 * Application context captured in onCreate; the planner click listener passes it to the stats
	 * logging tasks.
	 */
	public Context ctx;

	/**
	 * The background runnable writes event, sessionInfo, stream and datesFromSession, and the UI
	 * handler reads them only after receiving DB_PREPARED_HANDLER, so they are null until that
	 * message arrives.
	 */
	EventModel event;
	SessionModel sessionInfo;
	List<Videostream> stream;

	/**
	 * The only message code the runnable sends; the handler ignores any other value.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	public final int RESPONSE_OK = 0;

	/**
	 * Read from the "event_id" argument in onCreate; it keeps the int default of 0 if the argument
	 * is missing.
	 */
	private int eventId;

	/**
	 * ALLOWED means the event is not in the planner and the button adds it; ADDED means it is in
	 * the planner and the button removes it.
	 */
	public enum EventPlannerState {
		ALLOWED, DENIED, ADDED
	};

	/**
	 * Set by the runnable from the planner check before the UI message is posted, then flipped by
	 * addRemFromPlannerClick only after a successful add or remove.
	 */
	public EventPlannerState eps;

	/**
	 * The handler only switches these views to VISIBLE when it has content for them; otherwise
	 * they keep whatever visibility the layout gives them.
	 */
	private RobotoTextView eventDescriptionTitle, eventLocation, eventDescriptionAuthorLabel, eventDescriptionAuthor, eventDescriptionSpeakerLabel,
			eventDescriptionSpeaker, eventDescriptionOther, eventDescriptionOtherLabel, eventDescriptionStartDate, eventDescriptionEndDate;

	private WebViewFormatted eventDescriptionDescription;
	private TextView eventDescriptionDocumentsLabel;
	
	/**
	 * Rating widgets are updated both by the handler and by onRateDialogSubmitClick after a vote.
	 */
	public LinearLayout rlStatsView;
	public TextView rlStatsNov;
	public TextView rlStatsRating;
	public ImageButton rb;
	

	private Button eventAddToMyAgenda;
	private ScrollView scrv;
	private ProgressBar prb;
	private View eventSpeakerSeperator;
	/**
	 * formatter parses full "yyyy-MM-dd HH:mm:ss" times in onAddClick. datesFromSession holds the
	 * session start at index 0 and the end at index 1, and stays null when the event has no
	 * session id.
	 */
	DateFormat formatter;
	String[] datesFromSession;

	/**
	 * Stores the id under "event_id", the key that onCreate looks up.
	 */
	public static EventDescriptionFragment newInstance(int event_id) {

		EventDescriptionFragment fragment = new EventDescriptionFragment();
		Bundle args = new Bundle();
		args.putInt("event_id", event_id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = getActivity().getApplicationContext();
		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Bundle args = getArguments();
		// With no arguments or no "event_id" key, eventId stays 0, and the runnable then queries
		// for that id.
		if (args != null && !args.isEmpty()) {
			if (args.containsKey("event_id")) {
				eventId = args.getInt("event_id");
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("EventDescriptionFragment", "onCreateView");
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);

		View v = inflater.inflate(R.layout.new_event_description, container, false);

		eventDescriptionTitle = (RobotoTextView) v.findViewById(R.id.event_description_title);
		eventLocation = (RobotoTextView) v.findViewById(R.id.event_description_location);
		eventDescriptionAuthorLabel = (RobotoTextView) v.findViewById(R.id.event_description_authors_label);
		eventDescriptionAuthor = (RobotoTextView) v.findViewById(R.id.event_description_authors);
		eventDescriptionSpeakerLabel = (RobotoTextView) v.findViewById(R.id.event_description_speakers_label);
		eventDescriptionSpeaker = (RobotoTextView) v.findViewById(R.id.event_description_speakers);
		eventDescriptionOther = (RobotoTextView) v.findViewById(R.id.event_description_others);
		eventDescriptionOtherLabel = (RobotoTextView) v.findViewById(R.id.event_description_others_label);
		eventDescriptionStartDate = (RobotoTextView) v.findViewById(R.id.event_description_start_date);
		eventDescriptionEndDate = (RobotoTextView) v.findViewById(R.id.event_description_end_date);
		eventDescriptionDescription = (WebViewFormatted) v.findViewById(R.id.event_description_desc);
		eventDescriptionDocumentsLabel = (TextView) v.findViewById(R.id.event_description_documents_label);
		eventAddToMyAgenda = (Button) v.findViewById(R.id.event_description_add_del_planner);

		eventSpeakerSeperator = v.findViewById(R.id.event_description_speakers_separator);
		scrv = (ScrollView) v.findViewById(R.id.event_description_scrollview);
		prb = (ProgressBar) v.findViewById(R.id.event_description_progress_large);
		
		rlStatsView = (LinearLayout)v.findViewById(R.id.event_description_stats_view);
		rlStatsNov = (TextView)v.findViewById(R.id.event_description_stats_nov);
		rlStatsRating = (TextView)v.findViewById(R.id.event_description_stats_rate);
		rb = (ImageButton) v.findViewById(R.id.event_description_rate_button);
		
		AnimationManager.setAnimationOnObject(scrv, 1, 200);
		AnimationManager.setAnimationOnObject(prb, 2, 50);

		// Only this thread leads to the UI message that hides the progress bar and reveals the
		// scroll view, so when isBlockDatabase() returns true, no content is loaded.
		if (!this.isBlockDatabase()) {
			new Thread(getDataFromDB).start();
		}
		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// No item is handled here; the stream and chat items get their own click listeners in
		// onCreateOptionsMenu.
		switch (item.getItemId()) {

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.event_menu, menu);

		// On the first menu build, stream is still null, so the stream item stays hidden until the
		// handler invalidates the menu after loading a non-empty list.
		showStreamMenu(this, menu, stream);

		// The chat item is shown only on Gingerbread or later, and only when the congress's
		// getAndP map has "p_chat" equal to "true", ignoring case.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			AvailableCongresses availableCongresses = currentCongress.getCongressObject();
			if (availableCongresses.getAndP() != null && availableCongresses.getAndP().containsKey("p_chat")
					&& availableCongresses.getAndP().get("p_chat").equalsIgnoreCase("true")) {
				MenuItem chatMenu = menu.findItem(R.id.event_menu_chat);
				chatMenu.setVisible(true);
				chatMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						// Chat needs a connection. Without a stored nickname or app UUID, the
						// account dialog is shown for this event as a "presentation". Otherwise
						// the activity's nickname listener is called directly, and nothing happens
						// if the activity does not implement it.
						if (HttpConnector.isOnline(getActivity().getApplicationContext())) {
							SharedPreferences prefs = LocalSettings.getChatConfig(getActivity().getApplicationContext());
							String nickname = LocalSettings.getChatUserNickname(prefs);
							String chatuuid = LocalSettings.getAppUUID(prefs);
							if (nickname == null || chatuuid == null) {
								FragmentManager fm = getFragmentManager();
								ChatAccountDialogFragment editChatNicknameDialogFragment = ChatAccountDialogFragment.newInstance(
										currentCongress.getCongressId(), "presentation", eventId);

								editChatNicknameDialogFragment.show(fm, "fragment_chat_nickname");
							} else {
								FragmentActivity parentActivity = getActivity();
								if (parentActivity != null
										&& parentActivity instanceof ChatAccountDialogFragment.EditChatNicknameDialogListener) {
									((ChatAccountDialogFragment.EditChatNicknameDialogListener) parentActivity).onFinishEditNickname(
											nickname, currentCongress.getCongressId(), "presentation", eventId);
								}
							}

						} else {
							Toast.makeText(getActivity().getApplicationContext(), R.string.chat_requires_internet_connection,
									Toast.LENGTH_LONG).show();
						}

						// Returns true so the click counts as handled whichever branch ran.
						return true;
					}
				});

			}

		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	// Loads the event, its streams and session data under the congress read lock, then notifies the UI handler.
	Runnable getDataFromDB = new Runnable() {
		// When the fragment is no longer attached, the runnable returns without posting a message,
		// so the UI is never filled.
		public void run() {
			Context ctx = getActivity();
			if (ctx != null) {
				// The read lock is keyed by congress name and held across every query, then
				// released after the message is posted and the database closed.
				ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
				readLock.lock();

				DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());
				SQLiteDatabase db = dbHelper.openDatabase();
				// Planner membership is decided before the event is loaded, so eps is set even
				// when getEventInfo2 returns null.
				if (PlannerActivityProvider.checkEventInPlanner(ctx, eventId, currentCongress.getCongressId())) {
					eps = EventPlannerState.ADDED;
				} else {
					eps = EventPlannerState.ALLOWED;
				}

				event = AgendaActivityProvider.getEventInfo2(ctx, eventId, db);

				stream = AgendaActivityProvider.getStreams(ctx, eventId, db);
				// The UI message is posted after this branch, so when the handler runs,
				// datesFromSession and sessionInfo have already been queried when the event has a
				// session.
				if (event != null && event.getSessionId() != null) {
					// The session id is stored as a string and parsed to an int for both the date
					// query and the session info query.
					datesFromSession = PlannerActivityProvider.getSessionStartEndDate(ctx,
							Integer.parseInt(event.getSessionId()), db);
					sessionInfo = AgendaActivityProvider.getSessionInfo(ctx, Integer.parseInt(event.getSessionId()), db);

				}
				// The handler only reads the loaded fields, not the database, so posting before
				// closeDatabase is enough.
				Message dbmsg = activityUIHandler.obtainMessage();
				dbmsg.what = DB_PREPARED_HANDLER;
				activityUIHandler.sendMessage(dbmsg);
				dbHelper.closeDatabase();
				readLock.unlock();
			}
		}
	};

	/**
	 * Each document button carries its link as its tag, set in the handler, and this listener
	 * opens that link in a browser.
	 */
	View.OnClickListener onClickMaterialDownload = new View.OnClickListener() {
		public void onClick(View v) {
			HttpConnector.openLinkInBrowser(getActivity(), v.getTag().toString());
		}
	};

	View.OnClickListener addRemFromPlannerClick = new View.OnClickListener() {
		public void onClick(View v) {
			// eps is never null here, because this listener is attached only in the handler, after
			// the runnable has set it.
			switch (eps) {
			case ALLOWED:
				// Nothing changes if the provider reports that the add failed.
				if (addToPlanner()) {
					// A stats log is sent only when the congress's "stats" option equals "on". It
					// uses type "eve" with action 1 for add (action 2 for remove below). Any
					// exception from logging is caught so the planner update still proceeds.
					try {
						AvailableCongresses availableCongresses = currentCongress.getCongressObject();
						if (availableCongresses.getAndP() != null && availableCongresses.getAndP().containsKey("stats")
								&& availableCongresses.getAndP().get("stats").equals("on")) {
							new AddNewLogTask(ctx).execute(availableCongresses.getName(), AddNewLogTask.prepareLog(
									availableCongresses.getId(), eventId, "eve", 1,
									LocalSettings.getStatsUUID(ctx, availableCongresses.getName())));
						}
					} catch (Exception e) {

					}

					// The state flips before the button text and icon change, so the next click
					// goes to the ADDED branch.
					eps = EventPlannerState.ADDED;

					((Button) v).setText(getString(R.string.session_event_list_view_del_from_planner));
					Drawable del = getResources().getDrawable(R.drawable.del_from_planer);
					((Button) v).setCompoundDrawablesWithIntrinsicBounds(del, null, null, null);

					// The preference chooses the calendar step: the value of R.string.zero asks
					// through a dialog, the value of R.string.one adds directly through
					// onAddClick, and any other value skips the calendar.
					String addToCal = Preferences.getMyAgendaPrefs(getActivity());

					String eventStartTime = event.getStartTime();
					String eventEndTime = event.getEndTime();
					// The calendar step and the agenda refresh below run only when session dates
					// were loaded, so an event without a session gets neither.
					if (datesFromSession != null) {
						if (eventStartTime == null && eventEndTime == null) {
							eventStartTime = datesFromSession[0];
							eventEndTime = datesFromSession[1];
						} else if (eventStartTime == null && eventEndTime != null) {
							eventStartTime = datesFromSession[0];
						} else if (eventStartTime != null && eventEndTime == null) {
							eventEndTime = datesFromSession[1];
						}
						if (addToCal.equals(getString(R.string.zero))) {
							// The dialog is shown under the tag "Dialog", which onAddClick and
							// onDontAddClick look up to dismiss it.
							AddToCalendarDialogFragment atcdf = AddToCalendarDialogFragment.newInstance(EventDescriptionFragment.this);
							atcdf.show(getActivity().getSupportFragmentManager(), "Dialog");
						} else if (addToCal.equals(getString(R.string.one))) {
							onAddClick();

						}
						// When the my-agenda pane is present and the activity can switch
						// fragments, the pane is replaced with a fresh MyAgendaPagerFragment so it
						// reflects the changed planner.
						Fragment sf = getActivity().getSupportFragmentManager().findFragmentById(R.id.agenda_my_agenda_fragment);
						if (sf != null && getActivity() instanceof FragmentSwitcher) {
							((FragmentSwitcher) getActivity())
									.switchFragment(R.id.agenda_my_agenda_fragment, new MyAgendaPagerFragment(), 0, null);
						}
					}
				}
				break;
			case ADDED:
				// Removal logs action 2 with the same "stats" check; the state and button flip
				// only if the provider reports success.
				if (remFromPlanner()) {
					AvailableCongresses availableCongresses = currentCongress.getCongressObject();
					if (availableCongresses.getAndP() != null && availableCongresses.getAndP().containsKey("stats")
							&& availableCongresses.getAndP().get("stats").equals("on")) {
						new AddNewLogTask(ctx).execute(availableCongresses.getName(), AddNewLogTask.prepareLog(
								availableCongresses.getId(), eventId, "eve", 2,
								LocalSettings.getStatsUUID(ctx, availableCongresses.getName())));
					}

					eps = EventPlannerState.ALLOWED;

					((Button) v).setText(getString(R.string.session_event_list_view_add_to_planner));
					Drawable add = getResources().getDrawable(R.drawable.add_to_planer);
					((Button) v).setCompoundDrawablesWithIntrinsicBounds(add, null, null, null);
				}
				// This agenda refresh is outside the success check, so it runs whether or not the
				// removal succeeded, and it does not depend on session dates.
				Fragment sf = getActivity().getSupportFragmentManager().findFragmentById(R.id.agenda_my_agenda_fragment);
				if (sf != null && getActivity() instanceof FragmentSwitcher) {
					((FragmentSwitcher) getActivity()).switchFragment(R.id.agenda_my_agenda_fragment, new MyAgendaPagerFragment(), 0,
							null);
				}
				break;
			}
		}
	};

	/**
	 * Returns the provider's result unchanged; the click listener relies on it to decide whether
	 * to flip eps.
	 */
	public boolean addToPlanner() {
		boolean added = PlannerActivityProvider.addToMyAgendaPresentations(currentCongress.getCongressId(), eventId, getActivity()
				.getApplicationContext());
		return added;
	}

	public boolean remFromPlanner() {
		boolean removed = PlannerActivityProvider.deleteFromMyAgendaPresentations(currentCongress.getCongressId(), eventId, getActivity()
				.getApplicationContext());
		return removed;
	}

	/**
	 * Created while the fragment is constructed, normally on the main thread, so handleMessage can
	 * touch views that the background thread must not touch.
	 */
	@SuppressLint("HandlerLeak")
	Handler activityUIHandler = new Handler() {
		public void handleMessage(Message msg) {

			// Messages that arrive after the fragment is detached are ignored.
			if (getActivity() != null) {
				switch (msg.what) {
				case DB_PREPARED_HANDLER:

					// Rebuilds the menu so that showStreamMenu now sees the loaded streams.
					if (stream != null && !stream.isEmpty()) {
						getActivity().supportInvalidateOptionsMenu();
					}
					if (event != null) {
						if (event.getTitle() != null) {
							eventDescriptionTitle.setText(event.getTitle());
							eventDescriptionTitle.setVisibility(View.VISIBLE);
						}

						// People are grouped by role description in a HashMap. If two groups share
						// the same description, the later list replaces the earlier one. The
						// display order of roles follows the map's iteration order, not the order
						// of the source list.
						HashMap<String, List<Hyperlink>> othersRoleAndPeople = null;

						if (event.getEventOtherPersons() != null) {
							othersRoleAndPeople = new HashMap<String, List<Hyperlink>>();
							for (int i = 0; i < event.getEventOtherPersons().size(); i++) {
								OtherEventPersons other = event.getEventOtherPersons().get(i);
								List<Hyperlink> links = new ArrayList<Hyperlink>();
								for (PersonModel ep : other.getEventPersons()) {
									// Name and last name are joined with a space and then trimmed,
									// so a person with both parts blank becomes an empty string
									// and is dropped by the length check below.
									String nameAndFamilyName = ep.getName() + " " + ep.getLastName();
									Hyperlink spec = new Hyperlink();
									spec.textSpan = nameAndFamilyName.trim();
									// The span links to the person by id. The host activity must
									// be a SherlockFragmentActivityMy, or the cast fails.
									spec.span = new InternalURLSpan(ep.getId(), (SherlockFragmentActivityMy) getActivity(), spec.textSpan.toString());
									spec.start = 0;
									spec.end = spec.textSpan.length();

									SpannableString ss = new SpannableString(spec.textSpan); // now
																								// link
																								// setting
									ss.setSpan(spec.span, spec.start, spec.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									if (spec.textSpan.length() > 0) {
										links.add(spec);
									}

								}
								othersRoleAndPeople.put(other.getPersonroleDescription(), links);

							}
						}

						// Each role adds its description, a newline, the names joined by ", " and
						// another newline. For example, role "Chair" with people A and B gives
						// "Chair\nA, B\n".
						SpannableString finalOthers = new SpannableString("");
						if (othersRoleAndPeople != null) {
							for (String k : othersRoleAndPeople.keySet()) {
								// TextUtils.concat keeps spans, so the person links survive each
								// rebuild of the string.
								SpannableString finalOthers1 = new SpannableString(TextUtils.concat(finalOthers, k + "\n"));

								SpannableString oneRow = new SpannableString("");
								for (int i = 0; i < othersRoleAndPeople.get(k).size(); i++) {
									Hyperlink h = othersRoleAndPeople.get(k).get(i);
									SpannableString ss = new SpannableString(h.textSpan); // now
																							// link
																							// setting
									ss.setSpan(h.span, h.start, h.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									// The first name starts the row and later names are appended
									// after ", ". A role with no valid names gives an empty row,
									// producing "Role\n\n".
									if (i == 0) {
										oneRow = new SpannableString(ss);
									} else {

										oneRow = new SpannableString(TextUtils.concat(oneRow, ", ", ss));
									}
								}

								finalOthers = new SpannableString(TextUtils.concat(finalOthers1, oneRow, "\n"));
							}
							eventDescriptionOther.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
							eventDescriptionOther.setText(finalOthers);

							// LinkMovementMethod is what makes the InternalURLSpan links respond
							// to taps.
							eventDescriptionOther.setMovementMethod(LinkMovementMethod.getInstance());
							eventDescriptionOtherLabel.setVisibility(View.VISIBLE);
							eventDescriptionOther.setVisibility(View.VISIBLE);
						}


						// Rating widgets appear only when paper ratings are on. After a vote with
						// stats available, the count and average are shown. With no vote yet, the
						// rate button is shown instead. After a vote with no stats, neither is
						// shown.
						if(Ratings.forPapers) {
							RateStatModel rsm = Ratings.getPaperRate(getActivity(), currentCongress.getCongressId(), eventId);
							if(Ratings.wasVoted(getActivity(), currentCongress.getCongressId(), eventId, Ratings.PAPER) && rsm != null) {
								rlStatsNov.setText(""+rsm.getNov());
								// Formats the average to two decimals in the default locale; for
								// example, 4.333 becomes "4.33".
								rlStatsRating.setText(String.format("%1$.2f", rsm.getAvg()));
								rlStatsView.setVisibility(View.VISIBLE);
							} else if(!Ratings.wasVoted(getActivity(), currentCongress.getCongressId(), eventId, Ratings.PAPER)){
								// The rate dialog opens only when online and is hosted by the
								// child fragment manager; its result comes back through
								// onRateDialogSubmitClick.
								rb.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										if (!HttpConnector.isOnline(getActivity().getApplicationContext())) {
											Toast.makeText(getActivity().getApplicationContext(),
													getString(R.string.session_event_list_view_offline_mode),
													Toast.LENGTH_SHORT).show();
										} else {
											RateDialog newFragment = RateDialog.newInstance(eventId,Ratings.PAPER,currentCongress.getCongressId());
										    newFragment.show(getChildFragmentManager(), "rateDialog");
										}
									}
								});
								rb.setVisibility(View.VISIBLE);
							}
						}

						// Location comes from the session, not the event, and is shown in bold
						// after the localized label.
						if (sessionInfo != null && sessionInfo.getLocation() != null) {
							eventLocation.setText(Html.fromHtml(getString(R.string.my_agenda_location_string) + " <b>"
									+ sessionInfo.getLocation() + "</b>"));
							eventLocation.setVisibility(View.VISIBLE);
						}

						// The planner button is shown for every loaded event, and its listener is
						// attached here, after eps has been set.
						eventAddToMyAgenda.setVisibility(View.VISIBLE);

						eventAddToMyAgenda.setOnClickListener(addRemFromPlannerClick);
						// eps can only be ALLOWED or ADDED at this point, since the runnable
						// assigns one of those two before posting.
						switch (eps) {
						case ALLOWED:
							eventAddToMyAgenda.setText(getString(R.string.session_event_list_view_add_to_planner));
							Drawable add = getResources().getDrawable(R.drawable.add_to_planer);
							eventAddToMyAgenda.setCompoundDrawablesWithIntrinsicBounds(add, null, null, null);

							break;
						case ADDED:
							eventAddToMyAgenda.setText(getString(R.string.session_event_list_view_del_from_planner));
							Drawable del = getResources().getDrawable(R.drawable.del_from_planer);
							eventAddToMyAgenda.setCompoundDrawablesWithIntrinsicBounds(del, null, null, null);
							break;
						}
						eventAddToMyAgenda.setVisibility(View.VISIBLE);

						// Speakers are built the same way as the other roles but kept in list
						// order and joined by ", ". Blank names are removed by the trimmed length
						// test.
						ArrayList<Hyperlink> spannableSpeakers = null;
						if (event.getEventSpeakers() != null) {
							spannableSpeakers = new ArrayList<Hyperlink>();
							for (PersonModel person : event.getEventSpeakers()) {
								String nameAndFamilyName = person.getName() + " " + person.getLastName();
								if (nameAndFamilyName != null && nameAndFamilyName.length() != 0) {
									Hyperlink spec = new Hyperlink();
									spec.textSpan = nameAndFamilyName.trim();
									spec.span = new InternalURLSpan(person.getId(), (SherlockFragmentActivityMy) getActivity(), spec.textSpan.toString());
									spec.start = 0;
									spec.end = spec.textSpan.length();

									SpannableString ss = new SpannableString(spec.textSpan); // now
																								// link
																								// setting
									ss.setSpan(spec.span, spec.start, spec.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									if (spec.textSpan.length() > 0) {
										spannableSpeakers.add(spec);
									}
								}
							}
						}

						// A non-null but empty speaker list leaves this null, so the label and
						// separator still appear with empty text.
						SpannableString finalSpannableSpeakers = null;
						if (spannableSpeakers != null) {
							for (Hyperlink h : spannableSpeakers) {

								SpannableString ss = new SpannableString(h.textSpan); // now
																						// link
																						// setting
								ss.setSpan(h.span, h.start, h.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								if (finalSpannableSpeakers == null) {
									finalSpannableSpeakers = new SpannableString(ss);
								} else {

									finalSpannableSpeakers = new SpannableString(TextUtils.concat(finalSpannableSpeakers, ", ", ss));
								}
							}
							eventDescriptionSpeaker.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
							eventDescriptionSpeaker.setText(finalSpannableSpeakers);
							eventDescriptionSpeaker.setMovementMethod(LinkMovementMethod.getInstance());
							eventSpeakerSeperator.setVisibility(View.VISIBLE);
							eventDescriptionSpeakerLabel.setVisibility(View.VISIBLE);
							eventDescriptionSpeaker.setVisibility(View.VISIBLE);
						}

						// Authors follow the speaker logic exactly, except that there is no
						// separator view to show.
						ArrayList<Hyperlink> spannableAuthors = null;
						if (event.getEventAuthors() != null) {
							spannableAuthors = new ArrayList<Hyperlink>();
							for (PersonModel person : event.getEventAuthors()) {
								String nameAndFamilyName = person.getName() + " " + person.getLastName();
								if (nameAndFamilyName != null && nameAndFamilyName.length() != 0) {
									Hyperlink spec = new Hyperlink();
									spec.textSpan = nameAndFamilyName.trim();
									spec.span = new InternalURLSpan(person.getId(), (SherlockFragmentActivityMy) getActivity(), spec.textSpan.toString());
									spec.start = 0;
									spec.end = spec.textSpan.length();

									SpannableString ss = new SpannableString(spec.textSpan);
									ss.setSpan(spec.span, spec.start, spec.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									if (spec.textSpan.length() > 0) {
										spannableAuthors.add(spec);
									}
								}
							}
						}

						SpannableString finalSpannableAuthors = null;
						if (spannableAuthors != null) {
							for (Hyperlink h : spannableAuthors) {
								SpannableString ss = new SpannableString(h.textSpan);
								ss.setSpan(h.span, h.start, h.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								if (finalSpannableAuthors == null) {
									finalSpannableAuthors = new SpannableString(ss);
								} else {

									finalSpannableAuthors = new SpannableString(TextUtils.concat(finalSpannableAuthors, ", ", ss));
								}
							}
							eventDescriptionAuthor.setLinkTextColor(getResources().getColor(R.color.new_holo_background));
							eventDescriptionAuthor.setText(finalSpannableAuthors);
							eventDescriptionAuthor.setMovementMethod(LinkMovementMethod.getInstance());
							eventDescriptionAuthorLabel.setVisibility(View.VISIBLE);
							eventDescriptionAuthor.setVisibility(View.VISIBLE);
						}

						// With both event times present, they are shown in orange. If either is
						// blank and session info exists, the session's start and end are used in
						// plain bold. If either is blank and there is no session, nothing is
						// shown.
						if ((isNullOrBlank(event.getStartTime()) || isNullOrBlank(event.getEndTime())) && sessionInfo == null) {
							// Without session info no times are shown.
						} else if (isNullOrBlank(event.getStartTime()) || isNullOrBlank(event.getEndTime())) {
							String startDateTime = sessionInfo.getStartTime();
							// The text before the last space is the date part. The time part keeps
							// its leading space and loses its final character, and cutting at the
							// last ':' leaves hours and minutes. For example, " 14:05:00" becomes
							// " 14:05:0" and then " 14:05".
							String startDate = startDateTime.substring(0, startDateTime.lastIndexOf(' '));
							String startTime = startDateTime.substring(startDateTime.lastIndexOf(' '), startDateTime.length() - 1);
							// convertToNicerDate turns the date part into a weekday, short month
							// and day in the default locale.
							eventDescriptionStartDate.setText(Html.fromHtml(convertToNicerDate(startDate) + ", <b>"
									+ startTime.substring(0, startTime.lastIndexOf(":")) + "</b> -"));
							eventDescriptionStartDate.setVisibility(View.VISIBLE);

							String endDate = sessionInfo.getEndTime();
							// Only the end time is shown, without its date, using the same
							// substring steps as the start time.
							String endTime = endDate.substring(endDate.lastIndexOf(' '), endDate.length() - 1);
							eventDescriptionEndDate.setText(Html.fromHtml("<b>" + endTime.substring(0, endTime.lastIndexOf(":"))
									+ "</b>"));
							eventDescriptionEndDate.setVisibility(View.VISIBLE);
						} else {

							String startDateTime = event.getStartTime();
							String startDate = startDateTime.substring(0, startDateTime.lastIndexOf(' '));
							String startTime = startDateTime.substring(startDateTime.lastIndexOf(' '), startDateTime.length() - 1);
							eventDescriptionStartDate.setText(Html.fromHtml(convertToNicerDate(startDate)
									+ ", <b><font color=\"orange\">" + startTime.substring(0, startTime.lastIndexOf(":"))
									+ "</font></b> -"));
							eventDescriptionStartDate.setVisibility(View.VISIBLE);

							String endDate = event.getEndTime();
							String endTime = endDate.substring(endDate.lastIndexOf(' '), endDate.length() - 1);
							eventDescriptionEndDate.setText(Html.fromHtml("<b><font color=\"orange\">"
									+ endTime.substring(0, endTime.lastIndexOf(":")) + "</font></b>"));
							eventDescriptionEndDate.setVisibility(View.VISIBLE);
						}

						String description = event.getDescription();

						// Blank or missing descriptions leave the description view in its layout
						// state.
						if (!isNullOrBlank(description)) {
							eventDescriptionDescription.setWellFormattedContent(description);
							eventDescriptionDescription.setVisibility(View.VISIBLE);
						}

						// One text button is created per document and appended to the links
						// container. The container is looked up through the activity's view
						// hierarchy, so it must already be attached there.
						if (event.getEventDocumentLinks() != null) {
							eventDescriptionDocumentsLabel.setVisibility(View.VISIBLE);
							for (DocumentModel document : event.getEventDocumentLinks()) {
								RobotoLightTextView button = new RobotoLightTextView(getActivity());
								button.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
										LinearLayout.LayoutParams.FILL_PARENT));
								// Blank names fall back to the generic download label; otherwise
								// the trimmed name is shown in upper case.
								String documentName = document.getName() != null ? document.getName().trim() : null;
								if (isNullOrBlank(document.getName())) {
									button.setText(getResources().getString(R.string.event_description_download_materials));
								} else {
									button.setText(documentName.toUpperCase());
								}
								button.setBackgroundColor(getResources().getColor(android.R.color.transparent));
								button.setTag(document.getLink());

								button.setTextColor(getResources().getColor(R.color.tab_bg_blue_active));
								button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
										.getDimension(R.dimen.presentation_doc_font));

								button.setPadding(3, 5, 5, 5);
								button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
								button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.av_download, 0, 0, 0);

								button.setOnClickListener(onClickMaterialDownload);

								LinearLayout ll = (LinearLayout) getActivity().findViewById(R.id.event_description_links_container);
								ll.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
								// -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The margins and the
								// padding above are raw pixels, not dp.
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);

								lp.setMargins(10, 2, 0, 0);
								ll.addView(button, lp);
							}
						}
					}
					// The progress bar is swapped for the content even when the event failed to
					// load, leaving only the views the layout shows by default.
					prb.setVisibility(ProgressBar.GONE);
					scrv.setVisibility(ScrollView.VISIBLE);
					break;

				}
			}
		}
	};

	private static boolean isNullOrBlank(String s) {
		// Treats whitespace-only strings the same as null.
		return (s == null || s.trim().equals(""));
	}

	/** Shows the stream item of event_menu when there are streams; SessionEventListFragment shares it. */
	static void showStreamMenu(final Fragment fragment, Menu menu, final List<Videostream> stream) {
		// The stream item needs Gingerbread or later and at least one stream. This helper is
		// static so another fragment can pass in its own menu and stream list.
		if (stream != null && !stream.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			MenuItem streamMenu = menu.findItem(R.id.event_menu_stream);
			streamMenu.setVisible(true);
			streamMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {

					// The list is known to be non-empty, so fewer than two means exactly one
					// stream, which is started directly. With more, a dialog lists every URI.
					if (stream.size() < 2) {
						StreamIntentIntegrator ii = new StreamIntentIntegrator(fragment.getActivity(), stream.get(0).getUri());
						ii.initiateStream();

					} else {
						ArrayList<String> streamUris = new ArrayList<String>();
						for (Videostream vs : stream) {
							streamUris.add(vs.getUri());
						}
						DialogFragment newSherlockDialogFragment = StreamListDialogFragment.newInstance(streamUris);
						newSherlockDialogFragment.show(fragment.getChildFragmentManager(), "dialog");
					}

					return true;
				}
			});

		}
	}

	/**
	 * Parses only the "yyyy-MM-dd" date part and reformats it as a short weekday, month and day,
	 * both in the default locale.
	 */
	public String convertToNicerDate(String mysqlDate) {
		Date parsed = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			parsed = sdf.parse(mysqlDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat sdf1 = new SimpleDateFormat("EEE, MMM d");

		return sdf1.format(parsed);
	}

	public EventDescriptionFragment getMySelf() {
		return this;
	}

	/**
	 * Reached from the calendar dialog or directly when the preference says to always add. Missing
	 * event times are filled from the session dates. Nothing is added when the event has no
	 * session dates. In every case, the dialog tagged "Dialog" is dismissed if present.
	 */
	public void onAddClick() {
		String eventStartTime = event.getStartTime();
		String eventEndTime = event.getEndTime();
		if (datesFromSession != null) {
			if (eventStartTime == null && eventEndTime == null) {
				eventStartTime = datesFromSession[0];
				eventEndTime = datesFromSession[1];
			} else if (eventStartTime == null && eventEndTime != null) {
				eventStartTime = datesFromSession[0];
			} else if (eventStartTime != null && eventEndTime == null) {
				eventEndTime = datesFromSession[1];
			}
			Long startTimeLong = null;
			Long endTimeLong = null;
			try {
				// If start fails to parse, both values stay null. If only end fails, end alone
				// stays null. Either way the values are passed on after the stack trace is
				// printed.
				startTimeLong = formatter.parse(eventStartTime).getTime();
				endTimeLong = formatter.parse(eventEndTime).getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			CalendarPlanner.addCalendarEventByIntent2(event.getTitle(), event.getDescription(), startTimeLong, endTimeLong, getActivity());
		}

		DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("Dialog");
		if (dialogFragment != null) {
			dialogFragment.dismiss();
		}

	}

	/**
	 * Only closes the calendar dialog; the planner change made before it was shown stays in place.
	 */
	public void onDontAddClick() {
		DialogFragment dialogFragment = (DialogFragment) getFragmentManager().findFragmentByTag("Dialog");
		if (dialogFragment != null) {
			dialogFragment.dismiss();
		}
	}


	@Override
	public void onRateDialogSubmitClick(DialogFragment dialog) {
		RateStatModel rsm = Ratings.getPaperRate(getActivity(), currentCongress.getCongressId(), eventId);
		if(rsm != null) {
			rlStatsNov.setText(""+rsm.getNov());
			rlStatsRating.setText(String.format("%1$.2f", rsm.getAvg()));
			rb.setVisibility(View.GONE);
			rlStatsView.setVisibility(View.VISIBLE);
			if(dialog instanceof RateDialog) {
				RateDialog rd = (RateDialog)dialog;
				rd.clicked = false;
			}
			dialog.dismiss();
		} 
	}
}
