/*
 * Describes one venue place: its name, the location of its map image, an optional map id and the
 * stands placed on that map, as built by VenueActivityProvider.getVenueMaps. It is Parcelable so
 * the whole structure, including the nested stands, can be passed between Android components.
 */
package pl.bramevex.myconf.venue.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class VenueMapsModel implements Parcelable {
    private String name, imageLocation;
    /**
     * Boxed so null can mark a place that has no map; the provider only loads stands when this is
     * non-null.
     */
    private Integer mapId;
    /**
     * Stays null until setMapStands is called, which does not happen for maps without stands.
     */
    private ArrayList<SimpleStandModel> mapStands;

    public VenueMapsModel(String name, String imageLocation) {
        this.name = name;
        this.imageLocation = imageLocation;
    }

    public VenueMapsModel(String name, String imageLocation, Integer mapId) {
        this.name = name;
        this.imageLocation = imageLocation;
        this.mapId = mapId;
    }

    /**
     * Field order must mirror writeToParcel. mapId is read as a nullable value, so a place
     * without a map stays null after unparcelling.
     */
    protected VenueMapsModel(Parcel in) {
        name = in.readString();
        imageLocation = in.readString();
        mapId = (Integer) in.readValue(Integer.class.getClassLoader());
        // createTypedArrayList returns null when writeTypedList was given null, so a missing stand
        // list stays null.
        mapStands = in.createTypedArrayList(SimpleStandModel.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(imageLocation);
        // writeValue writes a type tag with the value, which is what lets a null mapId be restored
        // as null.
        dest.writeValue(mapId);
        dest.writeTypedList(mapStands);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VenueMapsModel> CREATOR = new Creator<VenueMapsModel>() {
        @Override
        public VenueMapsModel createFromParcel(Parcel in) {
            return new VenueMapsModel(in);
        }

        @Override
        public VenueMapsModel[] newArray(int size) {
            return new VenueMapsModel[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageLocation() {
        return imageLocation;
    }

    public void setImageLocation(String imageLocation) {
        this.imageLocation = imageLocation;
    }

    public Integer getMapId() {
        return mapId;
    }

    /**
     * Takes a primitive, so it always stores a non-null id; mapId cannot be reset to null through
     * this setter.
     */
    public void setMapId(int mapId) {
        this.mapId = mapId;
    }

    public ArrayList<SimpleStandModel> getMapStands() {
        return mapStands;
    }

    public void setMapStands(ArrayList<SimpleStandModel> mapStands) {
        this.mapStands = mapStands;
    }
}
