/*
 * Names planner_stand, which pairs congress ids with stand ids; the table name is held in
 * PLANNER_STAND rather than TABLE_NAME.
 */
package pl.bramevex.myconf.database.column.names;

public interface IPlannerStand{
	public static final String PLANNER_STAND 	= "planner_stand";
	public static final String CONGRESS_ID 	= "congress_id";
	public static final String STAND_ID 	= "stand_id";
}
