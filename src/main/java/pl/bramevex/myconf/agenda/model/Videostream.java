/*
 * A video stream with an id and an address; only the address is exposed.
 */
package pl.bramevex.myconf.agenda.model;

public class Videostream {

	private int id;
	private String uri;

	public Videostream(int id, String uri) {
		this.id = id;
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}
}
