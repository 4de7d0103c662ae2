// A stand-in for the surveys server (/SurveyProxy/resources/survey/…) and its socials twin (/SocialProxy/resources/social/…).
package pl.bramevex.myconf.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Data folder: surveys/<kind>/<congressId>.json, a JSON array of surveys, each with id, title,
 * description, active (0|1), start_s and notify_s (yyyy-MM-dd) and questions (texts).
 * <p>
 * GET .../<congressId>/config: the surveys' metadata (no questions, congressId added).
 * GET .../<congressId>: the list page, a link to each active survey and hide(id).
 * GET .../<congressId>/<surveyId>: the form of an active survey, with setSalt(salt); it posts to
 * .../<surveyId>/done.
 * POST .../<congressId>/<surveyId>/done: answers with a valid salt are taken (the stub keeps the
 * bodies it receives); GET of it is the thank-you page. Unknown or inactive surveys, and a bad
 * salt, get 404.
 */
public class SurveysStub implements StubServer.Service {

	/** "survey" or "social": the path segment and the data sub-folder. */
	final String kind;

	public SurveysStub(String kind) {
		this.kind = kind;
	}

	public byte[] answer(StubServer stub, HttpExchange ex, String path, String body) throws Exception {
		String[] p = StubServer.segments(path);
		// "", <Proxy>, "resources", kind, congressId, ...
		if (p.length < 5 || !p[2].equals("resources") || !p[3].equals(kind))
			return null;
		int congressId = Integer.parseInt(p[4]);
		JsonArray surveys = surveys(stub, congressId);
		if (surveys == null)
			return null;
		boolean post = ex.getRequestMethod().equals("POST");
		String html;
		if (p.length == 5 && !post) {
			html = listPage(congressId, surveys);
		} else if (p.length == 6 && p[5].equals("config") && !post) {
			JsonArray config = new JsonArray();
			for (JsonElement e : surveys) {
				JsonObject survey = e.getAsJsonObject().deepCopy();
				survey.remove("questions");
				survey.addProperty("congressId", congressId);
				config.add(survey);
			}
			return config.toString().getBytes("UTF-8");
		} else if (p.length == 6 && !post) {
			JsonObject survey = active(surveys, Integer.parseInt(p[5]));
			if (survey == null)
				return null;
			html = formPage(survey);
		} else if (p.length == 7 && p[6].equals("done")) {
			JsonObject survey = active(surveys, Integer.parseInt(p[5]));
			if (survey == null || (post && !validSalt(field(body, "salt"))))
				return null;
			html = page(survey.get("title").getAsString(), "<p>Thank you, your answers were sent.</p>", "");
		} else {
			return null;
		}
		ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		return html.getBytes("UTF-8");
	}

	JsonArray surveys(StubServer stub, int congressId) throws Exception {
		File file = new File(new File(new File(stub.dataDir, "surveys"), kind), congressId + ".json");
		if (!file.isFile())
			return null;
		return new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), "UTF-8"), JsonArray.class);
	}

	static JsonObject active(JsonArray surveys, int id) {
		for (JsonElement e : surveys) {
			JsonObject survey = e.getAsJsonObject();
			if (survey.get("id").getAsInt() == id && survey.get("active").getAsInt() == 1)
				return survey;
		}
		return null;
	}

	String listPage(int congressId, JsonArray surveys) {
		StringBuilder items = new StringBuilder("<ul>");
		for (JsonElement e : surveys) {
			JsonObject survey = e.getAsJsonObject();
			if (survey.get("active").getAsInt() != 1)
				continue;
			int id = survey.get("id").getAsInt();
			items.append("<li id=\"s").append(id).append("\"><a href=\"").append(congressId).append('/').append(id)
					.append("\">").append(escape(survey.get("title").getAsString())).append("</a><br/>")
					.append(escape(survey.get("description").getAsString())).append("</li>");
		}
		String script = "function hide(id){var e=document.getElementById('s'+id);if(e)e.style.display='none';}";
		return page(kind.equals("social") ? "Social meetings" : "Surveys", items.append("</ul>").toString(), script);
	}

	String formPage(JsonObject survey) {
		int id = survey.get("id").getAsInt();
		StringBuilder form = new StringBuilder("<form method=\"post\" action=\"").append(id).append("/done\">")
				.append("<input type=\"hidden\" id=\"salt\" name=\"salt\" value=\"\"/>");
		JsonArray questions = survey.getAsJsonArray("questions");
		for (int i = 0; questions != null && i < questions.size(); i++)
			form.append("<p><label>").append(escape(questions.get(i).getAsString())).append("<br/><input name=\"q")
					.append(i + 1).append("\"/></label></p>");
		form.append("<input type=\"submit\" value=\"Send\"/></form>");
		String script = "function setSalt(s){document.getElementById('salt').value=s;}";
		return page(survey.get("title").getAsString(), form.toString(), script);
	}

	static String page(String title, String body, String script) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title>" + escape(title) + "</title><script>"
				+ script + "</script></head><body><h1>" + escape(title) + "</h1>" + body + "</body></html>";
	}

	/**
	 * A salt is a 10-digit seed and the 4-digit sum of its digits weighted 93, 7, 12, 9, 4, 2, 5,
	 * 3, 1, 8 from the first digit on.
	 */
	static boolean validSalt(String salt) {
		if (salt == null || !salt.matches("[0-9]{14}"))
			return false;
		int[] weights = { 93, 7, 12, 9, 4, 2, 5, 3, 1, 8 };
		int sum = 0;
		for (int i = 0; i < 10; i++)
			sum += weights[i] * (salt.charAt(i) - '0');
		return Integer.parseInt(salt.substring(10)) == sum;
	}

	/** The value of name in a form-encoded body, or null. */
	static String field(String body, String name) throws Exception {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name))
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
		}
		return null;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
