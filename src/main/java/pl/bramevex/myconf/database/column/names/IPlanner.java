/*
 * Names the planner table, whose rows tie a user id to a congress and to stand and session ids.
 */
package pl.bramevex.myconf.database.column.names;

public interface IPlanner{
	public static final String TABLE_NAME = "planner";   
	public static final String ID = "id";
	public static final String CONGRESS_ID = "congress_id";
	public static final String STAND_ID = "stand_id";   
	public static final String SESSION_ID = "session_id";
	public static final String USER_ID = "user_id";
}
