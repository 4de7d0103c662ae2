/*
 * Mutable holder for one congress: its name, its start and end times as strings, a logo location,
 * a contact record and a list of info entries.
 */
package pl.bramevex.myconf.congress.model;

import java.util.ArrayList;

import pl.bramevex.myconf.sponsors.model.ContactInfoModel;

public class CongressModel {

	private String name;
	private String startTime;
	private String endTime;
	private String congressLogo;
	/**
	 * May be null when the model is built by CongressActivityProvider.getCongressModel and the
	 * congress has no contact row.
	 */
	private ContactInfoModel contactInfoModel;
	private ArrayList<CongressInfo> congressInfos;

	/**
	 * The arguments are not in field order: the logo location comes fourth, before the contact
	 * info and the info list.
	 */
	public CongressModel(String name,
						 String startTime,
						 String endTime,
						 String congressLogo,
						 ContactInfoModel contactInfoModel,
						 ArrayList<CongressInfo> congressInfos) {
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		this.contactInfoModel = contactInfoModel;
		this.congressLogo = congressLogo;
		this.congressInfos = congressInfos;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public ContactInfoModel getContactInfoModel() {
		return contactInfoModel;
	}

	public void setContactInfoModel(ContactInfoModel contactInfoModel) {
		this.contactInfoModel = contactInfoModel;
	}

	/**
	 * Returns the stored list itself, so any change the caller makes also shows up in this model.
	 */
	public ArrayList<CongressInfo> getCongressInfos() {
		return congressInfos;
	}

	public void setCongressInfos(ArrayList<CongressInfo> congressInfos) {
		this.congressInfos = congressInfos;
	}

	public String getCongressLogo() {
		return congressLogo;
	}

	public void setCongressLogo(String congressLogo) {
		this.congressLogo = congressLogo;
	}
}
