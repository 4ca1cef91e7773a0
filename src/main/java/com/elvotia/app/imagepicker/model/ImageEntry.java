/*
 * The path is the only state. It is written to and read from a Parcel as one string, so entries
 * can travel in Intent extras and saved state, and equals and hashCode both use it alone.
 */
package com.elvotia.app.imagepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture of the device, by its absolute file path. Two entries with the same path are equal.
 */
public class ImageEntry implements Parcelable {

    public String path;

    public ImageEntry(String path) {
        this.path = path;
    }

    protected ImageEntry(Parcel in) {
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageEntry> CREATOR = new Creator<ImageEntry>() {
        @Override
        public ImageEntry createFromParcel(Parcel in) {
            return new ImageEntry(in);
        }

        @Override
        public ImageEntry[] newArray(int size) {
            return new ImageEntry[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Both expect a non-null path; with null, equals and hashCode throw NullPointerException.
        return o instanceof ImageEntry && path.equals(((ImageEntry) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
