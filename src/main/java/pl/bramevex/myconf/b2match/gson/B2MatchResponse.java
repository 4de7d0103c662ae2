/*
 * Holds the top-level B2Match JSON object that GsonB2Match parses with Gson. Gson fills fields by
 * their names, so the snake_case field names must stay equal to the JSON keys. A renamed field
 * just stays null, and no error is raised. Of these fields, the shown code reads only the session
 * groups.
 */
package pl.bramevex.myconf.b2match.gson;

import java.util.Map;

public class B2MatchResponse {

    private String server_time;
    private String server_timezone;
    private String conference_timezone;
    private Participant participant;
    private Organisation organisation;
    private String agenda_state;
    /**
     * Group key to group; synchronizeCalendar walks its values, and when the key is absent from
     * the JSON this stays null, which GsonB2Match treats as a response with no meetings.
     */
    private Map<String, SessionGroup> session_groups;

    public String getServer_time() {
        return server_time;
    }

    public void setServer_time(String server_time) {
        this.server_time = server_time;
    }

    public String getServer_timezone() {
        return server_timezone;
    }

    public void setServer_timezone(String server_timezone) {
        this.server_timezone = server_timezone;
    }

    public String getConference_timezone() {
        return conference_timezone;
    }

    public void setConference_timezone(String conference_timezone) {
        this.conference_timezone = conference_timezone;
    }

    public Participant getParticipant() {
        return participant;
    }

    public void setParticipant(Participant participant) {
        this.participant = participant;
    }

    public Organisation getOrganisation() {
        return organisation;
    }

    public void setOrganisation(Organisation organisation) {
        this.organisation = organisation;
    }

    public String getAgenda_state() {
        return agenda_state;
    }

    public void setAgenda_state(String agenda_state) {
        this.agenda_state = agenda_state;
    }

    public Map<String, SessionGroup> getSession_groups() {
        return session_groups;
    }

    public void setSession_groups(Map<String, SessionGroup> session_groups) {
        this.session_groups = session_groups;
    }

}
