/*
 * Holds one exhibition place's name, description and map location, all fixed at construction.
 */
package pl.bramevex.myconf.exhibition.model;

/**
 * A place of the exhibition's venue with the image_location of its map (null when it has no map).
 */
public class ExhibitionPlace {

	private String name;
	private String description;
	private String mapLocation;

	public ExhibitionPlace(String name, String description, String mapLocation) {
		this.name = name;
		this.description = description;
		this.mapLocation = mapLocation;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Callers must check for null before using this to open a map.
	 */
	public String getMapLocation() {
		return mapLocation;
	}
}
