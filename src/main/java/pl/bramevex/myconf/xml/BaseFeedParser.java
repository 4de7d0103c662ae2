package pl.bramevex.myconf.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class implements the common functionality between parsers. It holds the
 * data feed URL and has a method that returns an InputStream to read from this URL.
 * 
 */
public abstract class BaseFeedParser implements FeedParser {

	// names of the XML tags
	static final String MESSAGE = "message";
	static final String STATUS = "status";
	static final String EVENTS = "events";
	static final String SESSIONS = "sessions";
	static final String EMAIL = "email";
	static final String ID = "id";
	static final String SESSION_ID = "session_id";
	static final String CODE = "code";
	static final String NAME = "name";

	/**
	 * Set once in the constructor, so every fetch by one parser reads the same address.
	 */
	final URL feedUrl;

	protected BaseFeedParser(String feedUrl) {
		try {
			// A malformed address fails here, wrapped unchecked, so subclasses need no throws
			// clause.
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected InputStream getInputStream() {
		try {
			// Each call opens a new connection; the caller owns the returned stream and must close
			// it.
			return feedUrl.openConnection().getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
