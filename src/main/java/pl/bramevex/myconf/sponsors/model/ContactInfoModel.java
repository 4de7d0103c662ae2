/*
 * Stores the contact columns exactly as passed, nulls included, and maps null to an empty string
 * only when a getter reads them. Callers can therefore use the getters directly in text without
 * null checks.
 */
package pl.bramevex.myconf.sponsors.model;

/**
 * One contactinfo row: name, familyname, email, phone and link; a null column reads as ""
 */
public class ContactInfoModel {
	
	private String name;
	private String familyname;
	private String email;
	private String phone;
	private String link;

	/**
	 * Performs no null conversion here, so the fields themselves may hold null.
	 */
	public ContactInfoModel(String name, String familyname, String email, String phone, String link) {
		this.name = name;
		this.familyname = familyname;
		this.email = email;
		this.phone = phone;
		this.link = link;
	}
	
	public String getName() {
		// For example, a contact built with a null name returns "" here while the field stays
		// null.
		return name == null ? "" : name;
	}
	public String getFamilyname() {
		return familyname == null ? "" : familyname;
	}
	public String getEmail() {
		return email == null ? "" : email;
	}
	public String getPhone() {
		return phone == null ? "" : phone;
	}
	public String getLink() {
		return link == null ? "" : link;
	}
}
