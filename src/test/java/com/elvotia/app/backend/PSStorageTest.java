/*
 * Saves a folder, a document inside it and that document's one page through the persistence
 * service, then reads them back through the database service. It checks the folder flag, the
 * document's title and parent id, and that the page's original and thumbnail image files exist. It
 * also checks that two paper size rows are present in the database from the start.
 */
package com.elvotia.app.backend;

import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PSStorageTest extends AppTestBase {

    @Test
    public void savesAndReadsBackFolderDocumentAndPage() throws Exception {
        PSDocument folder = PSPersistenceService.sharedInstance().persistNewFolder("Invoices", null);
        PSDocument document = newDocument("Receipt", folder, 1);

        DBService db = PSStorage.defaultStorage().dbService();
        assertTrue(db.selectPSDocument(folder.documentID).isDirectory);
        PSDocument readDocument = db.selectPSDocument(document.documentID);
        assertEquals("Receipt", readDocument.documentTitle);
        // The document's directoryId must point at the folder it was created in.
        assertEquals(folder.documentID, readDocument.directoryId);
        List<PSPage> pages = pagesOf(document.documentID);
        assertEquals(1, pages.size());
        assertTrue(pages.get(0).absoluteOriginalImagePath().isFile());
        assertTrue(pages.get(0).absoluteThumbnailImagePath().isFile());
        // the shipped database holds the locale default paper sizes
        assertNotNull(db.selectPSPaperSizeByID(5));
        assertNotNull(db.selectPSPaperSizeByID(35));
    }
}
