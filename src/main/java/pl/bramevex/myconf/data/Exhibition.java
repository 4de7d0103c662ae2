/*
 * Holds one exhibition as a plain bean: its id, a Cedescription, venue info, and the stands and
 * people attached to it. It has no logic; each getter returns the exact reference that was set.
 */
package pl.bramevex.myconf.data;

import java.util.ArrayList;

public class Exhibition {
	private  int id;
	private Cedescription cedescription;
	private VenueInfo venuInfoId;
	/**
	 * The stand and person lists are stored as given, not copied, and stay null until their
	 * setters run.
	 */
	private ArrayList<Stand> exhibitionStand;
	private ArrayList<Person> exhibitionPerson;
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public Cedescription getCedescription() {
		return cedescription;
	}
	
	public void setCedescription(Cedescription cedescription) {
		this.cedescription = cedescription;
	}
	
	public ArrayList<Person> getExhibitionPerson() {
		return exhibitionPerson;
	}
	
	public void setExhibitionPerson(ArrayList<Person> exhibitionPerson) {
		this.exhibitionPerson = exhibitionPerson;
	}
	
	public ArrayList<Stand> getExhibitionStand() {
		return exhibitionStand;
	}
	
	public void setExhibitionStand(ArrayList<Stand> exhibitionStand) {
		this.exhibitionStand = exhibitionStand;
	}
	
	public VenueInfo getVenuInfoId() {
		return venuInfoId;
	}
	
	public void setVenuInfoId(VenueInfo venuInfoId) {
		this.venuInfoId = venuInfoId;
	}
}
