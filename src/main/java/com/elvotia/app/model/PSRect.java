/*
 * Holds a quadrilateral as four named corners. It can build one from four unordered points by
 * ranking them by y into a top pair and a bottom pair, then ordering each pair by x. It travels
 * through Parcels by writing each corner as a nested Parcelable.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PSRect  implements Parcelable {
    public PSPoint topLeft;
    public PSPoint topRight;
    public PSPoint bottomLeft;
    public PSPoint bottomRight;

    public PSRect() {

    }

    /**
     * Example: (0,0), (10,1), (1,10) and (9,11) sort by y into the top pair (0,0), (10,1) and the
     * bottom pair (1,10), (9,11). That gives topLeft (0,0), topRight (10,1), bottomLeft (1,10) and
     * bottomRight (9,11). The split depends only on y rank.
     */
    public PSRect(PSPoint point1, PSPoint point2, PSPoint point3, PSPoint point4) {
        ArrayList<PSPoint> listPoints = new ArrayList<>();
        listPoints.add(point1);
        listPoints.add(point2);
        listPoints.add(point3);
        listPoints.add(point4);

        // sort by y so the first two points form the top edge and the last two the bottom edge
        Collections.sort(listPoints, new Comparator<PSPoint>() {
            @Override
            public int compare(PSPoint o1, PSPoint o2) {
                return (o1.y - o2.y) > 0 ? 1 : -1;
            }
        });


        PSPoint topFirst = listPoints.get(0);
        PSPoint topSecond = listPoints.get(1);
        PSPoint bottomFirst = listPoints.get(2);
        PSPoint bottomSecond = listPoints.get(3);

        // When the two x values are equal, the else branch makes the second point of the pair the
        // left corner; the bottom pair below follows the same rule.
        if(topFirst.x < topSecond.x) {
            topLeft = topFirst;
            topRight = topSecond;
        } else {
            topLeft = topSecond;
            topRight = topFirst;
        }

        if(bottomFirst.x < bottomSecond.x) {
            bottomLeft = bottomFirst;
            bottomRight = bottomSecond;
        } else {
            bottomLeft = bottomSecond;
            bottomRight = bottomFirst;
        }
    }


    /**
     * Static shorthand for the sorting constructor.
     */
    public static PSRect rectFromPoint(PSPoint point1, PSPoint point2, PSPoint point3, PSPoint point4) {
        return  new PSRect(point1,point2, point3, point4);
    }



    public static final Creator<PSRect> CREATOR = new Creator<PSRect>() {
        @Override
        public PSRect createFromParcel(Parcel in) {
            return new PSRect(in);
        }

        @Override
        public PSRect[] newArray(int size) {
            return new PSRect[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Corners are written in the order top-left, top-right, bottom-left, bottom-right, and the
     * Parcel constructor reads them back in that same order. A null corner round-trips as null
     * through writeParcelable and readParcelable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(topLeft, flags);
        dest.writeParcelable(topRight, flags);
        dest.writeParcelable(bottomLeft, flags);
        dest.writeParcelable(bottomRight, flags);
    }

    protected PSRect(Parcel in) {
        topLeft = in.readParcelable(PSPoint.class.getClassLoader());
        topRight = in.readParcelable(PSPoint.class.getClassLoader());
        bottomLeft = in.readParcelable(PSPoint.class.getClassLoader());
        bottomRight = in.readParcelable(PSPoint.class.getClassLoader());
    }


}
