package com.elvotia.app.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.imagepicker.ui.PickerActivity;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.mydocsscanner.document.scanner.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImportTest extends AppTestBase {

    /** The device's picture library: one MediaStore row per file in {@link #pictures}. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric builds the provider instance itself from the class, so the
         * test can only reach it through class state. The gallery test clears the list before
         * filling it, so only that test's files are listed.
         */
        static final List<File> pictures = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        /**
         * Projection, selection and sort order are ignored. The cursor always has the single DATA
         * column, with one row per listed file in list order. That puts receipt.jpg at grid
         * position 0 and invoice.jpg at position 1 in the gallery test.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (File picture : pictures)
                cursor.addRow(new Object[]{picture.getAbsolutePath()});
            return cursor;
        }
        /**
         * Every URI reports JPEG, whatever it names.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Insert, delete and update change nothing, because the tests only read from the library.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A file manager's documents, as the system picker hands them out: content://files/<name>. */
    public static class FilesProvider extends ContentProvider {
        static File dir;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            File file = new File(dir, uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{file.getName(), file.length()});
            return cursor;
        }
        /**
         * The MIME type is chosen by suffix alone. Statement.pdf reports application/pdf and
         * scan.jpg reports image/jpeg; any other name also reports JPEG.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".pdf") ? "application/pdf" : "image/jpeg"; }
        /**
         * Opens read-only. A missing file makes ParcelFileDescriptor.open throw
         * FileNotFoundException to the caller.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void galleryPicturesChosenInThePickerBecomePagesAfterTheBatchDialog() throws Exception {
        // The public Pictures directory holds the files, so the paths the provider reports are the
        // exact Files the pages are later expected to keep as originals.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        MediaProvider.pictures.clear();
        MediaProvider.pictures.add(jpeg(new File(pictures, "receipt.jpg")));
        MediaProvider.pictures.add(jpeg(new File(pictures, "invoice.jpg")));
        // Registering under MediaStore's authority routes the app's MediaStore queries to
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.btn_gallery).performClick();
        // The gallery button opens the document screen first, and that screen then asks for the
        // picker.
        DocumentActivity documentScreen = startedActivity(main, DocumentActivity.class);
        // The request is peeked, not taken, so it stays queued for the next line and can be
        // answered later.
        Intent pickerRequest = shadowOf(documentScreen).peekNextStartedActivity();
        PickerActivity picker = startedActivity(documentScreen, PickerActivity.class);
        RecyclerView grid = picker.findViewById(R.id.picker_recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Position 1 (invoice) is tapped before position 0 (receipt). The assertions below expect
        // pages in tap order rather than grid order.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.picker_btn_done).performClick();
        // The picker's result is handed back by hand, because under Robolectric the result of a
        // finished activity does not reach its caller on its own.
        shadowOf(documentScreen).receiveResult(pickerRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        List<PSPage> pages = acceptBatchAndReadPagesHandedOn(documentScreen, 2);
        // The page's original path is the gallery file itself, not a copy.
        assertEquals(new File(pictures, "invoice.jpg"), pages.get(0).absoluteOriginalImagePath());
        assertEquals(new File(pictures, "receipt.jpg"), pages.get(1).absoluteOriginalImagePath());
        assertTrue(pages.get(0).absoluteThumbnailImagePath().isFile());
        assertTrue(pages.get(1).absoluteThumbnailImagePath().isFile());
    }

    @Test
    public void importedPdfPagesBecomePagesOfADocumentNamedAfterIt() throws Exception {
        // A two-page PDF with no password.
        Uri pdf = pdf("Statement.pdf", 2, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.nav_import, 0);
        // The import also goes through a new document screen, and that screen is the one that
        // launches the chooser.
        DocumentActivity documentScreen = startedActivity(main, DocumentActivity.class);
        Intent chooser = shadowOf(documentScreen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_OPEN_DOCUMENT request in EXTRA_INTENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        // Answers the chooser with the PDF's URI, as if the user had picked it.
        shadowOf(documentScreen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pdf));

        PSDocument document = documentOf(documentScreen);
        // Pages appear after import work this test does not drive step by step, so it waits for
        // the count to reach 2.
        waitUntil(() -> pagesOf(document.documentID).size() == 2);
        // The document title is the file name without its .pdf suffix.
        assertEquals("Statement", PSStorage.defaultStorage().dbService().selectPSDocument(document.documentID).documentTitle);
        for (PSPage page : pagesOf(document.documentID)) {
            assertTrue(page.absoluteResultImagePath().isFile());
            assertTrue(page.absoluteThumbnailImagePath().isFile());
        }
    }

    @Test
    public void aProtectedPdfAsksForItsPasswordUntilTheRightOneIsGiven() throws Exception {
        // One page, locked with the user password "secret".
        Uri pdf = pdf("Payslip.pdf", 1, "secret");
        // The target document already has one page.
        DocumentActivity documentScreen = openDocument(newDocument("Payslips", null, 1), false);

        ((Toolbar) documentScreen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.nav_import, 0);
        Intent chooser = shadowOf(documentScreen).getNextStartedActivity();
        shadowOf(documentScreen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pdf));
        // With null as previous, any password dialog counts as the first ask.
        MaterialDialog ask = waitForPasswordDialog(null);
        ask.getInputEditText().setText("wrong");
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        // The first dialog is passed in, so only a new dialog counts as the second ask. The wrong
        // password must also leave the document at its single existing page.
        MaterialDialog askAgain = waitForPasswordDialog(ask);
        assertEquals(1, pagesOf(documentOf(documentScreen).documentID).size());
        askAgain.getInputEditText().setText("secret");
        askAgain.getActionButton(DialogAction.POSITIVE).performClick();

        // The right password adds the PDF's one page after the existing one, so the imported page
        // is at index 1.
        waitUntil(() -> pagesOf(documentOf(documentScreen).documentID).size() == 2);
        PSPage imported = pagesOf(documentOf(documentScreen).documentID).get(1);
        assertTrue(imported.absoluteResultImagePath().isFile());
    }

    @Test
    public void anImportedImageInAnOpenDocumentBecomesAPageAndGoesToCropping() throws Exception {
        FilesProvider.dir = new File(app.getCacheDir(), "files");
        FilesProvider.dir.mkdirs();
        File photo = jpeg(new File(FilesProvider.dir, "scan.jpg"));
        Robolectric.setupContentProvider(FilesProvider.class, "files");
        DocumentActivity documentScreen = openDocument(newDocument("Scans", null, 1), false);

        ((Toolbar) documentScreen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.nav_import, 0);
        Intent chooser = shadowOf(documentScreen).getNextStartedActivity();
        shadowOf(documentScreen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/scan.jpg")));
        // The import ends by starting another activity from the document screen, and the test
        // waits for it before reading what was handed on.
        waitUntil(() -> shadowOf(documentScreen).peekNextStartedActivity() != null);

        List<PSPage> handedOn = handedToCropping(documentScreen);
        assertEquals(1, handedOn.size());
        List<PSPage> pages = pagesOf(handedOn.get(0).documentID);
        assertEquals(2, pages.size());
        // The stored original is byte for byte the served file, so it was copied as is and not
        // re-encoded.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(pages.get(1).absoluteOriginalImagePath().toPath()));
        assertTrue(pages.get(1).absoluteThumbnailImagePath().isFile());
    }

    /**
     * Waits for a dialog that differs from the previous one, is a MaterialDialog and has an input
     * field. It then checks that the dialog's title is the password title.
     */
    private MaterialDialog waitForPasswordDialog(MaterialDialog previous) throws InterruptedException {
        waitUntil(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getInputEditText() != null);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_password), dialog.getTitleView().getText().toString());
        return dialog;
    }

    /** A PDF of blank A6 pages, encrypted with the user password when one is given, served as content://files/<name>. */
    private Uri pdf(String name, int pageCount, String password) throws Exception {
        // A PDF with a user password is encrypted with a 128-bit key, and a default
        // AccessPermission. The provider is registered again after each save, and the returned URI
        // names the saved file.
        FilesProvider.dir = new File(app.getCacheDir(), "files");
        FilesProvider.dir.mkdirs();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pageCount; i++)
                document.addPage(new PDPage(PDRectangle.A6));
            if (password != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                document.protect(policy);
            }
            document.save(new File(FilesProvider.dir, name));
        }
        Robolectric.setupContentProvider(FilesProvider.class, "files");
        return Uri.parse("content://files/" + name);
    }

    /**
     * The document travels as the Parcelable "document" inside the Bundle extra "bundle" of the
     * screen's intent.
     */
    private static PSDocument documentOf(DocumentActivity documentScreen) {
        return documentScreen.getIntent().getBundleExtra("bundle").getParcelable("document");
    }

    /**
     * Writes a 600 by 800 white JPEG at quality 90 and returns the same File, so a call can be
     * used inline when adding to a list or naming a file.
     */
    private static File jpeg(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
