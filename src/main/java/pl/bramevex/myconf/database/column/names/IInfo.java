/*
 * Names the info table, whose rows point by id to an info type, an information entry and a
 * location.
 */
package pl.bramevex.myconf.database.column.names;

public interface IInfo{
	public static final String TABLE_NAME = "info";
	public static final String ID = "id";
	public static final String INFOTYPE_ID = "infotype_id";
	public static final String INFORMATION_ID = "information_id";
	public static final String LOCATION_ID = "location_id";
}
