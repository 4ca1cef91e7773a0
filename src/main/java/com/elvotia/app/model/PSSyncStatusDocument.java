/*
 * Holds one row of sync_stats_document: a document id with a local and a remote model etag. Rows
 * are read by column position from a cursor and written back as named ContentValues.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

public class PSSyncStatusDocument {

    public static final String TABLE_NAME = "sync_stats_document";
    /**
     * Equals the three columns the cursor constructor reads.
     */
    public static int columnCount = 3;

    public int documentId;
    public String etagModelLocal;
    public String etagModelRemote;

    public PSSyncStatusDocument() {
        super();
    }
	public PSSyncStatusDocument(int pDocumentId, String pEtagModelLocal, String pEtagModelRemote) {
		super();
		
		documentId = pDocumentId;
		etagModelLocal = pEtagModelLocal;
		etagModelRemote = pEtagModelRemote;
	}

    public PSSyncStatusDocument(Cursor cr) {
        this(cr, 0);

    }

    /**
     * Reads id, local etag and remote etag in that order from startingColPos, so the query must
     * list the columns that way.
     */
    public PSSyncStatusDocument(Cursor cr, int startingColPos) {
        int colPos = startingColPos;

        documentId = cr.getInt(colPos); colPos ++;
        etagModelLocal = cr.getString(colPos); colPos ++;
        etagModelRemote = cr.getString(colPos); colPos ++;
    }

    public ContentValues getContentValue() {
        ContentValues val = new ContentValues();

        val.put("i_document_id", documentId);
        val.put("etag_model_local", etagModelLocal);
        val.put("etag_model_remote", etagModelRemote);

        return val;
    }
}
