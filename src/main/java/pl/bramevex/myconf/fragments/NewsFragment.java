/*
 * Shows a conference's tweet feed in a list, loading it in the background from TwitterProvider and
 * the local database, and renders each tweet with an avatar, text, an optional photo and a
 * relative timestamp. onActivityCreated starts one automatic GetTwitterData load. Pull-to-refresh,
 * a tap on the empty text and refreshResults start further loads, while filterResults reloads
 * through GetTwitterOfflineData. Both tasks hold the per-congress read lock while they read, merge
 * and sort tweets. They then store the tweets and source metadata in fields that the adapter and
 * the activity's right drawer read on the UI thread. Three helpers switch the screen between
 * progress, list and empty-text states.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.news.TWMetadata;
import pl.bramevex.myconf.news.Tweet;
import pl.bramevex.myconf.news.TwitterProvider;
import pl.bramevex.myconf.news.TwitterUser;
import pl.bramevex.myconf.update.LockMultiton;

/**
 * The instance is retained across configuration changes (see onCreate), so tweets, sources and the
 * two task flags survive an activity rebuild while the views are recreated.
 */
public class NewsFragment extends SherlockFragmentActionTab {

	public static boolean update = false;

	// news
	private ListView lv;
	/**
	 * Created in onActivityCreated; it reads the tweets field directly, so each task calls
	 * notifyDataSetChanged after replacing that list.
	 */
	private EfficientAdapter eNAdapter;

	/**
	 * The list from the last finished task, or null before any task finishes; it is only ever
	 * replaced as a whole, on the UI thread.
	 */
	private List<Tweet> tweets;
	/**
	 * Source metadata for the right drawer; written on the background thread of either task and
	 * read in onPostExecute or onActivityCreated.
	 */
	private List<TWMetadata> sources;

	private SwipeRefreshLayout mPullToRefreshLayout;

	private SimpleDateFormat sdf;
	/**
	 * Twitter's created_at layout, e.g. "Wed Aug 27 13:08:45 +0000 2008"; ZZZZZ accepts the +0000
	 * offset, and Locale.ENGLISH in onCreate lets day and month names parse whatever the device
	 * locale is.
	 */
	private final String TWITTER_DATE_FORMAT = "EEE MMM dd HH:mm:ss ZZZZZ yyyy";

	private ProgressBar prb;
	private TextView emptyText;

	/**
	 * True only while a GetTwitterData task is between onPreExecute and onPostExecute;
	 * onActivityCreated uses it to keep the progress bar rather than show the empty text. The
	 * offline task does not set it.
	 */
	private boolean isAsyncTaskRunning = false;

