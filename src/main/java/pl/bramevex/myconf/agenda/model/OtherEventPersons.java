/*
 * Groups the people who hold one role at an event under that role's id and description.
 */
package pl.bramevex.myconf.agenda.model;

import java.util.ArrayList;

import pl.bramevex.myconf.stand.model.PersonModel;

public class OtherEventPersons {

	/**
	 * Stored but without a getter, so callers can tell roles apart only by the description.
	 */
	private int personroleId;
	private String personroleDescription;
	private ArrayList<PersonModel> eventPersons;

	public OtherEventPersons(int personroleId, String personroleDescription, ArrayList<PersonModel> eventPersons) {
		this.personroleId = personroleId;
		this.personroleDescription = personroleDescription;
		this.eventPersons = eventPersons;
	}

	public String getPersonroleDescription() {
		return personroleDescription;
	}

	public ArrayList<PersonModel> getEventPersons() {
		return eventPersons;
	}
}
