package pl.bramevex.myconf.user.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.bramevex.myconf.b2match.CalendarUtils;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.ImageUpdate;
import pl.bramevex.myconf.update.LockMultiton;

/**
 * Klasa reprezentująca ustawienia aplikacji zapisane lokalnie w preferencjach użytkownika
 */
public class LocalSettings
{

    private static final String TAG = "LocalSettings";

    public static final String currentCongressPreferencesName = "current_congress"; // przechowuje aktualnie wybrany kongres
    private static final String loadedCongressesPreferencesName = "loaded_congresses"; // przechowuje załadowane dotychczas kongresy
    private static final String userConferencesPreferencesName = "user_conferences"; // przechowuje konferencje użytkownika
    private static final String userDeltaVersionName = "delta3_current_version"; // przechowuje deltę
    private static final String standVotesPreferencesName = "stand_votes"; // przechowuje głosy użytkownika

    /**
     * File-name prefixes; the congress name is appended, so each congress gets its own preferences
     * file, e.g. "b2match_congress_" + cName.
     */
    private static final String b2matchCongressPreferencesName = "b2match_congress_"; // przechowuje ustawienia b2match
    private static final String b2matchMeetingsPreferencesName = "b2match_meetings_"; // przechowuje id przyjęcia spotkań w kalendarzu
    private static final String statsPreferencesName = "stats"; // przechowuje preferencje statystyk
    private static final String chatSettingsPreferencesName = "chat_settings"; // przechowuje preferencje chatu
    private static final String PENDING_DOWNLOADS_STATS_PREFERENCES_NAME = "pending_downloads_stats";//przechowuje oczekujące statystyki pobrań
    private static final String rateAppCroutonClickedKey = "crouton_rate_clicked";

    // Klucze dla aktualnego kongresu
    public final static String congressIdKey = "congressId"; // id obecnie wybranego kongresu

    // Klucze dla b2match
    public static final String B2MATCH_USER_ID_KEY = "user_id"; // klucz dla id użytkownika w systemie b2match
    public static final String B2MATCH_SYNC_KEY = "sync"; // klucz dla flagi synchronizacji kalendarza
    public static final String B2MATCH_USER_CAL_KEY = "user_cal_id"; // klucz dla id kalendarza użytkownika
    public static final String B2MATCH_DONT_ASK_AGAIN = "dont_ask"; // klucz dla flagi dontAskAgain
    public static final String B2MATCH_LAST_SYNC = "epoch"; // klucz dla czasu ostatniej synchronizacji

    /**
     * Stats for all congresses share one file, keyed by congress name plus one of these postfixes,
     * e.g. "abc" gives "abc_enable".
     */
    private static final String statsLastSyncPostfix = "_epoch";
    private static final String statsUUIDPostfix = "_uuid";
    private static final String statsAgreementPostfix = "_enable";

    // Klucze dla chatu
    public static final String APP_UUID = "user_uuid";
    public static final String CHAT_USER_NICKNAME = "user_nickname";

    public static final int EIRG = 6;
    public static final int FIE = 111;
    public static final int FIW = 112;
    
    /*
     * Zwraca zapisaną wersję delty dla kongresu
     */
    public static String getCongressDeltaVersion(Context ctx, String cName)
    {
        // Keyed by congress name; returns null when no version has been stored for it.
        SharedPreferences vSettings = ctx.getSharedPreferences(userDeltaVersionName, Context.MODE_PRIVATE);
        String dVersion = null;
        dVersion = vSettings.getString(cName, dVersion);
        return dVersion;
    }
    
