// A stand-in for the outside servers (master, delta3, stats): serves its data folder on 127.0.0.1:8089.
package pl.bramevex.myconf.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Data folder: app_ver.txt (market version), congresses/*.json (one congress row each, as the
 * master server lists them), sqlites/<name>/<version>.sql (the delta3 versions of each database),
 * stub_key.pk8 (private key, PKCS#8 DER; its public half is the asset pu_key.der.zip). The database
 * folder holds <name>/<version>, the SQLite files the build makes from those SQL files.
 */
public class StubServer implements HttpHandler {

	public static final int PORT = 8089;
	static final String CONGRESSES = "/availableCon2/resources/entities.tcongresses/";

	final File dataDir;
	final File dbDir;
	final HttpServer server;
	final Map<String, List<String>> received = new HashMap<String, List<String>>();
	/** The other servers, each answering the paths under its prefix. */
	final Map<String, Service> services = new HashMap<String, Service>();

	/** One outside server's paths; answers null for 404. */
	interface Service {
		byte[] answer(StubServer stub, HttpExchange ex, String path, String body) throws Exception;
	}

	StubServer(File dataDir, File dbDir) throws IOException {
		this.dataDir = dataDir;
		this.dbDir = dbDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this);
		services.put("/standvote/", new StandVoteStub());
		services.put("/RatingProxy/", new RatingsStub());
		services.put("/SurveyProxy/", new SurveysStub("survey"));
		services.put("/SocialProxy/", new SurveysStub("social"));
		services.put("/B2Match/", new B2MatchStub());
		services.put("/images/", new ImagesStub());
		services.put("/twitter/", new TwitterStub());
	}

	/**
	 * The databases are taken from the folder the build made them in (system property stub.db).
	 */
	public static StubServer start(File dataDir) throws IOException {
		return start(dataDir, new File(System.getProperty("stub.db", "target/stub-db")));
	}

	public static StubServer start(File dataDir, File dbDir) throws IOException {
		StubServer stub = new StubServer(dataDir, dbDir);
		stub.server.start();
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Bodies of the requests received on this path (raw path, no query), oldest first; "" for a GET.
	 */
	public List<String> received(String path) {
		synchronized (received) {
			List<String> bodies = received.get(path);
			return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		String body = new String(readAll(ex.getRequestBody()), "UTF-8");
		synchronized (received) {
			if (!received.containsKey(path))
				received.put(path, new ArrayList<String>());
			received.get(path).add(body);
		}
		byte[] answer = null;
		int status = 404;
		try {
			for (Map.Entry<String, Service> service : services.entrySet())
				if (path.startsWith(service.getKey()))
					answer = service.getValue().answer(this, ex, path, body);
			if (answer == null)
				answer = answer(ex.getRequestMethod(), path);
		} catch (NumberFormatException e) {
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
		}
		if (answer == null) {
			ex.sendResponseHeaders(status, -1);
		} else {
			ex.sendResponseHeaders(200, answer.length);
			OutputStream out = ex.getResponseBody();
			out.write(answer);
		}
		ex.close();
	}

	byte[] answer(String method, String path) throws Exception {
		if (method.equals("POST"))
			return path.equals("/StatsProxy/resources/stats/download") || path.equals("/StatsProxy/resources/stats/logs")
					? "OK".getBytes("UTF-8") : null;
		if (path.equals("/app_ver/exampleconf/and.html"))
			return Files.readAllBytes(new File(dataDir, "app_ver.txt").toPath());
		if (path.equals("/congressesSupport/resources/generic"))
			return signed(months());
		String[] p = segments(path);
		if (path.startsWith(CONGRESSES))
			return congresses(Arrays.copyOfRange(p, 4, p.length));
		if (p.length == 4 && p[1].equals("sqlites")) {
			if (p[3].equals("version")) {
				String version = newestVersion(p[2]);
				return version == null ? null : version.getBytes("UTF-8");
			}
			if (p[3].endsWith(".compress"))
				return zip(p[2], p[3].substring(0, p[3].length() - ".compress".length()));
		}
		return null;
	}

	/**
	 * Queries after ".../entities.tcongresses/": <id>, dates/<s>/<e>/<from>/<to>,
	 * q/<text>/<s>/<e>/<from>/<to>, pname/<text>/<from>/<to>, date/<s>/<e>/<from>/<to>. A congress
	 * is in a date range when its start (epoch seconds) is within it, bounds included; the text is
	 * found in its name, long name or place, in any case. Of the matches, sorted by start, those
	 * at indexes from (included) to to (excluded) are listed.
	 */
	byte[] congresses(String[] q) throws Exception {
		String text = null;
		long start = Long.MIN_VALUE;
		long end = Long.MAX_VALUE;
		int n = q.length;
		if (n == 1) {
			q = new String[] { "id", String.valueOf(Integer.parseInt(q[0])), "0", "1" };
		} else if (n == 5 && (q[0].equals("dates") || q[0].equals("date"))) {
			start = Long.parseLong(q[1]);
			end = Long.parseLong(q[2]);
		} else if (n == 6 && q[0].equals("q")) {
			text = q[1];
			start = Long.parseLong(q[2]);
			end = Long.parseLong(q[3]);
		} else if (n == 4 && q[0].equals("pname")) {
			text = q[1];
		} else {
			return null;
		}
		List<String> rows = new ArrayList<String>();
		for (String row : rows()) {
			long rowStart = startDate(row).getTime() / 1000L;
			if (q[0].equals("id") && !field(row, "id").equals(q[1]))
				continue;
			if (rowStart < start || rowStart > end)
				continue;
			if (text != null && !(contains(field(row, "name"), text) || contains(field(row, "longname"), text)
					|| contains(field(row, "place"), text)))
				continue;
			rows.add(row);
		}
		int from = Math.min(Integer.parseInt(q[q.length - 2]), rows.size());
		int to = Math.max(from, Math.min(Integer.parseInt(q[q.length - 1]), rows.size()));
		StringBuilder json = new StringBuilder("{\"tCongresses\":[");
		for (int i = from; i < to; i++)
			json.append(i > from ? "," : "").append(rows.get(i));
		return signed(json.append("]}").toString());
	}

	/**
	 * One "yyyy-MM" line for each month (local time) in which a congress starts.
	 */
	String months() throws Exception {
		TreeSet<String> months = new TreeSet<String>();
		SimpleDateFormat month = new SimpleDateFormat("yyyy-MM");
		for (String row : rows())
			months.add(month.format(startDate(row)));
		StringBuilder lines = new StringBuilder();
		for (String m : months)
			lines.append(m).append('\n');
		return lines.toString();
	}

	/**
	 * The congress rows of the data folder, sorted by start date.
	 */
	List<String> rows() throws Exception {
		File[] files = new File(dataDir, "congresses").listFiles();
		List<String> rows = new ArrayList<String>();
		if (files != null)
			for (File file : files)
				if (file.getName().endsWith(".json"))
					rows.add(new String(Files.readAllBytes(file.toPath()), "UTF-8").trim());
		final Map<String, Long> starts = new HashMap<String, Long>();
		for (String row : rows)
			starts.put(row, startDate(row).getTime());
		rows.sort((a, b) -> starts.get(a).compareTo(starts.get(b)));
		return rows;
	}

	java.util.Date startDate(String row) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(field(row, "startDate"));
	}

	/**
	 * The value of the first "key": string or number in the row, strings unescaped; "" if absent.
	 */
	static String field(String row, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[0-9]+))").matcher(row);
		if (!m.find())
			return "";
		if (m.group(2) != null)
			return m.group(2);
		Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
		StringBuffer value = new StringBuffer();
		while (esc.find()) {
			String e = esc.group(1);
			char c = e.length() == 5 ? (char) Integer.parseInt(e.substring(1), 16)
					: e.equals("n") ? '\n' : e.equals("t") ? '\t' : e.equals("r") ? '\r' : e.charAt(0);
			esc.appendReplacement(value, Matcher.quoteReplacement(String.valueOf(c)));
		}
		return esc.appendTail(value).toString();
	}

	static boolean contains(String value, String text) {
		return value.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT));
	}

	/**
	 * The newest version of the SQL files sqlites/<name>/<version>.sql, numbers compared as numbers.
	 */
	String newestVersion(String name) {
		String[] files = new File(new File(dataDir, "sqlites"), name).list();
		String newest = null;
		if (files != null)
			for (String file : files) {
				if (!file.endsWith(".sql"))
					continue;
				String version = file.substring(0, file.length() - ".sql".length());
				if (newest == null || compareVersions(version, newest) > 0)
					newest = version;
			}
		return newest;
	}

	static int compareVersions(String a, String b) {
		if (a.matches("[0-9]+") && b.matches("[0-9]+"))
			return Long.valueOf(a).compareTo(Long.valueOf(b));
		return a.compareTo(b);
	}

	/**
	 * A zip holding the whole SQLite file <name>/<version> of the database folder, as entry <name>.
	 */
	byte[] zip(String name, String version) throws IOException {
		File db = new File(new File(dbDir, name), version);
		if (!db.isFile())
			return null;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(name));
		zip.write(Files.readAllBytes(db.toPath()));
		zip.closeEntry();
		zip.close();
		return bytes.toByteArray();
	}

	/**
	 * "<base64 SHA1withRSA signature of the content's UTF-8 bytes>;<content>", in UTF-8.
	 */
	byte[] signed(String content) throws Exception {
		byte[] key = Files.readAllBytes(new File(dataDir, "stub_key.pk8").toPath());
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(privateKey);
		signature.update(content.getBytes("UTF-8"));
		return (Base64.getEncoder().encodeToString(signature.sign()) + ";" + content).getBytes("UTF-8");
	}

	/**
	 * The path split at "/", each part percent-decoded ("+" stays "+"); part 0 is "".
	 */
	static String[] segments(String rawPath) throws IOException {
		String[] parts = rawPath.split("/", -1);
		for (int i = 0; i < parts.length; i++)
			parts[i] = URLDecoder.decode(parts[i].replace("+", "%2B"), "UTF-8");
		return parts;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			bytes.write(buffer, 0, read);
		return bytes.toByteArray();
	}
}
