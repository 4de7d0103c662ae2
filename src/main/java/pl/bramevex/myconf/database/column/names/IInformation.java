/*
 * Names the information table, which holds a name, a description and a link for each id.
 */
package pl.bramevex.myconf.database.column.names;

public interface IInformation{
	public static final String TABLE_NAME = "information";
	public static final String ID = "id";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String LINK = "link";
}
