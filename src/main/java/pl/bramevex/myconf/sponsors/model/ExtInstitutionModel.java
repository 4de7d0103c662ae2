/*
 * Groups an institution's detail values with its InfoModel list and ContactInfoModel. Unlike those
 * two classes, its getters return the stored values unchanged, so a null passed in comes back as
 * null.
 */
package pl.bramevex.myconf.sponsors.model;

import java.util.ArrayList;

/**
 * Institution with its logo, long name, description, link, extra info and contact
 */
public class ExtInstitutionModel {
	
	private String logoPath;
	private String longName;
	private String description;
	private String link;
	private ArrayList<InfoModel> infoList;
	private ContactInfoModel contact;

	public ExtInstitutionModel(String logoPath, String longName, String description, String link,
			ArrayList<InfoModel> infoList, ContactInfoModel contact) {
		this.logoPath = logoPath;
		this.longName = longName;
		this.description = description;
		this.link = link;
		this.infoList = infoList;
		this.contact = contact;
	}
	
	public String getLogoPath() {
		return logoPath;
	}
	public String getLongName() {
		return longName;
	}
	public String getDescription() {
		return description;
	}
	public String getLink() {
		return link;
	}
	public ArrayList<InfoModel> getInfoList() {
		// Returns the stored list itself, not a copy, so callers that modify it change this model.
		return infoList;
	}
	public ContactInfoModel getContact() {
		return contact;
	}
}
