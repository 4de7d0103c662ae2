/*
 * Names the place table; the provider selects places by venueinfo_id and follows region_id through
 * region and map to an image.
 */
package pl.bramevex.myconf.database.column.names;

public interface IPlace{
	public static final String TABLE_NAME = "place";
	public static final String ID = "id";
	public static final String VENUEINFO_ID = "venueinfo_id";
	public static final String REGION_ID = "region_id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
}
