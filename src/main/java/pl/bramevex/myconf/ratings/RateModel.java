/*
 * Holds one rating as uuid, id, congress id, comment, type, rating and token. With no getters, its
 * fields can only be read through reflection.
 */
package pl.bramevex.myconf.ratings;

public class RateModel {

	private String uuid;
	private int id;
	private int congressId;
	private String comment;
	private String type;
	private int rating;
	private String token;

	public RateModel(String uuid, int id, int congressId, String comment, String type, int rating, String token) {
		this.uuid = uuid;
		this.id = id;
		this.congressId = congressId;
		this.comment = comment;
		this.type = type;
		this.rating = rating;
		this.token = token;
	}
}
