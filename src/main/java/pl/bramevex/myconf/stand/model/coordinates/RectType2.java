/*
 * An axis-aligned rectangle on the map image given by two opposite corners. The hit test
 * normalises the corners with min and max, so they may come in either order. It parcels as four
 * ints, p1 and then p2, and is read back in the same order.
 */
package pl.bramevex.myconf.stand.model.coordinates;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A rectangle given by two opposite corners ("x1,y1,x2,y2"), in either order.
 */
public class RectType2 implements Parcelable {

    private Point p1, p2;

    public RectType2(Point p1, Point p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    protected RectType2(Parcel in) {
        p1 = new Point(in.readInt(), in.readInt());
        p2 = new Point(in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(p1.x);
        dest.writeInt(p1.y);
        dest.writeInt(p2.x);
        dest.writeInt(p2.y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RectType2> CREATOR = new Creator<RectType2>() {
        @Override
        public RectType2 createFromParcel(Parcel in) {
            return new RectType2(in);
        }

        @Override
        public RectType2[] newArray(int size) {
            return new RectType2[size];
        }
    };

    public Point getCenterPoint() {
        // Integer division truncates, so the corners (0,0) and (5,3) give the centre (2,1).
        return new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
    }

    public boolean isPointInside(Point p) {
        // All four bounds are inclusive; with the corners (8,2) and (2,6), the point (2,6) counts
        // as inside.
        return p.x >= Math.min(p1.x, p2.x) && p.x <= Math.max(p1.x, p2.x)
                && p.y >= Math.min(p1.y, p2.y) && p.y <= Math.max(p1.y, p2.y);
    }
}
