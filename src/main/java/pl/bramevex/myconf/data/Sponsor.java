/*
 * Plain bean for a sponsor: an id, the sponsor type, the sponsoring Institution and a sort order.
 * It has no logic of its own.
 */
package pl.bramevex.myconf.data;

public class Sponsor {
	private int id;
	private String sposorType;
	private Institution institutionId;
	/**
	 * Sort order is held as a String, not a number.
	 */
	private String sortOrder;
	
	public int getId() {
		return this.id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getSposorType() {
		return sposorType;
	}
	
	public void setSposorType(String sposorType) {
		this.sposorType = sposorType;
	}
	
	public Institution getInstitutionId() {
		return institutionId;
	}
	
	public void setInstitutionId(Institution institutionId) {
		this.institutionId = institutionId;
	}
	
	public String getSortOrder() {
		return sortOrder;
	}
	
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
}
