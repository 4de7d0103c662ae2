package pl.bramevex.myconf.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.fragments.NewsFragment;
import pl.bramevex.myconf.news.TWMetadata;
import pl.bramevex.myconf.news.TwitterProvider;
import pl.bramevex.myconf.news.TwitterType;

/**
 * Hosts the news list and a right-hand drawer of Twitter sources the user can switch on or off,
 * one check box per source.
 */
public class NewsSherlockFragmentActivity extends SherlockFragmentActivityMy implements FragmentSwitcher {

	public int pos = 0;

	private NewsFragment listFragment;

	/* filter */
	private RelativeLayout rlRightDrawer;
	private ListView rdListView;
	private EfficientAdapter fAdapter;
	private List<TWMetadata> sources;

	public RelativeLayout getLeftDrawerLayout() {
		return mDrawerMenu;
	}

	public RelativeLayout getRightDrawerLayout() {
		return rlRightDrawer;
	}

	public DrawerLayout getMainDrawerLayout() {
		return mDrawerLayout;
	}

	/**
	 * Must be called after onCreate, which creates fAdapter. A null list keeps the previous
	 * sources. The adapter reads the sources field directly, so it is notified only after the
	 * field is reassigned.
	 */
	public void setupRightDrawer(List<TWMetadata> list) {
		if (list != null) {
			sources = list;
			this.fAdapter.notifyDataSetChanged();
		}
	}

