/*
 * Checks the auto-process controller end to end. A local broadcast listener collects each finished
 * page, two sample sheet pages are queued one after the other, and the second is processed with
 * enhancement switched off in settings. Each saved result is then read back from the database and
 * disk to confirm the sheet was cut to its proportions and the thumbnail was written. The paper
 * colour sampled from each result shows whether enhancement brightened it.
 */
package com.elvotia.app.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.SheetPicture;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AutoProcessDocumentControllerTest extends AppTestBase {

    @Test
    public void addedPageIsStraightenedEnhancedAsSetSavedAndBroadcast() throws Exception {
        final List<PSPage> broadcast = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The finished page arrives as a Parcelable under "page" inside the intent's
                // "bundle" extra.
                broadcast.add(intent.getBundleExtra("bundle").getParcelable("page"));
            }
        }, new IntentFilter(AutoProcessDocumentController.AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED));
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument("Auto", null);
        PSPage enhanced = SheetPicture.newPage(document);
        PSPage plain = SheetPicture.newPage(document);

        AutoProcessDocumentController.sharedInstance().addPageToProcess(enhanced);
        // The setting is changed only after the first broadcast, so the first page is certain to
        // have been processed with enhancement on.
        waitUntil(() -> broadcast.size() == 1);
        PSSettings.sharedInstance().enhanceInAutoProcessDocument = false;
        AutoProcessDocumentController.sharedInstance().addPageToProcess(plain);
        waitUntil(() -> broadcast.size() == 2);

        assertEquals(enhanced.pageID, broadcast.get(0).pageID);
        assertEquals(plain.pageID, broadcast.get(1).pageID);
        int enhancedPaper = paperOfSavedSheet(enhanced);
        int plainPaper = paperOfSavedSheet(plain);
        // The enhanced paper's green channel must be above 245, while the plain paper's must stay
        // within 8 of 235.
        assertTrue(Color.green(enhancedPaper) > 245);
        assertEquals(235, Color.green(plainPaper), 8);
    }

    /** Checks that the page is saved processed with the sheet seen straight, and gives its paper's colour. */
    private static int paperOfSavedSheet(PSPage page) {
        PSPage saved = null;
        // Picks the page with the same id out of the document's normal pages. If none matches,
        // saved stays null and the next line throws.
        for (PSPage p : PSStorage.defaultStorage().dbService().selectAllPageInDocument(page.documentID, PSGlobal.PSItemStatus.kStatusNormal)) {
            if (p.pageID == page.pageID) {
                saved = p;
            }
        }
        assertTrue(saved.isProcessCompleted);
        Bitmap result = BitmapFactory.decodeFile(saved.absoluteResultImagePath().getPath());
        // The saved image's width-to-height ratio must match the sheet's within 0.04.
        assertEquals(SheetPicture.SHEET_WIDTH / SheetPicture.SHEET_HEIGHT, (float) result.getWidth() / result.getHeight(), 0.04);
        assertTrue(saved.absoluteThumbnailImagePath().exists());
        // The sample is taken at the horizontal centre, 85% of the way down. For example, a
        // 600x800 result is sampled at (300, 680).
        return result.getPixel(result.getWidth() / 2, result.getHeight() * 85 / 100);
    }
}
