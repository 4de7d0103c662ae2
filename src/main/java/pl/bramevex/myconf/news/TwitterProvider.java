/*
 * Fetches and caches tweets for a congress, from its official account and from its hashtags, both
 * read from the local SQLite database. The congress table gives the account name and joined
 * information tables give the tag list. Each account or tag has its own SharedPreferences file
 * holding its name, an enabled flag and the last tweets as JSON. The from* methods read that cache
 * through the private metadata methods, which create the file on first use. When online and either
 * on Wi-Fi or forced, they get an app-only bearer token, download tweets newer than the cached
 * maximum id and write the result back; the OnlyLocal variants and getMetadataLite never use the
 * network.
 */
package pl.bramevex.myconf.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import pl.bramevex.myconf.common.HttpConnector;
import pl.bramevex.myconf.common.Log;

/**
 * One shared instance per process through getInstance; besides constants it holds no state, so all
 * data lives in preferences and the database.
 */
public class TwitterProvider {

    /**
     * Consumer credentials that encodeKeys joins and Base64-encodes into the Basic header of the
     * token request.
     */
    private final String CUSTOMER_KEY = "YOUR_CONSUMER_KEY";
    private final String CUSTOMER_SECRET = "YOUR_CONSUMER_SECRET";
    /**
     * Suffixes that keep account and tag cache files apart: congress 7 with name conf gives file
     * 7_conf_TWM for the account and 7_conf_HTWM for a tag.
     */
    public final String SHARED_PREFS_CHANNEL_POSTFIX = "_TWM";
    public final String SHARED_PREFS_HASHTAG_POSTFIX = "_HTWM";
    private final String TWITTER_NAME_KEY = "twitter_name";
    private final String CONGRESS_ID_KEY = "congress_id";
    private final String TWEETS_JSON_KEY = "tweets";
    /**
     * Enabled key shared by account and tag files; every reader here defaults it to true when it
     * is absent.
     */
    private final String CHANNEL_ENABLED_FLAG = "enabled";
    /**
     * Search path whose query ends in an encoded '#', so the tag text is appended right after it.
     */
    private final String HASHTAG_BASE_URL = "/1.1/search/tweets.json?q=%23";
    private final String CHANNEL_BASE_URL = "/1.1/statuses/user_timeline.json?screen_name=";
    /**
     * Token endpoint, appended to API by fetchAsString.
     */
    private final String TWITTER_OATH_URL = "/oauth2/token";
    /**
     * The Twitter API address, set from the settings (R.string.twitter_api) by MyConfApplication.
     */
    public static String API = "https://api.twitter.com";


    /**
     * Created lazily by getInstance.
     */
    private static TwitterProvider instance;

    private TwitterProvider() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TwitterProvider getInstance() {
        if (instance == null) {
            instance = new TwitterProvider();
        }
        return instance;
    }

    /**
     * Sets the enabled flag to false in the account or tag cache file. The flag exists only after
     * getChannelMetadata or getTagsMetadata has created that file, so before then this call writes
     * nothing.
     */
    public synchronized void setDisabled(Context ctx, int congressId, String twitterName, TwitterType type) {
        SharedPreferences prefs = null;
        switch (type) {
            case CHANNEL:
                prefs = ctx.getSharedPreferences(congressId + "_" + twitterName + SHARED_PREFS_CHANNEL_POSTFIX, Context.MODE_PRIVATE);
                break;
            case TAG:
                prefs = ctx.getSharedPreferences(congressId + "_" + twitterName + SHARED_PREFS_HASHTAG_POSTFIX, Context.MODE_PRIVATE);
                break;
        }
        if (prefs.contains(CHANNEL_ENABLED_FLAG)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(CHANNEL_ENABLED_FLAG, false);
            editor.commit();
        }
    }

    /**
     * Mirror of setDisabled that sets the flag to true; again only files already created by a
     * metadata call are changed.
     */
    public synchronized void setEnabled(Context ctx, int congressId, String twitterName, TwitterType type) {
        SharedPreferences prefs = null;
        switch (type) {
            case CHANNEL:
                prefs = ctx.getSharedPreferences(congressId + "_" + twitterName + SHARED_PREFS_CHANNEL_POSTFIX, Context.MODE_PRIVATE);
                break;
            case TAG:
                prefs = ctx.getSharedPreferences(congressId + "_" + twitterName + SHARED_PREFS_HASHTAG_POSTFIX, Context.MODE_PRIVATE);
                break;
        }
        if (prefs.contains(CHANNEL_ENABLED_FLAG)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(CHANNEL_ENABLED_FLAG, true);
            editor.commit();
        }
    }

