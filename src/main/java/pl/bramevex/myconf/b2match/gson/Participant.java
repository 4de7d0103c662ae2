/*
 * A meeting partner: name and organisation, both as plain text.
 */
package pl.bramevex.myconf.b2match.gson;

public class Participant {

    private String name;
    private String organisation;

    public String getName() {
        return name;
    }

    public String getOrganisation() {
        return organisation;
    }

}
