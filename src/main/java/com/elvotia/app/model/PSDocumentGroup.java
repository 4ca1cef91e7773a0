/*
 * Models a named group of documents as a five-column database row, read positionally from a Cursor
 * and written back as ContentValues, with identity by group ID.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;

public class PSDocumentGroup {

    public static final String TABLE_NAME = "document_group";
    public static int columnCount = 5;

    public int documentGroupID;
    public String documentGroupName;
    public Date dateCreate;
    public Date dateModify;
    public int order;

    public PSDocumentGroup() {
    }

    public PSDocumentGroup(Cursor cursor) {
        this(cursor, 0);
    }

    /**
     * Reads the ID, name, creation date, modification date and order from index onward; the
     * projection must list the five columns in that order.
     */
    public PSDocumentGroup(Cursor cursor, int index) {
        int startIndex = index;
        documentGroupID = cursor.getInt(startIndex++);
        documentGroupName = cursor.getString(startIndex++);
        dateCreate = new Date(cursor.getLong(startIndex++));
        dateModify = new Date(cursor.getLong(startIndex++));
        order = cursor.getInt(startIndex++);
    }

    /**
     * Both dates must be set first, since the no-argument constructor leaves them null and getTime
     * would throw.
     */
    public ContentValues getContentValue() {
        ContentValues values = new ContentValues();
        values.put("i_document_group_id", documentGroupID);
        values.put("c_document_group_name", documentGroupName);
        values.put("i_date_create", dateCreate.getTime());
        values.put("i_date_modify", dateModify.getTime());
        values.put("i_order", order);
        return values;
    }

    /**
     * Groups are equal when their IDs match, whatever their names or order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PSDocumentGroup)) return false;

        PSDocumentGroup that = (PSDocumentGroup) o;

        return documentGroupID == that.documentGroupID;
    }

    @Override
    public int hashCode() {
        return documentGroupID;
    }
}
