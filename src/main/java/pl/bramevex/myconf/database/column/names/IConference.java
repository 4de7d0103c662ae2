/*
 * Names the conference table and its columns, which link each conference to a congress, a
 * cedescription row and venue info.
 */
package pl.bramevex.myconf.database.column.names;

public interface IConference{
	public static final String TABLE_NAME = "conference";
	public static final String ID = "id";
	public static final String CONGRESS_ID = "congress_id";
	public static final String CEDESCRIPTION_ID = "cedescription_id";
	public static final String VENUE_INFO_ID = "venueinfo_id";
}
