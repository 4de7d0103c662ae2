package pl.bramevex.myconf.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.agenda.model.SimpleConfModel;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.congress.model.CongressActivityProvider;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congressmanager.CongressManagerActivity;
import pl.bramevex.myconf.congressmanager.DownloadedListAdapter;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

/**
 * Klasa służąca do oznaczania pobranych kongresów jako załadowane oraz do pobierania listy miesięcy kongresowych
 */
public class Delta3DownloadCongress {
	Handler activityUIHandler;
	Context ctx;
	Hashtable<String, String> availableJSONHashtable;
	ArrayList<DownloadedListAdapter.LoadedTemp> loadedTempList;
	ArrayList<AvailableCongresses> availableList;
	public static final String MONTH_URL = "/congressesSupport/resources/generic";
	/**
	 * The handler reads these keys from the data of message DOWNLOADED_NEW_CONGRESS.
	 */
	public static final String CONGRESS_ID_BUNDLE_KEY = "congress_id";
	public static final String DATE_BUNDLE_KEY = "date_timestamp";
	Date monthDate;

	public Delta3DownloadCongress(Handler _activityUIHandler, Context _ctx, Hashtable<String, String> _availableJSONHashtable,
								  ArrayList<DownloadedListAdapter.LoadedTemp> _loadedTempList, ArrayList<AvailableCongresses> _availableList, Date _monthDate) {
		activityUIHandler = _activityUIHandler;
		ctx = _ctx;
		availableJSONHashtable = _availableJSONHashtable;
		loadedTempList = _loadedTempList;
		availableList = _availableList;
		monthDate = _monthDate;
	}


