/*
 * Names the venueinfo table; the provider matches places to an exhibition through their shared
 * venueinfo_id values.
 */
package pl.bramevex.myconf.database.column.names;

public interface IVenueInfo{
	public static final String TABLE_NAME = "venueinfo";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String LINK = "link";
	public static final String DESCRIPTION = "description";
}
