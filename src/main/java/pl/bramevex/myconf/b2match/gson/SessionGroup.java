/*
 * The outer grouping that holds an array of B2Match sessions.
 */
package pl.bramevex.myconf.b2match.gson;

public class SessionGroup {

    private Session[] sessions;

    public Session[] getSessions() {
        return sessions;
    }

}
