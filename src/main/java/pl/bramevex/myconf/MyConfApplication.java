/*
 * Sets up process-wide services once, before any activity runs. It initializes the Parse client,
 * fills the static server lists and the Twitter endpoint from resources, and prepares the shared
 * image loader.
 */
package pl.bramevex.myconf;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

import pl.bramevex.myconf.news.TwitterProvider;
import pl.bramevex.myconf.ratings.Ratings;
import pl.bramevex.myconf.surveys.SocialSurveys;
import pl.bramevex.myconf.surveys.Surveys;

/**
 * Initializes Parse before any screen uses it (the splash tracks the app opening and subscribes
 * to the congress push channel). Background calls that fail leave the app running. The ratings
 * and surveys servers and the Twitter API come from the settings. The image loader shows the news
 * avatars and photos.
 */
public class MyConfApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(BuildConfig.APPLICATION_ID)
				.server(getString(R.string.parse_server))
				.build());
		// These static fields are read later by other code, so they must be set before any rating
		// or survey request runs.
		Ratings.HOSTS = getResources().getStringArray(R.array.ratings_servers);
		Surveys.HOSTS = getResources().getStringArray(R.array.surveys_servers);
		// Social surveys get the same array instance as surveys, so both always use the same
		// server list.
		SocialSurveys.HOSTS = Surveys.HOSTS;
		TwitterProvider.API = getString(R.string.twitter_api);
		// Uses the library's default configuration, built from this application context.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
