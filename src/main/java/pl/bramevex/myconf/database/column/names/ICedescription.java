/*
 * Holds the table and column names for cedescription rows; the provider's queries join this table
 * by id to read longname and description.
 */
package pl.bramevex.myconf.database.column.names;

public interface ICedescription{
	public static final String TABLE_NAME = "cedescription";
	public static final String ID = "id";
	public static final String DESCRIPTION = "description";
	public static final String EVENT_DATA = "event_data";
	public static final String LOGO_ID = "logo_id";
	public static final String ORGANIZER_ID = "organizer_id";
	public static final String NAME = "name";
	public static final String LONG_NAME = "longname";
}