	public ActionBar actionBar;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the action bar's selected navigation index under "pos" before the superclass
		// saves its own state.
		outState.putInt("pos", getSupportActionBar().getSelectedNavigationIndex());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_fragment_activity);
		super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_news),
				R.drawable.news_toolbar_icon);

		// This tag must match the literal passed to replace() below. If they differ, the lookup
		// never finds the retained fragment and a new NewsFragment is added on every recreation.
		String TAG_RETAINED_FRAGMENT = "retained";
		// get the fragment manager
		FragmentManager fm = getSupportFragmentManager();
		// After a configuration change the retained fragment is still in the manager. Reusing it
		// avoids stacking a second NewsFragment in tabcontent.
		listFragment = (NewsFragment) fm.findFragmentByTag(TAG_RETAINED_FRAGMENT);
		// not created
		if (listFragment == null) {
			listFragment = new NewsFragment();
			// only here call of set retain instance!
			// rememeber that this fragment is not torn down during orientation
			// changes
			listFragment.setRetainInstance(true);

			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(android.R.id.tabcontent, listFragment, "retained").commit();

			// Force the transaction to run synchronously
			fm.executePendingTransactions();
		}

		/* filter - right menu */
		rlRightDrawer = (RelativeLayout) findViewById(R.id.drawer_menu_right);
		rdListView = (ListView) findViewById(R.id.right_drawer);
		// The adapter starts with no rows (getCount is 0 while sources is null) until
		// setupRightDrawer supplies a list.
		fAdapter = new EfficientAdapter(getApplicationContext());
		rdListView.setAdapter(fAdapter);

		/* notification manager */
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		/* setup flag */
		visible = true;
	}

	/**
	 * Back closes the left drawer first, then the right one. Only when neither is open does it
	 * leave for the agenda screen and finish this activity. Returns true whenever the key was
	 * consumed here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean defaultBehaviour = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DrawerLayout dl = getMainDrawerLayout();
			RelativeLayout rl = getLeftDrawerLayout();
			RelativeLayout rlRightDrawer = getRightDrawerLayout();
			if (dl != null && rl != null & dl.isDrawerOpen(rl)) {
				dl.closeDrawer(rl);
				defaultBehaviour = false;
			} else if (dl != null && rlRightDrawer != null & dl.isDrawerOpen(rlRightDrawer)) {
				dl.closeDrawer(rlRightDrawer);
				defaultBehaviour = false;
			} else {

				Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
				intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
				// The agenda screen replaces this one without a transition animation.
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(intent);
				NewsSherlockFragmentActivity.this.finish();
			}
		}

		if (defaultBehaviour) {
			return super.onKeyDown(keyCode, event);
		} else
			return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// visible is true between onResume and onPause, and is also set in onCreate.
		visible = true;
	}

	protected void onPause() {
		super.onPause();
		visible = false;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/* onCreateOptionsMenu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_app_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, handled here or not, is still passed to the superclass at the end.
		switch (item.getItemId()) {
		/* close menu (right) with hashtags */
		case android.R.id.home:
			if (mDrawerLayout != null && rlRightDrawer != null) {
				mDrawerLayout.closeDrawer(rlRightDrawer);
			}
			break;

		/* check for updates */
		case R.id.menuCheckUpdate:
			Toast.makeText(this.getApplicationContext(), this.getString(R.string.update_checking_updates),
					Toast.LENGTH_SHORT).show();
			goGetUpdate();
			break;

		/* congress info */
		case R.id.menuCongressInfo:
			Intent intentCongress = new Intent(this.getApplicationContext(), CongressDescriptionListView.class);
			intentCongress.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,
					getCurrentCongress().getCongressId());
			startActivity(intentCongress);
			break;

		/* settings */
		case R.id.menuSettings:
			Intent intentPreferences = new Intent(this.getApplicationContext(), Preferences.class);
			intentPreferences.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,
					getCurrentCongress().getCongressId());
			startActivity(intentPreferences);
			break;

		/* help */
		case R.id.menuHelp:
			Intent intentCongressManager = new Intent(this.getApplicationContext(), CongressManagerActivity.class);
			startActivity(intentCongressManager);
			// Leaving for the congress manager cancels all notifications and finishes this
			// activity, so Back does not return here.
			finished = true;
			mNM.cancelAll();
			NewsSherlockFragmentActivity.this.finish();
			break;

		/* about */
		case R.id.menuAbout:
			Intent intentAboutView = new Intent(this.getApplicationContext(), AboutView.class);
			startActivity(intentAboutView);
			break;

		}
		return super.onOptionsItemSelected(item);
	}

	/* filter - right menu */

	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each
			// time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is determined by the number of
		 * Twitter sources.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return sources != null ? sources.size() : 0;
		}

		/**
		 * Returns the Twitter source shown at the given position.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			// Only called for positions below getCount, so sources is non-null here.
			return sources.get(position);
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder keeps references to children views to avoid unneccessary calls
			// to findViewById() on each row.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is no need
			// to reinflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.social_filter_item, null);

				// Creates a ViewHolder and stores a reference to the check box
				// we want to bind data to.
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.social_filter_checkbox);

				// Bind the data efficiently with the holder.
				convertView.setTag(holder);

			} else {
				// Get the ViewHolder back to get fast access to the CheckBox.
				holder = (ViewHolder) convertView.getTag();
			}

			// The label prefix encodes the source type, and onCheckBoxClick parses it back.
			// CHANNEL gives "@name", any other type gives "#name", e.g. channel "conf" becomes
			// "@conf".
			TWMetadata twm = sources.get(position);
			StringBuilder sb = new StringBuilder();
			if (twm.getType() == TwitterType.CHANNEL) {
				sb.append("@");
			} else {
				sb.append("#");
			}
			sb.append(twm.getName());
			holder.checkBox.setText(sb.toString());

			holder.checkBox.setChecked(twm.isEnabled());
			// Set on every bind because rows are recycled. The listener is shared and reads
			// everything it needs from the clicked view.
			holder.checkBox.setOnClickListener(onCheckBoxClick);

			return convertView;
		}

		class ViewHolder {
			CheckBox checkBox;
		}
	}

	/**
	 * Called when the user toggles a Twitter source check box
	 */
	View.OnClickListener onCheckBoxClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// isChecked is read after the click has toggled the box, so newState is the state the
			// user just chose.
			int congressId = getCurrentCongress().getCongressObject().getLocalId();
			String twitterSourceName = ((CheckBox) v).getText().toString();
			boolean newState = ((CheckBox) v).isChecked();
			// Drops the one-character "@" or "#" prefix added in getView. The prefix alone decides
			// the type: "@" means CHANNEL, anything else means TAG.
			twitterSourceName = twitterSourceName.substring(1);
			TwitterType twitterSourceType;

			if (((CheckBox) v).getText().toString().substring(0, 1).equals("@")) {
				twitterSourceType = TwitterType.CHANNEL;
			} else {
				twitterSourceType = TwitterType.TAG;
			}

			/* SWITCH TWITTER ITEM IN PERSISTENT STORAGE */
			if (!newState) {
				/* user uncheck download - disable */
				TwitterProvider.getInstance().setDisabled(getApplicationContext(), congressId, twitterSourceName,
						twitterSourceType);
				// The fragment is re-filtered after disabling and refreshed after enabling, in
				// both cases only if it exists.
				if (listFragment != null) {
					listFragment.filterResults();
				}

			} else {
				/* user check download - enable */
				TwitterProvider.getInstance().setEnabled(getApplicationContext(), congressId, twitterSourceName,
						twitterSourceType);
				if (listFragment != null) {
					listFragment.refreshResults();
				}
			}
		}
	};

	/**
	 * transition and backStack are optional: null skips setting the transition or adding to the
	 * back stack. Pending transactions are executed so the new fragment is attached when this
	 * returns.
	 */
	@Override
	public void switchFragment(int type, Fragment fragment, Integer transition, String backStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(type, fragment);
		if (transition != null) {
			transaction.setTransition(transition);
		}
		if (backStack != null) {
			transaction.addToBackStack(backStack);
		}
		transaction.commit();
		// force the transaction to run synchronously
		getSupportFragmentManager().executePendingTransactions();
	}

	@Override
	public void hideFragment(int type) {

	}

	@Override
	public void setDefaultDetailsFragment(int type, Fragment fragment) {
		// Nothing is replaced when the current layout has no view with this id.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		FrameLayout section_details = (FrameLayout) findViewById(type);
		if (section_details != null) {
			transaction.replace(type, fragment);
			transaction.commit();
			// force the transaction to run synchronously
			getSupportFragmentManager().executePendingTransactions();
		}
	}
}
