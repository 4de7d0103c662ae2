/*
 * Fetches an XML document from the feed URL, reads all of it into a string, and fills a model
 * through SAX end-of-text listeners that are registered on element paths before parsing. parse
 * maps a participant root with email, events/id and sessions/id into a ParticipiantModel. When any
 * step throws, it parses the same text again as an error document, logs the resulting ErrorModel
 * and returns null. parseResponse maps a response root with email, session_id, message and status
 * into a ResponseModel, and returns null when its final parse fails.
 */
package pl.bramevex.myconf.xml;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;


import pl.bramevex.myconf.common.Log;

/**
 * This is where most of the action happens. The parse method uses Android's
 * Xml class, which parses XML and calls handler methods in the 
 * RootElement instance.
 *
 */
public class WSAgendaXML extends BaseFeedParser {

	private static final String TAG = "WSAgendaXML";

	public WSAgendaXML(String feedUrl) {
		super(feedUrl);
	}
	
	/**
	 * Decodes the whole stream as UTF-8 in 1024-char chunks. A null stream yields an empty string,
	 * and the stream is closed in finally even when a read throws.
	 */
	private String convertToXML(InputStream is) throws IOException {
		String result="";
		if (is != null) {
			Writer writer = new StringWriter();
			char[] buffer = new char[1024];
			try {
				Reader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				is.close();
			}
			result = writer.toString();
		}
		
		return result;
		
	}

	public ParticipiantModel parse() {
		// Declared final so the anonymous listeners can fill it; each listener fires when the text
		// of its element ends.
		final ParticipiantModel currentParticipiant = new ParticipiantModel();
		RootElement root = new RootElement("participant");
		// Children are matched by path, so an id only counts when it sits under events or under
		// sessions.
		Element events = root.getChild(EVENTS);
		Element sessions = root.getChild(SESSIONS);
		String xml = null;

		root.getChild(EMAIL).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentParticipiant.setEmail(body);
					}
				});
		
		events.getChild(ID).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						// A non-numeric id throws NumberFormatException, which reaches the catch
						// below and sends parsing into the error path.
						currentParticipiant.addToEvents(Integer.parseInt(body));
					}
				});
		
		sessions.getChild(ID).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						currentParticipiant.addToSessions(Integer.parseInt(body));
					}
				});
		
		// A failure gives null, not the partly filled model.
		try {
			InputStream is = getInputStream();
			// If fetching or reading throws, xml stays null, so the error parse below fails too
			// and only a stack trace is printed.
			xml = convertToXML(is);
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			// the server answered with an error document instead of a participant
			final ErrorModel errorModel = new ErrorModel();
			// A separate root is needed because the top element of the error document is error,
			// not participant.
			RootElement rootErr = new RootElement("error");
			rootErr.getChild(CODE).setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							// Example: code text 404 gives code 404; a non-decimal value throws
							// and is caught below.
							errorModel.setCode(Integer.parseInt(body, 10));
						}
					});
			rootErr.getChild(NAME).setEndTextElementListener(
					new EndTextElementListener() {
						public void end(String body) {
							errorModel.setName(body);
						}
					});
			
			try {
				if (rootErr != null)
					Xml.parse(xml, rootErr.getContentHandler());
				
				Log.e(TAG, errorModel.toString());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return null;
		}

		Log.i(TAG, currentParticipiant.toString());
		return currentParticipiant;
	}

	public boolean modify(String action, int session_id, String email,
			String salt, String hash) {
		return true;
	}

	public ResponseModel parseResponse() {
		final ResponseModel currentResponseModel = new ResponseModel();
		RootElement root = new RootElement("response");

		String xml = null;

		final ResponseModel model = currentResponseModel;
		root.getChild(EMAIL).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						model.setEmail(body);
					}
				});
		// session_id and status are read as base-10 ints, so text 12 becomes 12 and any
		// non-numeric text aborts the parse.
		root.getChild(SESSION_ID).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						model.setSession_id(Integer.parseInt(body, 10));
					}
				});
		root.getChild(MESSAGE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						model.setMessage(body);
					}
				});
		root.getChild(STATUS).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						model.setStatus(Integer.parseInt(body, 10));
					}
				});
		try {
			InputStream is = getInputStream();
			xml = convertToXML(is);
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e) {
			// A failure here is only logged, and control still goes on to the second parse.
			Log.e(TAG, e.getMessage());
		}
		
		// This parse decides the result: if it throws, null is returned instead of the model.
		try {
			Xml.parse(xml, root.getContentHandler());
		} catch (Exception e1) {
			return null;
		} 
		
		Log.i(TAG, currentResponseModel.toString());
		return currentResponseModel;
	}

}