	/**
	 * Oznacza kongres jako załadowany bez zapisywania obrazków
	 * @param ac Obiekt AvailableCongresses
	 */
	public void onlySetAsLoadedCongress(AvailableCongresses ac) {

		// The handler gets exactly one message: DOWNLOADED_NEW_CONGRESS with the congress id and
		// month timestamp on success, or UPDATE_DOWNLOAD_ERROR_HANDLER on any exception.
		Message dbmsg = activityUIHandler.obtainMessage();
		try {
			// Add congress to loaded congresses:
			// ---
			// Save congress json from congresses repository
			LocalSettings.addLoadedCongress(ctx, ac, availableJSONHashtable.get(String.valueOf(ac.getId())));
			// Add congress info to temporary loaded list
			loadedTempList.add(new DownloadedListAdapter.LoadedTemp(ac.getId(), ac.getStartDate()));
			// Sort loaded list
			Collections.sort(loadedTempList, new Comparator<DownloadedListAdapter.LoadedTemp>() {
				@Override
				public int compare(DownloadedListAdapter.LoadedTemp _c1, DownloadedListAdapter.LoadedTemp _c2) {
					return _c1._startDate.compareTo(_c2._startDate);
				}
			});
			// Sorting ascending by start date and then reversing leaves the congress that starts
			// latest first.
			Collections.reverse(loadedTempList);

			// Remove congress info from availableList
			for (int i = 0; i < availableList.size(); ++i) {
				// Ids are compared with ==, and only the first matching entry is removed.
				if (availableList.get(i).getId() == ac.getId()) {
					// Remove congress
					availableList.remove(i);
					break;
				}
			}

			ReentrantReadWriteLock lock = LockMultiton.getInstance(ac.getName());
			ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
			// The read lock for this congress name covers only the database read. It is released
			// right after the conferences are loaded.
			readLock.lock();
			ArrayList<SimpleConfModel> conferences;
			try {
				// Save conferences id and name to settings
				DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,ac.getName());
				SQLiteDatabase db = dbHelper.openDatabase();
				try {
					conferences = CongressActivityProvider.getCongressConferences(ctx, ac.getLocalId(),db);
				} finally {
					dbHelper.closeDatabase();
				}
			} finally {
				readLock.unlock();
			}
			// A null or empty conference list leaves the stored user conferences unchanged.
			if (conferences != null && conferences.size() > 0) {
				ArrayList<UserConference> ucs = new ArrayList<UserConference>();
				for (int i = 0; i < conferences.size(); ++i) {
					UserConference uc = new UserConference();
					uc.setConferenceId(conferences.get(i).getConfId());
					uc.setConferenceName(conferences.get(i).getConfName());
					ucs.add(uc);
				}
				// A null comparator sorts by natural order, so UserConference must implement
				// Comparable or a ClassCastException ends in UPDATE_DOWNLOAD_ERROR_HANDLER.
				Collections.sort(ucs, null);
				LocalSettings.setUserConferences(ctx, ucs, ac.getId());
			}

			dbmsg.what = CongressManagerActivity.DOWNLOADED_NEW_CONGRESS;
			Bundle b1 = new Bundle();
			try {
				b1.putInt(CONGRESS_ID_BUNDLE_KEY, ac.getId());
			} catch (Exception e) {
			}
			// monthDate must be set. If it is null, the catch turns the message into
			// UPDATE_DOWNLOAD_ERROR_HANDLER even though the congress was already recorded as loaded
			// above.
			b1.putLong(DATE_BUNDLE_KEY, monthDate.getTime());
			dbmsg.setData(b1);
		} catch (Exception exc) {
			exc.printStackTrace();
			dbmsg.what = CongressManagerActivity.UPDATE_DOWNLOAD_ERROR_HANDLER;

		} finally {
			activityUIHandler.sendMessage(dbmsg);
		}
	}


	/**
	 * Oznacza kongres jako załadowany i zapisuje jego obrazki
	 * @param ac obiekt AvailableCongresses
	 */
	public void setNewCongress(AvailableCongresses ac) {

		Message dbmsg = activityUIHandler.obtainMessage();
		try {
			// Add congress to loaded congresses:
			// ---
			// Save congress json from congresses repository
			LocalSettings.addLoadedCongress(ctx, ac, availableJSONHashtable.get(String.valueOf(ac.getId())));
			// Add congress info to temporary loaded list
			loadedTempList.add(new DownloadedListAdapter.LoadedTemp(ac.getId(), ac.getStartDate()));
			// Sort loaded list
			Collections.sort(loadedTempList, new Comparator<DownloadedListAdapter.LoadedTemp>() {
				@Override
				public int compare(DownloadedListAdapter.LoadedTemp _c1, DownloadedListAdapter.LoadedTemp _c2) {
					return _c1._startDate.compareTo(_c2._startDate);
				}
			});
			Collections.reverse(loadedTempList);
			// Remove congress info from availableList
			for (int i = 0; i < availableList.size(); ++i) {
				if (availableList.get(i).getId() == ac.getId()) {
					// Remove congress
					availableList.remove(i);
					break;
				}
			}


			ReentrantReadWriteLock lock = LockMultiton.getInstance(ac.getName());
			ReentrantReadWriteLock.ReadLock readLock = lock.readLock();
			readLock.lock();
			ArrayList<SimpleConfModel> conferences;
			try {
				// Save conferences id and name to settings
				DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx,ac.getName());
				SQLiteDatabase db = dbHelper.openDatabase();
				try {
					// Unlike onlySetAsLoadedCongress, images are saved under the name plus "_images",
					// using the same open database while the read lock is held.
					ImageUpdate iu = new ImageUpdate(ac.getName() + "_images", ctx, db);
					iu.saveImages();

					conferences = CongressActivityProvider.getCongressConferences(ctx, ac.getLocalId(),db);
				} finally {
					dbHelper.closeDatabase();
				}
			} finally {
				readLock.unlock();
			}
			if (conferences != null && conferences.size() > 0) {
				ArrayList<UserConference> ucs = new ArrayList<UserConference>();
				for (int i = 0; i < conferences.size(); ++i) {
					UserConference uc = new UserConference();
					uc.setConferenceId(conferences.get(i).getConfId());
					uc.setConferenceName(conferences.get(i).getConfName());
					ucs.add(uc);
				}
				Collections.sort(ucs, null);
				LocalSettings.setUserConferences(ctx, ucs, ac.getId());
			}

			dbmsg.what = CongressManagerActivity.DOWNLOADED_NEW_CONGRESS;
			Bundle b1 = new Bundle();
			b1.putLong(DATE_BUNDLE_KEY, monthDate.getTime());
			try {
				b1.putInt(CONGRESS_ID_BUNDLE_KEY, ac.getId());
			} catch (Exception e) {
			}
			dbmsg.setData(b1);
		} catch (Exception exc) {
			exc.printStackTrace();
			dbmsg.what = CongressManagerActivity.UPDATE_DOWNLOAD_ERROR_HANDLER;

		} finally {
			activityUIHandler.sendMessage(dbmsg);
		}
	}

	/**
	 * Pobiera wszystkie miesiące kongresowe
	 * @param ctx Context
	 * @return Lista dat (miesiąc oraz rok)
	 */
	public static ArrayList<Date> downloadMonths(Context ctx) {
		ArrayList<Date> list = null;
		try {

			// The response is read as a whole. null means nothing was fetched, and the method then
			// returns null.
			ByteArrayOutputStream baos = HttpConnector.tryToGetContent(MONTH_URL, ctx.getResources().getStringArray(R.array.master_servers));
			if (baos != null) {
				String json = baos.toString();
				try {
					baos.close();
				} catch (IOException exc) {
					exc.printStackTrace();
				}
				// Only a response accepted by verifyServerAuthentication is parsed.
				if (HttpConnector.verifyServerAuthentication(ctx, json)) {
					list = new ArrayList<Date>();
					// Everything up to and including the first ';' is dropped. If there is none,
					// indexOf gives -1 and the whole text is kept.
					int firstSemicolonIdx = json.indexOf(';');
					json = json.substring(firstSemicolonIdx + 1);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
					BufferedReader br = new BufferedReader(new StringReader(json));
					String line;
					while ((line = br.readLine()) != null) {
						// Only the part before the first ';' on each line is parsed as yyyy-MM,
						// giving the first day of that month at midnight in the default time zone.
						// A line that fails to parse makes the whole result null.
						Date date = sdf.parse(line.split(";")[0]);
						list.add(date);
					}
					// An empty list is reported as null, the same as a failure, so callers check
					// only for null.
					if (list.size() <= 0) {
						list = null;
					}
				} else {
					list = null;
				}
			} else {
				list = null;
			}
		} catch (Exception exc) {
			exc.printStackTrace();
			list = null;
		}
		return list;
	}
}
