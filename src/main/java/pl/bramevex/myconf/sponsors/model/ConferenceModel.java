/*
 * Represents a conference with its id, name and list of sponsor categories. The
 * IExhibitionConference methods delegate to the plain getters, so code can treat conferences and
 * exhibitions alike. The list is kept by reference, so changes made by the caller are visible
 * here.
 */
package pl.bramevex.myconf.sponsors.model;

import java.util.ArrayList;

public class ConferenceModel implements IExhibitionConference {
	
	private int conferenceId ;
	private String name;
	private ArrayList<SponsorType> sponsorList;

	/**
	 * The list is stored as given, null included.
	 */
	public ConferenceModel(int conferenceId, String name, ArrayList<SponsorType> sponsorList) {
		super();
		this.conferenceId = conferenceId;
		this.name = name;
		this.sponsorList = sponsorList;
	}
	
	public int getConferenceId() {
		return conferenceId;
	}
	public void setConferenceId(int conferenceId) {
		this.conferenceId = conferenceId;
	}
	@Override
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ArrayList<SponsorType> getSponsorList() {
		return sponsorList;
	}
	public void setSponsorList(ArrayList<SponsorType> sponsorList) {
		this.sponsorList = sponsorList;
	}

	@Override
	public int getId() {
		return this.getConferenceId();
	}

	@Override
	public ArrayList<SponsorType> getList() {
		return this.getSponsorList();
	}


		
}
