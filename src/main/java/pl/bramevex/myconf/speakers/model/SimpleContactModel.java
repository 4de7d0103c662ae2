/*
 * The three values are stored as given and have no getters, so they are readable only through
 * reflection.
 */
package pl.bramevex.myconf.speakers.model;

/**
 * Contact of a person: email, phone and link
 */
public class SimpleContactModel {
	
	private String email;
	private String phone;
	private String link;

	public SimpleContactModel(String email, String phone, String link) {
		this.email = email;
		this.phone = phone;
		this.link = link;
	}
}
