/*
 * A role that people can hold at an event, as a numeric id with its description text; both are
 * read-only after construction.
 */
package pl.bramevex.myconf.agenda.model;

public class OtherEventPersonrole {

	private int personroleId;
	private String personroleDescription;

	public OtherEventPersonrole(int personroleId, String personroleDescription) {
		this.personroleId = personroleId;
		this.personroleDescription = personroleDescription;
	}

	public int getPersonroleId() {
		return personroleId;
	}

	public String getPersonroleDescription() {
		return personroleDescription;
	}
}
