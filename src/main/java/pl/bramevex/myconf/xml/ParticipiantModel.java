/*
 * Holds one participant's email and the event and session ids read from the feed, in the order the
 * parser adds them. The getters hand back the live lists, not copies. The setters replace those
 * lists with the given list exactly as passed, without copying it.
 */
package pl.bramevex.myconf.xml;

import java.util.ArrayList;

public class ParticipiantModel implements Comparable{
	
	private String email;
	private ArrayList<Integer> events= new ArrayList<Integer>();;
	private ArrayList<Integer> sessions= new ArrayList<Integer>();;

	public ParticipiantModel() {
		
	}

	@SuppressWarnings("unchecked")
	public void addToEvents(int id) {
		this.events.add(id);

	}

	@SuppressWarnings("unchecked")
	public void addToSessions(int id) {
		this.sessions.add(id);

	}

	@Override
	public int compareTo(Object another) {
		return 0;
	}


	public String getEmail() {
		return email;
	}

	@SuppressWarnings("unchecked")
	public ArrayList getEvents() {
		return events;
	}

	@SuppressWarnings("unchecked")
	public ArrayList getSessions() {
		return sessions;
	}

	/**
	 * Returns the i-th session id in the order it was added; an index outside the list throws
	 * IndexOutOfBoundsException.
	 */
	public int getSessionId(int i) {
		return this.sessions.get(i).intValue();

	}
	
	public void setEmail(String email) {
		this.email = email;
		
	}
		
	@SuppressWarnings("unchecked")
	public void setEvents(ArrayList events) {
		this.events = events;
		
	}

	@SuppressWarnings("unchecked")
	public void setSessions(ArrayList sessions) {
		this.sessions = sessions;
		
	}

	@Override
	public String toString() {
		return "ParticipiantModel [email=" + email + ", events=" + events
				+ ", sessions=" + sessions + "]";
	}

	

}
