/*
 * Keeps per-congress social survey state in a private SharedPreferences file named by the congress
 * id plus a fixed suffix. That file holds three JSON lists of SurveyMetadataModel under separate
 * keys: the server config, the notified surveys and the submitted surveys. areAvailable fetches
 * the config from the hosts and caches it, so offline calls, getAllSurveys and notify read the
 * cached copy. notify walks the cached list, skips surveys that are submitted, notified or
 * inactive, and raises one notification when a survey's notify day is today. The notified and
 * submitted lists are kept sorted by id because lookups use binarySearch.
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
import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.update.BackgroundUpdate;

public class SocialSurveys {
	public static final String SHARED_PREFS_FILE_POSTFIX = "_social_config";
	public static final String SOCIALS_CONFIG_KEY = "pl.bramevex.myconf.socials.CONFIG"; 
	public static final String SOCIALS_NOTIFIED_KEY = "pl.bramevex,myconf.socials.NOTIFIED";
	public static final String SOCIALS_SUBMITTED_KEY = "pl.bramevex.myconf.socials.SUBMITTED";
	public static final int SOCIALS_NOTIFICATION_ID = 7879398;
	public static final String NOTIFICATION_PARCEL_KEY = "notifiedList";

	public static final String WEBSERVICE_APP_PATH = "/SocialProxy/resources/social";
	/**
	 * Candidate servers handed to HttpConnector for every request; the array is public and
	 * non-final, so other code can replace it.
	 */
	public static String[] HOSTS = {"http://surveys.example", "http://203.0.113.10"};
	
	/**
	 * Returns the raw response for the congress list path, or null without any request when the
	 * device is offline.
	 */
	public static String getList(Context ctx, int congressId) {
		String result = null; 
		
		if(HttpConnector.isOnline(ctx))
			result = HttpConnector.tryToChooseServer(WEBSERVICE_APP_PATH + "/"+congressId, HOSTS);
		
		return result;
	}
	
	/**
	 * Parses a JSON array of surveys and reports whether any has active equal to 1; any other
	 * value counts as inactive. Malformed JSON is logged and gives false instead of an exception.
	 * Example: ids 3 (active 0) and 5 (active 1) give true at the second element.
	 */
	private static boolean areActiveSurveys(String toParse) {
		boolean result = false;
		Type listOfTestObject = new TypeToken<List<SurveyMetadataModel>>() {}.getType();
		ArrayList<SurveyMetadataModel> allSurveys = null;
		try { 
			allSurveys = new Gson().fromJson(toParse, listOfTestObject);
		} catch (Exception jse) { Log.e(Surveys.class.getSimpleName(), jse.getMessage());}
		
		// A null list covers both a parse failure and a JSON null; an empty list also yields
		// false.
		if(allSurveys != null && allSurveys.size() > 0) { //There is at least one survey in list
			for (SurveyMetadataModel smm : allSurveys) { //Is there at least one active?
				if(smm.getActive() == 1) {
					result = true;
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Reads only the cached config and never the network; gives false until something has been
	 * cached.
	 */
	public static boolean areLocallyAvailable(Context ctx, int congressId) {
		boolean result = false;
		SharedPreferences sp = ctx.getSharedPreferences(congressId + SocialSurveys.SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		if(sp.contains(SocialSurveys.SOCIALS_CONFIG_KEY))
			result = areActiveSurveys(sp.getString(SocialSurveys.SOCIALS_CONFIG_KEY, ""));
			
		return result;
	}
	
	public static boolean areAvailable(Context ctx, int congressId) {
		boolean result = false;
		
		// Trying to get configuration from local if we're offline.
		if(!HttpConnector.isOnline(ctx)) {
			SharedPreferences sp = ctx.getSharedPreferences(congressId + SocialSurveys.SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
			// Offline with a cached config answers from the cache and returns early; offline with
			// no cache falls through to the fetch below.
			if(sp.contains(SocialSurveys.SOCIALS_CONFIG_KEY)){
				result = areActiveSurveys(sp.getString(SocialSurveys.SOCIALS_CONFIG_KEY, ""));
				return result;
			}
		}
		
		// A null result from the hosts leaves the cache untouched and the method returns false.
		ByteArrayOutputStream baos = HttpConnector.tryToGetContent(WEBSERVICE_APP_PATH+"/"+congressId+"/config", HOSTS);
		if(baos != null) {
			String surveysConfig = baos.toString();
			
			SharedPreferences sp = ctx.getSharedPreferences(congressId + SocialSurveys.SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
			SharedPreferences.Editor spe = sp.edit();
			// commit writes synchronously, so the read a few lines down sees the freshly stored
			// config.
			spe.remove(SocialSurveys.SOCIALS_CONFIG_KEY);
			spe.putString(SocialSurveys.SOCIALS_CONFIG_KEY, surveysConfig);
			spe.commit();
		
			
			// The answer is re-read from preferences, so online and offline paths go through the
			// same parse.
			if(sp.contains(SocialSurveys.SOCIALS_CONFIG_KEY))
				result = areActiveSurveys(sp.getString(SocialSurveys.SOCIALS_CONFIG_KEY, ""));
		}
		
		return result;
	}
	
	/**
	 * Linear scan by id, so it does not depend on the stored submitted list being sorted.
	 */
	public static boolean isSubmitted(Context ctx, int congressId, int surveyId) {
		boolean result = false;
		SharedPreferences sp = ctx.getSharedPreferences(congressId + SocialSurveys.SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		if(sp.contains(SocialSurveys.SOCIALS_SUBMITTED_KEY)) {
			String submittedSurveys = sp.getString(SocialSurveys.SOCIALS_SUBMITTED_KEY, null);
			if(submittedSurveys != null) {
				Type listOfTestObject = new TypeToken<List<SurveyMetadataModel>>() {}.getType();
				ArrayList<SurveyMetadataModel> submitted = new Gson().fromJson(submittedSurveys, listOfTestObject);
				for (SurveyMetadataModel s : submitted) {
					if (surveyId == s.getId()) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * binarySearch with a probe holding only the id works because setNotified keeps the stored
	 * list sorted by id through compareTo. Example: stored ids 2, 5, 9; probe 5 gives index 1 and
	 * true, probe 4 gives a negative index and false.
	 */
	public static boolean isNotified(Context ctx, int congressId, int surveyId) {
		boolean result = false;
		SharedPreferences sp = ctx.getSharedPreferences(congressId + SocialSurveys.SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		if(sp.contains(SocialSurveys.SOCIALS_NOTIFIED_KEY)) {
			String submittedSurveys = sp.getString(SocialSurveys.SOCIALS_NOTIFIED_KEY, null);
			Type listOfTestObject = new TypeToken<List<SurveyMetadataModel>>() {}.getType();
			ArrayList<SurveyMetadataModel> notifiedList = new Gson().fromJson(submittedSurveys, listOfTestObject);

			int i_not = Collections.binarySearch(notifiedList, new SurveyMetadataModel(surveyId));
			if(i_not >= 0) result = true;
		}
		return result;
	}
	
	public static void notify(Context ctx, NotificationManager notificationManager, int congressId) {
		boolean notificationIsRequired = false;
		Date now = new Date();
		// Uses the default time zone; both config dates and today are read through this one
		// formatter.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		ArrayList<SurveyMetadataModel> allSurveys = getAllSurveys(ctx, congressId);
		if(allSurveys != null) {
			ArrayList<SurveyMetadataModel> notifiedSurveys = getNotified(ctx, congressId);
			if(notifiedSurveys == null)
				notifiedSurveys = new ArrayList<SurveyMetadataModel>();
			
			// Checks run in order: submitted, already notified, inactive; only surveys passing all
			// three reach the date tests.
			for (SurveyMetadataModel smm : allSurveys) {
				if(SocialSurveys.isSubmitted(ctx, congressId, smm.getId())) continue;
				if(SocialSurveys.isNotified(ctx, congressId, smm.getId())) continue;
				if(smm.getActive() == 0) continue;
				else {
					Date startDate = null, notifyDate = null, nowOnlyDate = null;
					try {
						// An unparsable date skips just this survey and does not stop the loop.
						startDate = sdf.parse(smm.getStart_s());
						notifyDate = sdf.parse(smm.getNotify_s());
						
						// Formatting now and parsing it back drops the time of day, so nowOnlyDate
						// is midnight today and can be compared with equals against the parsed
						// config dates.
						String nowOnlyDateString = sdf.format(now);
						nowOnlyDate = sdf.parse(nowOnlyDateString);
					} catch (ParseException e) {e.printStackTrace();continue;}
					
					// Only surveys whose notify day is strictly after their start day qualify, and
					// then only on the exact notify day. Example: start day 10 and notify day 12
					// fire on day 12, never on day 11 or 13.
					if(notifyDate.after(startDate)) {
						if(!nowOnlyDate.before(notifyDate) && nowOnlyDate.equals(notifyDate)) {
							notificationIsRequired = true;
							// Re-sorted after each add so the list handed to the notification
							// stays in id order; this method never writes the list back to
							// preferences.
							notifiedSurveys.add(smm);
							Collections.sort(notifiedSurveys);
						}
					}
				}
			}
			
			// One notification covers every survey due today; the list travels under
			// NOTIFICATION_PARCEL_KEY as Parcelable models.
			if(notificationIsRequired) {
				BackgroundUpdate.showNotification(
						ctx.getString(R.string.notification_socials_content_text),
						ctx.getString(R.string.notification_socials_title),
						ctx.getString(R.string.notification_socials_content_text),
						R.drawable.icon, SherlockFragmentActivityMy.class, SocialSurveys.SOCIALS_NOTIFICATION_ID, ctx,
						notificationManager, SherlockFragmentActivityMy.SOCIAL_MEETINGS_ALERT, 
						SocialSurveys.NOTIFICATION_PARCEL_KEY, notifiedSurveys,
						ctx.getString(R.string.notification_socials_action_text),
						R.drawable.ic_drawer);
			}
		}
	}
	
	/**
	 * Returns the parsed cached config, or null when nothing is cached or it fails to parse; parse
	 * errors are swallowed silently.
	 */
	public static ArrayList<SurveyMetadataModel> getAllSurveys(Context ctx, int congressId) {
		ArrayList<SurveyMetadataModel> allSurveys = null;
		SharedPreferences sp = ctx.getSharedPreferences(congressId + SocialSurveys.SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		if(sp.contains(SocialSurveys.SOCIALS_CONFIG_KEY)) {
			String all = sp.getString(SocialSurveys.SOCIALS_CONFIG_KEY, null);
			if(all != null) {
				Type listOfTestObject = new TypeToken<List<SurveyMetadataModel>>() {}.getType();
				try {
					allSurveys = new Gson().fromJson(all, listOfTestObject);
				} catch(Exception evt) {}
			}
		}
		return allSurveys;
	}
	
	/**
	 * Returns null, not an empty list, when nothing has been stored under the notified key.
	 */
	public static ArrayList<SurveyMetadataModel> getNotified(Context ctx, int congressId) {
		ArrayList<SurveyMetadataModel> notifiedSurveys = null;
		SharedPreferences sp = ctx.getSharedPreferences(congressId + SocialSurveys.SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		if(sp.contains(SocialSurveys.SOCIALS_NOTIFIED_KEY)) {
			String notified = sp.getString(SocialSurveys.SOCIALS_NOTIFIED_KEY, null);
			if(notified != null) {
				Type listOfTestObject = new TypeToken<List<SurveyMetadataModel>>() {}.getType();
				notifiedSurveys = new Gson().fromJson(notified, listOfTestObject);
			}
		}
		return notifiedSurveys;
	}
	
	/**
	 * Adds smm only if no stored entry has the same id and re-sorts, so binarySearch stays valid;
	 * a repeat call writes nothing. The list is stored pretty-printed, which parses the same.
	 */
	public static void setNotified(Context ctx, int congressId, SurveyMetadataModel smm) {
		Type listOfTestObject = new TypeToken<List<SurveyMetadataModel>>() {}.getType();
		SharedPreferences sp = ctx.getSharedPreferences(congressId + SocialSurveys.SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		String notified = sp.getString(SocialSurveys.SOCIALS_NOTIFIED_KEY, null);
		ArrayList<SurveyMetadataModel> notifiedSurveys;
		if(notified == null) {
			notifiedSurveys = new ArrayList<SurveyMetadataModel>();
		} else {
			notifiedSurveys = new Gson().fromJson(notified, listOfTestObject);
		}
		// A negative index means no entry with this id is present.
		int i_not = Collections.binarySearch(notifiedSurveys, smm);
		if(i_not < 0) {
			notifiedSurveys.add(smm);
			Collections.sort(notifiedSurveys);
			SharedPreferences.Editor spe = sp.edit();
			spe.putString(SocialSurveys.SOCIALS_NOTIFIED_KEY, 
					new GsonBuilder().setPrettyPrinting().create().toJson(notifiedSurveys));
			spe.commit();
		}
	}
	
	/**
	 * Returns null, not an empty list, when nothing has been submitted for this congress.
	 */
	public static ArrayList<SurveyMetadataModel> getSubmitted(Context ctx, int congressId) {
		ArrayList<SurveyMetadataModel> submittedSurveys = null;
		SharedPreferences sp = ctx.getSharedPreferences(congressId + SocialSurveys.SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		if(sp.contains(SocialSurveys.SOCIALS_SUBMITTED_KEY)) {
			String submitted = sp.getString(SocialSurveys.SOCIALS_SUBMITTED_KEY, null);
			if(submitted != null) {
				Type listOfTestObject = new TypeToken<List<SurveyMetadataModel>>() {}.getType();
				submittedSurveys = new Gson().fromJson(submitted, listOfTestObject);
			}
		}
		return submittedSurveys;
	}
	
	/**
	 * Stores an id-only model, enough because lookups compare ids only. Example: stored 3 and 7,
	 * submitting 5 gives 3, 5, 7; submitting 5 again finds index 1 and writes nothing.
	 */
	public static void setSubmitted(Context ctx, int congressId, int surveyId) {
		Type listOfTestObject = new TypeToken<List<SurveyMetadataModel>>() {}.getType();
		SharedPreferences sp = ctx.getSharedPreferences(congressId + SocialSurveys.SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		String submittedS = sp.getString(SocialSurveys.SOCIALS_SUBMITTED_KEY, null);
		ArrayList<SurveyMetadataModel> submitted;
		if(submittedS == null) {
			submitted = new ArrayList<SurveyMetadataModel>();
		} else {
			submitted = new Gson().fromJson(submittedS, listOfTestObject);
		}
		SurveyMetadataModel smm = new SurveyMetadataModel(surveyId);
		int i_not = Collections.binarySearch(submitted, smm);
		if(i_not < 0) {
			submitted.add(smm);
			Collections.sort(submitted);
			SharedPreferences.Editor spe = sp.edit();
			spe.putString(SocialSurveys.SOCIALS_SUBMITTED_KEY,
					new GsonBuilder().setPrettyPrinting().create().toJson(submitted));
			spe.commit();
		}
	}
}
