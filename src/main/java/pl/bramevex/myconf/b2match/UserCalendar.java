/*
 * Holds one device calendar's id as text together with its display name.
 */
package pl.bramevex.myconf.b2match;

/**
 * A calendar of the device the user can pick for the 'B2Match' meetings; shown by its name.
 */
public class UserCalendar {

    private String calendarId;
    private String name;

    public UserCalendar(String calendarId, String name) {
        this.calendarId = calendarId;
        this.name = name;
    }

    public String getCalendarId() {
        return calendarId;
    }

    /**
     * Adapters that display items by toString therefore list the name alone, never the id.
     */
    @Override
    public String toString() {
        return name;
    }

}
