package pl.bramevex.myconf.ratings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;

public class Ratings {

	/**
	 * Prefs file name is congressId plus this suffix, e.g. "5_ratings_config", so each congress
	 * keeps its own timestamp.
	 */
	public final static String SHARED_PREFS_FILE_POSTFIX = "_ratings_config"; 
	// Key, kóry mówi o czasie ostatniego uruchomienia
	// wątku pobierającego
	public static final String RATINGS_LAST_UPDATE_KEY = "pl.bramevex.myconf.ratings.INTERVAL";
    // Interwał pomiędzy kolejnymi sprawdzeniami (co 1 minuta)
	public static final int INTERVAL = 60000;
	// Hosty z informacjami o ocenach
	public static String [] HOSTS = {"http://ratings.example", "http://203.0.113.10"};
	// Ścieżka do ocen na hostach
	public static final String WEBSERVICE_APP_PATH = "/RatingProxy/resources/rating";
	// Klucz konfiguracyjny w andp, który mówi, czy należy pobrać oceny dla posterów
	public static String PAPERS_STATS_OF_RATING = "p_rating";
	// Klucz konfiguracyjny w andp, który mówi, czy należy pobrać oceny dla sesji
	public static String SESSIONS_STATS_OF_RATING = "s_rating";
	
	private static String RATINGS = "ratings";
	
	// Dla jakiego typu ma być ocena
	public static String SESSION = "session";
	public static String PAPER = "paper";
	
	public static boolean forPapers = false;
	public static boolean forSessions = false;

	/**
	 * Metoda zwraca ścieżkę do pliku ze statystykami
	 */
	private static String getStatsFilePath(int congressId, String type, int id) {
		// Path relative to the files dir, one directory per item; e.g. congress 5, type "paper",
		// id 12 gives "ratings/5/paper/12", holding the "stats" and "voted" files.
		return RATINGS + "/" + congressId + "/" + type + "/" + id;
	}

