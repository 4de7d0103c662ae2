package pl.bramevex.myconf;

import android.app.Application;

import com.parse.Parse;

import pl.bramevex.myconf.ratings.Ratings;
import pl.bramevex.myconf.surveys.SocialSurveys;
import pl.bramevex.myconf.surveys.Surveys;

/**
 * Initializes Parse before any screen uses it (the splash tracks the app opening and subscribes
 * to the congress push channel). Background calls that fail leave the app running. The ratings
 * and surveys servers come from the settings.
 */
public class MyConfApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(BuildConfig.APPLICATION_ID)
				.server(getString(R.string.parse_server))
				.build());
		Ratings.HOSTS = getResources().getStringArray(R.array.ratings_servers);
		Surveys.HOSTS = getResources().getStringArray(R.array.surveys_servers);
		SocialSurveys.HOSTS = Surveys.HOSTS;
	}
}
