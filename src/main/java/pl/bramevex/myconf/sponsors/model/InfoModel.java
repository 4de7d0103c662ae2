package pl.bramevex.myconf.sponsors.model;

/**
 * One information row: name, description and link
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
		return name;
	}
	public String getDescription() {
		return description;
	}
	public String getLink() {
		return link;
	}
}
