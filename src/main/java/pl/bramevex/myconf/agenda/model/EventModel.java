/*
 * Describes one presentation: its times and title as text, its description, its session, and the
 * people linked to it by role. Three constructors fill different subsets of the fields. Any field
 * a constructor does not set stays null, so callers must check the optional lists before using
 * them. Only the session id can change after construction.
 */
package pl.bramevex.myconf.agenda.model;

import java.util.ArrayList;

import pl.bramevex.myconf.stand.model.PersonModel;

public class EventModel {

	private String id;
	private String startTime;
	private String endTime;
	private String title;
	private String description;
	private String sessionId;
	private ArrayList<PersonModel> eventSpeakers;
	private ArrayList<PersonModel> eventAuthors;
	private ArrayList<OtherEventPersons> eventOtherPersons;
	private ArrayList<DocumentModel> eventDocumentLinks;

	/**
	 * Adds the id to the basic set; the other-person groups and document links stay null.
	 */
	public EventModel(String id, String startTime, String endTime, String title, String description,
			ArrayList<PersonModel> eventSpeakers, ArrayList<PersonModel> eventAuthors) {
		this(startTime, endTime, title, description, eventSpeakers, eventAuthors);
		this.id = id;
	}

	/**
	 * Leaves the id, session id, other-person groups and document links null.
	 */
	public EventModel(String startTime, String endTime, String title, String description, ArrayList<PersonModel> eventSpeakers,
			ArrayList<PersonModel> eventAuthors) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.title = title;
		this.description = description;
		this.eventSpeakers = eventSpeakers;
		this.eventAuthors = eventAuthors;
	}

	/**
	 * For when the role groups and document links are known; the id stays null.
	 */
	public EventModel(String startTime, String endTime, String title, String description, ArrayList<PersonModel> eventSpeakers,
			ArrayList<PersonModel> eventAuthors, ArrayList<OtherEventPersons> eventOtherPersons,
			ArrayList<DocumentModel> eventDocumentLinks) {
		this(startTime, endTime, title, description, eventSpeakers, eventAuthors);
		this.eventOtherPersons = eventOtherPersons;
		this.eventDocumentLinks = eventDocumentLinks;
	}

	public String getId() {
		return id;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * No constructor sets the session id, so it is null until this is called.
	 */
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public ArrayList<PersonModel> getEventSpeakers() {
		return eventSpeakers;
	}

	public ArrayList<PersonModel> getEventAuthors() {
		return eventAuthors;
	}

	public ArrayList<OtherEventPersons> getEventOtherPersons() {
		return eventOtherPersons;
	}

	public ArrayList<DocumentModel> getEventDocumentLinks() {
		return eventDocumentLinks;
	}
}
