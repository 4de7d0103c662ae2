// A stand-in for the Twitter API (app-only token, tweet search, user timeline, media): under /twitter/.
package pl.bramevex.myconf.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Data folder twitter/: apps.txt (one registered app a line, "consumer key:consumer secret"),
 * tweets/*.json (one tweet each, as the API gives it), images/ (the avatars and photos the tweets
 * link to, served under /twitter/images/). POST oauth2/token with the Basic credential of a
 * registered app and grant_type=client_credentials issues the app's bearer token; search and user
 * timeline answer only to a token issued here. Search: every word of q must be in the text (a
 * #tag as a whole hashtag), newest first, count 15 by default. User timeline: the tweets of
 * screen_name, newest first, count 20 by default. Both keep only ids above since_id. A refused
 * request gets a 404.
 */
class TwitterStub implements StubServer.Service {

	static final String PREFIX = "/twitter/";

	/** The bearer token issued to each app (by its consumer key). */
	final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public byte[] answer(StubServer stub, HttpExchange ex, String path, String body) throws Exception {
		File dir = new File(stub.dataDir, "twitter");
		String request = path.substring(PREFIX.length());
		Map<String, String> query = query(ex.getRequestURI().getRawQuery());
		if (request.equals("oauth2/token") && ex.getRequestMethod().equals("POST"))
			return token(dir, ex.getRequestHeaders().getFirst("Authorization"), query(body));
		if (request.startsWith("images/") && !request.contains(".."))
			return read(new File(dir, request));
		String bearer = bearer(ex);
		// A missing or unknown bearer token is refused here like any other unmatched request,
		// whereas Twitter answers a bad bearer token with 401 Unauthorized.
		if (!ex.getRequestMethod().equals("GET") || bearer == null || !tokens.containsValue(bearer))
			return null;
		// Only since_id is honoured; max_id and the other paging and filter parameters that
		// Twitter's search and timeline endpoints accept are ignored.
		long sinceId = query.containsKey("since_id") ? Long.parseLong(query.get("since_id")) : 0;
		if (request.equals("1.1/search/tweets.json") && query.containsKey("q")) {
			JsonObject reply = new JsonObject();
			reply.add("statuses", tweets(dir, null, query.get("q"), sinceId, count(query, 15)));
			JsonObject metadata = new JsonObject();
			metadata.addProperty("query", query.get("q"));
			metadata.addProperty("since_id", sinceId);
			reply.add("search_metadata", metadata);
			return reply.toString().getBytes("UTF-8");
		}
		if (request.equals("1.1/statuses/user_timeline.json") && query.containsKey("screen_name")) {
			return tweets(dir, query.get("screen_name"), null, sinceId, count(query, 20)).toString().getBytes("UTF-8");
		}
		return null;
	}

	/**
	 * {"token_type":"bearer","access_token":...} for a registered app's Basic credential
	 * (URL-encoded key ":" URL-encoded secret, in Base64); the same token each time for one app.
	 */
	byte[] token(File dir, String authorization, Map<String, String> form) throws Exception {
		if (authorization == null || !authorization.startsWith("Basic ")
				|| !"client_credentials".equals(form.get("grant_type")))
			return null;
		String[] credential = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), "UTF-8")
				.split(":", 2);
		if (credential.length != 2)
			return null;
		String key = URLDecoder.decode(credential[0], "UTF-8");
		String secret = URLDecoder.decode(credential[1], "UTF-8");
		if (!Files.readAllLines(new File(dir, "apps.txt").toPath()).contains(key + ":" + secret))
			return null;
		tokens.putIfAbsent(key, UUID.randomUUID().toString().replace("-", ""));
		JsonObject reply = new JsonObject();
		reply.addProperty("token_type", "bearer");
		reply.addProperty("access_token", tokens.get(key));
		return reply.toString().getBytes("UTF-8");
	}

	static String bearer(HttpExchange ex) {
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
	}

	/**
	 * The tweets of the data folder by user (if given) and matching q (if given), with ids above
	 * sinceId, newest first, at most count.
	 */
	static JsonArray tweets(File dir, String user, String q, long sinceId, int count) throws Exception {
		List<JsonObject> found = new ArrayList<JsonObject>();
		File[] files = new File(dir, "tweets").listFiles();
		if (files != null)
			for (File file : files) {
				if (!file.getName().endsWith(".json"))
					continue;
				JsonObject tweet = JsonParser.parseString(new String(read(file), "UTF-8")).getAsJsonObject();
				if (tweet.get("id").getAsLong() <= sinceId)
					continue;
				if (user != null && !tweet.getAsJsonObject("user").get("screen_name").getAsString().equalsIgnoreCase(user))
					continue;
				if (q != null && !matches(tweet.get("text").getAsString(), q))
					continue;
				found.add(tweet);
			}
		found.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
		JsonArray tweets = new JsonArray();
		for (JsonElement tweet : found.subList(0, Math.min(count, found.size())))
			tweets.add(tweet);
		return tweets;
	}

	/** Every word of q is in the text, in any case; a word "#tag" only as a whole hashtag. */
	static boolean matches(String text, String q) {
		for (String word : q.trim().split("\\s+")) {
			String w = Pattern.quote(word.toLowerCase(Locale.ROOT));
			String pattern = word.startsWith("#") ? "(?<![\\w#])" + w + "(?!\\w)" : w;
			if (!Pattern.compile(pattern).matcher(text.toLowerCase(Locale.ROOT)).find())
				return false;
		}
		return true;
	}

	static int count(Map<String, String> query, int defaultCount) {
		// Count is capped at 100 for both endpoints, while Twitter's user timeline allows up to
		// 200.
		return query.containsKey("count") ? Math.min(100, Integer.parseInt(query.get("count"))) : defaultCount;
	}

	static Map<String, String> query(String raw) throws Exception {
		Map<String, String> query = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].length() > 0)
					query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		return query;
	}

	static byte[] read(File file) throws Exception {
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}
}
