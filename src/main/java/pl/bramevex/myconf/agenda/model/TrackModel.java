/*
 * A track a session belongs to, as its numeric id and description text.
 */
package pl.bramevex.myconf.agenda.model;

public class TrackModel {

	private int id;
	private String description;

	public TrackModel(int id, String description) {
		this.id = id;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}
}
