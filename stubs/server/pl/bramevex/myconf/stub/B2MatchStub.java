// A stand-in for the B2Match server: the meeting agenda of one participant (/B2Match/agenda/<userId>).
package pl.bramevex.myconf.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Data folder: b2match/participants.json ({"<userId>": {"name", "organisation"}}) and
 * b2match/meetings.json ({"conference_timezone", "session_groups": {"<gid>": {"sessions": [{"title",
 * "meetings": [{"id", "participants": [id, id], "begin", "end" (yyyy-MM-ddTHH:mm:ss, conference
 * time), "location", "table", "type"}]}]}}}).
 * <p>
 * GET /B2Match/agenda/<userId> answers that participant's agenda: the meetings they take part in,
 * each with the other participant as partner and begin/end as "<wall time>Z<zone> <offset>"; 404
 * for an unknown participant.
 */
public class B2MatchStub implements StubServer.Service {

	public byte[] answer(StubServer stub, HttpExchange ex, String path, String body) throws Exception {
		String[] p = StubServer.segments(path);
		if (p.length != 4 || !p[2].equals("agenda") || !ex.getRequestMethod().equals("GET"))
			return null;
		String userId = p[3];
		File dir = new File(stub.dataDir, "b2match");
		Gson gson = new Gson();
		JsonObject participants = gson.fromJson(read(new File(dir, "participants.json")), JsonObject.class);
		JsonObject all = gson.fromJson(read(new File(dir, "meetings.json")), JsonObject.class);
		if (!participants.has(userId))
			return null;
		JsonObject user = participants.getAsJsonObject(userId);
		String zone = all.get("conference_timezone").getAsString();

		JsonObject groups = new JsonObject();
		for (Map.Entry<String, JsonElement> group : all.getAsJsonObject("session_groups").entrySet()) {
			JsonArray sessions = new JsonArray();
			for (JsonElement s : group.getValue().getAsJsonObject().getAsJsonArray("sessions")) {
				JsonArray meetings = new JsonArray();
				for (JsonElement m : s.getAsJsonObject().getAsJsonArray("meetings")) {
					JsonObject meeting = m.getAsJsonObject();
					JsonArray who = meeting.getAsJsonArray("participants");
					String partnerId = null;
					if (who.get(0).getAsString().equals(userId))
						partnerId = who.get(1).getAsString();
					else if (who.get(1).getAsString().equals(userId))
						partnerId = who.get(0).getAsString();
					if (partnerId == null)
						continue;
					JsonObject out = new JsonObject();
					out.addProperty("id", meeting.get("id").getAsString());
					out.addProperty("begin", withZone(meeting.get("begin").getAsString(), zone));
					out.addProperty("end", withZone(meeting.get("end").getAsString(), zone));
					for (String key : new String[] { "location", "table", "type" })
						out.add(key, meeting.get(key));
					out.add("partner", participants.get(partnerId));
					meetings.add(out);
				}
				if (meetings.size() > 0) {
					JsonObject session = new JsonObject();
					session.addProperty("title", s.getAsJsonObject().get("title").getAsString());
					session.add("meetings", meetings);
					sessions.add(session);
				}
			}
			if (sessions.size() > 0) {
				JsonObject g = new JsonObject();
				g.add("sessions", sessions);
				groups.add(group.getKey(), g);
			}
		}
		JsonObject organisation = new JsonObject();
		organisation.add("name", user.get("organisation"));
		JsonObject response = new JsonObject();
		SimpleDateFormat now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
		now.setTimeZone(TimeZone.getTimeZone("UTC"));
		response.addProperty("server_time", now.format(new Date()));
		response.addProperty("server_timezone", "UTC");
		response.addProperty("conference_timezone", zone);
		response.add("participant", user);
		response.add("organisation", organisation);
		response.addProperty("agenda_state", groups.size() > 0 ? "published" : "empty");
		response.add("session_groups", groups);
		return response.toString().getBytes("UTF-8");
	}

	/** "2016-06-15T09:00:00" in Europe/Madrid → "2016-06-15T09:00:00ZEurope/Madrid +0200". */
	static String withZone(String wallTime, String zone) throws Exception {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone(zone));
		SimpleDateFormat offset = new SimpleDateFormat("Z", Locale.ENGLISH);
		offset.setTimeZone(TimeZone.getTimeZone(zone));
		return wallTime + "Z" + zone + " " + offset.format(f.parse(wallTime));
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}
}
