/*
 * Checks that OCRTask groups recognised lines into paragraphs by their vertical spacing. Three
 * lines are drawn onto a page's result image, and the task runs with a listener that flags
 * success. The text saved on the page object and in the database is then compared.
 */
package com.elvotia.app.task.ocr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;

public class OCRTaskTest extends AppTestBase {

    @Test
    public void linesFarApartBecomeParagraphs() throws Exception {
        PSDocument document = newDocument("Letter", null, 1);
        PSPage page = PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(0);
        Bitmap image = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(40);
        Canvas canvas = new Canvas(image);
        canvas.drawText("DEAR SIR", 40, 100, paint);
        canvas.drawText("THANK YOU", 40, 150, paint);
        // Baselines at 100, 150 and 450. The 50 pixels between the first two keep them in one
        // paragraph, and the 300 before the third start a new one.
        canvas.drawText("REGARDS", 40, 450, paint);
        PSPersistenceService.sharedInstance().persistFinalImage(image, page);

        AtomicBoolean done = new AtomicBoolean();
        new OCRTask(List.of(page), new OCRTask.OCRTaskListenner() {
            @Override
            public void onFailed(PSException e) {
                // A failure ends the test with the task's exception.
                throw new AssertionError(e);
            }

            @Override
            public void onSucceed() {
                done.set(true);
            }
        }).go();
        waitUntil(done::get);

        // Every line ends with a newline, and the wide gap adds one empty line before REGARDS.
        assertEquals("DEAR SIR\nTHANK YOU\n\nREGARDS\n", page.ocr);
        // The text must also be stored in the database, not only on the page object.
        assertEquals(page.ocr, PSStorage.defaultStorage().dbService().selectPageByID(page.pageID).ocr);
    }
}
