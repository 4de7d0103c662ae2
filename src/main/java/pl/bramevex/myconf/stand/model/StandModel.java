package pl.bramevex.myconf.stand.model;

/**
 * Carries one stand as listed in the stand overviews: its id, name, logo image location, stand
 * number, and a visited flag that StandActivityProvider sets from planner data after construction.
 */
public class StandModel {

	private int standId;
	private String name, imageLocation;
	/**
	 * A boxed Boolean, so it stays null until setVisited is called; the constructor does not set
	 * it.
	 */
	private Boolean visited;
    String stand_no;

	public StandModel(int standId, String name, String imageLocation, String stand_no) {
		this.standId = standId;
		this.name = name;
        this.stand_no = stand_no;
		this.imageLocation = imageLocation;

	}

	public int getStandId() {
		return standId;
	}

	public void setStandId(int standId) {
		this.standId = standId;
	}

	public String getName() {
		return name;
	}
    public void setStand_no(String stand_no) {
        this.stand_no = stand_no;
    }
    public String getStand_no() {
        return stand_no;
    }
	public void setName(String name) {
		this.name = name;
	}

	public String getImageLocation() {
		return imageLocation;
	}

	public void setImageLocation(String imageLocation) {
		this.imageLocation = imageLocation;
	}

	public Boolean getVisited() {
		return visited;
	}

	public void setVisited(Boolean visited) {
		this.visited = visited;
	}

}