    public static Boolean setCongressDeltaVersion(Context ctx, String v, String cName)
    {
        SharedPreferences vSettings = ctx.getSharedPreferences(userDeltaVersionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = vSettings.edit();
        editor.putString(cName, v);
        // commit() writes synchronously and reports whether the write succeeded; every setter here
        // returns that result.
        if (editor.commit())
            return true;
        else
            return false;
    }
    
    public static Boolean remCongressDeltaVersion(Context ctx, String cName)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(userDeltaVersionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(cName);
        if (editor.commit())
            return true;
        else
            return false;
    }

    /**
     * Metoda służąca do otrzymania obecnie wybranego kongresu przez użytkownika
     * @param ctx Context aktywności, z której metoda jest wywoływana
     * @return Obiekt typu CurrentCongress zawierający wszystkie ustawienia dla obecnie wybranego kongresu
     */
    public static CurrentCongress readCurrentCongress(Context ctx)
    {
        CurrentCongress cc = null;

        SharedPreferences prefs = ctx.getSharedPreferences(currentCongressPreferencesName, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            Hashtable<Integer, AvailableCongresses> temploadedCongresses = LocalSettings.readLoadedCongresses(ctx);
            // -1 means no congress has been selected yet.
            Integer congId = prefs.getInt(congressIdKey, -1);
            cc = new CurrentCongress();
            cc.setCongressId(congId);
            // The object is null when the stored id is not among the loaded congresses; cc itself
            // is still returned.
            cc.setCongressObject(temploadedCongresses.get(congId));
        }
        return cc;
    }

    /**
     * Odczytuje załadowane lokalnie kongresy
     * @param ctx Context aktywności, z której metoda jest wywoływana
     * @return Obiekt typu Hashtable zawierający wszystkie ustawienia dla załadowanych kongresów
     */
    public static Hashtable<Integer, AvailableCongresses> readLoadedCongresses(Context ctx)
    {
    	Hashtable<Integer, AvailableCongresses> tmpLoadedCongresses = new Hashtable<Integer, AvailableCongresses>();

        SharedPreferences prefs = ctx.getSharedPreferences(loadedCongressesPreferencesName, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            @SuppressWarnings("unchecked")
            HashMap<String, String> allCongresses = (HashMap<String, String>) prefs.getAll();
            if (allCongresses != null && allCongresses.size() > 0)
            {
                // Z takes a numeric zone offset such as +0200; dates without an offset fail to
                // parse and drop the whole entry.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
                for (Map.Entry<String, String> pair : allCongresses.entrySet())
                {
                    // Each entry is parsed on its own: a malformed entry is printed and skipped,
                    // and the remaining congresses still load.
                    try
                    {
                        JSONObject row = new JSONObject(pair.getValue());
                        // Every listed field is required; a missing key throws and the congress is
                        // left out.
                        AvailableCongresses ac = new AvailableCongresses(sdf.parse(row.getString("startDate")), sdf.parse(row.getString("endDate")), row.getString("path"), Integer.valueOf(row.getInt("id")), Integer.valueOf(row.getInt("localId")), row.getString("name"), row.getString("longname"), row.getString("place"));
						// "and_p" is optional; when it is absent or empty, setAndP is not called.
						if (row.has("and_p") && row.getJSONArray("and_p").length() > 0) {
							JSONArray jsonArray = row.getJSONArray("and_p");
							HashMap<String, String> andP = new HashMap<>(jsonArray.length());
							for (int j = 0; j < jsonArray.length(); j++) {
								JSONObject jsonObject = jsonArray.getJSONObject(j);
								andP.put(jsonObject.getString("keyV"), jsonObject.getString("valV"));
							}
							ac.setAndP(andP);
						}
                        // Keyed by the id inside the JSON, not by the preference key it was stored
                        // under.
                        tmpLoadedCongresses.put(ac.getId(), ac);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        return tmpLoadedCongresses;
    }

    /**
     * Odczytuje wybrane przez użytkownika konferencje
     * @param ctx Context aktywności, z której metoda jest wywoływana
     * @return Obiekt typu ArrayList zawierający konferencje wybrane przez użytkownika
     */
    public static ArrayList<UserConference> readUserConferencesTEMP(Context ctx, int congressId)
    {
        // Stays null, not empty, when nothing is stored for this congress; callers must handle
        // null.
        ArrayList<UserConference> userConferencesTEMP = null;

        // One file per congress, e.g. congress 42 uses "user_conferences42".
        SharedPreferences prefs = ctx.getSharedPreferences(userConferencesPreferencesName + congressId, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            @SuppressWarnings("unchecked")
            HashMap<String, String> allConferences = (HashMap<String, String>) prefs.getAll();
            if (allConferences != null && allConferences.size() > 0)
            {
                userConferencesTEMP = new ArrayList<UserConference>();

                for (Map.Entry<String, String> pair : allConferences.entrySet())
                {
                    UserConference uc = new UserConference();
                    // Keys must be numeric conference ids; a non-numeric key throws
                    // NumberFormatException, which is not caught here.
                    uc.setConferenceId(Integer.parseInt(pair.getKey()));
                    uc.setConferenceName(pair.getValue());
                    userConferencesTEMP.add(uc);
                }
                if (userConferencesTEMP != null)
                {
                    // A null comparator sorts by UserConference's natural ordering, since the
                    // preference map keeps no order.
                    Collections.sort(userConferencesTEMP, (Comparator<? super UserConference>) null);
                }
            }
        }
        return userConferencesTEMP;
    }

    /**
     * Zapisuje obecnie wybrany kongres
     *
     * {@link #readCurrentCongress(Context)}
     */
    public static Boolean setCurrentCongress(Context ctx, CurrentCongress cc)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(currentCongressPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only the id is written; the congress object is rebuilt from the loaded congresses on
        // read.
        editor.putInt(congressIdKey, cc.getCongressId());

        if (editor.commit())
            return true;
        else
            return false;
    }

    /**
     * Dodaje kongres do listy załadowanych kongresów
     *
     * {@link #readLoadedCongresses(Context)}
     */
    public static Boolean addLoadedCongress(Context ctx, AvailableCongresses ac, String congressJSON)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(loadedCongressesPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Keyed by the id as a string, so adding an id that is already stored replaces its JSON.
        editor.putString(String.valueOf(ac.getId()), congressJSON);

        if (editor.commit())
            return true;
        else
            return false;
    }

    /**
     * Aktualizuje zapisany kongres na liście załadowanych kongresów
     *
     * {@link #readLoadedCongresses(Context)}
     */
    public static Boolean updateLoadedCongress(Context ctx, AvailableCongresses ac, String congressJSON)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(loadedCongressesPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        //Overwrite the existing entry
        editor.putString(String.valueOf(ac.getId()), congressJSON);
        if (editor.commit())
            return true;
        else
            return false;
    }
    /**
     * Usuwa kongres z listy załadowanych kongresów
     *
     * {@link #readLoadedCongresses(Context)}
     */
    public static Boolean remLoadedCongress(Context ctx, AvailableCongresses ac)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(loadedCongressesPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.valueOf(ac.getId()));
        if (editor.commit())
            return true;
        else
            return false;
    }

    /**
     * Zapisuje konferencje użytkownika, zastępując poprzednie
     *
     * {@link #readUserConferencesTEMP(Context, int)}
     */
    public static Boolean setUserConferences(Context ctx, ArrayList<UserConference> ucs, int congressId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(userConferencesPreferencesName + congressId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clears the file first so conferences missing from ucs are removed; SharedPreferences
        // applies clear() before the puts in the same commit.
        editor.clear();

        // Sorts the caller's list in place.
        Collections.sort(ucs, (Comparator<? super UserConference>) null);
        for (int i = 0; i < ucs.size(); i++)
        {
            // Conferences with the same id overwrite each other; the last one in sorted order is
            // kept.
            editor.putString(String.valueOf(ucs.get(i).getConferenceId()), ucs.get(i).getConferenceName());
        }

        if (editor.commit())
            return true;
        else
            return false;
    }

    /**
     * Czysci wszystkie konferencje użytkownika
     * @param ctx  Context aktywności, z której metoda jest wywoływana
     * @param cIdC Id kongresu, dla którego mają być usunięte konferencje
     * @return true jeżeli udało się pomyślnie usunąć konferencje, false w przeciwnym razie
     */
    public static Boolean deleteUserConferenceOfParticularCongress(Context ctx, int cIdC)
    {
        // Clears the whole per-congress file, the same one setUserConferences writes.
        String prefsFileName = userConferencesPreferencesName + cIdC;
        SharedPreferences prefs = ctx.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();
        if (editor.commit())
            return true;
        return false;
    }

    /**
     * Odzyskuje ilość kongresów które mają tę samą bazę danych
     * @param dbName   String z nazwą bazy danych, dla której sprawdzane są duplikaty
     * @param ctx Kontekst aktywności, z której metoda jest wywoływana
     * @return ilość kongresów z taką samą bazą danych
     */
    public static int numOfCongWithTheSameDB(String dbName, Context ctx)
    {
        int count = 0;
        Hashtable<Integer, AvailableCongresses> loadedCongresses = readLoadedCongresses(ctx);
        for(AvailableCongresses ac : loadedCongresses.values())
        {
            // The congress name doubles as the database name, so congresses with equal names are
            // counted together.
            if(ac.getName().equals(dbName))
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Zapisuje w pamięci obrazy wszystkich załadowanych lokalnie kongresów
     * @param ctx   Context aktywności, z której metoda jest wywoływana
     * @return liczba zapisanych obrazów
     */
    public static int saveImagesInMemory(Context ctx)
    {
        int savedImagesCount = 0;
        Hashtable<Integer, AvailableCongresses> loadedCongresses = readLoadedCongresses(ctx);
        if (loadedCongresses != null && loadedCongresses.size() > 0)
        {
            Hashtable<Integer, AvailableCongresses> copyLoadedCongresses = new Hashtable<>();
            copyLoadedCongresses.putAll(loadedCongresses);

            for (AvailableCongresses ac : copyLoadedCongresses.values())
            {
                String congressName = ac.getName();
                //zacznij odczyt blokady
                ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(congressName).readLock();
                readLock.lock();
                try
                {
                    DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, congressName);
                    SQLiteDatabase db = dbHelper.openDatabase();
                    try
                    {
                        // Images go to a store named after the congress with an "_images" suffix.
                        ImageUpdate iu = new ImageUpdate(congressName + "_images", ctx, db);
                        savedImagesCount += iu.saveImages();
                    }
                    finally
                    {
                        dbHelper.closeDatabase();
                    }
                }
                finally
                {
                    //zakoncz odczyt blokady
                    readLock.unlock();
                }
            }
        }
        return savedImagesCount;
    }

    /*
     * Zapisuje głos użytkownika na stoisko w danej wystawie kongresu
     */
    public static Boolean setStandVote(Context ctx, int congressId, int exhibitionId, int standId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(standVotesPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // One vote per congress and exhibition, e.g. congress 5, exhibition 12 gives key "5_12";
        // voting again overwrites the stand id.
        editor.putInt(congressId + "_" + exhibitionId, standId);
        if (editor.commit())
            return true;
        else
            return false;
    }

    /*
     * Zwraca id stoiska, na które użytkownik zagłosował, lub null jeżeli nie głosował
     */
    public static Integer checkIfVoted(Context ctx, int congressId, int exhibitionId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(standVotesPreferencesName, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // -1 is the "not voted" marker, so a stand id of -1 also reads as no vote.
            int votedId = prefs.getInt(congressId + "_" + exhibitionId, -1);
            if (votedId != -1)
                return votedId;
        }
        return null;
    }

    /**
     * Dodaje nowe konto b2match do listy kont
     * @param ctx   Context aktywności, z której metoda jest wywoływana
     * @param cName   Nazwa bazy danych dla której dodawane jest konto
     * @param b2matchId Id użytkownika w systemie b2match
     * @param sync Informacja czy istnieje synchronizacja kalendarza
     * @param userCalendarId Id kalendarza użytkownika
     * @return true jeżeli konto dodane pomyślnie, false w przeciwnym razie
     */
    public static Boolean setB2matchAccount(Context ctx, String cName, String b2matchId, Boolean sync, String userCalendarId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(b2matchCongressPreferencesName + cName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(B2MATCH_USER_ID_KEY, b2matchId);
        // When sync is null, any previously stored sync flag and calendar id are left unchanged.
        if (sync != null)
        {
            editor.putBoolean(B2MATCH_SYNC_KEY, sync);
            editor.putString(B2MATCH_USER_CAL_KEY, userCalendarId);
        }
        // Always set here, so isB2matchAccountConfigured returns true after an account is added.
        editor.putBoolean(B2MATCH_DONT_ASK_AGAIN, true);

        if (editor.commit()) return true;
        else return false;
    }

    /**
     * Ustawia flagę dontAskAgain na true
     * @param ctx   Context aktywności, z której metoda jest wywoływana
     * @param cName   Nazwa bazy danych dla której dodawane jest konto
     * @return true jeżeli flaga zapisana pomyślnie, false w przeciwnym razie
     */
    public static Boolean setB2matchDontAskAgain(Context ctx, String cName)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(b2matchCongressPreferencesName + cName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes the same flag isB2matchAccountConfigured reads, so calling this alone also makes
        // that method return true.
        editor.putBoolean(B2MATCH_DONT_ASK_AGAIN, true);
        if (editor.commit()) return true;
        else return false;
    }

    public static Boolean setB2matchLastSyncTime(Context ctx, String cName, long epoch)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(b2matchCongressPreferencesName + cName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(B2MATCH_LAST_SYNC, epoch);
        if (editor.commit()) return true;
        else return false;
    }

    public static long getB2matchLastSyncTime(Context ctx, String cName)
    {
        long epoch = 0;
        SharedPreferences prefs = ctx.getSharedPreferences(b2matchCongressPreferencesName + cName, Context.MODE_PRIVATE);
        // Returns 0 when no sync time has been stored.
        epoch = prefs.getLong(B2MATCH_LAST_SYNC, epoch);
        return epoch;
    }

    /**
     * Funkcja sprawdza, czy dla danej bazy danych konto b2match zostało dodane
     * @param ctx   Context aktywności, z której metoda jest wywoływana
     * @param cName   Nazwa bazy danych dla której dodawane jest konto
     * @return true jeżeli konto dodane, false w przeciwnym razie
     */
    public static Boolean isB2matchAccountConfigured(Context ctx, String cName)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(b2matchCongressPreferencesName + cName, Context.MODE_PRIVATE);
        // Reads the don't-ask flag rather than the user id; see isB2MatchIdConfigured for the id
        // check.
        Boolean b2matchAccountCreated = prefs.getBoolean(B2MATCH_DONT_ASK_AGAIN, false);

        return b2matchAccountCreated;
    }

    /**
     * Funkcja sprawdza, czy dla danej bazy danych konto b2match zostało dodane
     * @param ctx   Context aktywności, z której metoda jest wywoływana
     * @param cName   Nazwa bazy danych dla której dodawane jest konto
     * @return true jeżeli b2matchId jest różne od null, false w przeciwnym razie
     */
    public static Boolean isB2MatchIdConfigured(Context ctx, String cName) {
        SharedPreferences prefs = ctx.getSharedPreferences(b2matchCongressPreferencesName + cName, Context.MODE_PRIVATE);
        // True only when a user id string has been stored, regardless of the don't-ask flag.
        String b2matchId = prefs.getString(B2MATCH_USER_ID_KEY, null);
        return b2matchId != null;
    }

    /**
     * Zwraca ustawienia b2match kongresu
     * @param ctx   Context aktywności, z której metoda jest wywoływana
     * @param cName   Nazwa bazy danych dla której dodawane jest konto
     * @return Obiekt SharedPreferences zawierający bieżące ustawienia b2match dla kongresu w parametrze
     */
    public static SharedPreferences getB2matchAccountConfig(Context ctx, String cName)
    {
        // Returns the live preferences for the congress; reads reflect later commits.
        SharedPreferences prefs = ctx.getSharedPreferences(b2matchCongressPreferencesName + cName, Context.MODE_PRIVATE);

        return prefs;
    }

    /**
     * Usuwa konto b2match z listy kont oraz usuwa spotkania z kalendarzy
     *
     * @param ctx   Context aktywności, z której metoda jest wywoływana
     * @param cName   Nazwa bazy danych dla której dodawane jest konto
     * @param deleteCalendarEvents parametr definiujący czy zdarzenia mają być usunięte z osobisego kalendarza
     * @return Informacja czy udało się pomyślnie usunąć konto
     */
    public static Boolean deleteB2matchAccount(Context ctx, String cName, boolean deleteCalendarEvents)
    {
        String prefsFileName = b2matchMeetingsPreferencesName + cName;
        SharedPreferences prefs = ctx.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);

        if (deleteCalendarEvents) //usun spotkania z kalendarza
        {
            // Every value is a long calendar-event id written by addMeetingCalId.
            Map<String, Long> meetingsCalendar = (Map<String, Long>) prefs.getAll();
            for (String meetingId : meetingsCalendar.keySet())
            {
                Long calId = meetingsCalendar.get(meetingId);
                // Events are removed before the map is cleared, because the map is the only record
                // of their calendar ids.
                CalendarUtils.deleteMeetingFromPersonalCalendar(ctx, calId);
            }
        }

        //usun spotkania z preferencji
        SharedPreferences.Editor editor = prefs.edit();
        // Calendar deletions are not undone if this commit fails.
        editor.clear();
        if (editor.commit())
        {
            //usun ustawienia b2match
            editor = ctx.getSharedPreferences(b2matchCongressPreferencesName + cName, Context.MODE_PRIVATE).edit();
            editor.clear();
            if (editor.commit()) return true;
        }

        return false;
    }

    /**
     * Zwraca Id kalendarza w którym dodano zdarzenie
     *
     * @param ctx   Context aktywności, z której metoda jest wywoływana
     * @param cName   Nazwa bazy danych dla której dodawane jest konto
     * @param meetingId Id spotkania w systemie b2match
     * @return Id miejsca w kalendarzu
     */
    public static long getMeetingCalId(Context ctx, String cName, String meetingId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(b2matchMeetingsPreferencesName + cName, Context.MODE_PRIVATE);
        // Returns -1 when the meeting has no stored calendar event.
        if (prefs != null) return prefs.getLong(meetingId, -1);

        return -1;
    }

    /**
     * Dodaje Id kalendarza w którym dodano zdarzenie do listy spotkań b2match
     *
     * @param ctx   Context aktywności, z której metoda jest wywoływana
     * @param cName   Nazwa bazy danych dla której dodawane jest konto
     * @param meetingId Id spotkania w systemie b2match
     * @param calId Id zdarzenia w kalendarzu
     * @return true lub false w zależności czy udało się dodać do listy
     */
    public static Boolean addMeetingCalId(Context ctx, String cName, String meetingId, long calId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(b2matchMeetingsPreferencesName + cName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Adding the same meeting id again replaces its calendar id.
        editor.putLong(meetingId, calId);

        if (editor.commit()) return true;
        else return false;
    }

    /**
     * Usuwa z listy spotkań identyfikator spotkania b2match
     *
     * @param ctx   Context aktywności, z której metoda jest wywoływana
     * @param cName   Nazwa bazy danych dla której dodawane jest konto
     * @param meetingId Id spotkania w systemie b2match
     * @return true lub false w zależności czy udało się usunąć nazwę z listy
     */
    public static Boolean removeMeetingCalId(Context ctx, String cName, String meetingId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(b2matchMeetingsPreferencesName + cName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(meetingId);

        if (editor.commit()) return true;
        else return false;
    }

    /**
     * Zwraca listę wszystkich zapisanych spotkań b2match wskazującą miejsce ich umieszczenia w kalendarzu
     *
     * @param ctx   Context aktywności, z której metoda jest wywoływana
     * @param cName   Nazwa bazy danych dla której dodawane jest konto
     * @return Lista Id spotkań b2match wraz z Id miejsca w kalendarzu użytkownika
     */
    public static Map<String, Long> getB2matchMeetingsCalIds(Context ctx, String cName)
    {
        String prefsFileName = b2matchMeetingsPreferencesName + cName;
        SharedPreferences prefs = ctx.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
        // This is the map from getAll(), not a copy; callers should not modify it, unlike
        // getAllPendingDownloadsStats, which returns a copy.
        Map<String, Long> meetingsCalendar = (Map<String, Long>) prefs.getAll();

        return meetingsCalendar;
    }

    public static Boolean setStatsEnabled(Context ctx, String cName, boolean enabled)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(cName + statsAgreementPostfix, enabled);
        if (editor.commit()) return true;
        else return false;
    }

    public static Boolean setStatsLastSyncTime(Context ctx, String cName, long epoch)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(cName + statsLastSyncPostfix, epoch);
        if (editor.commit()) return true;
        else return false;
    }

    private static Boolean setStatsUUID(Context ctx, String cName, String uuid)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(cName + statsUUIDPostfix, uuid);
        if (editor.commit()) return true;
        else return false;
    }

    public static Boolean isStatsEnabled(Context ctx, String cName)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE);
        // Stats count as enabled until they are explicitly disabled.
        return prefs.getBoolean(cName + statsAgreementPostfix, true);
    }

    public static long getStatsLastSyncTime(Context ctx, String cName)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE);
        // Returns 0 when the congress has never been synced.
        return prefs.getLong(cName + statsLastSyncPostfix, 0);
    }

    public static String getStatsUUID(Context ctx, String cName)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE);
        String uuid = prefs.getString(cName + statsUUIDPostfix, null);
        // The UUID is created and stored on first request, so later calls return the same value;
        // if the write fails, the next call generates a new one.
        if (uuid == null)
        {
            uuid = prepareUUID();
            setStatsUUID(ctx, cName, uuid);
        }
        return uuid;
    }

    private static String prepareUUID()
    {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    public static SharedPreferences getChatConfig(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(chatSettingsPreferencesName, Context.MODE_PRIVATE);
        return prefs;
    }

    public static Boolean setChatSettings(Context ctx, String nickname)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(chatSettingsPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(CHAT_USER_NICKNAME, nickname);
        if (editor.commit())
            return true;
        else
            return false;
    }

    public static String getAppUUID(SharedPreferences prefs) {
        String chatUserUUID = null;
        // Returns null when no UUID exists; unlike createAppUUID, this never creates one.
        if (prefs.contains(APP_UUID)) {
            chatUserUUID = prefs.getString(APP_UUID, null);
        }
        return chatUserUUID;
    }

    public static String getChatUserNickname(SharedPreferences prefs) {
        String chatUserNickname = null;
        if (prefs.contains(CHAT_USER_NICKNAME)) {
            chatUserNickname = prefs.getString(CHAT_USER_NICKNAME, null);
        }
        return chatUserNickname;
    }

    /**
     * Reads the existing UUID, or generates and stores one so later calls return the same id.
     */
    public static String createAppUUID(SharedPreferences prefs) {
        String chatUUID = null;
        if (prefs.contains(APP_UUID)) {
            chatUUID = prefs.getString(APP_UUID, null);
        }
        else {
            SharedPreferences.Editor editor = prefs.edit();
            chatUUID = prepareUUID();
            editor.putString(APP_UUID, chatUUID);
            // The commit result is ignored; the new UUID is returned even if it was not saved.
            editor.commit();
        }
        return chatUUID;
    }

    public static boolean wasRateCroutonClicked(Context ctx)
    {
        boolean result = false;
        // Uses the default preferences file, unlike the named files above.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if(prefs.contains(rateAppCroutonClickedKey))
        {
            // Returns false both when the key is absent and when it is stored as false.
            if(prefs.getBoolean(rateAppCroutonClickedKey, false))
            {
                result = true;
            }
            else
            {
                result = false;
            }
        }
        return result;
    }

    public static void setRateCroutonClicked(Context ctx)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(rateAppCroutonClickedKey, true);
        editor.commit();
    }

    public static Boolean addPendingDownloadsStats(Context ctx, String congressId, String statsJson)
    {
        Boolean b = true;
        SharedPreferences prefs = ctx.getSharedPreferences(PENDING_DOWNLOADS_STATS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Only the first pending stats per congress are kept; later calls return true without
        // writing.
        if(!prefs.contains(congressId))
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(congressId, statsJson);
            if(editor.commit())
            {
                b = true;
            }
            else
            {
                b = false;
            }
        }
        return b;
    }

    public static Boolean removePendingDownloadsStats(Context ctx, String congressId)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(PENDING_DOWNLOADS_STATS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(congressId);
        if(editor.commit())
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static Map<String, String> getAllPendingDownloadsStats(Context ctx)
    {
        SharedPreferences prefs = ctx.getSharedPreferences(PENDING_DOWNLOADS_STATS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        Map<String, String> copyMap = new HashMap<>();
        // Copied so callers can change the map freely; the cast assumes every stored value is a
        // String.
        copyMap.putAll((Map<? extends String, ? extends String>) (Map) prefs.getAll());
        return copyMap;
    }
}
