/*
 * Names the exhibition table; the provider's queries filter it by congress_id and follow
 * cedescription_id and venueinfo_id.
 */
package pl.bramevex.myconf.database.column.names;

public interface IExhibition{
	public static final String TABLE_NAME = "exhibition";
	public static final String ID = "id";
	public static final String CONGRESS_ID = "congress_id";
	public static final String CEDESCRIPTION_ID = "cedescription_id";
	public static final String VENUE_INFO_ID = "venueinfo_id";
}
