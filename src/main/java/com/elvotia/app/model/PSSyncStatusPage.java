/*
 * Holds one row of sync_stats_page: a page id with local and remote etags for both the page model
 * and its image. Cursor constructors read columns by position, and getContentValue writes them
 * back by column name.
 */
package com.elvotia.app.model;

import android.content.ContentValues;
import android.database.Cursor;

public class PSSyncStatusPage {

    public static final String TABLE_NAME = "sync_stats_page";
    /**
     * Equals the five columns the cursor constructor reads.
     */
    public static int columnCount = 5;

    public int pageId;
    public String etagModelLocal;
    public String etagModelRemote;
    public String etagImageLocal;
    public String etagImageRemote;

    public PSSyncStatusPage() {
        super();
    }
	public PSSyncStatusPage(int pPageId, String pEtagModelLocal, String pEtagModelRemote,
                            String pEtagImageLocal, String pEtagImageRemote) {
		super();
		
		pageId = pPageId;
		etagModelLocal = pEtagModelLocal;
		etagModelRemote = pEtagModelRemote;
        etagImageLocal = pEtagImageLocal;
        etagImageRemote = pEtagImageRemote;
	}

    public PSSyncStatusPage(Cursor cr) {
        this(cr, 0);

    }

    /**
     * Reads the id, then model local, model remote, image local and image remote, starting at
     * startingColPos. The query's column order must follow this sequence.
     */
    public PSSyncStatusPage(Cursor cr, int startingColPos) {
        int colPos = startingColPos;

        pageId = cr.getInt(colPos); colPos ++;
        etagModelLocal = cr.getString(colPos); colPos ++;
        etagModelRemote = cr.getString(colPos); colPos ++;
        etagImageLocal = cr.getString(colPos); colPos ++;
        etagImageRemote = cr.getString(colPos); colPos ++;
    }

    public ContentValues getContentValue() {
        ContentValues val = new ContentValues();

        // Etag values go in as given, so a null etag is stored as a NULL column.
        val.put("i_page_id", pageId);
        val.put("etag_model_local", etagModelLocal);
        val.put("etag_model_remote", etagModelRemote);
        val.put("etag_image_local", etagImageLocal);
        val.put("etag_image_remote", etagImageRemote);

        return val;
    }
}
