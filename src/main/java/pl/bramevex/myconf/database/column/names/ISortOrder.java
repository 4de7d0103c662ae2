/*
 * Gives the id and description column names; no table-name constant is declared here.
 */
package pl.bramevex.myconf.database.column.names;

public interface ISortOrder{
	public static final String ID = "id";
	public static final String DESCRIPTION = "description";
}
