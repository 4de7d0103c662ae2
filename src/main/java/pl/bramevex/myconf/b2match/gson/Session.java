/*
 * A B2Match session read from JSON: its title and its meetings.
 */
package pl.bramevex.myconf.b2match.gson;

public class Session {

    private String title;
    private Meeting[] meetings;

    public String getTitle() {
        return title;
    }

    public Meeting[] getMeetings() {
        return meetings;
    }

}
