/*
 * Names the image_data table, whose rows carry a link, raw image bytes and an image location.
 */
package pl.bramevex.myconf.database.column.names;

public interface IImageData{
	public static final String TABLE_NAME = "image_data";
	public static final String ID = "id";
	public static final String LINK = "link";
	public static final String IMAGE_BYTES = "image_bytes";
	public static final String IMAGE_LOCATION = "image_location";
}
