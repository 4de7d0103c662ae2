/*
 * Groups the shapes of one map region and answers hit tests by asking each circle, then each
 * rectangle, whether it holds a point. The type field records which kind of shape the region uses,
 * but isPointInside does not consult it and checks whichever lists are non-null. Parcelling writes
 * the type name and then both lists, and the parcel constructor reads them back in the same order.
 */
package pl.bramevex.myconf.stand.model.coordinates;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The shapes of one map region, in pixels of the map image: circles (type 1) or rectangles (type 2).
 */
public class CoordContainer implements Parcelable {

    public enum Type {
        CIRCLE, RECTANGLE
    }

    private Type type;
    private ArrayList<CircType1> circles;
    private ArrayList<RectType2> rectangles;

    public CoordContainer() {
    }

    protected CoordContainer(Parcel in) {
        // valueOf needs the exact enum name that writeToParcel writes with type.name(), so type
        // must be set before parcelling. A null list is written with a null marker and read back
        // as null.
        type = Type.valueOf(in.readString());
        circles = in.createTypedArrayList(CircType1.CREATOR);
        rectangles = in.createTypedArrayList(RectType2.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeTypedList(circles);
        dest.writeTypedList(rectangles);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CoordContainer> CREATOR = new Creator<CoordContainer>() {
        @Override
        public CoordContainer createFromParcel(Parcel in) {
            return new CoordContainer(in);
        }

        @Override
        public CoordContainer[] newArray(int size) {
            return new CoordContainer[size];
        }
    };

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public ArrayList<CircType1> getCircles() {
        return circles;
    }

    public void setCircles(ArrayList<CircType1> circles) {
        this.circles = circles;
    }

    public ArrayList<RectType2> getRectangles() {
        return rectangles;
    }

    public void setRectangles(ArrayList<RectType2> rectangles) {
        this.rectangles = rectangles;
    }

    /**
     * True if the point lies in any of the circles or rectangles.
     */
    public boolean isPointInside(Point p) {
        // Either list may be null because the no-argument constructor sets neither, so each is
        // checked before iterating. The first shape that contains the point ends the search.
        if (circles != null) {
            for (CircType1 circ : circles) {
                if (circ.isPointInside(p))
                    return true;
            }
        }
        if (rectangles != null) {
            for (RectType2 rect : rectangles) {
                if (rect.isPointInside(p))
                    return true;
            }
        }
        return false;
    }
}
