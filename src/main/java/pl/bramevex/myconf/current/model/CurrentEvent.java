/*
 * Extends CurrentSession with an event id and an isEvent flag, which both constructors set to
 * true.
 */
package pl.bramevex.myconf.current.model;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.stand.model.PersonModel;

public class CurrentEvent extends CurrentSession {
	
	private boolean isEvent;	
	private int event_id;
	
	public CurrentEvent(int event_id, int sessionId, int conferenceId, String sessionName, String conferenceName, 
			String startTime, String endTime, String sessionPlace, 
			ArrayList<PersonModel> sessionPersons, ArrayList<TrackModel> trackList) {
		
		super(sessionId, conferenceId, sessionName, conferenceName, startTime, endTime, sessionPlace, 
				sessionPersons, trackList);		
		
		isEvent = true;		
		this.event_id = event_id;
	}
	
	/**
	 * Base fields, including rebuilt speaker and track lists, come from CurrentSession's copy
	 * constructor; the event id is copied, but the flag is reset to true rather than taken from
	 * the source.
	 */
	public CurrentEvent(CurrentEvent currentEvent) {
		
		super(currentEvent);
		
		isEvent = true;			
		this.event_id = currentEvent.event_id;
	}

	public boolean isEvent() {
		return isEvent;
	}

	public int getEvent_id() {
		return event_id;
	}

	public void setEvent(boolean isEvent) {
		this.isEvent = isEvent;
	}

	public void setEvent_id(int event_id) {
		this.event_id = event_id;
	}
	
	
}
