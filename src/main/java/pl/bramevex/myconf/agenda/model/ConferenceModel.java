/*
 * Holds one conference's long name, logo path, start and end dates as text, description and
 * contact entries. All are set once in the constructor. Nothing is parsed or checked, and the
 * contact getter returns the stored list itself, so a change made through it is seen by every
 * holder.
 */
package pl.bramevex.myconf.agenda.model;

import java.util.ArrayList;

import pl.bramevex.myconf.sponsors.model.ContactInfoModel;

public class ConferenceModel {

	private String longName;
	private String logoPath;
	private String startDate;
	private String endDate;
	private String description;
	private ArrayList<ContactInfoModel> contactInfoModels;

	public ConferenceModel(String longName, String logoPath, String startDate, String endDate, String description,
			ArrayList<ContactInfoModel> contactInfoModels) {
		this.longName = longName;
		this.logoPath = logoPath;
		this.startDate = startDate;
		this.endDate = endDate;
		this.description = description;
		this.contactInfoModels = contactInfoModels;
	}

	public String getLongName() {
		return longName;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getDescription() {
		return description;
	}

	public ArrayList<ContactInfoModel> getContactInfoModels() {
		return contactInfoModels;
	}
}
