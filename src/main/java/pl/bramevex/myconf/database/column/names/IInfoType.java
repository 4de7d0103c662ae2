/*
 * Names the info_type table and the two columns given by the constants below.
 */
package pl.bramevex.myconf.database.column.names;

public interface IInfoType{
	public static final String TABLE_NAME = "info_type";
	public static final String ID = "id";
	public static final String DESCRIPTION = "descriptino";
}
