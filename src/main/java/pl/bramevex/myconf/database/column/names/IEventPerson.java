/*
 * Names the event_person link table, which joins a person, a person role and an event by id.
 */
package pl.bramevex.myconf.database.column.names;

public interface IEventPerson{
	public static final String TABLE_NAME = "event_person";
	public static final String PERSON_ID = "person_id";
	public static final String PERSONROLE_ID = "personrole_id";
	public static final String EVENT_ID = "event_id";
}
