/*
 * Names the region table; each region refers to a map and stores its coordinates.
 */
package pl.bramevex.myconf.database.column.names;

public interface IRegion{
	public static final String TABLE_NAME = "region";
	public static final String ID = "id";
	public static final String MAP_ID = "map_id";
	public static final String COORDINATES = "coordinates";
}
