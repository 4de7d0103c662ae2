/*
 * A conference reduced to its numeric id and name.
 */
package pl.bramevex.myconf.agenda.model;

public class SimpleConfModel {

	private int confId;
	private String confName;

	public SimpleConfModel(int confId, String confName) {
		this.confId = confId;
		this.confName = confName;
	}

	/**
	 * Copy constructor; both fields are an int and an immutable String, so the copy shares nothing
	 * that can change.
	 */
	public SimpleConfModel(SimpleConfModel simpleConfModel) {
		this.confId = simpleConfModel.confId;
		this.confName = simpleConfModel.confName;
	}

	public int getConfId() {
		return confId;
	}

	public String getConfName() {
		return confName;
	}
}
