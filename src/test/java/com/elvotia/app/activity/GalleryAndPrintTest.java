/*
 * Tests two outputs offered by the document screen's "more" popup. Saving to the gallery is
 * confirmed in a dialog; the test then waits for the media scanner shadow to record one path per
 * page and checks each file's folder and pixel size. For printing, RecordingPrintManager replaces
 * PrintManager.print and keeps the job name and adapter. The test then plays the print framework's
 * part, calling onLayout and then onWrite into a cache file, and reads the written PDF's page
 * sizes through pdfPages.
 */
package com.elvotia.app.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GalleryAndPrintTest extends OutputTestBase {

    @Test
    public void saveToGalleryWritesJpegsToPicturesForTheMediaScanner() throws Exception {
        DocumentActivity document = openDocument(scannedDocument("Whiteboard", 2));

        document.findViewById(R.id.btn_more_document).performClick();
        // The popup's item is passed to onOptionsItemSelected directly instead of being tapped in
        // the popup window.
        document.onOptionsItemSelected(popupItem(document, R.menu.menu_document_popup_more1, R.id.nav_save_gallery1));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // Two pages give two scanned paths; the wait covers the background save.
        waitUntil(() -> ShadowMediaScannerConnection.getSavedPaths().size() == 2);
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AppFleetScanner");
        for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
            assertEquals(gallery, new File(path).getParentFile());
            Bitmap page = BitmapFactory.decodeFile(path);
            // Each saved JPEG keeps the page result's 300x400 size.
            assertEquals(300, page.getWidth());
            assertEquals(400, page.getHeight());
        }
    }

    @Test
    @Config(shadows = RecordingPrintManager.class)
    public void printHandsTheDocumentsPdfToThePrintFramework() throws Exception {
        // The shadow's fields are static and outlive a test, so they are cleared first; otherwise
        // the wait could pass on an older job.
        RecordingPrintManager.adapter = null;
        DocumentActivity document = openDocument(scannedDocument("Contract", 2));

        document.findViewById(R.id.btn_more_document).performClick();
        document.onOptionsItemSelected(popupItem(document, R.menu.menu_document_popup_more1, R.id.nav_print1));
        waitUntil(() -> RecordingPrintManager.adapter != null);
        assertTrue(RecordingPrintManager.jobName, RecordingPrintManager.jobName.startsWith(document.getString(R.string.app_name)));

        // The print framework lays the document out, then has it written to the spooler's file.
        PrintDocumentAdapter adapter = RecordingPrintManager.adapter;
        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        // A null oldAttributes makes this the first layout pass; Letter media fixes the page size
        // checked below.
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.NA_LETTER).build(),
                new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        laidOut[0] = info;
                    }
                }, new Bundle());
        // The layout info names the print by the document title, not by the job name.
        assertEquals("Contract", laidOut[0].getName());
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT, laidOut[0].getContentType());

        File spooled = new File(app.getCacheDir(), "spooled.pdf");
        PageRange[][] written = new PageRange[1][];
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(spooled,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            // Asks for all pages; the adapter must report the same range back through
            // onWriteFinished.
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            written[0] = pages;
                        }
                    });
        }
        assertArrayEquals(new PageRange[]{PageRange.ALL_PAGES}, written[0]);
        // Letter is 8.5 x 11 inches at 72 points per inch, which gives 612x792; each of the two
        // pages takes the media size, not the 300x400 image size.
        assertEquals("2 pages, 612x792, 612x792", pdfPages(spooled));
    }

    /** The system's print service: keeps the job handed to it. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        static String jobName;
        static PrintDocumentAdapter adapter;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            // Keeps only the last call's values; returning null is enough because no test reads
            // the PrintJob.
            jobName = printJobName;
            adapter = documentAdapter;
            return null;
        }
    }
}
