/*
 * Holds one congress information entry, fixed at construction.
 */
package pl.bramevex.myconf.congress.model;

/**
 * One congress info entry: its info type and the information name, description and link.
 */
public class CongressInfo {

	/**
	 * The info type and name are stored but have no getters, so callers can read only the
	 * description and the link.
	 */
	private String infoType;
	private String name;
	private String description;
	private String link;

	public CongressInfo(String infoType, String name, String description, String link) {
		this.infoType = infoType;
		this.name = name;
		this.description = description;
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}
}
