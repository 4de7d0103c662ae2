/*
 * Names the planner_event link table, which pairs congress ids with event ids.
 */
package pl.bramevex.myconf.database.column.names;

public interface IPlannerEvent{
	public static final String TABLE_NAME= "planner_event";
	public static final String CONGRESS_ID = "congress_id";
	public static final String EVENT_ID = "event_id";
}
