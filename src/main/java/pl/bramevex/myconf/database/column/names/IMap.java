/*
 * Names the map table; the provider joins its image_data_id column to image_data.id.
 */
package pl.bramevex.myconf.database.column.names;

public interface IMap{
	public static final String TABLE_NAME = "map";
	public static final String ID = "id";
	public static final String IMAGE_DATA_ID = "image_data_id";
}
