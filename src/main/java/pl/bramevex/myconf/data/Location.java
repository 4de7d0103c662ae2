/*
 * Holds a location as a plain bean: an id, a map URL string, and a list of LocationCoordinates
 * stored and returned as the same reference.
 */
package pl.bramevex.myconf.data;

import java.util.ArrayList;

public class Location {
	private int id;
	private String map_url;
	private ArrayList<LocationCoordinates> coordinates;
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getMap_url() {
		return map_url;
	}
	
	public void setMap_url(String map_url) {
		this.map_url = map_url;
	}

	public ArrayList<LocationCoordinates> getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(ArrayList<LocationCoordinates> coordinates) {
		this.coordinates = coordinates;
	}
}
