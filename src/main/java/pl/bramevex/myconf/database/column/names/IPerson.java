/*
 * Names the person table, which links each person id to contact info and a photo.
 */
package pl.bramevex.myconf.database.column.names;

public interface IPerson{
	public static final String TABLE_NAME = "person";
	public static final String ID = "id";
	public static final String CONTACTINFO_ID = "contactinfo_id";
	public static final String PHOTO_ID = "photo_id";
}
