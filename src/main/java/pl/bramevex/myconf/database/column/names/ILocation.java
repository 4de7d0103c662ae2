/*
 * Names the location table, which pairs each id with a map URL.
 */
package pl.bramevex.myconf.database.column.names;

public interface ILocation{
	public static final String TABLE_NAME = "location";
	public static final String ID = "id";
	public static final String MAP_URL = "map_url";
}
