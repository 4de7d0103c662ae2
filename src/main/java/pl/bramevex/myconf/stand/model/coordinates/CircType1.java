/*
 * A circle on the map image, kept as a centre point and radius, that can be parcelled between
 * Android components and tested for containing a point. The parcel constructor reads centre x,
 * centre y and radius in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package pl.bramevex.myconf.stand.model.coordinates;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A circle given by its centre and radius ("x,y,r").
 */
public class CircType1 implements Parcelable {

    private Point point;
    private int radius;

    public CircType1(Point point, int radius) {
        this.point = point;
        this.radius = radius;
    }

    protected CircType1(Parcel in) {
        point = new Point(in.readInt(), in.readInt());
        radius = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(point.x);
        dest.writeInt(point.y);
        dest.writeInt(radius);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CircType1> CREATOR = new Creator<CircType1>() {
        @Override
        public CircType1 createFromParcel(Parcel in) {
            return new CircType1(in);
        }

        @Override
        public CircType1[] newArray(int size) {
            return new CircType1[size];
        }
    };

    public Point getPoint() {
        return point;
    }

    public int getRadius() {
        return radius;
    }

    public boolean isPointInside(Point p) {
        int dx = p.x - point.x;
        int dy = p.y - point.y;
        // Squared distances are compared, so no square root is needed and points on the edge count
        // as inside; for centre (10,10), radius 5, the point (13,14) gives 9+16=25 <= 25, which is
        // true.
        return dx * dx + dy * dy <= radius * radius;
    }
}
