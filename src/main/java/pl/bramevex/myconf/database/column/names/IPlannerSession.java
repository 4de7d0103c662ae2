/*
 * Names the planner_session link table, which pairs congress ids with session ids.
 */
package pl.bramevex.myconf.database.column.names;

public interface IPlannerSession{
	public static final String TABLE_NAME 	= "planner_session";
	public static final String CONGRESS_ID 	= "congress_id";
	public static final String SESSION_ID 	= "session_id";

}
