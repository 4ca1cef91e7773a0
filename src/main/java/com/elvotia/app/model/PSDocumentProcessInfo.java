/*
 * Holds dimensions, two rectangles, four lists of lines (one per side), a rotation angle, and
 * enhancement and color types. It packs them into a Parcel so the whole set can pass between
 * Android components.
 */
package com.elvotia.app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvotia.app.PSGlobal;

import java.util.List;

public class PSDocumentProcessInfo implements Parcelable {

    public float width;
    public float height;
    public boolean fixToFitImage;
    public PSRect autoDetectRect;
    public PSRect userSelectRect;
    public List<PSLine> leftLines;
    public List<PSLine> topLines;
    public List<PSLine> bottomLines;
    public List<PSLine> rightLines;
    public float userRotateDegree;
    /**
     * Starts as undefined while colorType starts as null, so unless they are set, the parcel
     * writes an ordinal for the first and -1 for the second.
     */
    public PSGlobal.PSEnhanceType enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined;
    public PSGlobal.PSColorType colorType;

    public PSDocumentProcessInfo() {

    }

    //region Parcelable Implementation
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(this.width);
        dest.writeFloat(this.height);
        dest.writeByte(this.fixToFitImage ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.autoDetectRect, flags);
        dest.writeParcelable(this.userSelectRect, flags);
        dest.writeTypedList(this.leftLines);
        dest.writeTypedList(this.topLines);
        dest.writeTypedList(this.bottomLines);
        dest.writeTypedList(this.rightLines);
        dest.writeFloat(this.userRotateDegree);
        dest.writeInt(this.enhanceType == null ? -1 : this.enhanceType.ordinal());
        dest.writeInt(this.colorType == null ? -1 : this.colorType.ordinal());
    }

    /**
     * Rebuilds the rectangles and the lines' points with their own class loaders. A -1 enum
     * ordinal becomes null, and this applies to enhanceType too, which then no longer holds its
     * undefined default.
     */
    protected PSDocumentProcessInfo(Parcel in) {
        this.width = in.readFloat();
        this.height = in.readFloat();
        this.fixToFitImage = in.readByte() != 0;
        this.autoDetectRect = in.readParcelable(PSRect.class.getClassLoader());
        this.userSelectRect = in.readParcelable(PSRect.class.getClassLoader());
        this.leftLines = in.createTypedArrayList(PSLine.CREATOR);
        this.topLines = in.createTypedArrayList(PSLine.CREATOR);
        this.bottomLines = in.createTypedArrayList(PSLine.CREATOR);
        this.rightLines = in.createTypedArrayList(PSLine.CREATOR);
        this.userRotateDegree = in.readFloat();
        int tmpEnhanceType = in.readInt();
        this.enhanceType = tmpEnhanceType == -1 ? null : PSGlobal.PSEnhanceType.values()[tmpEnhanceType];
        int tmpColorType = in.readInt();
        this.colorType = tmpColorType == -1 ? null : PSGlobal.PSColorType.values()[tmpColorType];
    }

    public static final Creator<PSDocumentProcessInfo> CREATOR = new Creator<PSDocumentProcessInfo>() {
        @Override
        public PSDocumentProcessInfo createFromParcel(Parcel in) {
            return new PSDocumentProcessInfo(in);
        }

        @Override
        public PSDocumentProcessInfo[] newArray(int size) {
            return new PSDocumentProcessInfo[size];
        }
    };
    //endregion
}
