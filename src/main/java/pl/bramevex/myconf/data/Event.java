/*
 * Holds one conference event as a plain bean with no logic of its own: start and end dates, a
 * place given either as a Place object or as free text, rating, teaser, note, a planner link,
 * attached video streams and people, and a flag for whether it is in the planner. Every field
 * starts at its Java default (0, null or false) until its setter is called. Getters hand back the
 * stored references themselves, so callers that change a returned list or Date change this Event
 * too.
 */
package pl.bramevex.myconf.data;

import java.util.ArrayList;
import java.util.Date;

public class Event {
	private int id;
	private Place placeId;
	/**
	 * Free-text place kept next to placeId; neither setter clears or checks the other.
	 */
	private String otherPlace;
	private int rating;
	private int userComment;
	private String teaser;
	private String note;
	private Date startDate;
	private Date endDate;
	private Planner plannerId;
	/**
	 * Both lists are stored exactly as passed in and may be null if their setter was never called.
	 */
	private ArrayList<VideoStream> videoStreamList;
	private ArrayList<Person> eventPerson;
	/**
	 * The boolean getter is named isInPlanner, so the setter is setInPlanner rather than
	 * setIsInPlanner.
	 */
	private boolean isInPlanner;
	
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
	
	public int getRating() {
		return rating;
	}
	
	public void setRating(int rating) {
		this.rating = rating;
	}
	
	public int getUserComment() {
		return userComment;
	}
	
	public void setUserComment(int userComment) {
		this.userComment = userComment;
	}
	
	public String getTeaser() {
		return teaser;
	}
	
	public void setTeaser(String teaser) {
		this.teaser = teaser;
	}
	
	public String getNote() {
		return note;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public Planner getPlannerId() {
		return plannerId;
	}
	
	public void setPlannerId(Planner plannerId) {
		this.plannerId = plannerId;
	}
	
	public ArrayList<VideoStream> getVideoStreamList() {
		return videoStreamList;
	}
	
	public void setVideoStreamList(ArrayList<VideoStream> videoStreamList) {
		this.videoStreamList = videoStreamList;
	}

	public ArrayList<Person> getEventPerson() {
		return eventPerson;
	}

	public void setEventPerson(ArrayList<Person> eventPerson) {
		this.eventPerson = eventPerson;
	}

	public void setInPlanner(boolean isInPlanner) {
		this.isInPlanner = isInPlanner;
	}

	public boolean isInPlanner() {
		return isInPlanner;
	}
}
