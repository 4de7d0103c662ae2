/*
 * Runs the congress manager screen, with three action-bar tabs: downloaded congresses, a
 * month-paged list of congresses available on the server, and a search form. On creation it reads
 * the current and loaded congresses from local settings, fills the downloaded list newest first,
 * and starts a background fetch of month keys that seeds availableMonthList and the pager. Month
 * fragments call back into onAvailableListDownload to turn server JSON into AvailableCongresses.
 * Download and removal requests go through onCongressDownload and onRemoveCongress to the delta
 * downloader, RunAfterDownload or a delete thread, each of which is given activityUIHandler. That
 * handler refreshes the lists, the bottom current-congress bar and the stats, and dismisses the
 * progress dialog.
 */
package pl.bramevex.myconf.congressmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.parse.ParseInstallation;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;
import com.viewpagerindicator.TitlePageIndicator.IndicatorStyle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.abshelper.MenuItemContent;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.DelB2MatchQuestionDialog;
import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.activities.NewAppVerQuestionDialog;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.StatsInfoDialog;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.common.AppInfo;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.ui.FixedViewPager;
import pl.bramevex.myconf.congress.model.CongressActivityProvider;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congressmanager.AvailableListFragment.OnAvailableCongressListener;
import pl.bramevex.myconf.congressmanager.AvailableMonthAdapter.AvailableMonthCursor;
import pl.bramevex.myconf.congressmanager.DownloadedListAdapter.LoadedTemp;
import pl.bramevex.myconf.congressmanager.DownloadedListFragment.OnCongressListener;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.stats.CStatEntry;
import pl.bramevex.myconf.stats.CStatEntry.StatsBuilder;
import pl.bramevex.myconf.stats.RemoveLogsTask;
import pl.bramevex.myconf.stats.SendDownloadStatTask;
import pl.bramevex.myconf.update.DeleteCongressTh;
import pl.bramevex.myconf.update.Delta3DownloadCongress;
import pl.bramevex.myconf.update.Delta3UpdateDownloader;
import pl.bramevex.myconf.update.Delta3UpdateDownloaderInterface.Delta3Exception;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.update.UpdateCongressAT.OnFinishListener;
import pl.bramevex.myconf.update.UpdateCongressAT.OnProgressUpdateListener;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Serves as the callback target for its list fragments, the month pager adapter and the delta
 * downloader, which reach it through the listener interfaces it implements.
 */
