/*
 * A mutable pair of floats. clone returns a new point with the same values, and a Parcel carries x
 * then y, read back by the Parcel constructor in that order.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A point in image or view coordinates.
 */
public class PSPoint implements Parcelable {
    public float x;
    public float y;

    /**
     * Leaves the point at (0, 0).
     */
    public PSPoint() {
    }

    public PSPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public PSPoint clone() {
        return new PSPoint(this.x, this.y);
    }

    //region Parcelable Implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.x);
        dest.writeFloat(this.y);
    }

    protected PSPoint(Parcel in) {
        this.x = in.readFloat();
        this.y = in.readFloat();
    }

    public static final Creator<PSPoint> CREATOR = new Creator<PSPoint>() {
        @Override
        public PSPoint createFromParcel(Parcel in) {
            return new PSPoint(in);
        }

        @Override
        public PSPoint[] newArray(int size) {
            return new PSPoint[size];
        }
    };
    //endregion
}
