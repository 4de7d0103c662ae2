/*
 * Holds one exhibition stand's ids and name together with its shape on a venue map, keeping both
 * the raw coordinate string and a parsed CoordContainer. The five-argument constructor derives the
 * container from the string through setCoordContainer(String), while the six-argument one stores
 * whatever container it is given without checking it against the string. Parcelling writes and
 * reads the fields in one fixed order, so stand lists can travel inside a parcelled
 * VenueMapsModel.
 */
package pl.bramevex.myconf.venue.model;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import pl.bramevex.myconf.stand.model.coordinates.CircType1;
import pl.bramevex.myconf.stand.model.coordinates.CoordContainer;
import pl.bramevex.myconf.stand.model.coordinates.RectType2;

public class SimpleStandModel implements Parcelable {

    private int exhibitionId;
    private int standId;
    private String standName;
    private int regionId;
    /**
     * Raw shape text as stored in the region table; setcoordinates only replaces this string and
     * leaves coordContainer as it was, so the two can diverge unless setCoordContainer(String) is
     * also called.
     */
    private String coordinates;
    /**
     * Parsed form of coordinates; null when the string was null, had an unknown type prefix or
     * failed to parse.
     */
    private CoordContainer coordContainer;

    public SimpleStandModel(int exhibitionId, int standId, String standName, int regionId, String coordinates) {
        this.exhibitionId = exhibitionId;
        this.standId = standId;
        this.standName = standName;
        this.regionId = regionId;
        this.coordinates = coordinates;
        // Parsing happens here, so a malformed string never throws out of the constructor; it just
        // leaves coordContainer null.
        this.setCoordContainer(this.coordinates);
    }

    public SimpleStandModel(int exhibitionId, int standId, String standName, int regionId, String coordinates, CoordContainer coordContainer) {
        this.exhibitionId = exhibitionId;
        this.standId = standId;
        this.standName = standName;
        this.regionId = regionId;
        this.coordinates = coordinates;
        this.coordContainer = coordContainer;
    }

    /**
     * Reads must follow writeToParcel's order exactly, since Parcel fields carry no names;
     * swapping two reads would silently mix values.
     */
    protected SimpleStandModel(Parcel in) {
        exhibitionId = in.readInt();
        standId = in.readInt();
        standName = in.readString();
        regionId = in.readInt();
        coordinates = in.readString();
        // The CoordContainer class loader is needed so the nested Parcelable can be found when the
        // parcel is read back.
        coordContainer = in.readParcelable(CoordContainer.class.getClassLoader());

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(exhibitionId);
        dest.writeInt(standId);
        dest.writeString(standName);
        dest.writeInt(regionId);
        dest.writeString(coordinates);
        // writeParcelable also accepts null, and readParcelable then returns null, so a stand
        // without a parsed shape survives the round trip.
        dest.writeParcelable(coordContainer, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SimpleStandModel> CREATOR = new Creator<SimpleStandModel>() {
        @Override
        public SimpleStandModel createFromParcel(Parcel in) {
            return new SimpleStandModel(in);
        }

        @Override
        public SimpleStandModel[] newArray(int size) {
            return new SimpleStandModel[size];
        }
    };

    public int getExhibitionId() {
        return exhibitionId;
    }

    public void setExhibitionId(int exhibitionId) {
        this.exhibitionId = exhibitionId;
    }

    public int getStandId() {
        return standId;
    }

    public void setStandId(int standId) {
        this.standId = standId;
    }

    public String getStandName() {
        return standName;
    }

    public void setStandName(String standName) {
        this.standName = standName;
    }

    public int getRegionId() {
        return regionId;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public String getcoordinates() {
        return coordinates;
    }

    public void setcoordinates(String coordinates) {
        this.coordinates = coordinates;
    }

    public CoordContainer getCoordContainer() {
        return coordContainer;
    }

    public void setCoordContainer(CoordContainer coordContainer) {
        this.coordContainer = coordContainer;
    }

    /**
     * The first ';' token picks the shape: "1" means each later token is "a,b,c" built into a
     * CircType1 from a Point(a,b) and c, and "2" means "a,b,c,d" built into a RectType2 from
     * Point(a,b) and Point(c,d). For example "1;10,20,5;30,40,8" gives a CIRCLE container with two
     * entries. A null string or any other prefix leaves the current container untouched.
     */
    public void setCoordContainer(String coordinates) {
        if (coordinates != null) {
            try {
                String[] c = coordinates.split(";");
                CoordContainer cc = new CoordContainer();
                if (c[0].equals("1")) {
                    cc.setType(CoordContainer.Type.CIRCLE);
                    ArrayList<CircType1> al = new ArrayList();
                    // Starts at 1 to skip the type token; a bare "1" gives a CIRCLE container with
                    // an empty list.
                    for (int i = 1; i < c.length; i++) {
                        String coords[] = c[i].split(",");
                        al.add(new CircType1(new Point(Integer.parseInt(coords[0]), Integer.parseInt(coords[1])), Integer.parseInt(coords[2])));
                    }
                    cc.setCircles(al);
                    this.coordContainer = cc;
                } else if (c[0].equals("2")) {
                    cc.setType(CoordContainer.Type.RECTANGLE);
                    ArrayList<RectType2> al = new ArrayList();
                    for (int i = 1; i < c.length; i++) {
                        String coordsRect[] = c[i].split(",");
                        al.add(new RectType2(new Point(Integer.parseInt(coordsRect[0]), Integer.parseInt(coordsRect[1])),
                                new Point(Integer.parseInt(coordsRect[2]), Integer.parseInt(coordsRect[3]))));
                    }
                    cc.setRectangles(al);
                    this.coordContainer = cc;
                }
            } catch (Exception e) {
                this.coordContainer = null;
            }
        }
    }
}
