/*
 * Maps a paper size group row, an id and a name, between a Cursor and ContentValues; PSPaperSize
 * rows point to it through paperSizeGroupID.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

public class PSPaperSizeGroup {
    public final static String TABLE_NAME = "paper_size_group";

    // column field count
    public static int columnCount = 2;

    public int paperSizeGroupID;

    public String paperSizeGroupName;


    public PSPaperSizeGroup() {
        // empty constructor
    }

    public PSPaperSizeGroup(Cursor cursor) {
        this(cursor,0);
    }

    /**
     * Reads the id and then the name by position from startColumnIndex, matching the columnCount
     * of 2.
     */
    public PSPaperSizeGroup(Cursor cursor, int startColumnIndex) {
        int index = startColumnIndex;
        paperSizeGroupID = cursor.getInt(index++);
        paperSizeGroupName = cursor.getString(index);
    }


    public ContentValues getContentValue() {

        ContentValues contentValues = new ContentValues();
        contentValues.put("i_paper_size_group_id", paperSizeGroupID);
        contentValues.put("c_paper_size_group_name", paperSizeGroupName);
        return contentValues;
    }

    /**
     * Two groups are equal exactly when their ids match, and hashCode returns that id to stay
     * consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PSPaperSizeGroup)) return false;

        return paperSizeGroupID == ((PSPaperSizeGroup) o).paperSizeGroupID;
    }

    @Override
    public int hashCode() {
        return paperSizeGroupID;
    }

}
