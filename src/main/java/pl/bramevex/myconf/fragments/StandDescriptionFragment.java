/*
 * Shows one exhibition stand's details and lets the user cast a single vote for it. onCreateView
 * starts a thread that runs getDataFromDB. That runnable reads the stand and its voting state
 * under a per-congress read lock, then posts DB_PREPARED_HANDLER to activityUIHandler. The handler
 * fills the views, draws the map thumbnail with putPointer, and wires the rating bar. A user
 * rating opens a QuestionDialog, first asking for account setup when the congress has the b2match
 * option. A BROADCATS_ACTION_VOTE broadcast caught by MyListener then runs VoteTask, which sends
 * the encoded vote and, on an "ok" reply, stores it locally and locks the bar. The fields stand,
 * voteState, votingDisabled and centerPoints are written on the loader thread or in callbacks and
 * read on the UI thread.
 */
package pl.bramevex.myconf.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.MapRegionActivity;
import pl.bramevex.myconf.activities.QuestionDialog;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.common.ui.WebViewFormatted;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.stand.model.StandActivityProvider;
import pl.bramevex.myconf.stand.model.StandDescriptionModel;
import pl.bramevex.myconf.stand.model.coordinates.CircType1;
import pl.bramevex.myconf.stand.model.coordinates.CoordContainer;
import pl.bramevex.myconf.stand.model.coordinates.RectType2;
import android.util.Base64;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class StandDescriptionFragment extends SherlockFragmentMy {

	private ImageView standsDescriptionLogo;

	private ImageView standsDescriptionMap;

	private RelativeLayout standsDescriptionNameCont;

	private RatingBar standsDescriptionVote;

	private RobotoTextView standsDescriptionName;

	private WebViewFormatted standsDescriptionDescription;

	private TextView standsDescriptionAdditionInfo;

	private TextView standsDescriptionStandPersonsLabel;

	private TextView standsDescriptionStandPersons;

	private TextView standsDescriptionContactPersonsLabel;

	private TextView standsDescriptionContactPerson;

	private TextView standsDescriptionMapInfo;

	private ScrollView scrv;

	private ProgressBar prb;
	
	/**
	 * Filled by getDataFromDB on the loader thread and read by the handler and the map click
	 * listener; null until loading finishes or if the provider finds nothing.
	 */
	StandDescriptionModel stand;

	private int standId;

	/**
	 * Action the MyListener receiver is registered for; the same string is handed to
	 * QuestionDialog as its broadcast_intent extra.
	 */
	public static final String BROADCATS_ACTION_VOTE = "pl.bramevex.myconf.standvote";

	private MyListener listener = null;

	/**
	 * Guards against registering the receiver twice and unregistering it when it was never
	 * registered.
	 */
	private Boolean MyListenerIsRegistered = false;

	/**
	 * Stays null unless the arguments carry exhibition_id; while null, getDataFromDB never enables
	 * voting.
	 */
	private Integer exhibitionId = null;

	public enum VoteState {
		VOTED_THIS, VOTED_OTHER, NON_VOTED
	}

	VoteState voteState = VoteState.NON_VOTED;

	/**
	 * Starts true and becomes false only when an exhibition id is set and the provider reports
	 * voting enabled for it.
	 */
	boolean votingDisabled = true;

	/**
	 * Stand centres in original map pixels, set by putPointer; the map click opens the region view
	 * only once this is non-null.
	 */
	ArrayList<Point> centerPoints = null;

	private final int DB_PREPARED_HANDLER = 1;

	/**
	 * Runs on a plain thread. If the fragment is detached, nothing is loaded and no message is
	 * sent, so the progress bar stays visible.
	 */
	Runnable getDataFromDB = new Runnable() {

		@Override
		public void run() {

			Context ctx = getActivity();
			if (ctx != null) {
				Context appctx = ctx.getApplicationContext();

				// The read lock is keyed by congress name and is held while the database is open,
				// so readers share access with other users of the same lock.
				ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(
						currentCongress.getCongressObject().getName()).readLock();
				readLock.lock();
				DataBaseHelper dbHelper = DataBaseHelper.getInstance(appctx, currentCongress
						.getCongressObject().getName());
				SQLiteDatabase db = dbHelper.openDatabase();

				stand = StandActivityProvider.getStandDescription(standId, appctx, db);

				if (exhibitionId != null) {
					if (StandActivityProvider.isVotingEnabled(exhibitionId, appctx, db)) {
						votingDisabled = false;
						// checkIfVoted gives the stand id stored for this exhibition, or null.
						// Example: the stored id is 7 and standId is 7, so the state is
						// VOTED_THIS; if standId is 9, it is VOTED_OTHER; if null, it stays
						// NON_VOTED.
						Integer voted = LocalSettings.checkIfVoted(appctx,
								currentCongress.getCongressId(), exhibitionId);
						if (voted != null) {
							if (voted == standId) {
								voteState = VoteState.VOTED_THIS;
							} else {
								voteState = VoteState.VOTED_OTHER;
							}
						}
					}
				}

				// The database is closed and the lock released before the UI is notified, so the
				// handler never touches the database.
				dbHelper.closeDatabase();
				readLock.unlock();
				Message dbmsg = activityUIHandler.obtainMessage();
				dbmsg.what = DB_PREPARED_HANDLER;
				activityUIHandler.sendMessage(dbmsg);
			}
		}
	};

	/**
	 * Runs on the thread that created the fragment, normally the UI thread, so every view update
	 * here is done on that thread.
	 */
	Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DB_PREPARED_HANDLER: {

				// If the stand is missing or the fragment is detached, only the progress bar and
				// scroll view are swapped below.
				if (stand != null && getActivity() != null) {
					if (votingDisabled == false) {
						switch (voteState) {
						// Already voted here: the bar shows one star and becomes read-only.
						case VOTED_THIS:
							standsDescriptionVote.setRating(1);
							standsDescriptionVote.setIsIndicator(true);
							standsDescriptionVote.setEnabled(false);
							break;
						// Voted for another stand in this exhibition: the bar shows zero stars and
						// is locked.
						case VOTED_OTHER:
							standsDescriptionVote.setRating(0);
							standsDescriptionVote.setIsIndicator(true);
							standsDescriptionVote.setEnabled(false);
							break;
						case NON_VOTED:

							standsDescriptionVote
									.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

										@Override
										public void onRatingChanged(RatingBar ratingBar,
												float rating, boolean fromUser) {
											// Only taps count; setRating calls made in code,
											// including the resets to 0 below, fire this listener
											// with fromUser false and are ignored.
											if (fromUser) {
												Context ctx = getActivity();
												if (ctx != null) {
													AvailableCongresses availableCongresses = currentCongress
															.getCongressObject();
													// The b2match path is taken only when the congress
													// map has the key "b2match" with the exact value
													// "true".
													if (availableCongresses.getAndP() != null
															&& availableCongresses.getAndP()
																	.containsKey("b2match")
															&& availableCongresses.getAndP()
																	.get("b2match").equals("true")) {
														if (!LocalSettings.isB2MatchIdConfigured(
																ctx, availableCongresses.getName())) {
															// The rating is reset so the tap leaves no star
															// while the account dialog is open. The toast is
															// posted 1500 ms later so it shows above the dialog
															// just started.
															standsDescriptionVote.setRating(0);
															Intent intent = new Intent(ctx,
																	B2MatchAccountDialog.class);

															intent.putExtra("cName",
																	availableCongresses.getName());
															intent.putExtra("can_vote", true);
															intent.putExtra(
																	"dialog_title",
																	ctx.getString(R.string.b2match_vote_case_dialog_title));
															intent.putExtra(
																	SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,
																	currentCongress.getCongressId());
															startActivity(intent);
															activityUIHandler.postDelayed(
																	new Runnable() {
																		@Override
																		public void run() {
																			Toast.makeText(
																					getActivity(),
																					R.string.b2match_stand_vote_warn,
																					Toast.LENGTH_LONG)
																					.show();
																		}
																	}, 1500);

														} else {
															// With an account configured, its stored user_id, or
															// null if absent, is forwarded to the question
															// dialog and then into the vote.
															SharedPreferences bund = LocalSettings
																	.getB2matchAccountConfig(
																			ctx,
																			availableCongresses
																					.getName());
															startVoteQuestionDialog(bund
																	.getString("user_id", null));
														}
													} else {
														startVoteQuestionDialog(null);
													}
												}
											}

										}
									});
							// Enabled only after the listener is attached, so a first tap is
							// always handled.
							standsDescriptionVote.setEnabled(true);
							standsDescriptionVote.setRating(0);
							standsDescriptionVote.setIsIndicator(false);
						}
					} else {
						// With voting off, the rating bar is removed from the layout.
						standsDescriptionVote.setVisibility(View.GONE);
					}

					standsDescriptionNameCont.setVisibility(View.VISIBLE);

					if (stand.getStandName() != null) {
						// The stand number prefixes the name when present. Example: number "12"
						// and name "Garden" gives "12: Garden"; an empty number gives just
						// "Garden".
						String standno = stand.getStand_no();
						String beforeSN = "";
						if (standno != null && standno.length() > 0) {
							beforeSN += standno + ": ";
						}
						standsDescriptionName.setText(beforeSN + stand.getStandName());
						standsDescriptionName.setVisibility(View.VISIBLE);
					}
					String descriptionS = stand.getDescription();

					// A description made only of whitespace is treated as absent and its view
					// stays hidden.
					if (!isNullOrBlank(descriptionS)) {
						standsDescriptionDescription.setWellFormattedContent(descriptionS);
						standsDescriptionDescription.setVisibility(View.VISIBLE);
					}

					if (stand.getInfoModelList() != null) {
						// Each non-empty name, description and link adds a "<br />" line. The last
						// "<br />" is then cut off. With an empty list, only the bold header
						// remains, its break removed.
						String additionalInfoString = "<b>"
								+ getString(R.string.stand_description_label_additional_info)
								+ ":</b><br />";
						for (InfoModel extra : stand.getInfoModelList()) {
							String part = "";
							String name = extra.getName();
							part += name.length() > 0 ? name + "<br />" : "";
							String descr = extra.getDescription();
							part += descr.length() > 0 ? descr + "<br />" : "";
							String link = extra.getLink();
							part += link.length() > 0 ? link + "<br />" : "";
							additionalInfoString += part;
						}
						additionalInfoString = additionalInfoString.substring(0, additionalInfoString.length()
								- "<br />".length());
						standsDescriptionAdditionInfo.setText(Html.fromHtml(additionalInfoString));
						standsDescriptionAdditionInfo.setVisibility(View.VISIBLE);
					}
					if (stand.getStandPersons() != null) {

						standsDescriptionStandPersonsLabel.setVisibility(View.VISIBLE);
						// The label's existing text is upper-cased in place.
						String label = standsDescriptionStandPersonsLabel.getText().toString();
						standsDescriptionStandPersonsLabel.setText(label.toUpperCase());

						String standPersons = "";
						for (PersonModel person : stand.getStandPersons()) {

							// Persons whose first and last name together are blank are skipped.
							// The rest are joined by ", " and the trailing separator is removed,
							// for example "Ann Lee, Tom Bell".
							String nameAndFamilyName = person.getName() + " " + person.getLastName();
							standPersons += nameAndFamilyName.trim().length() > 0 ? nameAndFamilyName
									+ ", " : "";
						}

						if (standPersons.endsWith(", ")) {
							standPersons = standPersons.substring(0, standPersons.length()
									- ", ".length());
						}

						standsDescriptionStandPersons
								.setText(Html.fromHtml(standPersons));
						standsDescriptionStandPersons.setVisibility(View.VISIBLE);

					}

					ContactInfoModel contactI = stand.getContactInfo();

					if (contactI != null) {
						standsDescriptionContactPersonsLabel.setVisibility(View.VISIBLE);
						String contactString = "";
						// Name, email and phone each end with a line break only when non-empty.
						// The link is appended last, with no break after it.
						String NameAndFamilyName = contactI.getName() + " " + contactI.getFamilyname();

						contactString += NameAndFamilyName.trim().length() > 0 ? NameAndFamilyName
								+ "<br />" : "";
						String email = contactI.getEmail();
						contactString += email.length() > 0 ? email + "<br />" : "";
						String phone = contactI.getPhone();
						contactString += phone.length() > 0 ? phone + "<br />" : "";
						String link = contactI.getLink();
						contactString += link;
						standsDescriptionContactPerson
								.setText(Html.fromHtml(contactString));
						standsDescriptionContactPerson.setVisibility(View.VISIBLE);
					}

					Drawable sLogo = MemoryAccess.getImage(stand.getStandLogo(),
							getActivity());

					if (sLogo != null) {
						standsDescriptionLogo.setImageDrawable(sLogo);
						standsDescriptionLogo.setVisibility(View.VISIBLE);
					} else {
						standsDescriptionLogo.setVisibility(View.GONE);
					}

					// The map is shown only when the bitmap loads. Markers are drawn only when the
					// stand also has coordinates.
					Bitmap sMap = MemoryAccess.getBitmap(stand.getMapImage(),
							getActivity());
					if (sMap != null) {
						Drawable imgPointer = getResources().getDrawable(R.drawable.pointer_big);
						// Offset subtracted from each scaled centre before drawing the pointer
						// bitmap at that top-left position.
						Point pointerDelta = new Point(6, 45);
						if (stand.getCoordContainer() != null) {
							View v = getView();
							// Before layout the view width is 0, so the screen width is used as
							// the target width instead.
							int fragmentWidth = getResources().getDisplayMetrics().widthPixels;
							if (v != null && v.getWidth() > 0) {
								fragmentWidth = v.getWidth();
							}
							putPointer(standsDescriptionMap, sMap, imgPointer,
									stand.getCoordContainer(), pointerDelta, fragmentWidth);
						}
						standsDescriptionMap.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if (stand.getMapImage() != null && stand.getMapImage().length() > 0) {
									try {
										Intent intent = new Intent(getActivity(),
												MapRegionActivity.class);
										// Centres are sent as "x,y" strings in the original map's
										// pixel scale, not the thumbnail's. Without coordinates,
										// the click does nothing.
										if (centerPoints != null) {
											ArrayList<String> centerPointsCopy = new ArrayList<String>();
											for (int i = 0; i < centerPoints.size(); i++) {
												centerPointsCopy.add(centerPoints.get(i).x + ","
														+ centerPoints.get(i).y);
											}
											intent.putStringArrayListExtra("regions",
													centerPointsCopy);
											intent.putExtra("map_path", stand.getMapImage());
											intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
											startActivity(intent);
										}
									} catch (Exception e) {
										Log.d("StandDescriptionView", e.getMessage());
									}

								}
							}
						});
						standsDescriptionMapInfo.setVisibility(View.VISIBLE);
						standsDescriptionMap.setVisibility(View.VISIBLE);

					}

				}
				// Runs for every DB_PREPARED_HANDLER message, even when the stand failed to load,
				// so the spinner never stays up once a message arrives.
				prb.setVisibility(View.GONE);
				scrv.setVisibility(View.VISIBLE);

				break;

			}
			default:
				break;

			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(
				R.layout.new_stand_description_view, container, false);

		standsDescriptionLogo = (ImageView) v
				.findViewById(R.id.new_stand_descripiton_logo);
		standsDescriptionNameCont = (RelativeLayout) v.findViewById(R.id.new_stand_description_name_cont);
		standsDescriptionVote = (RatingBar) v.findViewById(R.id.new_stand_description_vote);
		standsDescriptionName = (RobotoTextView) v.findViewById(R.id.new_stand_description_name);
		standsDescriptionDescription = (WebViewFormatted) v
				.findViewById(R.id.new_stand_description_description);
		standsDescriptionAdditionInfo = (TextView) v
				.findViewById(R.id.new_stand_description_additional_info);
		standsDescriptionStandPersons = (TextView) v
				.findViewById(R.id.new_stand_persons_value);
		standsDescriptionStandPersonsLabel = (TextView) v
				.findViewById(R.id.new_stand_persons_label);
		standsDescriptionContactPersonsLabel = (TextView) v
				.findViewById(R.id.new_contact_persons_label);
		standsDescriptionContactPerson = (TextView) v
				.findViewById(R.id.new_contact_persons_value);
		standsDescriptionMap = (ImageView) v
				.findViewById(R.id.new_stand_description_map);
		standsDescriptionMapInfo = (TextView) v
				.findViewById(R.id.new_stand_description_map_info);
		scrv = (ScrollView) v.findViewById(R.id.stand_description_scrollview);
		prb = (ProgressBar) v.findViewById(R.id.stand_description_progress_large);

		// Animation setup for the scroll view and the spinner; the integer arguments are passed
		// unchanged to AnimationManager.
		AnimationManager.setAnimationOnObject(scrv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);

		// stand data is loaded off the UI thread and delivered through activityUIHandler
		Thread newT = new Thread(getDataFromDB);
		newT.start();

		return v;
	}

	/**
	 * Both ids are always stored, so onCreate finds both keys when the fragment is built this way.
	 */
	public static StandDescriptionFragment newInstance(int standId, int exhibitionId) {
		StandDescriptionFragment fragment = new StandDescriptionFragment();
		Bundle args = new Bundle();
		args.putInt("stand_id", standId);
		args.putInt("exhibition_id", exhibitionId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listener = new MyListener();
		// The receiver is registered on the host activity and must be removed in onDestroy, which
		// checks the same flag.
		if (!MyListenerIsRegistered) {
			getActivity().registerReceiver(listener, new IntentFilter(BROADCATS_ACTION_VOTE));
			MyListenerIsRegistered = true;
		}
		Bundle b = getArguments();
		if (b != null && !b.isEmpty()) {
			if (b.containsKey("stand_id")) {
				standId = b.getInt("stand_id");
			}
			if (b.containsKey("exhibition_id")) {
				exhibitionId = b.getInt("exhibition_id");
			}
		}

		if (exhibitionId == null) {
			standsDescriptionVote.setVisibility(View.GONE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (MyListenerIsRegistered) {
			getActivity().unregisterReceiver(listener);
			MyListenerIsRegistered = false;
		}
	}

	private int setMapHeight(int mapOriginWidth, int mapOriginHeight) {
		double ratio = mapOriginHeight / mapOriginWidth;

		Display display = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();

		int scaledImageHeight = (int) (width * ratio);
		return scaledImageHeight;
	}

	/**
	 * Returns true for null and for strings made only of whitespace, such as "  ".
	 */
	private static boolean isNullOrBlank(String s) {
		return (s == null || s.trim().equals(""));
	}

	/**
	 * Resets the bar to zero first, so a star appears only after a confirmed vote. The dialog is
	 * told which broadcast to send, and gets b2match_id only when one is known. Any exception here
	 * is swallowed.
	 */
	private void startVoteQuestionDialog(String b2matchId) {
		try {
			Context ctx = getActivity();
			if (ctx != null) {
				standsDescriptionVote.setRating(0);
				Intent intentUpdate = new Intent(getActivity(), QuestionDialog.class);
				intentUpdate.putExtra("message", getString(R.string.stand_description_vote_info));
				intentUpdate.putExtra("ok_button", getString(R.string.stand_description_vote));
				intentUpdate
						.putExtra("cancel_button", getString(R.string.stand_description_votecancel));
				if (b2matchId != null) {
					intentUpdate.putExtra("b2match_id", b2matchId);
				}
				intentUpdate.putExtra("broadcast_intent", BROADCATS_ACTION_VOTE);
				startActivity(intentUpdate);
			}

		} catch (Exception e) {

		}
	}

	protected class MyListener extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent data) {

			// When the broadcast carries b2match_id, it is passed as a third parameter and becomes
			// the vote token.
			if (data.getAction().equals(BROADCATS_ACTION_VOTE)) {
				if (data.hasExtra("b2match_id")) {
					new VoteTask().execute(standId, exhibitionId, data.getStringExtra("b2match_id"));
				} else {
					new VoteTask().execute(standId, exhibitionId);
				}
			}
		}
	}

	/**
	 * Sends one vote over HTTP off the UI thread. congressId and ctx are captured when the task is
	 * constructed, so the fragment must still be attached at that point.
	 */
	private class VoteTask extends AsyncTask<Object, Void, Boolean> {
		private int standId;
		private int exhibitionId;
		private String token = null;
		private int congressId = currentCongress.getCongressId();
		private Context ctx = getActivity().getApplicationContext();

		/**
		 * Builds "salt,congress;exhibition;stand" with ";token" appended when a token is given,
		 * then Base64-encodes it URL-safe without line wraps so it can sit in a query string.
		 * Returns null if the salt or the encoding fails.
		 */
		private String prepareVote(int rCId, int rEId, int rSId, String token) {
			String s = null;
			try {
				long seed = Math.abs(new Random().nextLong());
				// Limits the seed to at most ten decimal digits, matching the ten-digit field in
				// prepareSalt.
				seed = seed % 10000000000l;
				String salt = prepareSalt(seed);
				if (salt != null) {
					String vote = "";
					if (token != null) {
						vote = salt + "," + rCId + ";" + rEId + ";" + rSId + ";" + token;
					} else {
						vote = salt + "," + rCId + ";" + rEId + ";" + rSId;
					}
					s = Base64.encodeToString(vote.getBytes("UTF-8"), Base64.URL_SAFE
							| Base64.NO_WRAP);
				}
			} catch (Exception e) {
			}
			return s;
		}

		/**
		 * Walks the seed's ten digits from least significant, weighting each by multiplier from
		 * index 9 down to 0. Example: seed 1 gives 1·8 = 8 and the salt "00000000010008". The
		 * largest sum is 9·144 = 1296, which fits the four-digit field.
		 */
		private String prepareSalt(long seed) {
			int[] multiplier = { 93, 7, 12, 9, 4, 2, 5, 3, 1, 8 };
			long tmp;
			long calcSum = 0;
			int index = 9;
			String s = null;
			try {
				for (long i = 1; i < 10000000000l; i *= 10) {
					tmp = ((seed / i) % 10l);
					calcSum += multiplier[index] * tmp;
					index--;
				}
				s = String.format("%1$010d%2$04d", seed, calcSum);
			} catch (Exception e) {
			}
			return s;
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			Boolean b;
			try {
				// Parameters arrive as Objects from onReceive. A null exhibition id fails the
				// unboxing here, and the catch turns that into false.
				standId = (Integer) params[0];
				exhibitionId = (Integer) params[1];

				String voteBase64;
				if (params.length > 2) {
					token = params[2].toString();
					voteBase64 = prepareVote(congressId, exhibitionId, standId, token);
				} else {
					voteBase64 = prepareVote(congressId, exhibitionId, standId, null);
				}
				if (voteBase64 != null) {

					ByteArrayOutputStream answ;

					String voteParameter = "?vote=" + voteBase64;
					// The vote path plus query is passed with the master_servers list. Success
					// requires a non-null response whose text is exactly "ok".
					answ = HttpConnector.tryToGetContent(VOTE_WS + voteParameter,
							ctx.getResources().getStringArray(R.array.master_servers));

					if (answ != null && answ.toString().equals("ok")) {
						return true;
					}
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success, the vote is stored locally so later loads see VOTED_THIS. On failure,
			// the bar is re-enabled for another try.
			if (result == true) {
				voteState = VoteState.VOTED_THIS;
				standsDescriptionVote.setRating(1);
				standsDescriptionVote.setIsIndicator(true);
				standsDescriptionVote.setEnabled(false);
				LocalSettings.setStandVote(ctx, congressId, exhibitionId, standId);
				Toast.makeText(ctx, ctx.getString(R.string.exhibition_thank_you_for_your_vote),
						Toast.LENGTH_SHORT).show();
			} else {
				voteState = VoteState.NON_VOTED;
				standsDescriptionVote.setRating(0);
				standsDescriptionVote.setIsIndicator(false);
				standsDescriptionVote.setEnabled(true);
				Toast.makeText(ctx, ctx.getString(R.string.exhibition_invalid_vote),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Relative path that VoteTask extends with "?vote=" and the encoded vote.
	 */
	private static final String VOTE_WS = "/standvote/resources/vote";

	/**
	 * 
	 * @param imgv
	 *            - Image which will be marked as point of the stand
	 * 
	 * @param map
	 *            - Map where will be placed marks
	 * 
	 * @param pointer
	 *            - Mark which will be placed on the map
	 * 
	 * @param places
	 *            - Coordinates of places where will be placed marks
	 * 
	 * @param pointerDelta
	 *            - coordinates of ending shadow on the point of sharp end of
	 *            pointer
	 * 
	 * @param fragmentWidth
	 *            - substitiute of display width
	 */

	private void putPointer(ImageView imgv, Bitmap map, Drawable pointer,
			CoordContainer places, Point pointerDelta, int fragmentWidth) {

		// Scales the map to the given width and keeps its aspect ratio. Example: an 800x600 map at
		// width 400 gives scale 0.5 and a 400x300 thumbnail. A circle at (200,180) is drawn at
		// (100-6, 90-45) = (94, 45), while centerPoints keeps (200,180).
		int dispW = fragmentWidth;

		int mapOrigW = map.getWidth();
		int mapOrigH = map.getHeight();

		float scaleImg = ((float) dispW / (float) mapOrigW);
		int newMapW = (int) ((float) mapOrigW * scaleImg);
		int newMapH = (int) ((float) mapOrigH * scaleImg);

		int pointerNewW = pointer.getIntrinsicWidth();
		int pointerNewH = pointer.getIntrinsicHeight();

		ArrayList<Point> centerPointsThumb = null;
		// Circles use their own point as the centre and rectangles use their centre point. Other
		// types leave both lists null, so no markers are drawn and the map click does nothing.
		if (places.getType() == CoordContainer.Type.CIRCLE) {
			if (places.getCircles() != null) {
				centerPointsThumb = new ArrayList<Point>();
				centerPoints = new ArrayList<Point>();
				for (CircType1 circ : places.getCircles()) {
					centerPointsThumb.add(new Point((int) (circ.getPoint().x * scaleImg
							- pointerDelta.x), (int) (circ.getPoint().y * scaleImg - pointerDelta.y)));
					centerPoints.add(new Point(circ.getPoint().x, circ.getPoint().y));
				}
			}
		} else if (places.getType() == CoordContainer.Type.RECTANGLE) {
			if (places.getRectangles() != null) {
				centerPointsThumb = new ArrayList<Point>();
				centerPoints = new ArrayList<Point>();
				for (RectType2 circ : places.getRectangles()) {
					Point center = circ.getCenterPoint();
					centerPointsThumb.add(new Point((int) (center.x * scaleImg - pointerDelta.x),
							(int) (center.y * scaleImg - pointerDelta.y)));
					centerPoints.add(new Point(center.x, center.y));
				}
			}
		}

		Bitmap bitmapRes;
		int attemptsNo = 2;
		// Up to two attempts, each catching exceptions and OutOfMemoryError. The second attempt
		// logs the remaining count, 1. After two failures the image view keeps whatever it had.
		while (attemptsNo > 0) {

			if (attemptsNo < 2) {
				Log.e("StandDescriptionFragment.putPointer", String.valueOf(attemptsNo));
			}

			try {
				// At exactly the original size, the map is copied into a mutable RGB_565 bitmap so
				// the canvas can draw on it; otherwise a scaled copy is made.
				if (scaleImg == 1.0) {
					bitmapRes = map.copy(Bitmap.Config.RGB_565, true);
				} else {
					bitmapRes = Bitmap.createScaledBitmap(map, newMapW, newMapH, true);
				}

				Canvas canvas = new Canvas();
				canvas.setBitmap(bitmapRes);

				// The pointer must be a BitmapDrawable; any other drawable throws here and uses up
				// an attempt.
				Bitmap bmp = ((BitmapDrawable) pointer).getBitmap();
				if (centerPointsThumb != null) {
					for (Point newPlace : centerPointsThumb) {
						canvas.drawBitmap(bmp, newPlace.x, newPlace.y, new Paint());
					}
				}

				// The view height follows the scaled map height plus 10 pixels.
				imgv.getLayoutParams().height = newMapH + 10;
				imgv.setImageBitmap(bitmapRes);

				break;
			} catch (Exception e) {
				e.printStackTrace();
				attemptsNo--;
				continue;
			} catch (OutOfMemoryError e) {
				attemptsNo--;
				continue;
			}
		}
	}
	
	
}
