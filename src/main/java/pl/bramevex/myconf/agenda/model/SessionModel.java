/*
 * Holds one session's display data as text, set once in the constructor and never validated.
 */
package pl.bramevex.myconf.agenda.model;

public class SessionModel {

	private String sessionName;
	private String sessionAbstract;
	private String description;
	/**
	 * Path of the session's map image; SessionEventListFragment shows the map link only when this
	 * is not blank.
	 */
	private String imageLocation;
	/**
	 * Region text that SessionEventListFragment.regionCenters reads: a shape type, then
	 * ';'-separated point lists.
	 */
	private String coordinates;
	/**
	 * Kept as text; SessionEventListFragment expects 'yyyy-MM-dd HH:mm:ss', taking the date from
	 * characters 0-10 and the time from 11-16.
	 */
	private String startTime;
	private String endTime;
	private String location;

	public SessionModel(String sessionName, String sessionAbstract, String description, String imageLocation, String coordinates,
			String startTime, String endTime, String location) {
		this.sessionName = sessionName;
		this.sessionAbstract = sessionAbstract;
		this.description = description;
		this.imageLocation = imageLocation;
		this.coordinates = coordinates;
		this.startTime = startTime;
		this.endTime = endTime;
		this.location = location;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getSessionAbstract() {
		return sessionAbstract;
	}

	public String getDescription() {
		return description;
	}

	public String getImageLocation() {
		return imageLocation;
	}

	public String getCoordinates() {
		return coordinates;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getLocation() {
		return location;
	}
}
