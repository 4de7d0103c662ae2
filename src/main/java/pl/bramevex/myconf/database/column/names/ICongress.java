/*
 * Names the congress table and its columns: name, start and end times, and ids that refer to venue
 * info and contact info rows.
 */
package pl.bramevex.myconf.database.column.names;

public interface ICongress{
	public static final String TABLE_NAME 		= "congress";
	public static final String ID 				= "id";
	public static final String NAME 			= "name";
	public static final String START_TIME 		= "start_time";
	public static final String END_TIME 		= "end_time";
	public static final String VENUEINFO_ID 	= "venueinfo_id";
	public static final String CONTACTINFO_ID 	= "contactinfo_id";
}
