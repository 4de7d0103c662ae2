/*
 * Pairs a sponsor category id with its name. setSponorID and setSponsorID assign the same field,
 * so either one changes the id.
 */
package pl.bramevex.myconf.sponsors.model;

/**
 * Sponsor category with its id
 */
public class SponsorType {
	
	private int sponsorID;
	private String sponsorType ;

	public SponsorType(int sponorID, String sponsorType) {		
		this.sponsorID = sponorID;
		this.sponsorType = sponsorType;
	}
	
	public int getSponsorID() {
		return sponsorID;
	}
	public void setSponorID(int sponorID) {
		this.sponsorID = sponorID;
	}
	public String getSponsorType() {
		return sponsorType;
	}
	public void setSponsorType(String sponsorType) {
		this.sponsorType = sponsorType;
	}
	public void setSponsorID(int sponsorID) {
		this.sponsorID = sponsorID;
	}
	
	
}
