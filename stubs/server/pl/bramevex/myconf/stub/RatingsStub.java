// A stand-in for the ratings server (RatingProxy): stores the votes it receives and serves their statistics.
package pl.bramevex.myconf.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Paths under /RatingProxy/resources/rating: POST add with the form field vote (the JSON of one
 * vote: uuid, id, congressId, comment, type "paper" or "session", rating 1..5) stores the vote and
 * answers the statistics of its item, {"id","congressId","type","nov","avg"}; GET
 * stats?congressId=&type= answers the array of the statistics of every item of that type voted on
 * in that congress, by id. Data folder ratings/: <congressId>.txt, one vote JSON a line, received
 * votes appended.
 */
public class RatingsStub implements StubServer.Service {

	static final String PATH = "/RatingProxy/resources/rating/";

	public byte[] answer(StubServer stub, HttpExchange ex, String path, String body) throws Exception {
		if (path.equals(PATH + "add") && ex.getRequestMethod().equals("POST")) {
			String vote = form(body, "vote");
			if (vote == null)
				return null;
			vote = vote.replace('\n', ' ').replace('\r', ' ');
			String type = StubServer.field(vote, "type");
			int id = Integer.parseInt(StubServer.field(vote, "id"));
			int congressId = Integer.parseInt(StubServer.field(vote, "congressId"));
			int rating = Integer.parseInt(StubServer.field(vote, "rating"));
			if (!(type.equals("paper") || type.equals("session")) || rating < 1 || rating > 5)
				return null;
			synchronized (this) {
				File file = votesFile(stub, congressId);
				file.getParentFile().mkdirs();
				Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
				out.write(vote + "\n");
				out.close();
			}
			String stat = stats(stub, congressId, type).get(id);
			return stat.getBytes("UTF-8");
		}
		if (path.equals(PATH + "stats") && ex.getRequestMethod().equals("GET")) {
			String query = ex.getRequestURI().getRawQuery();
			String congressId = form(query, "congressId");
			String type = form(query, "type");
			if (congressId == null || type == null)
				return null;
			StringBuilder json = new StringBuilder("[");
			for (String stat : stats(stub, Integer.parseInt(congressId), type).values())
				json.append(json.length() > 1 ? "," : "").append(stat);
			return json.append("]").toString().getBytes("UTF-8");
		}
		return null;
	}

	File votesFile(StubServer stub, int congressId) {
		return new File(new File(stub.dataDir, "ratings"), congressId + ".txt");
	}

	/**
	 * The statistics of the items of one type in one congress, by id: the number of votes and
	 * their mean rating.
	 */
	synchronized Map<Integer, String> stats(StubServer stub, int congressId, String type) throws Exception {
		File file = votesFile(stub, congressId);
		List<String> votes = file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
		Map<Integer, int[]> sums = new TreeMap<Integer, int[]>();
		for (String vote : votes) {
			if (vote.trim().isEmpty() || !StubServer.field(vote, "type").equals(type))
				continue;
			int id = Integer.parseInt(StubServer.field(vote, "id"));
			if (!sums.containsKey(id))
				sums.put(id, new int[2]);
			sums.get(id)[0]++;
			sums.get(id)[1] += Integer.parseInt(StubServer.field(vote, "rating"));
		}
		Map<Integer, String> stats = new TreeMap<Integer, String>();
		for (Map.Entry<Integer, int[]> sum : sums.entrySet()) {
			int nov = sum.getValue()[0];
			stats.put(sum.getKey(), String.format(Locale.ROOT,
					"{\"id\":%d,\"congressId\":%d,\"type\":\"%s\",\"nov\":%d,\"avg\":%s}", sum.getKey(), congressId, type,
					nov, Float.toString((float) sum.getValue()[1] / nov)));
		}
		return stats;
	}

	/**
	 * The decoded value of name in a form-encoded string (a body or a query), or null.
	 */
	static String form(String encoded, String name) throws Exception {
		if (encoded == null)
			return null;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name))
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
		}
		return null;
	}
}
