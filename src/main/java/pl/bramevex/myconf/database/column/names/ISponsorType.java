/*
 * Names the sponsortype table, which holds an id and a description.
 */
package pl.bramevex.myconf.database.column.names;

public interface ISponsorType{
	public static final String TABLE_NAME = "sponsortype";
	public static final String ID = "id";
	public static final String DESCRIPTION = "description";
}