	/**
	 * Set once the first automatic load starts; because the instance is retained, it stops
	 * onActivityCreated from loading again after a rotation.
	 */
	private boolean isAfterAsyncTask = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.news_view, container, false);
		lv = (ListView) v.findViewById(R.id.newsexpandablelist);
		prb = (ProgressBar) v.findViewById(R.id.news_progress_large);
		emptyText = (TextView) v.findViewById(R.id.social_empty_view);
		mPullToRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.ptr_layout);
		AnimationManager.setAnimationOnObject(lv, 2, 100);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		emptyText.setOnClickListener(onEmptyTextClickListener);

		if (mPullToRefreshLayout != null) {

			mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					new GetTwitterData().execute();
				}
			});

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		setRetainInstance(true);

		sdf = new SimpleDateFormat(TWITTER_DATE_FORMAT, Locale.ENGLISH);
		sdf.setLenient(true);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		eNAdapter = new EfficientAdapter(getActivity());
		lv.setAdapter(eNAdapter);

		FragmentActivity sfa = getActivity();
		if (sfa != null && sfa instanceof NewsSherlockFragmentActivity && sources != null) {
			((NewsSherlockFragmentActivity) sfa).setupRightDrawer(sources);
		}

		// Starts from the progress state; the checks below switch to the list if tweets survived
		// in a retained instance, or to the empty text if nothing is loading. With no tweets and a
		// task already running, the progress bar stays.
		showProgress();
		
		if(tweets != null && tweets.size() > 0){
			showList();
		}

		if ((tweets == null || tweets.size() == 0) && !isAsyncTaskRunning) {
			showTextOnListEmpty();
		}

		// When isBlockDatabase returns true, no automatic load happens and isAfterAsyncTask stays
		// false, so a later onActivityCreated tries again.
		if (!isBlockDatabase() && !isAfterAsyncTask) {
			new GetTwitterData().execute();
			isAfterAsyncTask = true;
		}

	}

	private void showTextOnListEmpty() {
		prb.setVisibility(View.GONE);
		lv.setVisibility(View.GONE);
		emptyText.setVisibility(View.VISIBLE);
	}

	private void showProgress() {
		prb.setVisibility(View.VISIBLE);
		lv.setVisibility(View.GONE);
		emptyText.setVisibility(View.GONE);
	}

	private void showList() {
		prb.setVisibility(View.GONE);
		lv.setVisibility(View.VISIBLE);
		emptyText.setVisibility(View.GONE);
	}

	private View.OnClickListener onEmptyTextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Retries a load unless the database is blocked or a refresh is already showing;
			// setting the refreshing state first makes GetTwitterData capture isRefreshing as
			// true.
			if (!isBlockDatabase()) {
				if (!mPullToRefreshLayout.isRefreshing()) {
					mPullToRefreshLayout.setRefreshing(true);
					new GetTwitterData().execute();
				}
			}
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.social_menu, menu);
		MenuItem filterMenu = menu.findItem(R.id.social_menuitem_filter);
		filterMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Toggles the right drawer, closing the left one before opening it; returns true
				// only when the fragment is attached to an activity.
				boolean state = false;
				NewsSherlockFragmentActivity newsActivity = (NewsSherlockFragmentActivity) getActivity();
				if (newsActivity != null) {
					DrawerLayout drawer = newsActivity.getMainDrawerLayout();
					RelativeLayout rightLayout = newsActivity.getRightDrawerLayout();
					RelativeLayout leftLayout = newsActivity.getLeftDrawerLayout();
					if (rightLayout != null && drawer != null) {
						if (!drawer.isDrawerOpen(rightLayout)) {
							drawer.closeDrawer(leftLayout);
							drawer.openDrawer(rightLayout);
						} else {
							drawer.closeDrawer(rightLayout);
						}
					}
					state = true;
				}
				return state;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private class EfficientAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reports zero rows before the first load, so the list stays empty instead of
			// dereferencing a null list.
			return tweets != null ? tweets.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return tweets.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so the same tweet can get a different id after a reload.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Recycled rows keep their ViewHolder in the tag, so findViewById runs only once for
			// each inflated row.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.social_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.social_screenname);
				holder.created_at = (TextView) convertView.findViewById(R.id.social_timestamp);
				holder.text = (TextView) convertView.findViewById(R.id.social_text);
				holder.avatar = (ImageView) convertView.findViewById(R.id.social_avatar);
				holder.photo = (ImageView) convertView.findViewById(R.id.social_photo);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Tweet tweet = tweets.get(position);

			TwitterUser user = tweet.getUser();
			if (user != null) {
				holder.name.setText(user.getScreen_name());
				if (user.getProfile_image_url() != null) {
					holder.avatar.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(user.getProfile_image_url(), holder.avatar);
				}
			}

			String desc = tweet.getText();
			if (desc != null) {
				// Passing the text through unescapeXML makes "&amp;" show as "&".
				holder.text.setText(unescapeXML(desc));
			}

			// a missing media entity surfaces as NullPointerException and hides the photo
			try {
				String url = tweet.getEntities().getMedia().get(0).getMedia_url();
				ImageLoader.getInstance().displayImage(url, holder.photo);
				// The URL is kept in the tag for onPhotoClickListener, which opens it in an image
				// viewer.
				holder.photo.setTag(url);
				holder.photo.setVisibility(View.VISIBLE);
				holder.photo.setOnClickListener(onPhotoClickListener);
			} catch (NullPointerException e) {
				holder.photo.setVisibility(View.GONE);
			}

			try {
				// sdf is shared and SimpleDateFormat keeps internal state, so it is used here on
				// the UI thread only. A parsed date becomes a relative string through
				// Utils.PrettyDate, and the raw created_at is shown if parse returns null.
				Date date = sdf.parse(tweet.getCreated_at());
				if (date != null) {
					Utils.PrettyDate pd = new Utils.PrettyDate(date);
					holder.created_at.setText(pd.toString());
				} else {
					holder.created_at.setText(tweet.getCreated_at());
				}
			} catch (ParseException e) {
				// For an unparseable date, the raw value and the stack trace go to standard
				// output.
				System.out.println(tweet.getCreated_at());
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView created_at;
			TextView text;
			ImageView avatar;
			ImageView photo;
		}

		@Override
		public Filter getFilter() {
			return null;
		}

	}

	private final String[] XML_ESCAPE_CHARS = { "&amp;" };

	/**
	 * Replaces each listed entity when it is present; returns the input unchanged if nothing
	 * matched, and returns null for null input.
	 */
	private String unescapeXML(String withEscapedCharacters) {
		String fixed = null;
		if (withEscapedCharacters != null) {
			for (String s : XML_ESCAPE_CHARS) {
				if (withEscapedCharacters.contains(s)) {
					if (s.equals("&amp;")) {
						// replaceAll takes a regex, but "&amp;" has no metacharacters, so this is
						// a literal replace. For example, "Q&amp;A" becomes "Q&A". Other entities
						// are left as they are.
						fixed = withEscapedCharacters.replaceAll(s, "&");
					}
				}
			}
		}

		return fixed != null ? fixed : withEscapedCharacters;
	}

	/**
	 * Reloads through the offline task, which uses only the provider's local-only calls.
	 */
	public void filterResults() {
		new GetTwitterOfflineData().execute();
	}

	public void refreshResults() {
		new GetTwitterData().execute();
	}

	/**
	 * Follows the same flow as GetTwitterData, but reads through fromChannelOnlyLocal and
	 * fromHashtagOnlyLocal and leaves isAsyncTaskRunning untouched.
	 */
	private class GetTwitterOfflineData extends AsyncTask<Void, Void, List<Tweet>> {

		Context ctx;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// getActivity() is dereferenced here, so the task must be started while the fragment
			// is attached; the application context is kept for the background work.
			ctx = getActivity().getApplicationContext();
			showProgress();
		}

		@Override
		protected List<Tweet> doInBackground(Void... params) {
			List<Tweet> overall = new ArrayList<Tweet>();
			TwitterProvider tp = TwitterProvider.getInstance();

			// The read lock for this congress name is held for the whole database read and
			// released only after closeDatabase; keep the order lock, open, read, close, unlock.
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
			readLock.lock();

			DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());

			SQLiteDatabase db = dbHelper.openDatabase();

			int congressId = currentCongress.getCongressObject().getLocalId();

			List<Tweet> channel = tp.fromChannelOnlyLocal(ctx, congressId, db);
			List<Tweet> hastags = tp.fromHashtagOnlyLocal(ctx, congressId, db);

			if (channel != null) {
				overall.addAll(channel);
			}

			if (hastags != null) {
				overall.addAll(hastags);
			}

			// Channel and hashtag tweets are merged, then sorted and reversed, so the list ends up
			// in descending order by Tweet's compareTo.
			Collections.sort(overall);
			Collections.reverse(overall);

			sources = tp.getMetadataLite(ctx, congressId, db);

			dbHelper.closeDatabase();
			readLock.unlock();

			return overall;
		}

		@Override
		protected void onPostExecute(List<Tweet> result) {
			mPullToRefreshLayout.setRefreshing(false);
			// doInBackground always returns a list, so result is non-null here; an empty result
			// still replaces tweets and then falls through to the empty text below.
			if (result != null) {
				tweets = result;
				showList();
				eNAdapter.notifyDataSetChanged();

				FragmentActivity sfa = getActivity();
				if (sfa != null && sfa instanceof NewsSherlockFragmentActivity && sources != null) {
					((NewsSherlockFragmentActivity) sfa).setupRightDrawer(sources);
				}
			}

			if (tweets == null || tweets.size() == 0) {
				showTextOnListEmpty();
			}
		}
	}

	private class GetTwitterData extends AsyncTask<Void, Void, List<Tweet>> {

		Context ctx;
		boolean isRefreshing = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isAsyncTaskRunning = true;
			ctx = getActivity().getApplicationContext();
			// The progress bar is shown only when the swipe layout is not shown; otherwise the
			// existing views stay as they are during the load.
			if (!mPullToRefreshLayout.isShown()) {
				showProgress();
			}
			// Read on the UI thread before doInBackground starts. It is true for pull-to-refresh
			// and empty-text taps, and false for the automatic load unless a refresh is already
			// showing.
			isRefreshing = mPullToRefreshLayout.isRefreshing();
		}

		@Override
		protected List<Tweet> doInBackground(Void... params) {
			List<Tweet> overall = new ArrayList<Tweet>();
			TwitterProvider tp = TwitterProvider.getInstance();

			ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
			readLock.lock();
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, currentCongress.getCongressObject().getName());

			SQLiteDatabase db = dbHelper.openDatabase();

			int congressID = currentCongress.getCongressObject().getLocalId();

			// Both provider calls receive the isRefreshing flag captured in onPreExecute.
			List<Tweet> channel = tp.fromChannel(ctx, congressID, db, isRefreshing);
			List<Tweet> hastags = tp.fromHashtag(ctx, congressID, db, isRefreshing);

			if (channel != null) {
				overall.addAll(channel);
			}

			if (hastags != null) {
				overall.addAll(hastags);
			}

			Collections.sort(overall);
			Collections.reverse(overall);

			sources = tp.getMetadataLite(ctx, congressID, db);

			dbHelper.closeDatabase();
			readLock.unlock();

			return overall;
		}

		@Override
		protected void onPostExecute(List<Tweet> result) {
			mPullToRefreshLayout.setRefreshing(false);
			// Clearing the flag lets a later onActivityCreated show the empty text instead of
			// keeping the progress bar.
			isAsyncTaskRunning = false;
			if (result != null) {
				tweets = result;
				showList();
				eNAdapter.notifyDataSetChanged();

				FragmentActivity sfa = getActivity();
				if (sfa != null && sfa instanceof NewsSherlockFragmentActivity && sources != null) {
					((NewsSherlockFragmentActivity) sfa).setupRightDrawer(sources);
				}
			}

			if (tweets == null || tweets.size() == 0) {
				showTextOnListEmpty();
			}
		}
	}
	
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Scales by horizontal physical dpi over the 160 dpi baseline, not by the bucketed
		// densityDpi; e.g. an xdpi of 320 and 10 dp give 20 px.
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px; 
	}

	public View.OnClickListener onPhotoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the photo URL set in getView.
			if (v != null && v.getTag() != null) {
				if (HttpConnector.isOnline(getActivity())) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(v.getTag().toString()), "image/*");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e(NewsFragment.class.getSimpleName(), "No activity found for handling this situation");
					}
				}
			}
		}
	};

}
