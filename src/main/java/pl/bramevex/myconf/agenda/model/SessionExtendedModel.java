/*
 * Adds a numeric session id to SessionModel. Every other value goes unchanged to the parent
 * constructor, so the two differ only by this id.
 */
package pl.bramevex.myconf.agenda.model;

public class SessionExtendedModel extends SessionModel {

	private int sessionId;

	public SessionExtendedModel(int sessionId, String sessionName, String sessionAbstract, String description, String imageLocation,
			String coordinates, String startTime, String endTime, String location) {
		super(sessionName, sessionAbstract, description, imageLocation, coordinates, startTime, endTime, location);
		this.sessionId = sessionId;
	}

	public int getSessionId() {
		return sessionId;
	}
}
