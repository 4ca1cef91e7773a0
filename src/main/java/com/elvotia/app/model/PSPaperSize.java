/*
 * Maps one paper size row between a Cursor and ContentValues, with width and height held as whole
 * points and the owning group referenced by paperSizeGroupID.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

public class PSPaperSize {
    public final static String TABLE_NAME = "paper_size";

    // column field count
    public static int columnCount = 8;

    public int paperSizeID;

    public String paperSizeName;

    public int widthInPoint;

    public int heightInPoint;

    public boolean isBuiltin;

    public boolean isShowInSelectList;

    /**
     * Refers to a PSPaperSizeGroup row through its paperSizeGroupID.
     */
    public int paperSizeGroupID;

    public String unitDisplay;


    public PSPaperSize() {
        // empty constructor
    }

    public PSPaperSize(Cursor cursor) {
        this(cursor,0);
    }

    /**
     * Reads columns by position from startColumnIndex, so the query must select id, name, width,
     * height, the two flags, the group id and the unit in this order. The flags decode any
     * non-zero integer as true.
     */
    public PSPaperSize(Cursor cursor, int startColumnIndex) {
        int index = startColumnIndex;
        paperSizeID = cursor.getInt(index++);
        paperSizeName = cursor.getString(index++);
        widthInPoint = cursor.getInt(index++);
        heightInPoint = cursor.getInt(index++);
        isBuiltin = cursor.getInt(index++) != 0;
        isShowInSelectList = cursor.getInt(index++) != 0;
        paperSizeGroupID = cursor.getInt(index++);
        unitDisplay = cursor.getString(index);
    }

    public ContentValues getContentValue() {

        ContentValues contentValues = new ContentValues();
        contentValues.put("i_paper_size_id", paperSizeID);
        contentValues.put("c_paper_size_name", paperSizeName);
        contentValues.put("i_width_in_point", widthInPoint);
        contentValues.put("i_height_in_point", heightInPoint);
        contentValues.put("b_is_builtin", isBuiltin);
        contentValues.put("b_is_show_in_select_list", isShowInSelectList);
        contentValues.put("i_paper_size_group_id", paperSizeGroupID);
        contentValues.put("c_unit_display", unitDisplay);
        return contentValues;
    }

    /**
     * Identity is paperSizeID alone, and hashCode returns the id to agree with equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PSPaperSize)) return false;

        return paperSizeID == ((PSPaperSize) o).paperSizeID;
    }

    @Override
    public int hashCode() {
        return paperSizeID;
    }

}
