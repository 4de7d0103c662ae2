/*
 * Contract for feed readers that return either a participant or a server response.
 */
package pl.bramevex.myconf.xml;

public interface FeedParser {

	public abstract ParticipiantModel parse();

	public abstract ResponseModel parseResponse();

}
