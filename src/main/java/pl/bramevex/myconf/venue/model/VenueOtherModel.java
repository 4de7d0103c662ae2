/*
 * Holds an id and description that are set once in the constructor, read back through getters and
 * never changed afterwards.
 */
package pl.bramevex.myconf.venue.model;

/**
 * One infotype of the venue "other" particulars.
 */
public class VenueOtherModel {
    private int id;
    private String description;
    private int other;

    public VenueOtherModel(int id, String description, int other) {
        this.id = id;
        this.description = description;
        this.other = other;
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
