/*
 * Holds one meeting as a plain bean: its id, a place given as a Place object or free text, the
 * meeting date, a status name and the Person involved. It has no logic, and every field stays at
 * its Java default until set.
 */
package pl.bramevex.myconf.data;

import java.util.Date;

public class Meeting {
	private int id;
	private Place placeId;
	private String otherPlace;
	private Date meetingDate;
	private String statusName;
	/**
	 * The Person object itself is stored, despite the field's name.
	 */
	private Person personId;
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public Place getPlaceId() {
		return placeId;
	}
	
	public void setPlaceId(Place placeId) {
		this.placeId = placeId;
	}
	
	public String getOtherPlace() {
		return otherPlace;
	}
	
	public void setOtherPlace(String otherPlace) {
		this.otherPlace = otherPlace;
	}
	
	public Date getMeetingDate() {
		return meetingDate;
	}
	
	public void setMeetingDate(Date meetingDate) {
		this.meetingDate = meetingDate;
	}

	public String getStatusName() {
		return statusName;
	}

	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}

	public Person getPersonId() {
		return personId;
	}

	public void setPersonId(Person personId) {
		this.personId = personId;
	}
	
}
