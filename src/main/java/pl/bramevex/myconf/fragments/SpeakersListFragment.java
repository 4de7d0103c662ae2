/*
 * Shows the conference's speakers in a list that is read from the congress database on a
 * background thread, filtered by name from a search action view, and opened in a detail fragment
 * when tapped. The load runnable takes a read lock keyed by congress name, sorts the people by
 * family name and stores them in tmpSpeakers and templateSpeakers. It then posts a message whose
 * handler copies them into speakers and attaches the adapter. The adapter draws each row from
 * speakers, showing a photo or a grid of role-letter tiles, and a tap on that icon opens an
 * indefinite role legend. Filtering searches templateSpeakers and replaces speakers, and
 * collapsing the search view reloads from the database.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.MenuItemCompat.OnActionExpandListener;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.StringSimplifier;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.ui.RobotoLightTextView;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.speakers.model.PersonSearchModel;
import pl.bramevex.myconf.speakers.model.SpeakersActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;

public class SpeakersListFragment extends SherlockFragmentMy {

	public final static String ARG_DETAILS_CONTAINER_ID = "detail_id";

	/**
	 * Message code sent by getDataFromDB once a load finishes and matched by activityUIHandler.
	 */
	private final int DB_PREPARED_HANDLER = 1;

	/**
	 * Both are computed in onCreateView; marginOneDp is exactly twice marginHalfDp, so the two
	 * stay in step for the tile layout in prepareIconsView.
	 */
	private int marginOneDp;
	private int marginHalfDp;

	/**
	 * Id of the view that receives the detail fragment; read from the arguments and passed on to
	 * FragmentSwitcher and PersonDescriptionFragement.
	 */
	private int detailsContainerId;

	private ListView lv;
	private ProgressBar prb;
	private EfficientAdapter eAdapter;
	private int personIconLargeSizePx;
	private int personIconSmallSizePx;
	private int textSizeSmallSp;
	private int textSizeLargeSp;
	private int textSizeExtraLargeSp;

	/**
	 * First visible row to restore after a reload; updated when scrolling settles and on save, and
	 * set to -1 once it has been applied.
	 */
	private int currentListPosition;


	/**
	 * The legend Crouton now on screen, or null; every path that hides it also nulls it, so a
	 * later hide is skipped.
	 */
	private Crouton infiniteCroutonRolesLegend;

	/**
	 * True for null, empty or whitespace-only text.
	 */
	private static boolean isNullOrBlank(String s) {
		return s == null || s.trim().equals("");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the loaded lists, adapter and scroll position across
		// configuration changes.
		setRetainInstance(true);

		Bundle arguments = getArguments();
		// Requires arguments set by create(); without them getArguments() returns null and this
		// line throws.
		detailsContainerId = arguments.getInt(ARG_DETAILS_CONTAINER_ID);

		Resources r = getResources();
		iconColor1 = r.getColor(R.color.role_icon_bg_col1);
		iconColor2 = r.getColor(R.color.role_icon_bg_col2);
		iconColor3 = r.getColor(R.color.role_icon_bg_col3);
		iconColor4 = r.getColor(R.color.role_icon_bg_col4);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		Context ctx = getActivity().getApplicationContext();
		// At density 2.0 the large icon is 96px and the small one 48px.
		personIconLargeSizePx = (int) Utils.convertDpToPixel(48, ctx);
		personIconSmallSizePx = (int) Utils.convertDpToPixel(24, ctx);

		// Rounding up keeps the margin at least one pixel: at density 0.75, 0.5dp is 0.375px,
		// which becomes 1px, and marginOneDp becomes 2px.
		marginHalfDp = (int) Math.ceil(Utils.convertDpToPixel(0.5f, ctx));
		marginOneDp = marginHalfDp * 2;

		// getDimension returns the resource already scaled to pixels; it is truncated to int here.
		textSizeSmallSp = (int) getResources().getDimension(
				R.dimen.peopleRolesSTextsize);
		textSizeLargeSp = (int) getResources().getDimension(
				R.dimen.peopleRolesMTextsize);
		textSizeExtraLargeSp = (int) getResources().getDimension(
				R.dimen.peopleRolesLTextsize);

		View v = inflater.inflate(R.layout.agenda_speakers_view, container,
				false);
		lv = (ListView) v.findViewById(R.id.speakerslist);
		lv.setFastScrollEnabled(true);
		lv.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The position is recorded only when scrolling settles, so mid-fling positions are
				// never saved.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					currentListPosition = view.getFirstVisiblePosition();

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		lv.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list dismisses the legend; returning false lets the list still
				// scroll and handle item clicks.
				if(infiniteCroutonRolesLegend!=null){
					Crouton.hide(infiniteCroutonRolesLegend);
					infiniteCroutonRolesLegend = null;
				}
				return false;
			}
		});
		
		prb = (ProgressBar) v.findViewById(R.id.speakers_progress_large);

		AnimationManager.setAnimationOnObject(lv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);

		// Each new view starts a load; the list stays hidden behind the progress bar until
		// activityUIHandler swaps them.
		new Thread(getDataFromDB).start();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {

			// Reads the key written by onSaveInstanceState.
			if (savedInstanceState.containsKey("listPosition")) {
				currentListPosition = savedInstanceState.getInt("listPosition");

			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The adapter is created once and kept with the retained instance; only its inflater is
		// replaced, so it always comes from the currently attached activity.
		if (eAdapter == null) {
			eAdapter = new EfficientAdapter();
		}
		eAdapter.setLayoutInflater(activity.getLayoutInflater());
	}

	public SpeakersListFragment() {
		super();

		// Needed for onCreateOptionsMenu to be called, which adds the search item.
		setHasOptionsMenu(true);
		setRetainInstance(true);

	}

	/**
	 * Serializes loads of the speakers list from the database
	 */
	Object synchronizedObject = new Object();

	private OnItemClickListener speakerClickEvent = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// Positions index speakers, which is the list currently shown and may be filtered.
			int contact_info_id = eAdapter.getContactInfoId(position);
			if (eAdapter.getContactInfoName(position) != null) {
				eAdapter.getContactInfoName(position);
			}
			if (eAdapter.getContactInfoFamilyName(position) != null) {
				eAdapter.getContactInfoFamilyName(position);
			}
			if (eAdapter.getContactInfoImageLocation(position) != null) {
				eAdapter.getContactInfoImageLocation(position);
			}

			FragmentActivity afs = getActivity();
			// Nothing opens unless the host activity implements FragmentSwitcher.
			if (afs instanceof FragmentSwitcher) {
				((FragmentSwitcher) afs)
						.switchFragment(
								detailsContainerId,
								PersonDescriptionFragement.newInstance(
										contact_info_id, detailsContainerId), 0,
								null);

			}
		}
	};

	/**
	 * tmpSpeakers holds the last load or filter result, templateSpeakers the full sorted list that
	 * the filter always searches, and speakers the list the adapter reads.
	 */
	ArrayList<PersonSearchModel> tmpSpeakers;
	ArrayList<PersonSearchModel> templateSpeakers;
	ArrayList<PersonSearchModel> speakers;
	/**
	 * Created lazily by EfficientAdapter.getFilter and reused for every query.
	 */
	GroupFilter groupFilter;


	int iconColor1;
	int iconColor2;
	int iconColor3;
	int iconColor4;

	/**
	 * Thrown by prepareCroutonRolesView when a person has no roles.
	 */
	public static class NoPersonRolesException extends Exception {
		private static final long serialVersionUID = 6719519162869583293L;

		public NoPersonRolesException(String message) {
			super(message);
		}

		public NoPersonRolesException(Throwable t) {
			super(t);
		}

		public NoPersonRolesException(String message, Throwable t) {
			super(message, t);
		}
	}

	/**
	 * Uses the Looper of the thread that constructs the fragment, so the view updates below run
	 * there and not on the loader thread.
	 */
	Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DB_PREPARED_HANDLER:

				// A deep copy, so rows shown after a load share no objects with templateSpeakers;
				// a null load result stays null and getCount then reports 0.
				speakers = cloneList(tmpSpeakers);

				lv.setAdapter(eAdapter);
				// The saved row is applied only if it still exists: with 120 rows, row 35 is
				// selected, but if the reload yields 20 rows it is skipped; -1 marks it as used.
				if (lv != null
						&& lv.getAdapter() != null
						&& currentListPosition >= 0
						&& currentListPosition < lv.getAdapter().getCount()) {
					lv.setSelection(currentListPosition);
					currentListPosition = -1;
				}

				eAdapter.notifyDataSetChanged();
				lv.setOnItemClickListener(speakerClickEvent);

				// Swaps the progress bar for the list, reversing the initial state from the
				// layout.
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);

				break;
			}
		}
	};

	Runnable getDataFromDB = new Runnable() {

		@Override
		public void run() {

			// Loads can start from onCreateView, onResume and a search collapse; the monitor keeps
			// two of them from writing the lists at the same time.
			synchronized (synchronizedObject) {

				Context ctx = getActivity();
				// A detached fragment has no activity, so no load runs and no message is sent.
				if (ctx != null) {

					Context appctx = ctx.getApplicationContext();

					ReadLock readLock = LockMultiton
							.getInstance(
									currentCongress.getCongressObject()
											.getName()).readLock();
					// The read lock is held across opening, querying and closing the database and
					// is released before the UI is notified.
					readLock.lock();
					/** open the congress database ***/
					DataBaseHelper dbHelper = DataBaseHelper.getInstance(appctx,
							currentCongress.getCongressObject().getName());
					final SQLiteDatabase db = dbHelper.openDatabase();

					tmpSpeakers = SpeakersActivityProvider
							.getPeople(appctx, db);

					// Sorting uses the family-name comparator; a null result is left unsorted and
					// reaches the handler as null.
					if (tmpSpeakers != null)
						Collections.sort(tmpSpeakers,
								new PersonSearchModel.CompPeopleFamilyname());

					// Both fields now refer to the same list object.
					templateSpeakers = tmpSpeakers;

					dbHelper.closeDatabase();

					readLock.unlock();

					Message dbmsg = activityUIHandler.obtainMessage();
					dbmsg.what = DB_PREPARED_HANDLER;
					activityUIHandler.sendMessage(dbmsg);
				}
			}
		}
	};

	/**
	 * Static and public, so it is shared by all instances; when it is set, the next onResume
	 * reloads once and clears it.
	 */
	public static boolean update = false;

	@Override
	public void onResume() {

		super.onResume();
		if (update) {

			new Thread(getDataFromDB).start();
			update = false;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The position is saved only while a view exists.
		if (lv != null) {
			currentListPosition = lv.getFirstVisiblePosition();
			outState.putInt("listPosition", currentListPosition);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds the fragment with the details container id in its arguments, which onCreate reads.
	 */
	public static SpeakersListFragment create(int detailsContainerID) {
		SpeakersListFragment fragment = new SpeakersListFragment();

		Bundle args = new Bundle();
		args.putInt(ARG_DETAILS_CONTAINER_ID, detailsContainerID);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Every method reads the outer speakers field, so replacing that field and calling
	 * notifyDataSetChanged is how the shown rows change.
	 */
	private class EfficientAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;

		public void setLayoutInflater(LayoutInflater layoutInflater) {
			mInflater = layoutInflater;
		}

		@Override
		public android.widget.Filter getFilter() {
			if (groupFilter == null)
				groupFilter = new GroupFilter();
			return groupFilter;
		}

		@Override
		public int getCount() {
			return (speakers != null) ? speakers.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not a model; callers use the getContactInfo methods
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public int getContactInfoId(int position) {
			return speakers.get(position).getContactInfoID();
		}

		public String getContactInfoName(int position) {
			return speakers.get(position).getName();
		}

		public String getContactInfoFamilyName(int position) {
			return speakers.get(position).getFamilyName();
		}

		public String getContactInfoImageLocation(int position) {
			return speakers.get(position).getImageLocation();
		}

		public String getContactInfoEmail(int position) {
			return speakers.get(position).getEmail();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Holder pattern: the findViewById lookups run only when a row is first inflated, and
			// recycled rows reuse the holder from their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.speakers_element_list,
						null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.speaker_name);
				holder.extra = (TextView) convertView
						.findViewById(R.id.person_extra);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.speaker_list_icon);
				holder.iconsViewSwitcher = (ViewSwitcher) convertView
						.findViewById(R.id.speaker_list_icon_container);
				holder.iconsGridLayout = (GridLayout) convertView
						.findViewById(R.id.speaker_list_icon_gridview);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {

				PersonSearchModel sm = speakers.get(position);
				holder.name.setText(sm.getName() + " " + sm.getFamilyName());
				// The result also decides, in prepareIconsView, whether the photo or the role
				// tiles are shown.
				Drawable speakerImage = MemoryAccess
						.getImage(sm.getImageLocation(), getActivity());

				if (speakerImage != null) {
					holder.icon.setImageDrawable(speakerImage);
				} else {
					holder.icon.setImageResource(R.drawable.person_no_image_icon);
				}

				// Recycled rows keep their old text, so a missing phone must clear the field
				// explicitly.
				if (sm.getPhone() != null && sm.getPhone().length() > 0) {
					holder.extra.setText(sm.getPhone());
				} else {
					holder.extra.setText("");
				}

				// The model travels on the tag, so the listener reads the person bound to this row
				// now, not the one it first held.
				holder.iconsViewSwitcher.setTag(sm);
				holder.iconsViewSwitcher
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								// Hides any earlier legend first, so at most one is shown.
								if (infiniteCroutonRolesLegend != null) {
									Crouton.hide(infiniteCroutonRolesLegend);
									infiniteCroutonRolesLegend = null;
								}

								PersonSearchModel pm = (PersonSearchModel) v
										.getTag();
								if (pm.getPersonRoles() != null) {
									StringBuilder roles = new StringBuilder();

									for (String role : pm.getPersonRoles()) {
										roles.append(role).append(" ");
									}
									
try{
									// Throws NoPersonRolesException for an empty role list; the
									// catch below then shows nothing.
									View croutonView = prepareCroutonRolesView(pm);
									Crouton crouton = Crouton.make(
											getActivity(), croutonView);
									infiniteCroutonRolesLegend = crouton;
									// An infinite duration keeps the legend up until the close
									// button, a list touch or another icon tap hides it.
									crouton.setConfiguration(new Configuration.Builder()
															.setDuration(
																	Configuration.DURATION_INFINITE)
															.build());
									crouton.show();}catch(Exception ex){}
								}

							}
						});

				prepareIconsView(holder.iconsViewSwitcher, holder.iconsGridLayout,
						sm, speakerImage);
			} catch (Exception ex) {
			}

			return convertView;
		}

		/**
		 * Picks a tile color from a role's upper-cased first letter; letters other than "S", "A"
		 * and "C" fall back to the same color as "S".
		 */
		private int selectBacgroundColor(Context c, String roleAbbrev) {
			int result;

			Resources r = c.getResources();
			switch (roleAbbrev) {
			case "S":
				result = r.getColor(R.color.role_icon_bg_col1);
				break;
			case "A":
				result = r.getColor(R.color.role_icon_bg_col2);
				break;
			case "C":
				result = r.getColor(R.color.role_icon_bg_col3);
				break;
			default:
				result = r.getColor(R.color.role_icon_bg_col1);
				break;
			}

			return result;
		}

		/**
		 * Builds one tile per role: a colored square with the first letter upper-cased, followed
		 * by the rest of the text, so role "xyz" gives tile "X" in the default color and then
		 * "yz".
		 */
		private View prepareCroutonRolesView(final PersonSearchModel pm)
				throws NoPersonRolesException {

			if (pm == null || pm.getPersonRoles() == null
					|| pm.getPersonRoles().size() <= 0) {
				throw new NoPersonRolesException(
						"There is no roles related with the contactinfo id: "
								+ pm.getContactInfoID());
			}

			// Inflated with no parent because Crouton attaches the view itself.
			View v = getLayoutInflater(null).inflate(
					R.layout.roles_legend_crouton, null);

			ImageView closeButton = (ImageView) v.findViewById(R.id.close_iv);

			LinearLayout rolesContainer = (LinearLayout) v
					.findViewById(R.id.roles_container_ll);
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (infiniteCroutonRolesLegend != null) {
						Crouton.hide(infiniteCroutonRolesLegend);
						infiniteCroutonRolesLegend = null;
					}
				}
			});

			int rolesCount = pm.getPersonRoles().size();
			String rolesArray[] = new String[rolesCount];
			try {
				rolesArray = pm.getPersonRoles()
						.toArray(new String[rolesCount]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// linear layout //
			LinearLayout.LayoutParams markerLLparams = new LinearLayout.LayoutParams(
					personIconSmallSizePx, personIconSmallSizePx);

			// With a 48px small icon, each letter tile has a 6px right gap and each text label a
			// 16px gap before the next tile.
			markerLLparams.setMargins(0, 0, personIconSmallSizePx / 8, 0);

			LinearLayout.LayoutParams restLLparams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					personIconSmallSizePx);

			restLLparams.setMargins(0, 0, personIconSmallSizePx / 3, 0);

			Context ctx = getActivity().getApplicationContext();
			for (int i = 0; i < rolesCount; i++) {

				String notMarkedRoleText = "";
				if (rolesArray[i].length() > 0) {
					notMarkedRoleText = rolesArray[i].substring(1);
				}
				String abbrev = rolesArray[i].substring(0, 1).toUpperCase();

				int color = selectBacgroundColor(getActivity(), abbrev);

				RobotoLightTextView tvMarked = new RobotoLightTextView(ctx);
				tvMarked.setGravity(Gravity.CENTER);
				tvMarked.setTextColor(0xffffffff);
				tvMarked.setText((rolesArray[i].length() > 0 ? rolesArray[i]
						.substring(0, 1) : "").toUpperCase());
				tvMarked.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
						textSizeSmallSp);
				tvMarked.setTypeface(null, Typeface.BOLD);
				tvMarked.setLayoutParams(markerLLparams);
				tvMarked.setBackgroundColor(color);
				rolesContainer.addView(tvMarked);

				RobotoLightTextView tv = new RobotoLightTextView(ctx);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(0xffffffff);
				tv.setText(notMarkedRoleText);
				// The rest of the role text gets a transparent background, so only the letter tile
				// is colored.
				tv.setBackgroundColor(0x00ffffff);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeSmallSp);
				tv.setTypeface(null, Typeface.BOLD);
				tv.setLayoutParams(restLLparams);
				rolesContainer.addView(tv);

			}

			return v;
		}

		/**
		 * Sets a row's icon area: the switcher is first moved off its ImageView child, then
		 * toggled back to it when a photo exists or when there are no roles; otherwise the grid
		 * shows up to four role tiles.
		 */
		private void prepareIconsView(ViewSwitcher vs, GridLayout gl,
				PersonSearchModel pm, Drawable speakerImage) {

			// A ViewSwitcher has two children, so showNext toggles between them; this leaves the
			// non-image child current whatever state the recycled row was in.
			if (vs.getCurrentView() instanceof ImageView) {
				vs.showNext();
			}

			if (speakerImage != null) {
				vs.showNext();
			} else {
				// Recycled rows still hold the previous person's tiles, so the grid is cleared
				// before refilling.
				gl.removeAllViews();
				if (pm.getPersonRoles() != null
						&& pm.getPersonRoles().size() > 0) {

					Context ctx = getActivity();

					if (ctx != null) {

						int rolesCount = pm.getPersonRoles().size();
						String rolesArray[] = new String[rolesCount];
						try {
							rolesArray = pm.getPersonRoles().toArray(
									new String[rolesCount]);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// At most four tiles are drawn; a fifth role or more is marked by "..." on
						// the fourth.
						for (int i = 0; i < rolesCount && i < 4; i++) {
							RobotoLightTextView tv = new RobotoLightTextView(
									ctx);
							GridLayout.LayoutParams gllp = new GridLayout.LayoutParams();
							tv.setGravity(Gravity.CENTER);

							tv.setTextColor(0xffffffff);
							tv.setText(rolesArray[i].length() > 0 ? rolesArray[i]
									.substring(0, 1) : "");
							tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
									textSizeSmallSp);
							tv.setHeight(personIconSmallSizePx);
							tv.setWidth(personIconSmallSizePx);

							String abbrev = rolesArray[i].substring(0, 1)
									.toUpperCase();
							int color = selectBacgroundColor(getActivity(),
									abbrev);

							// Sizes by role count: one role fills the icon (tall, double-width,
							// extra-large text); two give two tall tiles side by side; three give
							// two small tiles over a wide tile spanning columns 0 and 1; four give
							// a 2x2 grid.
							switch (i) {
							case 0:
								tv.setBackgroundColor(color);
								if (rolesCount < 3) {
									tv.setHeight(personIconLargeSizePx);
									tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
											textSizeLargeSp);
								}
								if (rolesCount < 2) {
									tv.setWidth(personIconLargeSizePx
											+ marginOneDp);
									tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
											textSizeExtraLargeSp);
								}

								break;
							case 1:
								tv.setBackgroundColor(color);
								if (rolesCount < 3) {
									tv.setHeight(personIconLargeSizePx);
									tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
											textSizeLargeSp);
								}
								break;
							case 2:
								tv.setBackgroundColor(color);

								if (rolesCount < 4) {
									// At density 2.0, two small tiles with 1px margins on each
									// side take 100px; a 98px wide tile plus its own margins also
									// takes 100px, so the columns line up.
									tv.setWidth(personIconLargeSizePx
											+ marginOneDp);
									gllp.columnSpec = GridLayout.spec(0, 2);
								}
								break;
							case 3:
								tv.setBackgroundColor(color);
								if (rolesCount > 4) {
									tv.setText("...");
								}

								break;
							default:

								break;
							}
							// Every tile gets a half-dp margin on each side, which leaves a
							// full-dp gap between neighbours.
							gllp.setMargins(marginHalfDp, marginHalfDp,
									marginHalfDp, marginHalfDp);
							tv.setLayoutParams(gllp);
							gl.addView(tv);
						}
					}

				} else {
					vs.showNext();

				}

			}
		}
		/**
		 * Caches a row's child views; stored as the row view's tag.
		 */
		class ViewHolder {
			TextView name;
			TextView extra;
			ViewSwitcher iconsViewSwitcher;
			ImageView icon;
			GridLayout iconsGridLayout;
		}
	}

	// //////////////filtry///////////////////////////////////////////////////

	SearchView searchView;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		FragmentActivity afs = getActivity();
		if (afs instanceof SpeakersSherlockFragmentActivity) {
			// Logs the back stack size only when hosted by SpeakersSherlockFragmentActivity.
			Log.e("onCreateOptionsMenu",
					"" + afs.getSupportFragmentManager().getBackStackEntryCount());
		}

		// The search item is set up on API level 8 and above only.
		if (Build.VERSION.SDK_INT > 7) {
			inflater.inflate(R.menu.filter_speakers_fragment, menu);
			searchView = (SearchView) MenuItemCompat.getActionView(menu
					.findItem(R.id.menu_filter_people));
			searchView.setQueryHint(getActivity().getString(R.string.filter_hint));

			OnQueryTextListener queryTextListener = new OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing alone does not filter; filtering happens on submit.
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {

					// The length check runs before trimming, so "ab " passes with length 3 and
					// filters on "ab"; shorter queries show the hint toast.
					if (query != null && query.length() >= 3) {
						eAdapter.getFilter().filter(query.trim());
					} else if (query != null && query.length() < 3) {
						Toast.makeText(getActivity(),
								getActivity().getString(R.string.search_hint),
								Toast.LENGTH_SHORT).show();
					}

					return true;
				}
			};

			MenuItem menuSearchItem = menu.findItem(R.id.menu_filter_people);

			OnActionExpandListener expandListener = new OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem arg0) {
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem arg0) {
					// Collapsing reloads the full list from the database, which is how a filter is
					// cleared.
					new Thread(getDataFromDB).start();

					return true;
				}
			};
			MenuItemCompat.setOnActionExpandListener(menuSearchItem,
					expandListener);

			searchView.setOnQueryTextListener(queryTextListener);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Same hide-and-clear sequence as the inline blocks in the listeners above.
	 */
	private void hideInfiniteCroutonRolesLegend() {
		if (infiniteCroutonRolesLegend != null) {
			Crouton.hide(infiniteCroutonRolesLegend);
			infiniteCroutonRolesLegend = null;
		}
	}

	class GroupFilter extends Filter {

		public GroupFilter() {
			super();

		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			if (constraint != null && constraint.length() != 0) {
				ArrayList<PersonSearchModel> filteredNames = new ArrayList<>();
				String filterableString;
				String filterString;

				filterString = StringSimplifier.stripDiacritics(constraint
						.toString().toLowerCase());

				for (int i = 0; i < templateSpeakers.size(); i++) {
					filterableString = templateSpeakers.get(i).getFamilyName()
							+ templateSpeakers.get(i).getName();

					if (StringSimplifier.stripDiacritics(
							filterableString.toLowerCase()).contains(
							filterString)) {

						// Matches are copied, so the filtered list shares no objects with
						// templateSpeakers.
						PersonSearchModel sm = new PersonSearchModel(
								templateSpeakers.get(i));

						filteredNames.add(sm);

					}
				}
				result.values = filteredNames;
				result.count = filteredNames.size();
			} else {
				// An empty constraint returns templateSpeakers itself, not a copy.
				result.values = templateSpeakers;
				result.count = templateSpeakers.size();
			}
			return result;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Both fields take the result, so an empty filter makes speakers and tmpSpeakers the
			// same object as templateSpeakers until the next load.
			tmpSpeakers = speakers = (ArrayList<PersonSearchModel>) results.values;
			eAdapter.notifyDataSetChanged();
		}

	}

	/**
	 * Clones a list of PersonSearchModel; returns null for a null list.
	 */
	public static ArrayList<PersonSearchModel> cloneList(
			ArrayList<PersonSearchModel> list) {
		// Each element goes through the PersonSearchModel copy constructor; the new list has the
		// same size and order as the input.
		ArrayList<PersonSearchModel> cloned = null;

		if (list != null) {
			cloned = new ArrayList<>(list.size());

			for (PersonSearchModel item : list) {
				cloned.add(new PersonSearchModel(item));
			}
		}
		return cloned;
	}

}