	/**
	 * Metoda sprawdza, czy plik leży wewnątrz katalogu z ocenami
	 */
	private static boolean isInsideRatingsDir(Context ctx, File file) {
		try {
			// Canonical paths resolve ".." and links. The trailing separator stops a sibling such
			// as "ratingsX" from passing the prefix test. An IOException counts as outside.
			String base = new File(ctx.getFilesDir(), RATINGS).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Metoda ustala czy wątek, który pobiera dane udziałowe, może się uruchomić
	 */
	public static boolean isTimeToUpdateRatings(Context ctx, int congressId) {
		boolean result = true;
		// Preferencje
		SharedPreferences prefs = ctx.getSharedPreferences(congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		long now = new Date().getTime();
		// Czy znany jest moment poprzedniego uruchomienia
		if (prefs.contains(RATINGS_LAST_UPDATE_KEY)) {
			// Poprzednia aktualizacja
			long lastUpdate = prefs.getLong(RATINGS_LAST_UPDATE_KEY, 0l);
			if (now - lastUpdate < INTERVAL) {
				result = false;
			}
		}
		// Zapisujemy informację o aktualnym czasie
		// bo wymagany czas od poprzedniego uruchomienia minął lub
		// nie było informacji o poprzednim uruchomieniu
		if (result) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(RATINGS_LAST_UPDATE_KEY);
			editor.putLong(RATINGS_LAST_UPDATE_KEY, now);
			editor.commit();
        }
        return result;
	}
	
	/**
	 * Metoda wykorzystywana przy uruchomieniu, sprawdza czy dla danego kongresu
	 * jest ustawiane uaktualnianie informacji ijest aktwny serwis ocen.  
	 */
	public static void isRatingConfigured(Context ctx, CurrentCongress currentCongress) {
		AvailableCongresses availableCongresses = currentCongress.getCongressObject();			
		if (availableCongresses.getAndP() != null) {
			if (availableCongresses.getAndP().containsKey(PAPERS_STATS_OF_RATING)) {
				if (availableCongresses.getAndP().get(PAPERS_STATS_OF_RATING).equals("true")) {
					forPapers = true;
				} else {
					forPapers = false;
				}
			} else {
				forPapers = false;
			}
			if (availableCongresses.getAndP().containsKey(SESSIONS_STATS_OF_RATING)) {
				if (availableCongresses.getAndP().get(SESSIONS_STATS_OF_RATING).equals("true")) {
					forSessions = true;
				} else {
					forSessions = false;
				}
			} else {
				forSessions = false;
			}
		} else {
			forSessions = false;
			forPapers = false;
		}
	}
	
	/**
	 * Metoda zwraca true wtedy, i tylko wtedy, gdy ocena została dodana pomyślnie.
	 */
	public static synchronized boolean addRating(Context ctx, int id, int congressId, String comment, String type, int rating, String token) {
		if (!HttpConnector.isOnline(ctx)) {
			return false;
		}
		// Each submission carries a fresh random id.
		UUID uuid = UUID.randomUUID();
		RateModel rm = new RateModel(uuid.toString(), id, congressId, comment, type, rating, token);
		List<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("vote", new Gson().toJson(rm)));
		// The post is tried against HOSTS. Any non-null reply counts as accepted and must be the
		// JSON of one RateStatModel.
		String result = HttpConnector.sendPost(WEBSERVICE_APP_PATH + "/add", HOSTS, params);
		if (result != null) {
			try {
				// The voted marker is written first. If parsing the reply then throws, the method
				// returns false but the marker stays.
				markAsVoted(ctx, congressId, id, type);
				updateSummary(ctx, result);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Metoda aktualizuje stan ocen dla wszystkich posterów/sesji na danym kongresie
	 * w plikach
	 */
	private synchronized static void getCongressRatingsStats(Context ctx, int congressId, String type) {
		if (!HttpConnector.isOnline(ctx)) {
			return;
		}
		ByteArrayOutputStream baos = HttpConnector.tryToGetContent(WEBSERVICE_APP_PATH + "/stats?congressId=" + congressId + "&type=" + type, HOSTS);
		if (baos != null) {
			// Decodes with the platform default charset.
			String content = baos.toString();
			ArrayList<RateStatModel> rsm = new ArrayList<RateStatModel>();
			Type listOfRateObject = new TypeToken<List<RateStatModel>>() {}.getType();
			try {
				rsm = (ArrayList<RateStatModel>) new Gson().fromJson( content, listOfRateObject);
				// Aktualizacja ocen
				if (rsm != null) {
					for (RateStatModel rsElem : rsm) {						
						// The element's own id picks the directory, while congressId and type come
						// from the request.
						String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(congressId, type, rsElem.getId());
						File tmp = new File(path);
			            if(!tmp.exists()) {
			                // mkdirs creates the item directory itself; "stats" is a file inside
			                // it.
			                tmp.mkdirs();
			            }
			            try {
			                FileOutputStream outputStream;
			                outputStream = new FileOutputStream( path + "/stats" );
			                outputStream.write(new Gson().toJson( rsElem ).getBytes());
				            outputStream.flush();
				            outputStream.close();
			            } catch (Exception e) {
			                // A failed write is logged and the loop moves on to the next element.
			                e.printStackTrace();
			            }						
					}
				}
				// Stamped only when parsing did not throw. A reply that parses to null still
				// refreshes the time.
				SharedPreferences prefs = ctx.getSharedPreferences(congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(RATINGS_LAST_UPDATE_KEY);
				editor.putLong(RATINGS_LAST_UPDATE_KEY, new Date().getTime());
				editor.commit();
	        } catch (Exception e) { }
		}		
	}

	/**
	 * Metoda aktualizuje statystyki dla pojedynczego zasobu
	 * 
	 * @param content -> zawartość do zapisania (statystyki ocen w formacie JSON)
	 */
	public synchronized static void updateSummary(Context ctx, String content) {
		// Malformed JSON throws out of this method; addRating catches it.
		RateStatModel rsm = new Gson().fromJson( content, RateStatModel.class);
		if (rsm != null) {
			// The path comes from fields in the reply, so the check below drops any reply whose
			// path resolves outside the ratings directory.
			String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(rsm.getCongressId(), rsm.getType(), rsm.getId());
			File tmp = new File(path);
			if (!isInsideRatingsDir(ctx, tmp)) {
				return;
			}
            if(!tmp.exists()) {
                tmp.mkdirs();
            }
            try {
                FileOutputStream outputStream;
                outputStream = new FileOutputStream( path + "/stats" );
                outputStream.write(new Gson().toJson( rsm ).getBytes());
	            outputStream.flush();
	            outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
		}		
	}
	
	/**
	 * Metoda zwraca true wtedy, i tylko wtedy, gdy poster/sesja była oceniana przez użytkownika
	 */
	public static boolean wasVoted(Context ctx, int congressId, int id, String type) {
		// Only the marker's existence matters; a missing directory reads as not voted.
		String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(congressId, type, id) + "/voted";		
		File tmp = new File(path);            
        return tmp.exists();
	}
	
	/**
	 * Metoda oznacza, że poster/sesja oceniana przez użytkownika
	 */
	private static void markAsVoted(Context ctx, int congressId, int id, String type) {
		try {
			String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(congressId, type, id);
			File tmp = new File(path);
            if (!tmp.exists()) {
                tmp.mkdirs();
            }
            FileOutputStream outputStream;
            // A zero-length file; its presence is the whole record.
            outputStream = new FileOutputStream( path + "/voted" );
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Metoda zwraca obiekt ze statystykami oceny dla wybranej sesji
	 */
	public static RateStatModel getSessionRate(Context ctx, int congressId, int sessionId) {
		RateStatModel rsm = null;
		try {			
            String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(congressId, SESSION, sessionId) + "/stats";
            FileInputStream inputStream;
            inputStream = new FileInputStream( path );
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			r.close();
			inputStream.close();
			rsm = new Gson().fromJson(total.toString(), RateStatModel.class);
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return rsm;
	}
	
	/**
	 * Metoda zwraca obiekt z ocenami dla wybranego posteru
	 */
	public static RateStatModel getPaperRate(Context ctx, int congressId, int paperId) {
		RateStatModel rsm = null;
		try {			
            String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(congressId, PAPER, paperId) + "/stats";
            FileInputStream inputStream;
            inputStream = new FileInputStream( path );
			BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder total = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
			r.close();
			inputStream.close();
			rsm = new Gson().fromJson(total.toString(), RateStatModel.class);
        } catch (Exception e) {
        	e.printStackTrace();
        }
		return rsm;
	}
	
	/**
	 * Metoda pobiera statystyki ocen dla sesji i posterów
	 */
	public static void checkRatings(Context ctx, CurrentCongress currentCongress) {
		// Flags are refreshed first because both fetches depend on them. isTimeToUpdateRatings is
		// not consulted here.
		isRatingConfigured(ctx, currentCongress);
		if (forPapers) {
			getCongressRatingsStats(ctx, currentCongress.getCongressId(), PAPER);
		}
		if (forSessions) {
			getCongressRatingsStats(ctx, currentCongress.getCongressId(), SESSION);
		}
	}
	
}
