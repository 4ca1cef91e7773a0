/*
 * Checks how images shared by another app become pages. The share intent reaches the receiving
 * screen, which asks the document picker for a target and then opens the document screen with the
 * image URIs to add. A small content provider under the authority gallery plays the sending app,
 * serving JPEGs written to a cache folder. Results between activities are fed back by hand with
 * receiveResult. The cases are a new document, an existing one, a broken file inside a batch, a
 * receiver recreated while the picker is open, and a share with text only.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReceiveSendActionActivityTest extends AppTestBase {

    /** The sending app's images, shared as content://gallery/<name>. */
    public static class SenderProvider extends ContentProvider {
        /**
         * share() sets this before it registers the provider. It is static because Robolectric
         * creates the provider instance itself.
         */
        static File dir;

        @Override public boolean onCreate() { return true; }
        /**
         * Every URI reports JPEG whatever the file holds, which lets a text file pass as an image
         * in the broken-file test.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Only opening files is served: a query returns no cursor, and insert, delete and update
         * change nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void imagesSharedByAnotherAppBecomePagesOfANewDocument() throws Exception {
        // Two 600x800 white JPEGs, shared in one ACTION_SEND_MULTIPLE intent.
        ArrayList<Uri> shared = share("a.jpg", "b.jpg");
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        // Checks that the manifest routes this share to the receiving screen, not just that the
        // screen works when started directly.
        assertEquals(ReceiveSendActionActivity.class.getName(),
                app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        ReceiveSendActionActivity receiver = Robolectric.buildActivity(ReceiveSendActionActivity.class, send).setup().get();

        // The request is peeked, not taken, so it can be handed to receiveResult once the picker
        // is done.
        Intent pickRequest = shadowOf(receiver).peekNextStartedActivity();
        DocumentPickerActivity picker = startedActivity(receiver, DocumentPickerActivity.class);
        assertEquals(picker.getString(R.string.SELECT_TARGET_DOCUMENT_TITLE), picker.getSupportActionBar().getTitle().toString());
        ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.nav_new_document, 0);
        // Robolectric does not pass results between activities by itself, so the picker's result
        // code and intent are handed to the receiver here.
        shadowOf(receiver).receiveResult(pickRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        DocumentActivity documentScreen = startedActivity(receiver, DocumentActivity.class);

        // Accepts the batch on the document screen and reads the pages it passes on. The 2 is the
        // number of pages expected.
        List<PSPage> pages = acceptBatchAndReadPagesHandedOn(documentScreen, 2);
        assertEquals(2, pages.size());
        // The first page's original image must match the sent file byte for byte, so it is stored
        // without re-encoding.
        assertArrayEquals(Files.readAllBytes(new File(SenderProvider.dir, "a.jpg").toPath()), Files.readAllBytes(pages.get(0).absoluteOriginalImagePath().toPath()));
        // The second page also gets a thumbnail file.
        assertTrue(pages.get(1).absoluteThumbnailImagePath().isFile());
    }

    @Test
    public void aSharedImageAddedToAPickedDocumentGoesStraightToCropping() throws Exception {
        // The library holds only this document, with one page, so it is row 0 in the picker.
        PSDocument inbox = newDocument("Inbox", null, 1);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, share("c.jpg").get(0));
        DocumentActivity documentScreen = addToTheOnlyDocument(send);
        // The document screen loads the image in the background and only then starts cropping, so
        // the test waits for the started intent.
        waitUntil(() -> shadowOf(documentScreen).peekNextStartedActivity() != null);

        List<PSPage> handedOn = handedToCropping(documentScreen);
        assertEquals(1, handedOn.size());
        // The one page handed to cropping belongs to the picked document, which now has its old
        // page plus the new one.
        assertEquals(inbox.documentID, handedOn.get(0).documentID);
        assertEquals(2, pagesOf(inbox.documentID).size());
    }

    @Test
    public void aSharedFileThatIsNoImageEndsTheImportWithThePagesBeforeIt() throws Exception {
        PSDocument inbox = newDocument("Inbox", null, 1);
        ArrayList<Uri> shared = share("f.jpg", "broken.jpg", "g.jpg");
        // Written after share(), so the provider serves text under an image type.
        Files.write(new File(SenderProvider.dir, "broken.jpg").toPath(), "not a picture".getBytes());
        DocumentActivity documentScreen = addToTheOnlyDocument(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // the loading stores the first page and stops at the broken one before the screen hears of either
        long end = System.currentTimeMillis() + 30000;
        // The test waits on the store rather than on the screen. Two pages means f.jpg is stored,
        // and the background check lets the loader reach the broken file and stop before the
        // screen is examined. The limit is 30 seconds.
        while (pagesOf(inbox.documentID).size() < 2 || appCodeRunsInBackground()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // Only after the loading is done does the document screen start cropping.
        waitUntil(() -> shadowOf(documentScreen).peekNextStartedActivity() != null);

        // Only f.jpg, the page before the broken file, is handed on. g.jpg never becomes a page,
        // so the document has its 1 old page plus 1.
        assertEquals(1, handedToCropping(documentScreen).size());
        assertEquals(2, pagesOf(inbox.documentID).size());
    }

    @Test
    public void aRecreatedScreenStillHandsOnTheSharedImages() throws Exception {
        PSDocument inbox = newDocument("Inbox", null, 1);
        ArrayList<Uri> shared = share("d.jpg", "e.jpg");
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        // setup() runs create, start and resume, so the picker request has already been made.
        ActivityController<ReceiveSendActionActivity> controller = Robolectric.buildActivity(ReceiveSendActionActivity.class, send).setup();
        // Taken rather than peeked, so the later getNextStartedActivity sees only what the
        // recreated screen starts.
        Intent pickRequest = shadowOf(controller.get()).getNextStartedActivity();

        // The screen is recreated while the picker is open. The result must still reach the new
        // instance, and the shared URIs must survive the restart.
        controller.recreate();
        // Built by hand in the shape the picker returns: a bundle extra holding the chosen
        // document under selected_document.
        Bundle picked = new Bundle();
        picked.putParcelable("selected_document", inbox);
        shadowOf(controller.get()).receiveResult(pickRequest, Activity.RESULT_OK, new Intent().putExtra("bundle", picked));

        Intent addPages = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), addPages.getComponent().getClassName());
        // The document screen receives the same URIs, in the same order, under image_uris in its
        // bundle extra.
        assertEquals(shared, addPages.getBundleExtra("bundle").getParcelableArrayList("image_uris"));
    }

    @Test
    public void aShareWithoutImagesIsCancelled() throws Exception {
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        ReceiveSendActionActivity receiver = Robolectric.buildActivity(ReceiveSendActionActivity.class, text).setup().get();
        // A share without an image finishes at once, is marked cancelled and starts nothing.
        assertTrue(receiver.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(receiver).getResultCode());
        assertNull(shadowOf(receiver).getNextStartedActivity());
    }

    /** Shares as the intent says into the one document of the library, picked in the picker; returns the document screen. */
    private DocumentActivity addToTheOnlyDocument(Intent send) throws Exception {
        ReceiveSendActionActivity receiver = Robolectric.buildActivity(ReceiveSendActionActivity.class, send).setup().get();
        Intent pickRequest = shadowOf(receiver).peekNextStartedActivity();
        DocumentPickerActivity picker = startedActivity(receiver, DocumentPickerActivity.class);
        // Tapping row 0 picks the only document, and the picker finishes with it as its result.
        RecyclerView documents = picker.findViewById(R.id.my_recycler_view);
        documents.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(receiver).receiveResult(pickRequest, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return startedActivity(receiver, DocumentActivity.class);
    }

    /**
     * Writes each name as a 600x800 white JPEG at quality 90 into dir, and returns the content
     * URIs in the same order as the names.
     */
    private ArrayList<Uri> share(String... names) throws Exception {
        // dir is the same folder on every call, so a repeated name overwrites the earlier file.
        SenderProvider.dir = new File(app.getCacheDir(), "sender");
        SenderProvider.dir.mkdirs();
        ArrayList<Uri> uris = new ArrayList<>();
        for (String name : names) {
            Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            try (FileOutputStream out = new FileOutputStream(new File(SenderProvider.dir, name))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            uris.add(Uri.parse("content://gallery/" + name));
        }
        // Registered after the files exist, under the authority gallery that the URIs above use.
        Robolectric.setupContentProvider(SenderProvider.class, "gallery");
        return uris;
    }
}
