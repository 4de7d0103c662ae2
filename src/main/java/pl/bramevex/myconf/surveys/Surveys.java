/*
 * Caches each congress's survey configuration in a private SharedPreferences file named from the
 * congress id plus SHARED_PREFS_FILE_POSTFIX, and uses it to decide whether surveys are active and
 * whether a reminder notification is due. Network requests go through HttpConnector against HOSTS
 * under the WEBSERVICE_APP_PATH prefix. areAvailable stores the fetched config JSON, which
 * getAllSurveys, areLocallyAvailable and notify later read back. Submitted and notified surveys
 * are kept as JSON lists under their own keys and are sorted on every write, so binarySearch
 * lookups work. Every method is static and shares state only through that preferences file.
 */
package pl.bramevex.myconf.surveys;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.update.BackgroundUpdate;

public class Surveys
{
	/**
	 * Base path that getList extends with "/<id>" and areAvailable extends with
	 * "/<congressId>/config".
	 */
	public static final String WEBSERVICE_APP_PATH = "/SurveyProxy/resources/survey";
	/**
	 * Candidate servers handed to HttpConnector on each request; the field is not final, so it can
	 * be reassigned at runtime.
	 */
	public static String[] HOSTS = {"http://surveys.example", "http://203.0.113.10"};
	public static final String SURVEYS_CONFIG_KEY = "pl.bramevex.myconf.surveys.CONFIG";
	/**
	 * Holds the epoch millisecond time of the last update, written by both isTimeToUpdateSurveys
	 * and areAvailable.
	 */
	public static final String SURVEYS_LAST_UPDATE_KEY = "pl.bramevex.myconf.surveys.INTERVAL";
	public static final String SURVEYS_SUBMITTED_KEY = "pl.bramevex.myconf.surveys.SUBMITTED";
	public static final String SURVEYS_NOTIFIED_KEY = "pl.bramevex,myconf.surveys.NOTIFIED";
	public static final String SHARED_PREFS_FILE_POSTFIX = "_survey_config";
	public static final String NOTIFICATION_PARCEL_KEY = "notifiedList";
	/**
	 * Minimum gap of one minute between updates, measured against the time stored under
	 * SURVEYS_LAST_UPDATE_KEY.
	 */
	public static final int INTERVAL = 60000; //milliseconds
	public static final int SURVEYS_NOTIFICATION_ID = 7879397;
	
	/**
	 * Returns true, and records now as the last update, when no timestamp is stored or at least
	 * INTERVAL ms have passed. For example, a stored time 30000 ms ago gives 30000 < 60000, so it
	 * returns false and leaves the stored time unchanged. At 60000 ms or more it returns true.
	 * Because a true result also claims the slot, a caller that gets true should go on to update.
	 */
	public static boolean isTimeToUpdateSurveys(Context ctx, int congressId)
	{
		boolean result = true;
		SharedPreferences prefs = ctx.getSharedPreferences(
			congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		long now = new Date().getTime();
		
		if(prefs.contains(SURVEYS_LAST_UPDATE_KEY))
		{
			long lastUpdate = prefs.getLong(SURVEYS_LAST_UPDATE_KEY, 0);
			if(now-lastUpdate < INTERVAL)
				result = false;
		}
		
		if(result)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(SURVEYS_LAST_UPDATE_KEY);
			editor.putLong(SURVEYS_LAST_UPDATE_KEY, now);
			editor.commit();
		}
		
		return result;
	}
	
	/**
	 * Returns null when offline; otherwise returns whatever tryToChooseServer gives for this id's
	 * path.
	 */
	public static String getList(Context ctx, int id)
	{
		String result = null;
		if(HttpConnector.isOnline(ctx))
			result = HttpConnector.tryToChooseServer(
				WEBSERVICE_APP_PATH + "/" + id, HOSTS);
		
		return result;
	}
	
