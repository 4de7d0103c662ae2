/*
 * Holds one agenda item that is running now: ids, names, times, place, and its speaker and track
 * lists, ordered by start time through compareTo. The main constructor keeps the passed lists by
 * reference, while the copy constructor builds new lists with new elements.
 */
package pl.bramevex.myconf.current.model;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.stand.model.PersonModel;

public class CurrentSession implements Comparable<CurrentSession>{

	private int sessionId;
	/**
	 * Callers in this package pass -1 when the item is not tied to a single conference.
	 */
	private int conferenceId;	
	private String sessionName;
	private String conferenceName;
	private String startTime;
	private String endTime;
	private String sessionPlace;
	/**
	 * May be null, because the provider sets it to null when a session has no speakers; the copy
	 * constructor then leaves the copy's field null too.
	 */
	private ArrayList<PersonModel> sessionPersons;
	private ArrayList<TrackModel> trackList;
	
	public CurrentSession(int sessionId, int conferenceId, String sessionName, String conferenceName,
			String startTime, String endTime, String sessionPlace, ArrayList<PersonModel> sessionPersons, 
			ArrayList<TrackModel> trackList) {
		
		this.sessionId = sessionId;
		this.conferenceId = conferenceId;
		this.sessionName = sessionName;
		this.conferenceName = conferenceName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sessionPlace = sessionPlace;
		this.sessionPersons = sessionPersons;
		this.trackList = trackList;		
	}	
	/**
	 * Produces a copy whose lists share no elements with the source: each person is rebuilt from
	 * id, name and last name, and each track from id and description. Changing the copy's lists or
	 * their elements therefore leaves the original's lists unchanged.
	 */
	public CurrentSession(CurrentSession currentSession) {
		
		this.sessionId = currentSession.sessionId;
		this.conferenceId = currentSession.conferenceId;
		this.sessionName = currentSession.sessionName;
		this.conferenceName = currentSession.conferenceName;
		this.startTime = currentSession.startTime;
		this.endTime = currentSession.endTime;
		this.sessionPlace = currentSession.sessionPlace;
		
		if(currentSession.sessionPersons != null) {
			sessionPersons = new ArrayList<PersonModel>(currentSession.sessionPersons.size());
		
			for(PersonModel pm : currentSession.sessionPersons)
			{
				PersonModel pmn = new PersonModel(pm.getId(), pm.getName(), pm.getLastName());
				this.sessionPersons.add(pmn);
			}
		}
		if(currentSession.trackList != null)
		{
			trackList = new ArrayList<TrackModel>(currentSession.trackList.size());
			
			for(TrackModel tm : currentSession.trackList)
			{
				TrackModel tmn = new TrackModel(tm.getId(), tm.getDescription());
				this.trackList.add(tmn);
			}
		}
	}
	
	public int getSessionId() {
		return sessionId;
	}
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}
	public int getConferenceId() {
		return conferenceId;
	}
	public void setConferenceId(int conferenceId) {
		this.conferenceId = conferenceId;
	}
	public String getSessionName() {
		return sessionName;
	}
	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}
	public String getConferenceName() {
		return conferenceName;
	}
	public void setConferenceName(String conferenceName) {
		this.conferenceName = conferenceName;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	public String getSessionPlace() {
		return sessionPlace;
	}
	public void setSessionPlace(String sessionPlace) {
		this.sessionPlace = sessionPlace;
	}
	public ArrayList<PersonModel> getSessionPersons() {
		return sessionPersons;
	}
	public void setSessionPersons(ArrayList<PersonModel> sessionPersons) {
		this.sessionPersons = sessionPersons;
	}
	public ArrayList<TrackModel> getTrackList() {
		return trackList;
	}
	public void setTrackList(ArrayList<TrackModel> trackList) {
		this.trackList = trackList;
	}
	/**
	 * Compares startTime strings character by character, which matches time order only for a
	 * fixed-width layout: '09:30' sorts before '10:00', but '9:30' sorts after it. A null
	 * startTime on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(CurrentSession another) {
		
		String lCi = this.startTime;
		String rCi = another.startTime;
		return lCi.compareTo(rCi);
	}
	
	
	
}
