/*
 * Drives the PDF preview screen through two flows. In the first, picking a file size in the size
 * list makes the preview build a new, smaller PDF. In the second, a hand-off launch from a partner
 * app makes the document's upload button post the PDF to a local upload server, and the preview
 * then closes itself. The second test points the app at that server through the upload.baseUrl
 * system property. It also loads Retrofit as on a device before anything else can, and stops the
 * server and clears the property in a finally block.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.net.InetSocketAddress;

import uploadserver.UploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PdfPreviewActivityTest extends OutputTestBase {

    @Test
    public void convertShowsTheDocumentAsPdfAndATappedSizeRewritesIt() throws Exception {
        // A two-page scan is opened on its document screen and then in the preview. The PDF shown
        // takes the document's title as file name and has two pages of 612x792 points, the US
        // Letter size.
        PdfPreviewActivity preview = openPreview(openDocument(scannedDocument("Invoice", 2)));
        File actual = shownPdf(preview);
        assertEquals("Invoice.pdf", actual.getName());
        assertEquals("2 pages, 612x792, 612x792", pdfPages(actual));
        // The length is kept for later: the file made for the smallest size must come in under
        // half of it.
        long actualLength = actual.length();

        // The size list is scrolled and idled so that row 3 is laid out. Without that,
        // findViewHolderForAdapterPosition can return null for a row off screen.
        RecyclerView sizes = preview.findViewById(R.id.recycler_pdf_size);
        sizes.scrollToPosition(3);
        idle(0);
        sizes.findViewHolderForAdapterPosition(3).itemView.performClick();
        // The new PDF is made asynchronously, and shownPdf may be null meanwhile. File.equals
        // compares paths, so this waits for the preview to show a file at another path.
        waitUntil(() -> shownPdf(preview) != null && !shownPdf(preview).equals(actual));

        File smallest = shownPdf(preview);
        assertEquals("2 pages, 612x792, 612x792", pdfPages(smallest));
        // Page count and page size stay the same, but the bytes must at least halve. The message
        // shows both lengths when the check fails.
        assertTrue(smallest.length() + " vs " + actualLength, smallest.length() < actualLength / 2);
        // The tapped size also becomes the default share size in the shared settings.
        assertEquals(PSGlobal.PSShareFileSize.kPSShareFileSizeSmallest, PSSettings.sharedInstance().defaultShareFileSize);
    }

    @Test
    public void inHandOffModeTheUploadBarPostsThePdfToThePartnerApiAndCloses() throws Exception {
        // Port 0 lets the system choose a free port, and baseUrl reports the one bound. The server
        // is given a folder under the app's cache directory.
        UploadServer server = new UploadServer(new InetSocketAddress("127.0.0.1", 0), new File(app.getCacheDir(), "uploads"));
        // Points uploads at the local server. The property is cleared again in the finally block.
        System.setProperty("upload.baseUrl", server.baseUrl());
        // This must come before anything touches Retrofit, since Retrofit decides its platform
        // once, when its class loads.
        retrofitCallsBackOnTheMainThread();
        try {
            // Every hand-off extra key is this package prefix followed by a field name.
            String extra = "com.mydocsscanner.document.scanner.";
            Intent handOff = new Intent(app, SplashScreenActivity.class)
                    .putExtra(extra + "from", "com.smallarc.fleetspin").putExtra(extra + "app_name", "FleetSpin")
                    .putExtra(extra + "token", "t0k3n").putExtra(extra + "company", "Acme Haulage")
                    .putExtra(extra + "driver_name", "Dana Driver").putExtra(extra + "trip_id", "TRIP-42")
                    .putExtra(extra + "path", "/trips/42");
            // Only create() is run. Creating the splash screen with these extras is what starts
            // hand-off mode for the rest of the test.
            Robolectric.buildActivity(SplashScreenActivity.class, handOff).create();
            // The title begins with the trip id given in the hand-off. The uploaded file keeps the
            // full title plus .pdf.
            DocumentActivity document = openDocument(scannedDocument("TRIP-42_1700000000000", 2));

            View upload = document.findViewById(R.id.toolbar_upload);
            // In hand-off mode the toolbar shows an upload button.
            assertEquals(View.VISIBLE, upload.getVisibility());
            upload.performClick();
            PdfPreviewActivity preview = startedActivity(document, PdfPreviewActivity.class);
            // The preview builds the PDF, uploads it and finishes itself, so waiting on
            // isFinishing covers the whole asynchronous upload.
            waitUntil(preview::isFinishing);

            // Once the upload is done, the shared hand-off data is null.
            assertNull(Share.dataPSObject);
            // There is exactly one upload. It carries the token on its own and each other hand-off
            // extra as a named field, along with the two-page PDF.
            assertEquals(1, server.uploads().size());
            UploadServer.Upload received = server.uploads().get(0);
            assertEquals("t0k3n", received.token);
            assertEquals("Acme Haulage", received.fields.get("company"));
            assertEquals("Dana Driver", received.fields.get("driver_name"));
            assertEquals("TRIP-42", received.fields.get("trip_id"));
            assertEquals("/trips/42", received.fields.get("path"));
            assertEquals("TRIP-42_1700000000000.pdf", received.file.getName());
            assertEquals("2 pages, 612x792, 612x792", pdfPages(received.file));
        } finally {
            // Doing this in finally keeps a failed assertion from leaving the server running or
            // the address set for later tests.
            server.stop();
            System.clearProperty("upload.baseUrl");
        }
    }

    /**
     * On a device Retrofit calls back on the main thread. It tells a device by the VM's name, once,
     * when it first loads: so it loads here with the name a device has.
     */
    private void retrofitCallsBackOnTheMainThread() throws Exception {
        // The real VM name is kept so it can be put back afterwards.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Class.forName with initialize=true runs Retrofit's static setup now, while the name
            // reads as a device. If the class was already initialised, this call changes nothing.
            Class.forName("retrofit2.Platform", true, getClass().getClassLoader());
        } finally {
            // Restored in finally, even when loading the class throws.
            System.setProperty("java.vm.name", vm);
        }
    }
}
