/*
 * Names the congress_info link table, which pairs congress ids with info ids.
 */
package pl.bramevex.myconf.database.column.names;

public interface ICongressInfo{
	public static final String TABLE_NAME = "congress_info";
	public static final String CONGRESS_ID = "congress_id";
	public static final String INFO_ID = "info_id";
}
