/*
 * Holds one venue information entry as an id with its name, description and link, all set once and
 * exposed through getters.
 */
package pl.bramevex.myconf.data;

/**
 * One venueinfo row.
 */
public class VenueInfo {
	private int id;
	private String name;
	private String description;
	private String link;
	
	public VenueInfo(int id, String name, String description, String link) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.link = link;
	}
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getLink() {
		return link;
	}
}
