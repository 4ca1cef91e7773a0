/*
 * Models one document or folder row and moves it between three forms: a database row read
 * positionally from a Cursor, ContentValues for writing back, and a Parcel for passing between
 * Android components. The Cursor constructor and getContentValue cover the same nineteen fields,
 * while getPdfSettingsContentValue writes only the paper and page-layout subset. Enums are stored
 * by ordinal in both the row and the parcel, so reordering any enum constant changes what stored
 * values mean. Identity for equals and hashCode is the document ID alone.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.util.StringUtil;

import java.util.Date;

public class PSDocument implements Parcelable {

    public static final String TABLE_NAME = "document";
    /**
     * Matches the nineteen columns the Cursor constructor consumes, from the ID through the
     * status; keep it in step if a column is added to or removed from that constructor.
     */
    public static int columnCount = 19;

    @SerializedName("id")
    public int documentID;
    @SerializedName("title")
    public String documentTitle;
    @SerializedName("created")
    public Date dateCreate;
    @SerializedName("modified")
    public Date dateModify;
    @SerializedName("keyword")
    public String searchKeyword;
    @SerializedName("paperId")
    public int paperSizeID;
    @SerializedName("group")
    public int documentGroupID;
    @SerializedName("scaleType")
    public PSGlobal.PSDocumentPageContentMode pageContentMode;
    @SerializedName("orientation")
    public PSGlobal.PSDocumentPageOrientation pageOrientation;
    @SerializedName("marginTop")
    public int pageMarginTop;
    @SerializedName("marginLeft")
    public int pageMarginLeft;
    @SerializedName("marginBottom")
    public int pageMarginBottom;
    @SerializedName("marginRight")
    public int pageMarginRight;
    @SerializedName("isFolder")
    public boolean isDirectory;
    @SerializedName("folderId")
    public int directoryId;
    @SerializedName("dateTrash")
    public Date dateTrash;
    @SerializedName("iOpt")
    public int iOpt;
    @SerializedName("cOpt")
    public String cOpt;
    @SerializedName("status")
    public PSGlobal.PSItemStatus status;

    /**
     * Builds an unsaved document: the title, paper size, content mode and orientation come from
     * the settings and name helper, and both dates share one timestamp. documentID, dateTrash,
     * iOpt and cOpt keep their Java defaults of 0, null, 0 and null.
     */
    public PSDocument() {
        Date currentDate = new Date();
        this.documentTitle = StringUtil.defaultNewDocumentName();
        this.dateCreate = currentDate;
        this.dateModify = currentDate;
        this.searchKeyword = "";
        this.paperSizeID = PSSettings.sharedInstance().getDefaultPaperSizeID();
        this.documentGroupID = 0;
        this.pageContentMode = PSSettings.sharedInstance().getDefaultPageContentMode();
        this.pageOrientation = PSSettings.sharedInstance().getDefaultPageOrientation();
        this.pageMarginTop = 0;
        this.pageMarginLeft = 0;
        this.pageMarginBottom = 0;
        this.pageMarginRight = 0;
        this.isDirectory = false;
        this.directoryId = 0;
        this.status = PSGlobal.PSItemStatus.kStatusNormal;
    }

    public PSDocument(Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Reads columns strictly by position from index onward, so the cursor's projection must list
     * them in exactly this order. With index 5, the ID comes from column 5 and the status from
     * column 23, so a wider row can hold other columns before these.
     */
    public PSDocument(Cursor cursor, int index) {
        int startIndex = index;
        documentID = cursor.getInt(startIndex++);
        documentTitle = cursor.getString(startIndex++);
        dateCreate = new Date(cursor.getLong(startIndex++));
        dateModify = new Date(cursor.getLong(startIndex++));
        searchKeyword = cursor.getString(startIndex++);
        paperSizeID = cursor.getInt(startIndex++);
        documentGroupID = cursor.getInt(startIndex++);
        // The default stays if the stored ordinal is outside the enum's range. The index is still
        // advanced in that case, because the argument to getInt is evaluated before the array
        // bounds check, so the columns after this one stay aligned.
        pageContentMode = PSGlobal.PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit;
        try {
            pageContentMode = PSGlobal.PSDocumentPageContentMode.values()[cursor.getInt(startIndex++)];
        } catch (Exception e) {
        }
        pageOrientation = PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationPortrait;
        try {
            pageOrientation = PSGlobal.PSDocumentPageOrientation.values()[cursor.getInt(startIndex++)];
        } catch (Exception e) {
        }
        pageMarginTop = cursor.getInt(startIndex++);
        pageMarginLeft = cursor.getInt(startIndex++);
        pageMarginBottom = cursor.getInt(startIndex++);
        pageMarginRight = cursor.getInt(startIndex++);
        isDirectory = (cursor.getInt(startIndex++) != 0);
        directoryId = cursor.getInt(startIndex++);
        // Wrapped without a null check, so dateTrash is always a Date after this constructor,
        // unlike documents built by the no-argument constructor.
        dateTrash = new Date(cursor.getLong(startIndex++));
        iOpt = cursor.getInt(startIndex++);
        cOpt = cursor.getString(startIndex++);
        // Falls back to normal status on a bad ordinal; unlike the two enum reads above, this
        // failure is printed.
        status = PSGlobal.PSItemStatus.kStatusNormal;
        try {
            status = PSGlobal.PSItemStatus.values()[cursor.getInt(startIndex++)];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each field to its column name, with enums as ordinals and dates as epoch milliseconds.
     * dateCreate, dateModify, pageContentMode, pageOrientation and status must be non-null, or
     * this throws NullPointerException.
     */
    public ContentValues getContentValue() {
        ContentValues values = new ContentValues();
        values.put("i_document_id", documentID);
        values.put("c_document_title", documentTitle);
        values.put("i_date_create", dateCreate.getTime());
        values.put("i_date_modify", dateModify.getTime());
        values.put("c_search_keyword", searchKeyword);
        values.put("i_paper_size_id", paperSizeID);
        values.put("i_document_group_id", documentGroupID);
        values.put("i_page_content_mode", pageContentMode.ordinal());
        values.put("i_page_orientation", pageOrientation.ordinal());
        values.put("i_page_margin_top", pageMarginTop);
        values.put("i_page_margin_left", pageMarginLeft);
        values.put("i_page_margin_bottom", pageMarginBottom);
        values.put("i_page_margin_right", pageMarginRight);
        values.put("i_is_directory", isDirectory);
        values.put("i_directory_id", directoryId);
        // A null trash date leaves the key out rather than writing a null, so an update leaves the
        // stored column as it was and an insert gets the column's default.
        if (dateTrash != null) {
            values.put("i_date_trash", dateTrash.getTime());
        }
        values.put("i_opt", iOpt);
        values.put("c_opt", cOpt);
        values.put("i_status", status.ordinal());
        return values;
    }

    /**
     * Holds only the ID and the three page-layout settings, keyed by the same column names that
     * getContentValue uses.
     */
    public ContentValues getPdfSettingsContentValue() {
        ContentValues values = new ContentValues();
        values.put("i_document_id", documentID);
        values.put("i_paper_size_id", paperSizeID);
        values.put("i_page_content_mode", pageContentMode.ordinal());
        values.put("i_page_orientation", pageOrientation.ordinal());
        return values;
    }

    @Override
    public PSDocument clone() {
        // Starts from the no-argument constructor, which reads settings and makes a default title,
        // then overwrites every field. The Date objects are shared with this instance, not copied,
        // so mutating one mutates both.
        PSDocument clonedDocument = new PSDocument();
        clonedDocument.documentID = documentID;
        clonedDocument.documentTitle = documentTitle;
        clonedDocument.dateCreate = dateCreate;
        clonedDocument.dateModify = dateModify;
        clonedDocument.searchKeyword = searchKeyword;
        clonedDocument.paperSizeID = paperSizeID;
        clonedDocument.documentGroupID = documentGroupID;
        clonedDocument.pageContentMode = pageContentMode;
        clonedDocument.pageOrientation = pageOrientation;
        clonedDocument.pageMarginTop = pageMarginTop;
        clonedDocument.pageMarginLeft = pageMarginLeft;
        clonedDocument.pageMarginBottom = pageMarginBottom;
        clonedDocument.pageMarginRight = pageMarginRight;
        clonedDocument.isDirectory = isDirectory;
        clonedDocument.directoryId = directoryId;
        clonedDocument.dateTrash = dateTrash;
        clonedDocument.iOpt = iOpt;
        clonedDocument.cOpt = cOpt;
        clonedDocument.status = status;

        return clonedDocument;
    }

    /**
     * Compares by documentID only, so two unsaved documents from the no-argument constructor both
     * have ID 0 and are equal; hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PSDocument)) return false;

        PSDocument document = (PSDocument) o;

        return documentID == document.documentID;
    }

    @Override
    public int hashCode() {
        return documentID;
    }

    //region Parcelable Implementation
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in a fixed order that the Parcel constructor reads back one for one, so any
     * change here needs the same change there. Null dates and enums are written as -1.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.documentID);
        dest.writeString(this.documentTitle);
        dest.writeLong(this.dateCreate != null ? this.dateCreate.getTime() : -1);
        dest.writeLong(this.dateModify != null ? this.dateModify.getTime() : -1);
        dest.writeString(this.searchKeyword);
        dest.writeInt(this.paperSizeID);
        dest.writeInt(this.documentGroupID);
        dest.writeInt(this.pageContentMode == null ? -1 : this.pageContentMode.ordinal());
        dest.writeInt(this.pageOrientation == null ? -1 : this.pageOrientation.ordinal());
        dest.writeInt(this.pageMarginTop);
        dest.writeInt(this.pageMarginLeft);
        dest.writeInt(this.pageMarginBottom);
        dest.writeInt(this.pageMarginRight);
        dest.writeByte(this.isDirectory ? (byte) 1 : (byte) 0);
        dest.writeInt(this.directoryId);
        dest.writeLong(this.dateTrash != null ? this.dateTrash.getTime() : -1);
        dest.writeInt(this.iOpt);
        dest.writeString(this.cOpt);
        dest.writeInt(this.status != null ? this.status.ordinal() : -1);
    }

    /**
     * Reverses writeToParcel, turning each -1 into null, so a date exactly one millisecond before
     * the epoch also comes back as null. Unlike the Cursor constructor, an out-of-range ordinal
     * here throws instead of falling back.
     */
    protected PSDocument(Parcel in) {
        this.documentID = in.readInt();
        this.documentTitle = in.readString();
        long tmpDateCreate = in.readLong();
        this.dateCreate = tmpDateCreate == -1 ? null : new Date(tmpDateCreate);
        long tmpDateModify = in.readLong();
        this.dateModify = tmpDateModify == -1 ? null : new Date(tmpDateModify);
        this.searchKeyword = in.readString();
        this.paperSizeID = in.readInt();
        this.documentGroupID = in.readInt();
        int tmpPageContentMode = in.readInt();
        this.pageContentMode = tmpPageContentMode == -1 ? null : PSGlobal.PSDocumentPageContentMode.values()[tmpPageContentMode];
        int tmpPageOrientation = in.readInt();
        this.pageOrientation = tmpPageOrientation == -1 ? null : PSGlobal.PSDocumentPageOrientation.values()[tmpPageOrientation];
        this.pageMarginTop = in.readInt();
        this.pageMarginLeft = in.readInt();
        this.pageMarginBottom = in.readInt();
        this.pageMarginRight = in.readInt();
        this.isDirectory = in.readByte() != 0;
        this.directoryId = in.readInt();
        long tmpDateTrash = in.readLong();
        this.dateTrash = tmpDateTrash == -1 ? null : new Date(tmpDateTrash);
        this.iOpt = in.readInt();
        this.cOpt = in.readString();
        int tmpStatus = in.readInt();
        this.status = tmpStatus == -1 ? null : PSGlobal.PSItemStatus.values()[tmpStatus];
    }

    /**
     * Lets Android rebuild a PSDocument from a parcel and allocate typed arrays when parcelled
     * lists are read.
     */
    public static final Creator<PSDocument> CREATOR = new Creator<PSDocument>() {
        @Override
        public PSDocument createFromParcel(Parcel in) {
            return new PSDocument(in);
        }

        @Override
        public PSDocument[] newArray(int size) {
            return new PSDocument[size];
        }
    };
    //endregion
}
