/*
 * Tests the storage upgrade that runs when the main screen first loads. olderLibrary() rewrites a
 * new document and its pages to small ids directly in SQL. With no version file present, the patch
 * task must re-key them to ids of at least 1000000000, keep their storage paths and thumbnails,
 * write the version file, and leave no backup database behind. When the version file already
 * records version 1, the same data must be left as it is.
 */
package com.elvotia.app.patch;

import android.database.sqlite.SQLiteDatabase;

import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class PatchStorageTest extends AppTestBase {

    @Test
    public void firstLoadBringsALibraryFromBeforeVersioningToTheCurrentVersion() throws Exception {
        List<PSPage> before = olderLibrary();

        Robolectric.buildActivity(MainActivity.class).setup();
        // Both conditions are needed: every patch reports done and the task is no longer running.
        waitUntil(() -> PatchTask.sharedInstance().allDone() && !PatchTask.sharedInstance().isRunning());

        DBService db = PSStorage.defaultStorage().dbService();
        PSDocument document = db.selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus.kStatusNormal,
                PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC, null).get(0).document;
        // Only one document exists, so the newest-first query's first entry is the re-keyed
        // document.
        assertTrue(document.documentID >= 1000000000);
        List<PSPage> after = db.selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        assertEquals(2, after.size());
        for (int i = 0; i < 2; i++) {
            assertTrue(after.get(i).pageID >= 1000000000);
            // Pages are compared by list position, so this relies on both reads returning pages in
            // the same order.
            assertEquals(before.get(i).storagePath, after.get(i).storagePath);
            assertTrue(after.get(i).absoluteThumbnailImagePath().isFile());
        }
        assertEquals("{\"versionCode\":1}", FileUtils.readFileToString(versionFile(), StandardCharsets.UTF_8));
        // No leftover database backup may remain in the storage folder after the upgrade.
        assertFalse(new File(FileUtil.defaultAppStoragePath(), "pdfclarity.db.bak").exists());
    }

    @Test
    public void aLibraryAlreadyCurrentIsLeftAsItIs() throws Exception {
        File version = versionFile();
        version.getParentFile().mkdirs();
        // Writing the version file first marks the library as current, which should stop the patch
        // task from touching it.
        FileUtils.writeStringToFile(version, "{\"versionCode\":1}", StandardCharsets.UTF_8);
        olderLibrary();

        Robolectric.buildActivity(MainActivity.class).setup();
        // With no change expected there is no condition to wait for, so a fixed wait comes before
        // the old ids 7 and 11 are checked.
        idle(1000);

        assertNotNull(PSStorage.defaultStorage().dbService().selectPSDocument(7));
        assertNotNull(PSStorage.defaultStorage().dbService().selectPageByID(11));
    }

    /** A document (id 7) with two pages (ids 11 and 12), keyed as before versioning. */
    private static List<PSPage> olderLibrary() throws Exception {
        PSDocument document = newDocument("Lease", null, 2);
        DBService db = PSStorage.defaultStorage().dbService();
        List<PSPage> pages = db.selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        // The document id and its pages' foreign keys are changed together to 7, so the pages
        // still belong to the document. Page ids become 11 and 12 in list order.
        SQLiteDatabase sql = db.getDbHelper().getWritableDatabase();
        sql.execSQL("update document set i_document_id = 7 where i_document_id = ?", new Object[]{document.documentID});
        sql.execSQL("update page set i_document_id = 7 where i_document_id = ?", new Object[]{document.documentID});
        for (int i = 0; i < pages.size(); i++) {
            sql.execSQL("update page set i_page_id = ? where i_page_id = ?", new Object[]{11 + i, pages.get(i).pageID});
        }
        // The returned pages still hold the ids they were created with. Only their storagePath
        // values are compared after the upgrade.
        return pages;
    }

    private static File versionFile() {
        return new File(FileUtil.defaultAppStoragePath(), ".version");
    }
}
