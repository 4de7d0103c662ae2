/*
 * Holds rating statistics fields that no constructor assigns, so they stay 0, 0f or null unless
 * set by reflection.
 */
package pl.bramevex.myconf.ratings;

public class RateStatModel {

	private int id;
	private int congressId;
	private String type;
	private int nov;
	private float avg;

	public int getId() {
		return id;
	}

	public int getCongressId() {
		return congressId;
	}

	public String getType() {
		return type;
	}

	public int getNov() {
		return nov;
	}

	public float getAvg() {
		return avg;
	}
}
