/*
 * Holds one person's contact data for a list row: contact info id, given and family name, image
 * location, email, phone and link. Three constructors set progressively more fields, and any field
 * a constructor does not take stays null. The copy constructor copies all seven fields, sharing
 * the same String objects, which cannot be changed.
 */
package pl.bramevex.myconf.speakers.model;

/**
 * Model of SPEAKER to display on searchable list 
 */
public class SpeakerModel {
	
	private int contactInfoID;
	private String name; 
	private String familyName; 
	private String imageLocation; 
	private String email;
	private String phone;
	private String link;

	/**
	 * Email, phone and link stay null.
	 */
	public SpeakerModel(int contactInfoID, String name, String familyName, 
			String imageLocation) {
		this.contactInfoID  = contactInfoID;
		this.name = name;
		this.familyName = familyName;
		this.imageLocation = imageLocation;
	}
	
	public SpeakerModel(SpeakerModel clone) {
		this.contactInfoID = clone.contactInfoID;
		this.name = clone.name;
		this.familyName = clone.familyName;
		this.imageLocation = clone.imageLocation;
		this.email = clone.email;
		this.phone = clone.phone;
		this.link = clone.link;
	}
	
	/**
	 * Phone and link stay null; the speaker search builds models this way because its query
	 * selects no phone or link.
	 */
	public SpeakerModel(int contactInfoID, String name, String familyName, 
			String imageLocation, String email) {
		this.contactInfoID  = contactInfoID;
		this.name = name;
		this.familyName = familyName;
		this.imageLocation = imageLocation;
		this.email = email;
	}
	
	/**
	 * Sets every field; used for full contact details and by the person list.
	 */
	public SpeakerModel(int contactInfoID, String name, String familyName,
			String imageLocation, String email, String phone, String link) {
		this.contactInfoID = contactInfoID;
		this.name = name;
		this.familyName = familyName;
		this.imageLocation = imageLocation;
		this.email = email;
		this.phone = phone;
		this.link = link;
	}

	public String getPhone() {
		return phone;
	}

	public String getLink() {
		return link;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public int getContactInfoID() {
		return contactInfoID;
	}

	/**
	 * Changing the id of a model already in a list ordered by contact id breaks the order that the
	 * binary search in getPeople depends on.
	 */
	public void setContactInfoID(int contactInfoID) {
		this.contactInfoID = contactInfoID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	public String getImageLocation() {
		return imageLocation;
	}

	public void setImageLocation(String imageLocation) {
		this.imageLocation = imageLocation;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
	
	
	
}
