/*
 * Pairs an institution's name with its image string, both stored as given and returned unchanged,
 * including null.
 */
package pl.bramevex.myconf.sponsors.model;

/**
 * Sponsoring institution on the list: its name and logo image location
 */
public class InstitutionModel {
	
	private String institutionName;
	private String institutionImage;

	public InstitutionModel(String institutionName, String institutionImage) {
		this.institutionName = institutionName;
		this.institutionImage = institutionImage;
	}
	
	public String getInstitutionName() {
		return institutionName;
	}
	public String getInstitutionImage() {
		return institutionImage;
	}
}
