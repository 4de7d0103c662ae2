/*
 * Holds a person's id and two name strings. The two-argument constructor leaves id at the int
 * default of 0, so getId returns 0 for such objects.
 */
package pl.bramevex.myconf.stand.model;

public class PersonModel {

	private int id;
	private String name, lastName;

	public PersonModel(String name, String lastName) {
		this.name = name;
		this.lastName = lastName;
	}

	public PersonModel(int id, String name, String lastName) {
		this.id = id;
		this.name = name;
		this.lastName = lastName;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getLastName() {
		return lastName;
	}

}
