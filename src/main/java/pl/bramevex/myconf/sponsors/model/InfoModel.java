/*
 * Stores three nullable columns, and each getter turns a null into an empty string on read while
 * the field keeps its null.
 */
package pl.bramevex.myconf.sponsors.model;

/**
 * One information row: name, description and link; a null column reads as ""
 */
public class InfoModel {
	
	private String name;
	private String description;
	private String link;

	public InfoModel(String name, String description, String link) {
		this.name = name;
		this.description = description;
		this.link = link;
	}
	
	public String getName() {
		return name == null ? "" : name;
	}
	public String getDescription() {
		return description == null ? "" : description;
	}
	public String getLink() {
		return link == null ? "" : link;
	}
}
