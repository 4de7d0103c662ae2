/*
 * Holds one venue info entry whose four strings are set once in the constructor and only read back
 * through getters. Nothing is checked, so any of them may be null if the caller passes null.
 */
package pl.bramevex.myconf.venue.model;

/**
 * One extra info entry of the venue (a hotel or other particular) with its location map url.
 */
public class VenueExtraInfoModel {
    private String name, description, link, mapUrl;

    public VenueExtraInfoModel(String name, String description, String link, String mapUrl) {
        this.name = name;
        this.description = description;
        this.link = link;
        this.mapUrl = mapUrl;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }

    public String getMapUrl() {
        return mapUrl;
    }
}
