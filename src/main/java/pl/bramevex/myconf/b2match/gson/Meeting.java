/*
 * Field layout that one B2Match meeting is read into from JSON: id, begin and end text, location,
 * table, type and the partner. No constructor or setter fills these fields, so values come only
 * from parsing, and a key missing from the input leaves its field null.
 */
package pl.bramevex.myconf.b2match.gson;

public class Meeting {

    private String id;
    private String begin;
    private String end;
    private String location;
    private String table;
    private String type;
    private Participant partner;

    public String getId() {
        return id;
    }

    public String getBegin() {
        return begin;
    }

    public String getEnd() {
        return end;
    }

    public String getLocation() {
        return location;
    }

    public String getTable() {
        return table;
    }

    public String getType() {
        return type;
    }

    public Participant getPartner() {
        return partner;
    }

}