	/**
	 * Parses a JSON array of SurveyMetadataModel and reports whether any element has active equal
	 * to 1. An empty string returns false before any parsing. A parse error is logged, which
	 * leaves surveys null, so it also yields false, as does an empty list. s must not be null,
	 * because s.equals is called on it.
	 */
	private static boolean areActiveSurveys(String s)
	{
		boolean result = false;
		if(s.equals("")) return result;
		
		Type listOfTestObject = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
		ArrayList<SurveyMetadataModel> surveys = null;
		try
		{
			surveys = new Gson().fromJson(s, listOfTestObject);
		}
		catch(Exception jse)
		{
			Log.e(Surveys.class.getSimpleName(), jse.getMessage());
		}
		
		if(surveys != null && surveys.size() > 0)
		{
			for(SurveyMetadataModel smm: surveys)
			{
				if(smm.getActive() == 1)
				{
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Answers only from the cached config, without any network access; returns false when no
	 * config has been stored yet.
	 */
	public static boolean areLocallyAvailable(Context ctx, int congressId)
	{
		boolean result = false;
		
		SharedPreferences prefs = ctx.getSharedPreferences(
			congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		if(prefs.contains(SURVEYS_CONFIG_KEY))
		{
			String surveysConfig = prefs.getString(SURVEYS_CONFIG_KEY, "");
			result = areActiveSurveys(surveysConfig);
		}
		
		return result;
	}
	
	/**
	 * When offline and a cached config exists, it answers from the cache at once. In every other
	 * case, including offline with no cache, it requests "<path>/<congressId>/config". On success
	 * it overwrites the cached config and the last-update time in one commit, then evaluates the
	 * stored copy. A null response returns false and leaves the cache untouched.
	 */
	public static boolean areAvailable(Context ctx, int congressId)
	{
		boolean result = false;
		String surveysConfig = null;
		SharedPreferences prefs = null;
		
		if(!HttpConnector.isOnline(ctx))
		{
			prefs = ctx.getSharedPreferences(
				congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
			
			if(prefs.contains(SURVEYS_CONFIG_KEY))
			{
				surveysConfig = prefs.getString(SURVEYS_CONFIG_KEY, "");
				result = areActiveSurveys(surveysConfig);
				return result;
			}
		}
		
		ByteArrayOutputStream baos =
			HttpConnector.tryToGetContent(WEBSERVICE_APP_PATH + "/"
				+ congressId + "/config", HOSTS);
		
		if(baos != null)
		{
			surveysConfig = baos.toString();
			prefs = ctx.getSharedPreferences(
				congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(SURVEYS_CONFIG_KEY);
			editor.putString(SURVEYS_CONFIG_KEY, surveysConfig);
			
			editor.remove(SURVEYS_LAST_UPDATE_KEY);
			editor.putLong(SURVEYS_LAST_UPDATE_KEY, new Date().getTime());
			editor.commit();
			
			// Reading back from prefs after the commit means the result is computed from exactly
			// what was persisted.
			if(prefs.contains(SURVEYS_CONFIG_KEY))
			{
				surveysConfig = prefs.getString(SURVEYS_CONFIG_KEY, "");
				result = areActiveSurveys(surveysConfig);
			}
		}
		
		return result;
	}
	
	/**
	 * Scans the stored submitted list one entry at a time, comparing getId with surveyId; returns
	 * false when the key is missing.
	 */
	public static boolean isSubmitted(Context ctx, int congressId, int surveyId)
	{
		boolean result = false;
		SharedPreferences prefs = ctx.getSharedPreferences(
			congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		if(prefs.contains(SURVEYS_SUBMITTED_KEY))
		{
			String submittedSurveys = prefs.getString(SURVEYS_SUBMITTED_KEY, null);
			if(submittedSurveys != null)
			{
				Type listOfTestObject = new TypeToken<List<SurveyMetadataModel>>() {}.getType();
				ArrayList<SurveyMetadataModel> submitted = new Gson().fromJson(submittedSurveys, listOfTestObject);
				for(SurveyMetadataModel s: submitted)
				{
					if(surveyId == s.getId())
					{
						result = true;
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Looks the survey up with binarySearch, using a model built from surveyId. This relies on the
	 * stored list being sorted in the model's natural order, which setNotified maintains.
	 */
	public static boolean isNotified(Context ctx, int congressId, int surveyId)
	{
		boolean result = false;
		SharedPreferences prefs = ctx.getSharedPreferences(
			congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		if(prefs.contains(SURVEYS_NOTIFIED_KEY))
		{
			String submittedSurveys = prefs.getString(SURVEYS_NOTIFIED_KEY, null);
			Type listOfTestObject = new TypeToken<List<SurveyMetadataModel>>() {}.getType();
			ArrayList<SurveyMetadataModel> notifiedList = new Gson().fromJson(submittedSurveys, listOfTestObject);
			int i_not = Collections.binarySearch(notifiedList, new SurveyMetadataModel(surveyId));
			if(i_not >= 0)
				result = true;
		}
		
		return result;
	}
	
	/**
	 * Scans the cached config for surveys that are active (any value other than 0), not submitted
	 * and not yet notified, and collects those whose notify date has arrived. If any qualify, it
	 * shows a single notification with SURVEYS_NOTIFICATION_ID. The notification carries the
	 * stored notified entries plus the new ones under NOTIFICATION_PARCEL_KEY. The new entries go
	 * only into this in-memory list. Nothing happens when no config is cached.
	 */
	public static void notify(
		Context ctx, NotificationManager nm, int congressId)
	{
		boolean notificationIsRequired = false;
		// Five days in milliseconds: 1000*60*60*24*5 = 432000000.
		long five_days = 1000L * 60L * 60L * 24L * 5L;
		Date now = new Date();
		long now_millis = now.getTime();
		Date fiveDaysBeforeNow = new Date(now_millis - five_days);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		ArrayList<SurveyMetadataModel> allSurveys =
			getAllSurveys(ctx, congressId);
		ArrayList<SurveyMetadataModel> notifiedSurveys = null;
		
		if(allSurveys != null)
		{
			notifiedSurveys = getNotified(ctx, congressId);
			if(notifiedSurveys == null)
				notifiedSurveys = new ArrayList<SurveyMetadataModel>();
			
			for(SurveyMetadataModel smm: allSurveys)
			{
				// areActiveSurveys requires active == 1, whereas this check lets any non-zero
				// value through.
				if(	!isSubmitted(ctx, congressId, smm.getId()) &&
					!isNotified(ctx, congressId, smm.getId()) &&
					smm.getActive() != 0)
				{
					Date startDate = null;
					Date notifyDate = null;
					Date nowOnlyDate = null;
					
					try
					{
						startDate = sdf.parse(smm.getStart_s());
						notifyDate = sdf.parse(smm.getNotify_s());
						
						// Formatting now and then parsing it back drops the time of day, so
						// nowOnlyDate is midnight and compares equal to a notify date on the same
						// day.
						String nowOnlyDateString = sdf.format(now);
						nowOnlyDate = sdf.parse(nowOnlyDateString);
					}
					catch (ParseException e)
					{
						e.printStackTrace();
						continue;
					}
					
					// Requires three things: the notify date is after the start date, today is on
					// or after the notify date, and the notify date is either today or later than
					// exactly five days before the current moment. With a notify date three days
					// back, fiveDaysBeforeNow lies before it, so the survey qualifies. With a
					// notify date six days back it does not, so stale reminders are not raised.
					if(	notifyDate.after(startDate) &&
						nowOnlyDate.before(notifyDate) == false &&
						(nowOnlyDate.equals(notifyDate) ||
							fiveDaysBeforeNow.before(notifyDate)))
					{
						notificationIsRequired = true;
						notifiedSurveys.add(smm);
						// Sorting after each add keeps the list in the model's natural order.
						Collections.sort(notifiedSurveys);
					}
				}
			}
			
			if(notificationIsRequired)
				BackgroundUpdate.showNotification(
					ctx.getString(R.string.notification_surveys_content_text),
					ctx.getString(R.string.notification_surveys_title),
					ctx.getString(R.string.notification_surveys_content_text),
					R.drawable.icon,
					SherlockFragmentActivityMy.class,
					SURVEYS_NOTIFICATION_ID,
					ctx,
					nm,
					SherlockFragmentActivityMy.SURVEYS_ALERT,
					NOTIFICATION_PARCEL_KEY,
					notifiedSurveys,
					ctx.getString(R.string.notification_surveys_action_text),
					R.drawable.ic_drawer);
		}
	}
	
	/**
	 * Returns the cached config parsed as a list, or null when none is stored or the JSON fails to
	 * parse; a parse error is discarded.
	 */
	public static ArrayList<SurveyMetadataModel> getAllSurveys(
		Context ctx, int congressId)
	{
		ArrayList<SurveyMetadataModel> allSurveys = null;
		
		SharedPreferences prefs = ctx.getSharedPreferences(
			congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		if(prefs.contains(SURVEYS_CONFIG_KEY))
		{
			String all = prefs.getString(SURVEYS_CONFIG_KEY, null);
			if(all != null)
			{
				Type listOfTestObject =
					new TypeToken<List<SurveyMetadataModel>>() {}.getType();
				try
				{
					allSurveys = new Gson().fromJson(
						all, listOfTestObject);
				}
				catch(Exception e)
				{
					
				}
			}
		}
		
		return allSurveys;
	}
	
	/**
	 * Returns the stored notified list, or null when the key is missing. Unlike getAllSurveys, a
	 * parse error here is not caught.
	 */
	public static ArrayList<SurveyMetadataModel> getNotified(
		Context ctx, int congressId)
	{
		ArrayList<SurveyMetadataModel> notifiedSurveys = null;
		
		SharedPreferences prefs = ctx.getSharedPreferences(
			congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		if(prefs.contains(SURVEYS_NOTIFIED_KEY))
		{
			String notified = prefs.getString(SURVEYS_NOTIFIED_KEY, null);
			if(notified != null)
			{
				Type listOfTestObject =
					new TypeToken<List<SurveyMetadataModel>>() {}.getType();
				notifiedSurveys = new Gson().fromJson(
					notified, listOfTestObject);
			}
		}
		
		return notifiedSurveys;
	}
	
	/**
	 * Adds smm to the stored notified list only if binarySearch does not find it, then sorts the
	 * list and writes it back. This keeps the sorted order that isNotified and this search rely
	 * on. If an entry already exists, the preferences are left untouched.
	 */
	public static void setNotified(
		Context ctx, int congressId, SurveyMetadataModel smm)
	{
		ArrayList<SurveyMetadataModel> notifiedSurveys;
		Type listOfTestObject =
			new TypeToken<List<SurveyMetadataModel>>() {}.getType();
		
		SharedPreferences prefs = ctx.getSharedPreferences(
			congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		String notified = prefs.getString(SURVEYS_NOTIFIED_KEY, null);
		
		if(notified == null)
			notifiedSurveys = new ArrayList<SurveyMetadataModel>();
		else
			notifiedSurveys = new Gson().fromJson(notified, listOfTestObject);
		
		int i_not = Collections.binarySearch(notifiedSurveys, smm);
		if(i_not < 0)
		{
			notifiedSurveys.add(smm);
			Collections.sort(notifiedSurveys);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(SURVEYS_NOTIFIED_KEY,
				new GsonBuilder().setPrettyPrinting().create().toJson(notifiedSurveys));
			editor.commit();
		}
	}
	
	/**
	 * Same shape as getNotified, but for the submitted key: returns null when nothing is stored.
	 */
	public static ArrayList<SurveyMetadataModel> getSubmitted(
		Context ctx, int congressId)
	{
		ArrayList<SurveyMetadataModel> submittedSurveys = null;
		
		SharedPreferences prefs = ctx.getSharedPreferences(
			congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		if(prefs.contains(SURVEYS_SUBMITTED_KEY))
		{
			String submitted = prefs.getString(SURVEYS_SUBMITTED_KEY, null);
			if(submitted != null)
			{
				Type listOfTestObject =
					new TypeToken<List<SurveyMetadataModel>>() {}.getType();
				submittedSurveys = new Gson().fromJson(
					submitted, listOfTestObject);
			}
		}
		
		return submittedSurveys;
	}
	
	/**
	 * Records surveyId as submitted by storing a model built from that id alone. Duplicates are
	 * skipped via binarySearch, and the list is re-sorted before it is written. isSubmitted later
	 * matches the entry by getId.
	 */
	public static void setSubmitted(Context ctx, int congressId, int surveyId)
	{
		ArrayList<SurveyMetadataModel> submitted;
		Type listOfTestObject =
			new TypeToken<List<SurveyMetadataModel>>() {}.getType();
		
		SharedPreferences prefs = ctx.getSharedPreferences(
			congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		String submittedS = prefs.getString(SURVEYS_SUBMITTED_KEY, null);
		
		if(submittedS == null) submitted = new ArrayList<SurveyMetadataModel>();
		else submitted = new Gson().fromJson(submittedS, listOfTestObject);
		
		SurveyMetadataModel smm = new SurveyMetadataModel(surveyId);
		int i_not = Collections.binarySearch(submitted, smm);
		
		if(i_not < 0)
		{
			submitted.add(smm);
			Collections.sort(submitted);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(SURVEYS_SUBMITTED_KEY,
				new GsonBuilder().setPrettyPrinting().create().toJson(submitted));
			editor.commit();
		}
	}
}