    /**
     * Lists metadata for the official account and then for each tag, reading only cache files that
     * already exist; names without a file are left out. Each entry carries null posts and last id
     * 1, because the stored JSON is not parsed here.
     */
    public List<TWMetadata> getMetadataLite(Context ctx, int congressId, SQLiteDatabase db) {
        List<TWMetadata> twm = new ArrayList<TWMetadata>();

        String twitterName = getOfficialChannel(ctx, congressId, db);
        if (twitterName != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(congressId + "_" + twitterName + SHARED_PREFS_CHANNEL_POSTFIX, Context.MODE_PRIVATE);
            if (prefs.contains(TWITTER_NAME_KEY)) {
                String name = prefs.getString(TWITTER_NAME_KEY, null);
                boolean enabled = prefs.getBoolean(CHANNEL_ENABLED_FLAG, true);
                TWMetadata etwm = new TWMetadata(congressId, name, enabled, null, 1, TwitterType.CHANNEL);
                twm.add(etwm);
            }
        }

        List<String> tags = getTags(ctx, congressId, db);
        if (tags != null) {
            for (String tag : tags) {
                SharedPreferences prefs = ctx.getSharedPreferences(congressId + "_" + tag + SHARED_PREFS_HASHTAG_POSTFIX, Context.MODE_PRIVATE);
                if (prefs.contains(TWITTER_NAME_KEY)) {
                    String name = prefs.getString(TWITTER_NAME_KEY, null);
                    boolean enabled = prefs.getBoolean(CHANNEL_ENABLED_FLAG, true);
                    TWMetadata etwm = new TWMetadata(congressId, name, enabled, null, 1, TwitterType.TAG);
                    twm.add(etwm);
                }
            }
        }
        return twm;
    }


