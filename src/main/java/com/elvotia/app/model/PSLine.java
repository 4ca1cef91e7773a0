/*
 * A line segment between two points that can be written to and rebuilt from a Parcel.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PSLine implements Parcelable {
    public PSPoint p1;
    public PSPoint p2;

    public PSLine(PSPoint p1, PSPoint p2) {
        this.p1 = p1;
        this.p2 = p2;
    }

    //region Parcelable Implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.p1, flags);
        dest.writeParcelable(this.p2, flags);
    }

    protected PSLine(Parcel in) {
        this.p1 = in.readParcelable(PSPoint.class.getClassLoader());
        this.p2 = in.readParcelable(PSPoint.class.getClassLoader());
    }

    public static final Creator<PSLine> CREATOR = new Creator<PSLine>() {
        @Override
        public PSLine createFromParcel(Parcel in) {
            return new PSLine(in);
        }

        @Override
        public PSLine[] newArray(int size) {
            return new PSLine[size];
        }
    };
    //endregion
}
