/*
 * Pairs a document's display name with its link; both are fixed at construction.
 */
package pl.bramevex.myconf.agenda.model;

public class DocumentModel {

	private String name;
	private String link;

	public DocumentModel(String name, String link) {
		this.name = name;
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public String getLink() {
		return link;
	}
}
