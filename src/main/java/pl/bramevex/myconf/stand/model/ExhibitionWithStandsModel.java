/*
 * Holds one exhibition's id and name together with its stands; StandActivityProvider creates it
 * from the exhibition query and attaches the stands afterwards through setStands.
 */
package pl.bramevex.myconf.stand.model;

import java.util.ArrayList;

public class ExhibitionWithStandsModel {
	private int exhibitionId;
	private String exhibitionName;

	/**
	 * Null until setStands is called, and also null when the stand query for this exhibition
	 * returned no rows, so callers must check before iterating.
	 */
	private ArrayList<StandModel> stands;

	public ExhibitionWithStandsModel(int exhibitionId, String exhibitionName) {
		this.exhibitionId = exhibitionId;
		this.exhibitionName = exhibitionName;

	}

	public ExhibitionWithStandsModel(int exhibitionId, String exhibitionName,
			ArrayList<StandModel> stands) {
		this(exhibitionId, exhibitionName);
		this.stands = stands;

	}

	public int getExhibitionId() {
		return exhibitionId;
	}

	public void setExhibitionId(int exhibitionId) {
		this.exhibitionId = exhibitionId;
	}

	public String getExhibitionName() {
		return exhibitionName;
	}

	public void setExhibitionName(String exhibitionName) {
		this.exhibitionName = exhibitionName;
	}

	public ArrayList<StandModel> getStands() {
		return stands;
	}

	public void setStands(ArrayList<StandModel> stands) {
		this.stands = stands;
	}

}
