/*
 * Drives the share screen opened from a document. The cases are sharing pages as JPG with a chosen
 * app, e-mailing the PDF to the addresses in settings, and saving the PDF into a storage folder,
 * including a name too long to write. Other apps are added to Robolectric's package manager as
 * activities with intent filters. The intent the share finally starts is read from the document
 * screen once the files are written. List rows are tapped with real touch events, while dialog
 * items are picked through the dialog's own selection handler.
 */
package com.elvotia.app.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.PSSettings;
import com.mydocsscanner.document.scanner.R;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareActivityTest extends OutputTestBase {

    /**
     * Two outside apps that the tests add to the package manager: one takes files, the other is a
     * mail app.
     */
    private static final ComponentName NOTES = new ComponentName("com.example.notes", "com.example.notes.Receive");
    private static final ComponentName MAIL = new ComponentName("com.example.mail", "com.example.mail.Compose");

    @Test
    public void shareAsJpgHandsThePagesToTheChosenAppThroughTheFileProvider() throws Exception {
        // Takes several images at once and single PDFs, so it is offered for the JPG share.
        installApp(NOTES, filter(Intent.ACTION_SEND_MULTIPLE, "image/*"), filter(Intent.ACTION_SEND, "application/pdf"));
        DocumentActivity document = openDocument(scannedDocument("Receipts", 2));

        document.findViewById(R.id.btn_share_document).performClick();
        ShareActivity share = launched(document, ShareActivity.class);
        // The file name field starts out with the document's title.
        assertEquals("Receipts", ((EditText) share.findViewById(R.id.txtFilename)).getText().toString());
        ((Spinner) share.findViewById(R.id.spinFileType)).setSelection(1); // .jpg
        RecyclerView apps = share.findViewById(R.id.my_recycler_view);
        tapRow(apps, 0);
        deliverResult(document, share);

        // Waits for the export to finish, then takes the intent that was sent on.
        Intent sent = sentIntent(document);
        assertEquals(NOTES, sent.getComponent());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        for (Uri uri : files) {
            // Each file goes out as a content URI of the app's file provider, readable through the
            // content resolver.
            assertEquals("com.documentscanner.docscaner.provider", uri.getAuthority());
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                Bitmap page = BitmapFactory.decodeStream(in);
                // Each shared page decodes to 300 by 400 pixels.
                assertEquals(300, page.getWidth());
                assertEquals(400, page.getHeight());
            }
        }
    }

    @Test
    public void emailToMyselfOffersMailAppsOnlyAndAddressesTheMailFromSettings() throws Exception {
        // The mail app answers mailto and message/rfc822. The notes app only takes PDFs, so it
        // must be left out of the e-mail list.
        installApp(MAIL, filter(Intent.ACTION_SENDTO, "mailto"), filter(Intent.ACTION_SEND, "message/rfc822"));
        installApp(NOTES, filter(Intent.ACTION_SEND, "application/pdf"));
        PSSettings settings = PSSettings.sharedInstance();
        // Two addresses joined by a semicolon. The mail intent must carry them as two separate
        // entries.
        settings.emailTo = "me@example.com;office@example.com";
        settings.emailSubject = "Scans";
        settings.save();
        DocumentActivity document = openDocument(scannedDocument("Receipts", 2));

        tapMenu(document, R.id.nav_send_email);
        ShareActivity share = launched(document, ShareActivity.class);
        RecyclerView apps = share.findViewById(R.id.my_recycler_view);
        // Lets the app list fill and lay out before it is counted.
        idle(0);
        // Only the mail app is offered.
        assertEquals(1, apps.getAdapter().getItemCount());
        tapRow(apps, 0);
        deliverResult(document, share);

        Intent mail = sentIntent(document);
        assertEquals(MAIL, mail.getComponent());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        // The semicolon list from settings is split into the EXTRA_EMAIL array, in the same order.
        assertArrayEquals(new String[]{"me@example.com", "office@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Scans", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is read back through the content resolver and parsed with PDFBox to count
        // its pages.
        try (InputStream in = app.getContentResolver().openInputStream(pdf);
             PDDocument attached = Loader.loadPDF(IOUtils.toByteArray(in))) {
            assertEquals(2, attached.getNumberOfPages());
        }
    }

    @Test
    public void saveToStorageWritesThePdfIntoTheFolderChosen() throws Exception {
        // Made beforehand, so the folder chooser can step into it.
        File scans = new File(Environment.getExternalStorageDirectory(), "Scans");
        scans.mkdirs();
        DocumentActivity document = openDocument(scannedDocument("Contract", 2));

        document.findViewById(R.id.btn_more_document).performClick();
        // Save to storage is chosen by handing the item of the more-menu popup straight to
        // onOptionsItemSelected.
        document.onOptionsItemSelected(popupItem(document, R.menu.menu_document_popup_more1, R.id.nav_save_to_storage1));
        ShareActivity share = launched(document, ShareActivity.class);
        share.findViewById(R.id.btnStorageFolder).performClick();
        idle(0);
        // The chooser opens at the default folder, not made yet: up one level, then Scans.
        MaterialDialog chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        tapItem(chooser, 0);
        tapItem(chooser, "Scans");
        // The positive button accepts the folder the chooser is now in.
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        idle(0);
        assertEquals(scans.getAbsolutePath(), ((TextView) share.findViewById(R.id.txtStorageFolder)).getText().toString());
        View confirm = share.findViewById(R.id.buttonConfirmSaveToStorage);
        // Once a folder is chosen, the confirm button is enabled.
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        deliverResult(document, share);

        File pdf = new File(scans, "Contract.pdf");
        // The file is written asynchronously, so the test waits for the file and for the latest
        // dialog to close.
        waitUntil(() -> pdf.exists() && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2 pages, 612x792, 612x792", pdfPages(pdf));

        // The folder is remembered; saving again keeps the file unless Overwrite is checked.
        saveAgain(document, false);
        // The unchecked save adds Contract_2.pdf next to the first file. The checked save then
        // replaces an existing file rather than adding a third, so two files remain.
        saveAgain(document, true);
        String[] saved = scans.list();
        Arrays.sort(saved);
        assertArrayEquals(new String[]{"Contract.pdf", "Contract_2.pdf"}, saved);
        assertEquals("2 pages, 612x792, 612x792", pdfPages(new File(scans, "Contract_2.pdf")));
    }

    @Test
    public void aPdfThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        File scans = new File(Environment.getExternalStorageDirectory(), "Scans");
        scans.mkdirs();
        // The folder is set in settings up front, so confirming needs no chooser.
        PSSettings.sharedInstance().pathForSaveToStorageFolder = scans.getAbsolutePath();
        PSSettings.sharedInstance().save();
        // A title longer than the 255 bytes a file name may have.
        DocumentActivity document = openDocument(scannedDocument(StringUtils.repeat("Contract ", 30), 1));

        document.onOptionsItemSelected(popupItem(document, R.menu.menu_document_popup_more1, R.id.nav_save_to_storage1));
        ShareActivity share = launched(document, ShareActivity.class);
        share.findViewById(R.id.buttonConfirmSaveToStorage).performClick();
        deliverResult(document, share);
        // Waits for whichever way the save reports back: an error dialog or a success toast.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getTextOfLatestToast() != null);

        // No toast, an error dialog about a name that is too long, and an empty folder. The failed
        // write leaves no file and is not reported as a success.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("too long"));
        assertEquals(0, scans.list().length);
    }

    /**
     * Saves to storage again into the folder remembered from before, with Overwrite set as given,
     * then waits for the latest dialog to close.
     */
    private void saveAgain(DocumentActivity document, boolean overwrite) throws Exception {
        document.onOptionsItemSelected(popupItem(document, R.menu.menu_document_popup_more1, R.id.nav_save_to_storage1));
        ShareActivity share = launched(document, ShareActivity.class);
        ((CheckBox) share.findViewById(R.id.chkOverwrite)).setChecked(overwrite);
        share.findViewById(R.id.buttonConfirmSaveToStorage).performClick();
        deliverResult(document, share);
        idle(0);
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** An app on the device that takes the intents of the given filters. */
    private void installApp(ComponentName component, IntentFilter... filters) throws Exception {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // IfNotPresent lets the same component be added twice without an error.
        packageManager.addActivityIfNotPresent(component);
        for (IntentFilter filter : filters) {
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    private static IntentFilter filter(String action, String typeOrScheme) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        // Category DEFAULT is needed because implicit intents passed to startActivity only match
        // filters that declare it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (typeOrScheme.contains("/")) filter.addDataType(typeOrScheme);
        else filter.addDataScheme(typeOrScheme);
        return filter;
    }

    /** A finger tap on the list's row: down and up at its centre. */
    private static void tapRow(RecyclerView list, int position) {
        // Lays out the list so the row has a view holder and a position.
        idle(0);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The centre of the row in the list's own coordinates, since getLeft and getTop are
        // relative to the parent.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and then an up 50 ms later at the same point counts as a tap, not as a drag or a
        // long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
    }

    /** Picks a row of the dialog's list, as its tap does (the list's rows are not laid out here). */
    private static void tapItem(MaterialDialog dialog, Object positionOrText) {
        idle(0);
        List<CharSequence> items = dialog.getItems();
        // An Integer is taken as a position. Any other value is looked up by text with indexOf,
        // which gives -1 when absent and fails the check below.
        int position = positionOrText instanceof Integer ? (Integer) positionOrText : items.indexOf(positionOrText);
        assertTrue("no item " + positionOrText + " in " + items, position >= 0 && position < items.size());
        // Calls the dialog's item handler directly with a bare view, with the item's text and no
        // long press.
        dialog.onItemSelected(dialog, new View(dialog.getContext()), position, items.get(position), false);
        idle(0);
    }

    /** The intent the share sent on, once the files are written. */
    private static Intent sentIntent(DocumentActivity document) throws InterruptedException {
        // Peeks while waiting so the intent is not consumed, then takes it.
        waitUntil(() -> shadowOf(document).peekNextStartedActivity() != null);
        return shadowOf(document).getNextStartedActivity();
    }
}
