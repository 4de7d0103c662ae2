/*
 * A session as shown in lists: id, times, place, name, people and tracks. The people and track
 * lists can be replaced after construction; every other field is fixed.
 */
package pl.bramevex.myconf.agenda.model;

import java.util.ArrayList;

import pl.bramevex.myconf.stand.model.PersonModel;

public class SimpleSessionModel {

	private int id;
	private String startTime;
	private String endTime;
	private ArrayList<PersonModel> sessionPersons;
	private String place;
	private ArrayList<TrackModel> tracksList;
	private String sessionName;

	public SimpleSessionModel(int id, String startTime, String endTime, ArrayList<PersonModel> sessionPersons, String place,
			ArrayList<TrackModel> tracksList, String sessionName) {
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sessionPersons = sessionPersons;
		this.place = place;
		this.tracksList = tracksList;
		this.sessionName = sessionName;
	}

	public int getId() {
		return id;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public ArrayList<PersonModel> getSessionPersons() {
		return sessionPersons;
	}

	public void setSessionPersons(ArrayList<PersonModel> sessionPersons) {
		this.sessionPersons = sessionPersons;
	}

	public String getPlace() {
		return place;
	}

	public ArrayList<TrackModel> getTracksList() {
		return tracksList;
	}

	public void setTracksList(ArrayList<TrackModel> tracksList) {
		this.tracksList = tracksList;
	}

	public String getSessionName() {
		return sessionName;
	}

	/**
	 * Two sessions are equal when their ids match, whatever the other fields hold. A set therefore
	 * keeps only the first of two entries with the same id, even if their data differs.
	 */
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(o instanceof SimpleSessionModel)) {
			return false;
		}
		return id == ((SimpleSessionModel) o).id;
	}

	/**
	 * Uses the id itself as the hash, consistent with equals; id 42 hashes to 42.
	 */
	@Override
	public int hashCode() {
		return id;
	}
}
