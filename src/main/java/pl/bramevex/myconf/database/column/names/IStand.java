/*
 * Names the stand table and its columns; the provider reads distinct stand_no and name values,
 * while the id columns point to institution, contact info, location, region and logo rows.
 */
package pl.bramevex.myconf.database.column.names;

public interface IStand {
	public static final String TABLE_NAME 		= "stand";
	public static final String ID 				= "id";
	public static final String STAND_NO 		= "stand_no";
	public static final String NAME				= "name";
	public static final String INSTITUTION_ID 	= "institution_id";
	public static final String RATING 			= "rating";
	public static final String ABSTRACT 		= "abstract";
	public static final String CONTACT_INFO_ID 	= "contactinfo_id";
	/**
	 * The constant is LOCATION_INFO, but the column it names is location_id.
	 */
	public static final String LOCATION_INFO 	= "location_id";
	public static final String REGION_ID		= "region_id";
	public static final String LOGO_ID			= "logo_id";
}
