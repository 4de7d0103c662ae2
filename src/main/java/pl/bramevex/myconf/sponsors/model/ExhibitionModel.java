/*
 * Represents an exhibition with its id, name and list of sponsor categories. It exposes them
 * through IExhibitionConference: getId, getName and getList delegate to the exhibition-specific
 * getters, so the same code can handle exhibitions and conferences. The list is held by reference,
 * not copied.
 */
package pl.bramevex.myconf.sponsors.model;

import java.util.ArrayList;

public class ExhibitionModel implements IExhibitionConference{
	
	private int exhibitionId ;
	private String exhibitionName;
	private ArrayList<SponsorType> sponsorList;

	/**
	 * The list is stored as given, null included.
	 */
	public ExhibitionModel(int exhibitionId, String exhibitionName, ArrayList<SponsorType> sponsorList) {
		super();
		this.exhibitionId = exhibitionId;
		this.exhibitionName = exhibitionName;
		this.sponsorList = sponsorList;
	}
	
	public int getExhibitionId() {
		return exhibitionId;
	}
	public void setExhibitionId(int exhibitionId) {
		this.exhibitionId = exhibitionId;
	}
	public String getExhibitionName() {
		return exhibitionName;
	}
	public void setExhibitionName(String exhibitionName) {
		this.exhibitionName = exhibitionName;
	}
	public ArrayList<SponsorType> getSponsorList() {
		return sponsorList;
	}
	public void setSponsorList(ArrayList<SponsorType> sponsorList) {
		this.sponsorList = sponsorList;
	}

	@Override
	public int getId() {
		return this.getExhibitionId();
	}

	@Override
	public ArrayList<SponsorType> getList() {
		return this.getSponsorList();
	}

	@Override
	public String getName() {
		return this.getExhibitionName();
	}


}