@SuppressLint("UseSparseArrays")
public class CongressManagerActivity extends AppCompatActivity implements FragmentSwitcher, OnBackStackChangedListener, OnCongressListener,
		OnAvailableCongressListener, AvailableMonthCursor, OnExtraAppMetadataFinished, OnFinishListener, OnProgressUpdateListener {
	static final String TAG = "CongressManagerActivity";
	static final int SHORT_TOAST = 100;
	/**
	 * These are msg.what codes matched in activityUIHandler, except UPDATE_QUESTION_RESULT, which
	 * is a request code checked in onActivityResult.
	 */
	public static final int CONGRESS_DELETED = 13;
	public static final int DOWNLOADED_NEW_CONGRESS = 2;
	public static final int UPDATE_QUESTION_RESULT = 4;
	public static final int UPDATE_SIZE_HANDLER = 5;
	public static final int UPDATE_NEWEST_HANDLER = 6;
	public static final int UPDATE_ERROR_HANDLER = 7;
	public static final int UPDATE_DOWNLOAD_ERROR_HANDLER = 8;
	public static final int UPDATE_DOWNLOADED = 9;
	public static final int UPDATE_SERVER_BUSY = 10;
	public static final int UPDATE_WRONG_ID = 11;
	public static final int UPDATE_NO_INTERNET_CONN = 12;
	/**
	 * Makes CongressImageRunnable threads run one at a time, so two quick setBottomCongressBar
	 * calls load their logos in turn instead of in parallel.
	 */
	final Object IMAGE_LOADING_LOCK_OBJECT = new Object();
	public final static String SEARCH_TAB_TAG = "search";
	public final static String DOWNLOAD_TAB_TAG = "download";
	public final static String AVAILABLE_TAB_TAG = "available";
	public final static String AUTO_START_KEY = "auto_start";
	/**
	 * sdf parses the startDate and endDate timestamps, with a numeric zone offset, in server rows.
	 * sdf3 cuts a date down to its month in findMonthIndex. sdf4 formats and parses the month
	 * names in the month picker, so its output must parse back for the picker's binary search.
	 */
	public static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
	public static final SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM");
	public static final SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy MMM");
	private NotificationManager mNM;
	private final static int REFRESH_ITEM_ID = 1;
	public ArrayList<MenuItemContent> menuItems;
	private int DOWNLOADED_CONGRESS_DELTA_NUMBER = 0;
	/**
	 * Holds the downloaded congresses as id and start-date pairs, kept newest first. It is passed
	 * to the downloaded list fragment and to Delta3DownloadCongress, and onRemoveCongress edits
	 * it.
	 */
	ArrayList<LoadedTemp> loadedTempList = new ArrayList<LoadedTemp>();
	/**
	 * Maps each month key Date to that month's available congresses. GetAvailableMonths puts an
	 * empty list under each key, and onAvailableListDownload replaces it with the parsed list.
	 */
	public Hashtable<Date, ArrayList<AvailableCongresses>> availableMonthList = new Hashtable<Date, ArrayList<AvailableCongresses>>();
	/**
	 * Month keys in ascending order; the binary searches in findMonthIndex and in the month picker
	 * depend on this order. GetAvailableMonths replaces the list object, so read it through
	 * getMonths rather than keeping a reference.
	 */
	public ArrayList<Date> months = new ArrayList<Date>();
	/**
	 * Raw JSON row per congress id, stored as a string key, kept only for congresses added to an
	 * available list; RunAfterDownload hands the table to Delta3DownloadCongress.
	 */
	private Hashtable<String, String> availableJSONHashtable = new Hashtable<String, String>();
	MyTabManager mTabManager;
	FixedViewPager mPager;
	LinearLayout pagerContainer;
	TitlePageIndicator pagerIndicator;
	AvailableMonthAdapter mMonth;
	int containerId;
	FrameLayout fLayout;
	private String appVer;
	ImageView managerCurrentIcon;
	TextView managerCurrentText;
	ImageView managerCurrentStart;
	public static Object getCongressesSync = new Object();

	/**
	 * Orders dates chronologically; the months sort and every binary search over months use this
	 * comparator.
	 */
	Comparator<Date> monthComp = new Comparator<Date>() {
		@Override
		public int compare(Date lhs, Date rhs) { return lhs.compareTo(rhs); }
	};

	public CongressManagerActivity() {}

	/**
	 * Builds the screen in a fixed order. The theme is set before super.onCreate, the views are
	 * bound before MyTabManager is built because it stores them, and the tabs are added before the
	 * downloaded fragment is looked up by tag. The month fetch starts last, and the saved tab
	 * index then restores the selection.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be in place before super.onCreate and setContentView so the inflated
		// views pick it up.
		setTheme(Preferences.getAppTheme(getApplicationContext()));
		super.onCreate(savedInstanceState);
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Cancels any notifications posted under these fixed ids when the manager opens.
		if(mNM != null) {
			mNM.cancel(7879397);
			mNM.cancel(7879398);
			mNM.cancel(10);
		}
		// Tab navigation mode is required for the tabs added through MyTabManager to appear in the
		// action bar.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.congress_manager_tabs);
		// The same container id is given to the month adapter and to the tab fragments, so child
		// fragments opened from either replace content in realtabcontent.
		containerId = R.id.realtabcontent;
		managerCurrentIcon = (ImageView)findViewById(R.id.congress_manager_current_conf_logo);
		managerCurrentText = (TextView)findViewById(R.id.congress_manager_white_panel_text);
		managerCurrentStart = (ImageButton)findViewById(R.id.congress_manager_current_conf_start);
		mPager = (FixedViewPager)findViewById(R.id.pager);
		pagerContainer = (LinearLayout)findViewById(R.id.pager_container);
		pagerIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
		pagerIndicator.setFooterIndicatorStyle(IndicatorStyle.Triangle);
		pagerIndicator.setTextColor(0xAABBCCDD);
		pagerIndicator.setSelectedColor(0xAA112233);

		fLayout = (FrameLayout)findViewById(R.id.realtabcontent);
		Context ctx = getApplicationContext();
		appVer = AppInfo.getAppVersion(ctx);
		// The current congress is read once here, to label the bottom bar and to pass its id as
		// cong_id to the downloaded list fragment.
		CurrentCongress cc = LocalSettings.readCurrentCongress(getApplicationContext());
		mTabManager = new MyTabManager(this, getSupportActionBar(), R.id.realtabcontent, mPager, pagerContainer, pagerIndicator, fLayout, this, months);
		setBottomCongressBar(cc.getCongressObject().getLongname(), cc.getCongressId());
		// The click re-reads the current congress instead of using cc, because
		// DOWNLOADED_NEW_CONGRESS can change it after onCreate.
		managerCurrentStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				CurrentCongress cc = LocalSettings.readCurrentCongress(getApplicationContext());
				startMainApp(cc);
			}
		});
		managerCurrentText.setSelected(true);
		mMonth = new AvailableMonthAdapter(getSupportFragmentManager(), containerId, this);
		Bundle bDownloaded = new Bundle();
		bDownloaded.putInt("cont_id", R.id.realtabcontent);
		bDownloaded.putInt("cong_id", cc.getCongressId());
		// The downloaded and search tabs get a fragment class and arguments. The available tab has
		// no class and instead shows the shared ViewPager backed by mMonth.
		mTabManager.addTab(DOWNLOAD_TAB_TAG, getString(R.string.congress_manager_tab_downloaded), DownloadedListFragment.class, bDownloaded, false, null);
		mTabManager.addTab(AVAILABLE_TAB_TAG, getString(R.string.congress_manager_tab_available), null, null, true, mMonth);
		Bundle b = new Bundle();
		b.putInt("cont_id", R.id.realtabcontent);
		mTabManager.addTab(SEARCH_TAB_TAG, getString(R.string.congress_manager_tab_search), SearchCategoriesFragment.class, b, false, null);
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		// Builds id and start-date pairs from every loaded congress, then sorts them ascending and
		// reverses the list, so the newest start date comes first.
		Hashtable<Integer, AvailableCongresses> loadedCongresses = LocalSettings.readLoadedCongresses(getApplicationContext());
		Iterator<AvailableCongresses> iterator = loadedCongresses.values().iterator();
		while(iterator.hasNext()) {
			AvailableCongresses ac = iterator.next();
			loadedTempList.add(new LoadedTemp(ac.getId(), ac.getStartDate()));
		}
		Collections.sort(loadedTempList, new Comparator<LoadedTemp>() {
			@Override
			public int compare(LoadedTemp lhs, LoadedTemp rhs) { return lhs._startDate.compareTo(rhs._startDate); }
		});
		Collections.reverse(loadedTempList);
		// If no fragment is registered under the download tag yet, the cast or the call throws,
		// and the failure is only logged.
		try {
			DownloadedListFragment dlf = (DownloadedListFragment)getSupportFragmentManager().findFragmentByTag("download");
			dlf.updateDownloadedList(loadedTempList);
		} catch(Exception e) {
			Log.e(TAG, "(DownloadedListFragment)getSupportFragmentManager().findFragmentByTag(\"downloaded\")");
		}
		// Fetching the month keys needs the network, so it runs in an AsyncTask; onPostExecute
		// fills the pager on the UI thread.
		new GetAvailableMonths().execute();
		// Restores the tab index saved in onSaveInstanceState, defaulting to the first tab.
		if(savedInstanceState != null) { getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab", 0)); }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Saves cc as the current congress before starting the agenda, so that screen and later
	 * manager launches read the same congress. SINGLE_TOP reuses an agenda activity already at the
	 * top, and finish removes the manager from the back stack.
	 */
	public void startMainApp(CurrentCongress cc) {
		LocalSettings.setCurrentCongress(getApplicationContext(), cc);
		Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
		intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, cc.getCongressId());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the selected tab index, which onCreate reads back under the same key.
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
		super.onSaveInstanceState(outState);
	}

	/*
	 * action bar menu built from menuItems
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menuItems is filled by MyTabManager only while the available tab is selected; when it is
		// null or empty the menu stays empty but is still shown.
		if(menuItems != null) {
			for(int i = 0; i < menuItems.size(); i++) {
				MenuItemContent mic = menuItems.get(i);
				MenuItem item = menu.add(Menu.NONE, mic.getItemId(), Menu.NONE, mic.getTitle()).setIcon(mic.getIconRes());
				MenuItemCompat.setShowAsAction(item, mic.getActionEnum());
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home counts as handled but does nothing. Refresh, when online, drops all cached month
		// data and refetches it; offline it shows a dialog instead. Any exception reports the item
		// as unhandled.
		int itemId = item.getItemId();
		boolean isHandled = true;
		try {
			switch(itemId) {
				case android.R.id.home:
					break;
				case REFRESH_ITEM_ID:
					if(HttpConnector.isOnline(getApplicationContext())) {
						try {
							// All three caches are cleared together, so no month key survives
							// without its list and no raw JSON survives without its congress.
							if(availableJSONHashtable != null) {
								availableJSONHashtable.clear();
							}
							if(availableMonthList != null) {
								availableMonthList.clear();
							}
							if(months != null) {
								months.clear();
							}
							// A fresh adapter replaces the old pages, and setViewPager must be
							// called again so the indicator reads from the new adapter.
							mMonth = new AvailableMonthAdapter(getSupportFragmentManager(), containerId, this);
							mPager.setAdapter(mMonth);
							pagerIndicator.setViewPager(mPager);
							new GetAvailableMonths().execute();
						} catch(Exception e) {
							isHandled = false;
						}
					} else {
						DialogFragment internetAlertDialog = InternetAlertDialogFragment.newInstance();
						internetAlertDialog.show(getSupportFragmentManager(), "internet_alert");
					}
					break;
				default:
					isHandled = false;
					break;
			}
		} catch(Exception e) {
			isHandled = false;
		}

		return isHandled;
	}

	/**
	 * Replaces the container content, optionally with a transition and a named back-stack entry,
	 * and runs the transaction at once so the fragment is in place before the pager container is
	 * hidden on pager tabs.
	 */
	@Override
	public void switchFragment(int containerId, Fragment fragment, Integer transition, String backStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(containerId, fragment);
		if(transition != null) {
			ft.setTransition(transition);
		}
		if(backStack != null) {
			ft.addToBackStack(backStack);
		}
		ft.commit();
		getSupportFragmentManager().executePendingTransactions();
		if(mTabManager.mLastTab.withPager) { pagerContainer.setVisibility(View.GONE); }
	}

	/**
	 * Undoes the hiding done in switchFragment: once the back stack is empty again on a pager tab,
	 * the month pager is shown again.
	 */
	@Override
	public void onBackStackChanged() {
		if(mTabManager.mLastTab.withPager) {
			if(getSupportFragmentManager().getBackStackEntryCount() > 0) {} else {
				pagerContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Called by the delta downloader when it finishes. It hands the congress to RunAfterDownload
	 * with false, which leads to setNewCongress.
	 */
	@Override
	public void onFinish(boolean updated, Date congDate, AvailableCongresses ac) {
		new RunAfterDownload().execute(ac, Boolean.valueOf(false), congDate);
	}

	/**
	 * The dismiss_my_dialog broadcast closes the progress dialog activity started in
	 * startDownloading.
	 */
	@Override
	public void onCancel() {
		Intent intentDismiss = new Intent();
		intentDismiss.setAction("dismiss_my_dialog");
		sendBroadcast(intentDismiss);
		Toast.makeText(getApplicationContext(), "Canceled", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProgressUpdate(int progressPercent) {
		Log.d("Delta3UpdateDownloader", "Progress: " + progressPercent);
	}

	/**
	 * Only UPDATE_QUESTION_RESULT is handled. Both extras must be present, because -1 is the
	 * missing-value marker for each, and a missing extra skips the download.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case UPDATE_QUESTION_RESULT:
				if(resultCode == RESULT_OK && data != null) {
					int congIdx = data.getIntExtra("congress_index", -1);
					Long congDateMS = data.getLongExtra("congress_date", -1);
					if(congIdx != -1 && congDateMS != -1) {
						startDownloading(congIdx, congDateMS);
					}
				}
				break;
		}
	}

	/**
	 * Opens the progress dialog first and then looks up the congress by month key and list index.
	 * congDate must equal a key in availableMonthList exactly, and congIdx must index that month's
	 * newest-first list; otherwise the lookup throws out of this method.
	 */
	private void startDownloading(int congIdx, Long congDateMS) {
		Intent intent = new Intent(getApplicationContext(), MyProgressDialog.class);
		intent.putExtra("message", getString(R.string.congress_available_downloading));
		startActivity(intent);
		Date congDate = new Date(congDateMS);
		AvailableCongresses ac = availableMonthList.get(congDate).get(congIdx);
		String[] servers = getApplicationContext().getResources().getStringArray(R.array.delta3_servers);
		Delta3UpdateDownloader delta3UpdateDownloader = new Delta3UpdateDownloader(ac, servers);
		try {
			// Both listener arguments are this activity: onProgressUpdate logs the percentage, and
			// onFinish or onCancel end the flow.
			delta3UpdateDownloader.updateCongressToLastVersion(getApplicationContext(), this, this, congDate);
		} catch(Delta3Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Forwards the date to the search tab's fragment. If that tab has never been opened, no
	 * fragment carries the tag, and the exception is only logged.
	 */
	public void setSearchStartDate(int year, int month, int day) {
		try {
			SearchCategoriesFragment scf = (SearchCategoriesFragment)getSupportFragmentManager().findFragmentByTag(SEARCH_TAB_TAG);
			scf.setStartDate(year, month, day);
		} catch(Exception e) {
			Log.v(TAG, "probably can't find SearchCategoriesFragment by tag " + SEARCH_TAB_TAG);
		}
	}

	public void setSearchEndDate(int year, int month, int day) {
		try {
			SearchCategoriesFragment scf = (SearchCategoriesFragment)getSupportFragmentManager().findFragmentByTag(SEARCH_TAB_TAG);
			scf.setEndDate(year, month, day);
		} catch(Exception e) {
			Log.v(TAG, "probably can't find SearchCategoriesFragment by tag " + SEARCH_TAB_TAG);
		}
	}

	/**
	 * Returns the index of the current month in the ascending list, or else of the next later
	 * month, clamped to the last one. Example: for three months that all lie before now,
	 * binarySearch returns -4, so the index becomes 3 and is clamped to 2. The result is -1 for a
	 * null or empty list, or when parsing fails.
	 */
	public static int findMonthIndex(ArrayList<Date> _months, Comparator<Date> _monthComp) {
		int index = -1;
		if(_months != null && _months.size() > 0) {
			try {
				// Formatting to yyyy-MM and parsing back yields midnight on the first of the month
				// in the default zone. An exact match therefore needs month keys of that same
				// form.
				Date currentMonth = new Date();
				String currentMonthS = sdf3.format(currentMonth);
				currentMonth = sdf3.parse(currentMonthS); // start of the current month
				index = Collections.binarySearch(_months, currentMonth, _monthComp);
				if(index < 0) {
					index = (-index) - 1;
					if(index >= _months.size()) {
						index = _months.size() - 1;
					} // can't use negative values for currentItem
				}
			} catch(ParseException e) {}
		}
		return index;
	}

	/**
	 * The name is shown at once, while the logo is loaded on a separate thread because it needs a
	 * database read.
	 */
	public void setBottomCongressBar(String congressName, int congressId) {
		managerCurrentText.setText(congressName);
		new Thread(new CongressImageRunnable(congressId)).start();
	}

	/**
	 * Reads the congress's logo path from its database while holding that database's read lock,
	 * then sets the icon on the UI thread. Any failure is swallowed, which leaves the previous
	 * icon in place.
	 */
	class CongressImageRunnable implements Runnable {
		String logoPath = null;
		int congressId;

		public CongressImageRunnable(int cId) {
			congressId = cId;
		}

		@Override
		public void run() {
			synchronized(IMAGE_LOADING_LOCK_OBJECT) {
				try {
					// If congressId is not among the loaded congresses, ac is null, and the outer
					// catch ends the run without touching the icon.
					AvailableCongresses ac = LocalSettings.readLoadedCongresses(getApplicationContext()).get(congressId);
					Context ctx = getApplicationContext();
					// The lock is taken per database name, so this read waits for any writer that
					// holds the write lock for the same congress database.
					ReadLock readLock = LockMultiton.getInstance(ac.getName()).readLock();
					readLock.lock();
					try {
						DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, ac.getName());
						// The database is closed in the inner finally before the lock is released
						// in the outer one, so the close also happens under the lock.
						SQLiteDatabase db = dbHelper.openDatabase();
						try {
							logoPath = CongressActivityProvider.getCongressLogo(ctx, ac.getLocalId(), db);
						} finally {
							dbHelper.closeDatabase();
						}
					} finally {
						readLock.unlock();
					}
					// Views may only be touched on the UI thread. A null image falls back to the
					// bundled default logo.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								Drawable congressLogoDrawable = MemoryAccess.getImage(logoPath, getApplicationContext());
								if(congressLogoDrawable != null) {
									managerCurrentIcon.setImageDrawable(congressLogoDrawable);
								} else {
									managerCurrentIcon.setImageResource(R.drawable.c4me_logo_2_200_200);
								}
							} catch(Exception e) {}
						}
					});
				} catch(Exception e) {}
			}
		}
	}

	@Override
	public void onCongressSelected(CurrentCongress cc) {
		startMainApp(cc);
	}

	/**
	 * Refuses to remove the current congress. Otherwise it clears b2match and stats data, drops
	 * the congress from loadedTempList, and then either removes only this congress's records when
	 * other congresses share its database, or deletes the whole database on a background thread.
	 */
	@Override
	public void onRemoveCongress(AvailableCongresses acv) {
		if(acv.getId() != LocalSettings.readCurrentCongress(getApplicationContext()).getCongressId()) {
			Context ctx = getApplicationContext();
			if(acv.getAndP() != null) {
				// When meetings are stored, the cleanup is left to the question dialog; otherwise
				// the account and its JSON file are deleted right away.
				if(acv.getAndP().containsKey("b2match") && acv.getAndP().get("b2match").equals("true")) {
					Map<String, Long> b2matchMeetings = LocalSettings.getB2matchMeetingsCalIds(ctx, acv.getName());
					if(b2matchMeetings != null && b2matchMeetings.size() > 0) {
						// b2match meetings exist, the user has to decide what to do with them
						Intent i = new Intent(ctx, DelB2MatchQuestionDialog.class);
						i.putExtra("cName", acv.getName());
						startActivity(i);
					} else {
						LocalSettings.deleteB2matchAccount(ctx, acv.getName(), false);
						B2matchFileAccess.getInstance().deleteFileWithJson(ctx, acv.getName());
					}
				}
			}
			if(acv.getAndP() != null) {
				if(acv.getAndP().containsKey("stats") && acv.getAndP().get("stats").equals("on")) {
					new RemoveLogsTask(ctx).execute(acv.getName());
				}
			}
			// _index holds the congress id, as built in onCreate, so the first entry with a
			// matching id is removed.
			for(int i = 0; i < loadedTempList.size(); i++) {
				int tmpCongressId = acv.getId();
				if(loadedTempList.get(i)._index == tmpCongressId) {
					loadedTempList.remove(i);
					break;
				}
			}
			// A count above 1 means another loaded congress uses the same database name, so the
			// database must stay and only this congress's user records and loaded entry are
			// removed.
			if(LocalSettings.numOfCongWithTheSameDB(acv.getName(), ctx) > 1) {
				LocalSettings.deleteUserConferenceOfParticularCongress(ctx, acv.getId()); // get rid of users from this particular cong
				LocalSettings.remLoadedCongress(ctx, acv);
				try {
					DownloadedListFragment dlf = (DownloadedListFragment)getSupportFragmentManager().findFragmentByTag("download");
					dlf.updateDownloadedList(loadedTempList);
				} catch(Exception e) {
					Log.e(TAG, "(DownloadedListFragment)getSupportFragmentManager().findFragmentByTag(\"downloaded\")");
				}
			} else {
				// Full deletion runs on DeleteCongressTh. The handler's CONGRESS_DELETED case
				// refreshes the list and dismisses this progress dialog.
				Intent intent = new Intent(ctx, MyProgressDialog.class);
				intent.putExtra("message", getString(R.string.congress_loaded_removing));
				startActivity(intent);
				DeleteCongressTh delTh = new DeleteCongressTh(acv, activityUIHandler, ctx);
				delTh.start();
			}
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.cant_remove_selected_congress), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Chooses one of four cases. An already loaded congress is only removed from its month list. A
	 * congress whose database already has a delta version is marked as loaded without a download.
	 * A congress that needs a newer app opens the update question. Any other congress is
	 * downloaded by its index in the month list.
	 */
	@Override
	public void onCongressDownload(AvailableCongresses ac, Date date, int availableListIndex) {
		Context ctx = getApplicationContext();
		Hashtable<Integer, AvailableCongresses> changedCongresses = LocalSettings.readLoadedCongresses(ctx);
		if(changedCongresses.containsKey(ac.getId())) {
			try {
				ArrayList<AvailableCongresses> availableList = availableMonthList.get(date);
				for(int i = 0; i < availableList.size(); i++) {
					if(availableList.get(i).getId() == ac.getId()) {
						availableList.remove(i);
						break;
					}
				}
				Intent i = new Intent();
				// The month timestamp in the action name addresses the list for that month key.
				i.setAction("refreash_available_list" + date.getTime());
				sendBroadcast(i);
			} catch(Exception e) {}
		} else {
			// A non-null delta version means the database for this name is already on the device,
			// for example through another congress that shares it.
			String dbAlreadyExists = LocalSettings.getCongressDeltaVersion(ctx, ac.getName());
			if(dbAlreadyExists != null) {
				Intent intent = new Intent(ctx, MyProgressDialog.class);
				intent.putExtra("message", getString(R.string.congress_available_downloading));
				startActivity(intent);
				new RunAfterDownload().execute(ac, Boolean.valueOf(true), date);
			} else if(ac.getVersion() != null && AppInfo.needNewerAppVersion(ctx, appVer, ac.getVersion())) {
				Intent intentUpdate = new Intent(ctx, NewAppVerQuestionDialog.class);
				startActivity(intentUpdate);
			} else {
				startDownloading(availableListIndex, date.getTime());
			}
		}
	}

	@Override
	public void deleteAvailableResult(Date monthDate) {
		try {
			if(availableMonthList != null) {
				availableMonthList.remove(monthDate);
			}
		} catch(Exception e) {
			Log.v(TAG, "deleteAvailableResult: could not remove item from availableMonthList");
		}
	}

	/**
	 * Downloads the month keys off the UI thread, then on the UI thread sorts them, seeds an empty
	 * list per month, refreshes the adapter and indicator, installs the month picker and jumps to
	 * the current month's page.
	 */
	private class GetAvailableMonths extends AsyncTask<Void, Void, Void> {
		ArrayList<Date> monthTemp;

		@Override
		protected Void doInBackground(Void... params) {
			monthTemp = Delta3DownloadCongress.downloadMonths(getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// With no adapter, nothing is applied and months keeps its earlier value.
			if(mMonth != null) {
				Log.v(TAG, "GetAvailableMonths done. Setting pager..");
				// months is replaced even when the download returned null; getMonths then returns
				// null.
				months = monthTemp;
				if(months != null) {
					Collections.sort(months, monthComp);
					for(int i = 0; i < months.size(); i++) {
						// put replaces any list already stored under a month key with an empty
						// one.
						availableMonthList.put(months.get(i), new ArrayList<AvailableCongresses>());
					}
				}
				mMonth.setAvailableMonthList(CongressManagerActivity.this); // Says UI modal which month list is visible
				mMonth.notifyDataSetChanged(); // Notify UI about changes in months
				pagerIndicator.notifyDataSetChanged(); // Update Pager Indicator
				if(months != null && months.size() > 0) {
					pagerIndicator.setOnCenterItemClickListener(new TitlePageIndicator.OnCenterItemClickListener() {
						@Override
						public void onCenterItemClick(int position) {
							try {
								final CharSequence[] menuMonths = new CharSequence[months.size()];
								for(int i = 0; i < months.size(); i++) {
									// newest months first in the dialog list
									menuMonths[i] = sdf4.format(months.get(months.size() - 1 - i));
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(CongressManagerActivity.this);
								builder.setTitle(R.string.month_list_title);
								builder.setItems(menuMonths, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										try {
											// Parsing yyyy MMM yields midnight on the first of the
											// month, so the binary search only finds keys of that
											// form.
											Date date = sdf4.parse(menuMonths[which].toString());
											int idx = Collections.binarySearch(months, date, monthComp);
											pagerIndicator.setCurrentItem(idx);
										} catch(Exception e) {
											Log.v(TAG, getString(R.string.month_list_unable_to_change_page));
										}
									}
								});
								AlertDialog alert = builder.create();
								alert.show();
							} catch(Exception e) {
								Log.v(TAG, getString(R.string.month_list_unable_to_show_list));
							}
						}
					});
					// Opens the pager on the current month, or on the nearest later month when the
					// current one has no congresses.
					int pageIdx = findMonthIndex(months, monthComp);
					if(pageIdx >= 0) {
						pagerIndicator.setCurrentItem(pageIdx);
					}
				}
				Log.v(TAG, "GetAvailableMonths done. Pager setted and notified.");
			}
		}
	}

	/**
	 * Builds a new list for the month and stores it in the map before filling it. Rows for
	 * congresses that are already loaded and whose local record updates are left out. On any parse
	 * error the caller gets null, while the map keeps the partly filled list.
	 */
	@Override
	public ArrayList<AvailableCongresses> onAvailableListDownload(Date monthKey, JSONArray congresses) {
		ArrayList<AvailableCongresses> availableList;
		try {
			availableList = availableMonthList.get(monthKey);
			availableList = new ArrayList<AvailableCongresses>();
			availableMonthList.put(monthKey, availableList);
			for(int i = 0; i < congresses.length(); i++) {
				AvailableCongresses ac;
				JSONObject row = congresses.getJSONObject(i);
				// When a row has a non-empty ver array, the first element's version is stored;
				// onCongressDownload compares it against the app version.
				if(row.has("ver") && row.getJSONArray("ver").length() > 0) {
					ac = new AvailableCongresses(sdf.parse(row.getString("startDate")), sdf.parse(
							row.getString("endDate")), row.getString("path"), Integer.valueOf(row.getInt("id")), Integer.valueOf(row
							.getInt("localId")), row.getString("name"), row.getString("longname"), row.getString("place"), row
							.getJSONArray("ver").getJSONObject(0).getString("version"));
				} else {
					ac = new AvailableCongresses(sdf.parse(row.getString("startDate")), sdf.parse(
							row.getString("endDate")), row.getString("path"), Integer.valueOf(row.getInt("id")), Integer.valueOf(row
							.getInt("localId")), row.getString("name"), row.getString("longname"), row.getString("place"));
				}
				// The and_p pairs become a keyV to valV map, which is later read for the b2match
				// and stats flags.
				if(row.has("and_p") && row.getJSONArray("and_p").length() > 0) {
					JSONArray jsonArray = row.getJSONArray("and_p");
					HashMap<String, String> andP = new HashMap<String, String>(jsonArray.length());
					for(int j = 0; j < jsonArray.length(); j++) {
						JSONObject jsonObject = jsonArray.getJSONObject(j);
						andP.put(jsonObject.getString("keyV"), jsonObject.getString("valV"));
					}
					ac.setAndP(andP);
				}
				// A loaded congress is left out of the list only when updateLoadedCongress
				// succeeds. An unknown congress, or a failed update, is added and its raw row kept
				// by id.
				if(LocalSettings.readLoadedCongresses(getApplicationContext()).containsKey(ac.getId())
						&& LocalSettings.updateLoadedCongress(getApplicationContext(), ac, row.toString())) {
				} else {
					availableList.add(ac);
					availableJSONHashtable.put(String.valueOf(ac.getId()), row.toString());
				}
			}
			// Sorting by start date ascending and then reversing gives newest first;
			// startDownloading indexes this order.
			Collections.sort(availableList, new Comparator<AvailableCongresses>() {
				public int compare(AvailableCongresses lhs, AvailableCongresses rhs) {
					return lhs.getStartDate().compareTo(rhs.getStartDate());
				}
			});
			Collections.reverse(availableList);
		} catch(Exception e) {
			Log.e(TAG, "err json");
			availableList = null;
		}
		return availableList;
	}

	@Override
	public ArrayList<Date> getMonths() {
		return months;
	}

	@Override
	public Hashtable<Date, ArrayList<AvailableCongresses>> getAvailableMonthList() {
		return availableMonthList;
	}

	@Override
	public ArrayList<AvailableCongresses> getAvailableListForMonth(Date monthDate) {
		// Returns null for a null map or key instead of throwing.
		return availableMonthList == null || monthDate == null ? null : availableMonthList.get(monthDate);
	}

	/**
	 * Keeps tab tags mapped to TabInfo. On each switch it detaches the previous tab's fragment and
	 * then either shows the shared pager container or creates or attaches the new tab's fragment.
	 * It also puts the refresh menu item on the available tab only.
	 */
	public static class MyTabManager implements ActionBar.TabListener {
		private final FragmentActivity mActivity;
		private final ActionBar mActionBar;
		private final int mContainerId;
		private final HashMap<String, TabInfo> mTabs = new HashMap<String, TabInfo>();
		public TabInfo mLastTab;
		private final ViewPager vPager;
		private final LinearLayout vpContainer;
		private final PageIndicator pIndicator;
		private final FrameLayout containerLayout;
		private final AppCompatActivity sfActivity;

		/**
		 * A pager tab has no fragment class; for other tabs the fragment is created on first
		 * selection and then reused through detach and attach.
		 */
		static final class TabInfo {
			private final String tag;
			private final Class<?> clss;
			private final Bundle args;
			private Fragment fragment;
			private boolean withPager = false;
			FragmentStatePagerAdapter fpa;

			TabInfo(String _tag, Class<?> _class, Bundle _args, boolean _withPager, FragmentStatePagerAdapter _fpa) {
				tag = _tag;
				clss = _class;
				args = _args;
				withPager = _withPager;
				fpa = _fpa;
			}
		}

		public MyTabManager(FragmentActivity activity, ActionBar actionBar, int containerId, ViewPager vp, LinearLayout vpc,
				PageIndicator pi, FrameLayout contLayout, AppCompatActivity sfa, ArrayList<Date> monthsAL) {
			mActivity = activity;
			mActionBar = actionBar;
			mContainerId = containerId;
			vPager = vp;
			vpContainer = vpc;
			pIndicator = pi;
			containerLayout = contLayout;
			sfActivity = sfa;
		}

		public ActionBar.Tab addTab(String tabTag, String tabName, Class<?> clss, Bundle args, boolean withPager,
				FragmentStatePagerAdapter _fpa) {
			ActionBar.Tab tab = mActionBar.newTab();
			tab.setTag(tabTag);
			tab.setText(tabName);
			tab.setTabListener(this);
			TabInfo info = new TabInfo(tabTag, clss, args, withPager, _fpa);
			// After recreation the FragmentManager may already hold a fragment under this tag, so
			// it is detached, leaving only the selected tab's fragment attached.
			info.fragment = mActivity.getSupportFragmentManager().findFragmentByTag(tabTag);
			if(info.fragment != null && !info.fragment.isDetached()) {
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.detach(info.fragment);
				ft.commit();
			}
			// Only one ViewPager exists, so the pager tab's adapter is bound to it here, and the
			// indicator is bound after it.
			if(withPager) {
				vPager.setAdapter(_fpa);
				pIndicator.setViewPager(vPager);
			}
			mTabs.put(tabTag, info);
			mActionBar.addTab(tab);
			return tab;
		}

		public TabInfo getTabByTag(String tabTag) { return mTabs != null ? mTabs.get(tabTag) : null; }

		/**
		 * Uses its own transaction instead of ft and runs it at once. It first pops any Child
		 * back-stack entries, so a child opened in one tab does not stay over the next tab.
		 */
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			TabInfo newTab = mTabs.get(tab.getTag());
			TabInfo mLastTab = this.mLastTab;
			try {
				if(mLastTab != newTab) {
					// POP_BACK_STACK_INCLUSIVE removes the entry named Child as well as everything
					// above it.
					Log.v("BackStack", mActivity.getSupportFragmentManager().popBackStackImmediate("Child", FragmentManager.POP_BACK_STACK_INCLUSIVE)
							? "popped"
							: "nothing to pop");
					FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
					if(mLastTab != null && mLastTab.fragment != null) {
						// detach the previous tab's fragment
						transaction.detach(mLastTab.fragment);
					}
					// Both containers are hidden first, and only the one the new tab uses is shown
					// again.
					vpContainer.setVisibility(View.GONE);
					containerLayout.setVisibility(View.GONE);
					if(newTab != null) {
						if(newTab.withPager) {
							vpContainer.setVisibility(View.VISIBLE);
						} else {
							containerLayout.setVisibility(View.VISIBLE);
							if(newTab.fragment == null) {
								newTab.fragment = Fragment.instantiate(mActivity, newTab.clss.getName(), newTab.args);
								transaction.add(mContainerId, newTab.fragment, newTab.tag);
							} else {
								transaction.attach(newTab.fragment);
							}
						}
					}
					// mLastTab is updated before the commit; switchFragment and onBackStackChanged
					// read it to tell whether the pager is in use.
					this.mLastTab = newTab;
					transaction.commit();
					mActivity.getSupportFragmentManager().executePendingTransactions();
					// The refresh item is added only on the available tab, and the list is cleared
					// on any other tab. Because reselecting the same tab skips this block, the
					// item is never added twice in a row.
					if(sfActivity instanceof CongressManagerActivity) {
						CongressManagerActivity cma = (CongressManagerActivity)sfActivity;
						if(newTab.tag.equals(AVAILABLE_TAB_TAG)) {
							if(sfActivity instanceof CongressManagerActivity) {
								CongressManagerActivity cmActivity = (CongressManagerActivity)sfActivity;
								int pageIdx = findMonthIndex(cmActivity.months, cmActivity.monthComp);
								if(pageIdx >= 0) {
									pIndicator.setCurrentItem(pageIdx);
								}
							}
							// The inverse refresh icon is chosen for the light theme.
							boolean isLight = (Preferences.getAppTheme(cma) == R.style.Theme_Sherlock_Light ? true : false);
							MenuItemContent micRefresh = new MenuItemContent(REFRESH_ITEM_ID, "Refresh", isLight ? R.drawable.ic_refresh_inverse
									: R.drawable.ic_refresh, MenuItem.SHOW_AS_ACTION_IF_ROOM);
							if(cma.menuItems == null) { cma.menuItems = new ArrayList<MenuItemContent>(); }
							cma.menuItems.add(micRefresh);
							cma.invalidateOptionsMenu();
						} else {
							if(cma.menuItems != null) {
								cma.menuItems.clear();
							}
							cma.invalidateOptionsMenu();
						}
					}
				}
			} catch(Exception e) {
			}
		}

		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

		/**
		 * Reselecting a tab pops its Child entries, which returns the tab to its root content.
		 */
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
			try {
				Log.v("BackStack", mActivity.getSupportFragmentManager().popBackStackImmediate("Child",
						FragmentManager.POP_BACK_STACK_INCLUSIVE) ? "popped" : "nothing to pop");
			} catch(Exception e) {
			}
		}
	}

	@Override
	public void setDefaultDetailsFragment(int containerId, Fragment fragment) {
	}

	@Override
	public void hideFragment(int containerId) {
	}

	@Override
	public void jobDone() {
		// On the launch path acts like tapping the start button, launching the congress stored as current.
		if (getIntent().getBooleanExtra(AUTO_START_KEY, false))
			managerCurrentStart.performClick();
	}

	@SuppressLint("HandlerLeak")
	public Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case UPDATE_SIZE_HANDLER:
					// msg.arg2 - index of update to get
					// msg.object - date of congress
					int congIdx = msg.arg2;
					// obj must be a Long holding the month key in milliseconds, or the cast
					// throws.
					Long congDateMS = (Long)msg.obj;
					startDownloading(congIdx, congDateMS);
					break;
				case UPDATE_NEWEST_HANDLER:
					Toast.makeText(getApplicationContext(), getString(R.string.update_got_newest), Toast.LENGTH_SHORT).show();
					break;
				case UPDATE_ERROR_HANDLER:
					Toast.makeText(getApplicationContext(), getString(R.string.download_error), Toast.LENGTH_SHORT).show();
					break;
				case UPDATE_DOWNLOAD_ERROR_HANDLER:
					Toast.makeText(getApplicationContext(), getString(R.string.download_error), Toast.LENGTH_SHORT).show();
					break;
				case UPDATE_SERVER_BUSY:
					Toast.makeText(getApplicationContext(), getString(R.string.download_busy_server), Toast.LENGTH_SHORT).show();
					break;
				case UPDATE_NO_INTERNET_CONN:
					Toast.makeText(getApplicationContext(), getString(R.string.download_no_internet_conn), Toast.LENGTH_SHORT).show();
					break;
				// loadedTempList was already trimmed in onRemoveCongress, so refreshing the
				// fragment with it shows the removal before the progress dialog is dismissed.
				case CONGRESS_DELETED:
					try {
						DownloadedListFragment dlf = (DownloadedListFragment)getSupportFragmentManager().findFragmentByTag(DOWNLOAD_TAB_TAG);
						dlf.updateDownloadedList(loadedTempList);
					} catch(Exception e) {
						Log.e(TAG, "(DownloadedListFragment)getSupportFragmentManager().findFragmentByTag(\"downloaded\")");
					}
					Intent intentDismiss = new Intent();
					intentDismiss.setAction("dismiss_my_dialog");
					sendBroadcast(intentDismiss);
					break;
				// Makes the new congress current, updates the bottom bar, subscribes to its push
				// channel, sends a download stat, broadcasts list refreshes and the dialog
				// dismissal, and offers the stats dialog when stats are on. A missing congress_id
				// does nothing.
				case DOWNLOADED_NEW_CONGRESS:
					try {
						int keyCongress = msg.getData().getInt("congress_id", -1);
						if(keyCongress != -1) {
							AvailableCongresses acv = LocalSettings.readLoadedCongresses(getApplicationContext()).get(keyCongress);
							CurrentCongress cc = new CurrentCongress();
							cc.setCongressId(acv.getId());
							cc.setCongressObject(acv);
							LocalSettings.setCurrentCongress(getApplicationContext(), cc);
							setBottomCongressBar(cc.getCongressObject().getLongname(), cc.getCongressId());
							// The channel name is ID followed by the congress id, for example ID42
							// for id 42; addUnique runs only when the channel is not already in
							// the list.
							String conferenceChannel = "ID" + cc.getCongressId();
							List<String> channels = ParseInstallation.getCurrentInstallation().getList("channels");
							if(channels == null || !channels.contains(conferenceChannel)) {
								ParseInstallation.getCurrentInstallation().addUnique("channels", conferenceChannel);
							}
							ParseInstallation.getCurrentInstallation().saveInBackground();
							StatsBuilder statsBuilder = new StatsBuilder(getApplicationContext(), cc);
							CStatEntry statEntry = statsBuilder.action("download").congress(cc.getCongressId()).server("unknown").build();
							new SendDownloadStatTask(getApplicationContext(), statEntry.getCongress()).execute(new Gson().toJson(statEntry));
							// date_timestamp must equal the month key's milliseconds, so this
							// action matches the one built in onCongressDownload for the same
							// month.
							Long dateString = msg.getData().getLong("date_timestamp");
							Intent i1 = new Intent();
							i1.setAction("refreash_available_list" + dateString);
							sendBroadcast(i1);
							Intent i2 = new Intent();
							i2.setAction("refreash_downloaded_list");
							sendBroadcast(i2);
							Intent i = new Intent();
							i.setAction("dismiss_my_dialog");
							sendBroadcast(i);

							AvailableCongresses availableCongresses = cc.getCongressObject();
							if(availableCongresses.getAndP() != null) {
								if(availableCongresses.getAndP().containsKey("stats")
										&& availableCongresses.getAndP().get("stats").equals("on")) {
									Intent intent = new Intent(getApplicationContext(), StatsInfoDialog.class);
									startActivity(intent); // stats allowing dialog
								}
							}
						}
					} catch(Exception e) {}
					break;
			}
		}
	};

	/**
	 * Expects parameters in the order AvailableCongresses, Boolean, Date. True marks a congress
	 * whose database already exists as loaded, and false registers a newly downloaded one.
	 * Arguments of the wrong type do nothing. The work runs on a background thread with the
	 * activity's shared tables and handler.
	 */
	private class RunAfterDownload extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			if(params[0] instanceof AvailableCongresses && params[1] instanceof Boolean) {
				if(((Boolean)params[1]).booleanValue()) {
					if(params[2] instanceof Date) {
						Date availJSONHtabKey = (Date)params[2];
						ArrayList<AvailableCongresses> availableList = availableMonthList.get(availJSONHtabKey);
						Delta3DownloadCongress d3dc = new Delta3DownloadCongress(activityUIHandler, getApplicationContext(),
								availableJSONHashtable, loadedTempList, availableList, availJSONHtabKey);
						d3dc.onlySetAsLoadedCongress((AvailableCongresses)params[0]);
					}
				} else {
					if(params[2] instanceof Date) {
						Date availJSONHtabKey = (Date)params[2];
						ArrayList<AvailableCongresses> availableList = availableMonthList.get(availJSONHtabKey);
						Delta3DownloadCongress d3dc = new Delta3DownloadCongress(activityUIHandler, getApplicationContext(),
								availableJSONHashtable, loadedTempList, availableList, availJSONHtabKey);
						d3dc.setNewCongress((AvailableCongresses)params[0]);
					}
				}
			}
			return null;
		}
	}
}
