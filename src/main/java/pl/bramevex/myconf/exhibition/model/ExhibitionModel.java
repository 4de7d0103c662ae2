/*
 * A mutable holder for one exhibition that getExhibitions builds from a row: the id, the long
 * name, the description and the list of its places. The constructor and setExhibitionPlaces store
 * the list reference they are given, so later changes to that list show through the getter.
 */
package pl.bramevex.myconf.exhibition.model;

import java.util.ArrayList;

public class ExhibitionModel {

	private int exhibitionId;
	private String name;
	private String description;
	/**
	 * Null when getExhibitionPlaces found no place rows for this exhibition.
	 */
	private ArrayList<ExhibitionPlace> exhibitionPlaces;
	
	public ExhibitionModel(int exhibitionId, String name, String description, ArrayList<ExhibitionPlace> exhibitionPlaces) {
        super();
        this.exhibitionId = exhibitionId;
        this.name = name;
        this.description = description;
        this.exhibitionPlaces = exhibitionPlaces;
    }

	public String getName() {
    	return name;
    }
	public void setName(String name) {
    	this.name = name;
    }
	public String getDescription() {
    	return description;
    }
	public void setDescription(String description) {
    	this.description = description;
    }

	public ArrayList<ExhibitionPlace> getExhibitionPlaces() {
    	return exhibitionPlaces;
    }
	public void setExhibitionPlaces(ArrayList<ExhibitionPlace> exhibitionPlaces) {
    	this.exhibitionPlaces = exhibitionPlaces;
    }

	public int getExhibitionId() {
    	return exhibitionId;
    }

	public void setExhibitionId(int exhibitionId) {
    	this.exhibitionId = exhibitionId;
    }
}