    /**
     * Loads a tag's cache file into a TWMetadata. It parses the stored JSON tweet list, orders it
     * by Tweet's natural ordering reversed, and takes the id of the maximum tweet as the since_id
     * for the next download. When the file has no name yet, it returns defaults (enabled, no
     * posts, last id 1) and writes them. That write is what later lets setEnabled, setDisabled and
     * getMetadataLite see the tag.
     */
    private TWMetadata getTagsMetadata(Context ctx, int congressId, String twitterName) {
        TWMetadata twm;
        SharedPreferences prefs = ctx.getSharedPreferences(congressId + "_" + twitterName + SHARED_PREFS_HASHTAG_POSTFIX, Context.MODE_PRIVATE);

        if (prefs.contains(TWITTER_NAME_KEY)) {
            String name = prefs.getString(TWITTER_NAME_KEY, null);
            String tweets = prefs.getString(TWEETS_JSON_KEY, null);
            boolean enabled = prefs.getBoolean(CHANNEL_ENABLED_FLAG, true);
            List<Tweet> tweetList = null;
            if (tweets != null) {
                Type listOfTestObject = new TypeToken<List<Tweet>>() {
                }.getType();
                List<Tweet> ut = new Gson().fromJson(tweets, listOfTestObject);
                if (ut != null) {
                    tweetList = ut;
                }
            }
            // Used as since_id when nothing is cached, so a fresh tag requests since_id=1.
            long lastId = 1;
            // order the stored tweets newest first and take the highest id as the last one
            if (tweetList != null && tweetList.size() > 0) {
                Collections.sort(tweetList);
                Collections.reverse(tweetList);
                lastId = Collections.max(tweetList).getId();
            }
            twm = new TWMetadata(congressId, name, enabled, tweetList, lastId, TwitterType.TAG);
        } else {
            twm = new TWMetadata(congressId, twitterName, true, null, 1, TwitterType.TAG);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TWEETS_JSON_KEY, null);
            editor.putBoolean(CHANNEL_ENABLED_FLAG, true);
            editor.putString(TWITTER_NAME_KEY, twitterName);
            editor.putInt(CONGRESS_ID_KEY, congressId);
            editor.commit();
        }
        return twm;
    }

    /**
     * Account counterpart of getTagsMetadata using the _TWM file; here the returned name is the
     * passed twitterName rather than the stored one.
     */
    private TWMetadata getChannelMetadata(Context ctx, int congressId, String twitterName) {
        TWMetadata twm;
        SharedPreferences prefs = ctx.getSharedPreferences(congressId + "_" + twitterName + SHARED_PREFS_CHANNEL_POSTFIX, Context.MODE_PRIVATE);

        if (prefs.contains(TWITTER_NAME_KEY)) {
            String tweets = prefs.getString(TWEETS_JSON_KEY, null);
            boolean enabled = prefs.getBoolean(CHANNEL_ENABLED_FLAG, true);
            List<Tweet> tweetList = null;
            if (tweets != null) {
                Type listOfTestObject = new TypeToken<List<Tweet>>() {
                }.getType();
                List<Tweet> ut = new Gson().fromJson(tweets, listOfTestObject);
                if (ut != null) {
                    tweetList = ut;
                }
            }
            long lastId = 1;
            // order the stored tweets newest first and take the highest id as the last one
            if (tweetList != null && tweetList.size() > 0) {
                Collections.sort(tweetList);
                Collections.reverse(tweetList);
                lastId = Collections.max(tweetList).getId();
            }
            twm = new TWMetadata(congressId, twitterName, enabled, tweetList, lastId, TwitterType.CHANNEL);
        } else {
            twm = new TWMetadata(congressId, twitterName, true, null, 1, TwitterType.CHANNEL);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(TWEETS_JSON_KEY, null);
            editor.putBoolean(CHANNEL_ENABLED_FLAG, true);
            editor.putString(TWITTER_NAME_KEY, twitterName);
            editor.putInt(CONGRESS_ID_KEY, congressId);
            editor.commit();
        }
        return twm;
    }


    /**
     * Returns the twitter column of the congress row with this id, or null when no such row
     * exists; the context is not used.
     */
    public String getOfficialChannel(Context ctx, int congressId, SQLiteDatabase db) {
        String ctm = null;
        String[] args = new String[1];
        args[0] = String.valueOf(congressId);
        String selectQuery = "select twitter from congress where id = ?";
        Log.d(TwitterProvider.class.getName(), "QUERY = " + selectQuery);
        Cursor result = db.rawQuery(selectQuery, args);

        // An empty result keeps null; otherwise only the first row's value is read.
        if (result.getCount() == 0) {
            result.close();
        } else {
            result.moveToFirst();
            ctm = result.getString(0);
            result.close();
        }
        return ctm;
    }

    /**
     * Returns null rather than an empty list when nothing matches, and each caller here checks for
     * null.
     */
    public List<String> getTags(Context ctx, int congressId, SQLiteDatabase db) {
        List<String> tags = null;
        // Takes descriptions of information rows linked to this congress whose info type has other
        // = 3.
        String selectQuery = "select i.description from information i, info inf, infotype it, congress_info ci, congress c where i.id = inf.information_id and inf.infotype_id = it.id and ci.info_id = i.id and ci.congress_id = c.id and c.id = ? and it.other = 3";
        String[] args = new String[1];
        args[0] = String.valueOf(congressId);
        Log.d(TwitterProvider.class.getName(), "QUERY = " + selectQuery);
        Cursor result = db.rawQuery(selectQuery, args);

        if (result.getCount() == 0) {
            result.close();
        } else {
            tags = new ArrayList<String>();
            result.moveToFirst();
            while (!result.isAfterLast()) {
                tags.add(result.getString(0));
                if (!result.moveToNext()) break;
            }
            result.close();
        }
        return tags;
    }

    //prepare connection
    private HttpClient getNewHttpClient() {
        // Builds a client for HTTP/1.1 with UTF-8 content and a thread-safe connection manager,
        // using plain sockets on port 80 and the SSL factory on 443. Any exception during setup
        // falls back to a default client.
        DefaultHttpClient client;
        try {
            // create ssl socket with system trust and hostname checks
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();


            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            client = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            client = new DefaultHttpClient();
        }
        return client;
    }

    /**
     * Builds the Basic credential: each part is URL-encoded in UTF-8 and the two are joined with a
     * colon, so key a b and secret c give a+b:c. The joined text is turned into bytes with the
     * platform default charset and then Base64-encoded. Returns an empty string if UTF-8 is
     * unsupported.
     */
    private String encodeKeys(String consumerKey, String consumerSecret) {
        try {
            String encodedConsumerKey = URLEncoder.encode(consumerKey, "UTF-8");
            String encodedConsumerSecret = URLEncoder.encode(consumerSecret, "UTF-8");

            String fullKey = encodedConsumerKey + ":" + encodedConsumerSecret;
            byte[] encodedBytes = Base64.encodeBase64(fullKey.getBytes());
            return new String(encodedBytes);
        } catch (UnsupportedEncodingException e) {
            return new String();
        }
    }

    //read response from inputstream
    private String readResponse(HttpResponse response) {
        // Appends the system line separator after every line, the last one included. On
        // IOException it logs the message and returns an empty string.
        try {
            InputStream is = response.getEntity().getContent();

            StringBuilder str = new StringBuilder();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String temp;

            while ((temp = br.readLine()) != null) {
                str.append(temp + System.getProperty("line.separator"));
            }

            return str.toString();
        } catch (IOException e) {
            Log.e("TWITTER", e.getMessage());
            return new String();
        }
    }

    /**
     * Requests an app-only bearer token by POSTing grant_type=client_credentials with the Basic
     * credential, then reads token_type and access_token from the JSON reply. It returns the token
     * only when the type is bearer and the token is present. Otherwise it returns an empty string,
     * which fetchAsString still sends.
     */
    private String requestToken(String endPointUrl) throws IOException {
        String encodedCredentials = encodeKeys(CUSTOMER_KEY, CUSTOMER_SECRET);
        HttpClient connection = getNewHttpClient();
        HttpPost post = new HttpPost(endPointUrl);

        post.setHeader("Accept", "HTTP/1.1");
        post.setHeader("User-Agent", "Conference4me");
        post.setHeader("Host", "api.twitter.com");
        post.setHeader("Authorization", "Basic " + encodedCredentials);
        post.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Writer writer = new OutputStreamWriter(out, "UTF-8");
            BufferedWriter wr = new BufferedWriter(writer);

            wr.write("grant_type=client_credentials");

            wr.flush();
            wr.close();

            // The body is written as UTF-8 bytes so the entity matches the charset declared in
            // Content-Type.
            post.setEntity(new ByteArrayEntity(out.toByteArray()));
        } catch (IOException e) {
        }

        HttpResponse response = connection.execute(post);
        String json = readResponse(response);

        // A reply that is not JSON parses to null here and yields an empty token.
        JSONObject obj = (JSONObject) JSONValue.parse(json);
        String s;
        if (obj != null) {
            String tokenType = (String) obj.get("token_type");
            String token = (String) obj.get("access_token");
            if (tokenType.equals("bearer") && token != null) {
                s = token;
            } else {
                s = "";
            }
        } else {
            s = new String();
        }
        return s;
    }

    /**
     * Gets a new token on every call, so each download costs two requests. It then GETs the URL
     * with the Bearer header and returns the body as text.
     */
    private String fetchAsString(String endPointUrl) throws IOException {
        String bearerToken = requestToken(API + TWITTER_OATH_URL);
        HttpClient connection = getNewHttpClient();
        HttpGet get = new HttpGet(endPointUrl);

        get.setHeader("Host", "api.twitter.com");
        get.setHeader("User-Agent", "Conference4me");
        get.setHeader("Authorization", "Bearer " + bearerToken);

        HttpResponse response = connection.execute(get);
        String s = readResponse(response);
        return s != null ? s : new String();
    }

    /**
     * Merges cached and newly downloaded tweets for every enabled tag, in getTags order, one tag
     * after another and unsorted. A failure on one tag is printed and the loop moves on, and that
     * tag's cached tweets stay in the result.
     */
    public List<Tweet> fromHashtag(Context ctx, int congressId, SQLiteDatabase db, boolean isForced) {
        List<Tweet> list = new ArrayList<Tweet>();
        List<String> tags = getTags(ctx, congressId, db);

        if (tags != null) {
            for (String tag : tags) {
                List<Tweet> oneTagList = new ArrayList<Tweet>();
                TWMetadata tagData = getTagsMetadata(ctx, congressId, tag);

                if (tagData.isEnabled()) {
                    List<Tweet> local = tagData.getPosts();
                    if (local != null) {
                        list.addAll(local);
                        oneTagList.addAll(local);
                    }

                    // Downloads only when online and either on Wi-Fi or forced; for example,
                    // isForced false on mobile data returns only the cache.
                    if (HttpConnector.isOnline(ctx) && (HttpConnector.isWifiConnected(ctx) || isForced)) {
                        try {
                            // since_id is the highest cached id, so only newer tweets come back,
                            // and they are appended after the cached ones.
                            String json = fetchAsString(API + HASHTAG_BASE_URL + tag + "&since_id=" + tagData.getLastId());
                            UserTimeline userTimeline = new Gson().fromJson(json, UserTimeline.class);

                            List<Tweet> downloadedTweets = userTimeline.getStatuses();
                            /* filter tags - remove retweet from official account */
                            TwitterProvider tp = TwitterProvider.getInstance();
                            // Drops tweets whose text starts with RT @ followed by the official
                            // account name, for example RT @conf for account conf.
                            String prefixRT = "RT @" + tp.getOfficialChannel(ctx, congressId, db);
                            Iterator<Tweet> iterator = downloadedTweets.iterator();
                            while (iterator.hasNext()) {
                                Tweet t = iterator.next();
                                if (t.getText().startsWith(prefixRT)) {
                                    iterator.remove();
                                }
                            }

                            list.addAll(downloadedTweets);
                            oneTagList.addAll(downloadedTweets);
                            /* store tweets of this tag in preferences */
                            SharedPreferences prefs = ctx.getSharedPreferences(congressId + "_" + tag + SHARED_PREFS_HASHTAG_POSTFIX, Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // Stores only this tag's cached plus new tweets, so each tag file
                            // keeps its own list and its own maximum id for the next since_id.
                            editor.putString(TWEETS_JSON_KEY, new Gson().toJson(oneTagList));
                            editor.commit();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Walks the enabled tags like fromHashtag but returns only cached tweets; it still creates
     * cache files for tags seen for the first time.
     */
    public List<Tweet> fromHashtagOnlyLocal(Context ctx, int congressId, SQLiteDatabase db) {
        List<Tweet> list = new ArrayList<Tweet>();
        List<String> tags = getTags(ctx, congressId, db);

        if (tags != null) {
            for (String tag : tags) {
                List<Tweet> oneTagList = new ArrayList<Tweet>();
                TWMetadata tagData = getTagsMetadata(ctx, congressId, tag);

                if (tagData.isEnabled()) {
                    List<Tweet> local = tagData.getPosts();
                    if (local != null) {
                        list.addAll(local);
                        oneTagList.addAll(local);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns the official account's cached tweets followed by newer downloaded ones, under the
     * same online plus Wi-Fi-or-forced rule as fromHashtag. The list is empty when the congress
     * has no account.
     */
    public List<Tweet> fromChannel(Context ctx, int congressId, SQLiteDatabase db, boolean isForced) {

        String twitterName = getOfficialChannel(ctx, congressId, db);

        List<Tweet> list = new ArrayList<Tweet>();
        if (twitterName == null)
            return list;
        TWMetadata channelData = getChannelMetadata(ctx, congressId, twitterName);
        if (channelData.isEnabled()) {

            List<Tweet> local = channelData.getPosts();
            if (local != null)
                list.addAll(local);
            if (HttpConnector.isOnline(ctx) && (HttpConnector.isWifiConnected(ctx) || isForced)) {
                try {
                    String json = fetchAsString(API + CHANNEL_BASE_URL + twitterName + "&since_id=" + channelData.getLastId());

                    Type listOfTestObject = new TypeToken<List<Tweet>>() {
                    }.getType();
                    List<Tweet> downloadedTweets = new ArrayList<Tweet>();
                    downloadedTweets = new Gson().fromJson(json, listOfTestObject);
                    // Parses the reply as a bare JSON array of tweets, unlike the search reply,
                    // which is parsed into UserTimeline.
                    list.addAll(downloadedTweets);
                    /* store channel tweets in preferences */
                    SharedPreferences prefs = ctx.getSharedPreferences(congressId + "_" + twitterName + SHARED_PREFS_CHANNEL_POSTFIX, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Stores the whole merged list, so the next getChannelMetadata sees both old
                    // and new tweets.
                    editor.putString(TWEETS_JSON_KEY, new Gson().toJson(list));
                    editor.commit();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Cache-only variant of fromChannel; like it, the first call creates the account's cache file.
     */
    public List<Tweet> fromChannelOnlyLocal(Context ctx, int congressId, SQLiteDatabase db) {
        String twitterName = getOfficialChannel(ctx, congressId, db);
        List<Tweet> list = new ArrayList<Tweet>();
        if (twitterName == null)
            return list;
        TWMetadata channelData = getChannelMetadata(ctx, congressId, twitterName);
        if (channelData.isEnabled()) {
            List<Tweet> local = channelData.getPosts();
            if (local != null)
                list.addAll(local);
        }
        return list;
    }


}
