package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;
import com.mydocsscanner.document.scanner.R;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the output jobs start from: a document whose pages went through processing, shown in the
 * document screen, and the PDF the preview shows.
 */
public abstract class OutputTestBase extends AppTestBase {

    /** A document whose pages have result images, as processing leaves them (photo-like noise, so JPEG quality shows in the sizes). */
    protected static PSDocument scannedDocument(String title, int pageCount) throws Exception {
        PSDocument document = newDocument(title, null, pageCount);
        Random random = new Random(7);
        for (PSPage page : PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal)) {
            int[] pixels = new int[300 * 400];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
            }
            Bitmap photo = Bitmap.createBitmap(pixels, 300, 400, Bitmap.Config.ARGB_8888);
            PSPersistenceService.sharedInstance().persistFinalImage(photo, page);
        }
        return document;
    }

    /** The document screen as the library opens it for an existing document, its pages listed. */
    protected DocumentActivity openDocument(PSDocument document) throws InterruptedException {
        DocumentActivity activity = openDocument(document, false);
        RecyclerView pages = activity.findViewById(R.id.my_recycler_view);
        waitUntil(() -> pages.getAdapter() != null && pages.getAdapter().getItemCount() > 0);
        return activity;
    }

    /** The toolbar's menu item, as the user taps it. */
    protected static boolean tapMenu(DocumentActivity activity, int id) {
        idle(0);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(id);
        return activity.onOptionsItemSelected(item);
    }

    /** The item of the given popup menu (the one the "more" button shows), as the user taps it there. */
    protected static MenuItem popupItem(Activity activity, int menuRes, int id) {
        PopupMenu popup = new PopupMenu(activity, activity.getWindow().getDecorView());
        popup.inflate(menuRes);
        return popup.getMenu().findItem(id);
    }

    /** Select mode, select all, then the convert button: the preview of all pages, once its PDF is shown. */
    protected PdfPreviewActivity openPreview(DocumentActivity document) throws InterruptedException {
        tapMenu(document, R.id.nav_select);
        tapMenu(document, R.id.action_select_all);
        document.findViewById(R.id.btn_convert_document).performClick();
        PdfPreviewActivity preview = startedActivity(document, PdfPreviewActivity.class);
        waitUntil(() -> shownPdf(preview) != null);
        return preview;
    }

    /** The activity the given one asked for last, created and shown as Android would. */
    protected static <T extends Activity> T launched(Activity from, Class<T> expected) throws InterruptedException {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent request = shadowOf(from).peekNextStartedActivity();
        assertEquals(expected.getName(), request.getComponent().getClassName());
        return Robolectric.buildActivity(expected, request).setup().get();
    }

    /** Hands the finished activity's result to the one that started it, as Android would. */
    protected static void deliverResult(Activity from, Activity finished) {
        assertTrue(finished.isFinishing());
        shadowOf(from).receiveResult(shadowOf(from).getNextStartedActivity(),
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** The PDF file whose name the preview shows, in the share folder; null while none is shown or one is being written (progress showing). */
    protected static File shownPdf(PdfPreviewActivity preview) {
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) return null;
        String name = ((TextView) preview.findViewById(R.id.txtPdfTitle)).getText().toString();
        File root = FileUtil.pathForRootShareFolder();
        if (!name.endsWith(".pdf") || !root.exists()) return null;
        for (File f : FileUtils.listFiles(root, null, true)) {
            if (f.getName().equals(name)) return f;
        }
        return null;
    }

    /** Page count and each page's size in points, read back with PDFBox. */
    protected static String pdfPages(File pdf) throws Exception {
        try (PDDocument document = Loader.loadPDF(pdf)) {
            StringBuilder pages = new StringBuilder(document.getNumberOfPages() + " pages");
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                PDRectangle box = document.getPage(i).getMediaBox();
                pages.append(", ").append(Math.round(box.getWidth())).append("x").append(Math.round(box.getHeight()));
            }
            return pages.toString();
        }
    }
}
