package com.elvotia.app.backend;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PSStorageTest extends AppTestBase {

    @Test
    public void savesAndReadsBackFolderDocumentAndPage() throws Exception {
        PSPersistenceService service = PSPersistenceService.sharedInstance();
        PSDocument folder = service.persistNewFolder("Invoices", null);
        PSDocument document = service.persistNewDocument("Receipt", folder);
        PSPage page = service.prepareToPersistPage(document);
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(page.absoluteOriginalImagePath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        service.confirmedToPersistPage(page);

        DBService db = PSStorage.defaultStorage().dbService();
        assertTrue(db.selectPSDocument(folder.documentID).isDirectory);
        PSDocument readDocument = db.selectPSDocument(document.documentID);
        assertEquals("Receipt", readDocument.documentTitle);
        assertEquals(folder.documentID, readDocument.directoryId);
        List<PSPage> pages = db.selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        assertEquals(1, pages.size());
        assertEquals(page.storagePath, pages.get(0).storagePath);
        assertTrue(new File(new File(FileUtil.pathForDocumentFolder(), page.storagePath), "thumbnail.jpg").isFile());
        // the shipped database holds the locale default paper sizes
        assertNotNull(db.selectPSPaperSizeByID(5));
        assertNotNull(db.selectPSPaperSizeByID(35));
    }
}
