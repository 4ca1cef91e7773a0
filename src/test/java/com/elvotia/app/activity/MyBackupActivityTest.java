/*
 * Tests the backup screen end to end under Robolectric. Button taps start the system document
 * picker, and the test answers each request: it registers a stream for the chosen content URI on
 * the shadow content resolver, then delivers the picker result. Backups are checked by listing the
 * tar entries of the written archive. Restores use an archive written directly by the create task,
 * and are checked through the database, the page image files and the library list. Each flow ends
 * with closeMessage, which waits for the outcome dialog and taps OK before anything else is
 * asserted.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.io.PSBackupCreateTask;
import com.elvotia.app.task.io.PSBackupMergeTask;
import com.mydocsscanner.document.scanner.R;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyBackupActivityTest extends AppTestBase {

    /**
     * Folder prefix for picker URIs in the external storage documents provider, percent-encoded;
     * appending "library.cl-bak" gives a file directly under Documents.
     */
    private static final String DOCUMENTS = "content://com.android.externalstorage.documents/document/primary%3ADocuments%2F";

    @Test
    public void backupWritesAnArchiveOfTheDatabaseAndThePages() throws Exception {
        // Processing writes a result and a thumbnail image for each page, and the archive is later
        // expected to hold both.
        List<PSPage> pages = processed(newDocument("Tax return", null, 2));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_backup).performClick();
        MyBackupActivity backup = startedActivity(main, MyBackupActivity.class);

        backup.findViewById(R.id.buttonBackup).performClick();
        Intent picker = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        String name = picker.getStringExtra(Intent.EXTRA_TITLE);
        // The suggested file name comes back in EXTRA_TITLE and is reused to name the local cache
        // file that receives the archive.
        assertTrue(name, name.endsWith(".cl-bak"));
        File archive = new File(app.getCacheDir(), name);
        Uri target = Uri.parse(DOCUMENTS + name);
        // The output stream must be registered before the result is delivered, so the activity's
        // write to the picked URI lands in the cache file.
        shadowOf(app.getContentResolver()).registerOutputStream(target, new FileOutputStream(archive));
        shadowOf(backup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        closeMessage(backup.getString(R.string.backup_uploaded));

        assertTrue(backup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());
        List<String> entries = entriesOf(archive);
        assertTrue(entries.toString(), entries.contains("app_data/pdfclarity.db"));
        for (PSPage page : pages) {
            assertTrue(entries.contains("app_data/" + page.storagePath + "/result.jpg"));
            assertTrue(entries.contains("app_data/" + page.storagePath + "/thumbnail.jpg"));
        }
    }

    @Test
    public void restoreIntoAnEmptyLibraryBringsBackDocumentsWithTheirImages() throws Exception {
        PSDocument document = newDocument("Tax return", null, 2);
        List<PSPage> pages = processed(document);
        // The archive is made while the document still exists; it is then removed, so the restore
        // starts from an empty library.
        File archive = archiveOfTheLibrary();
        for (PSPage page : pages) {
            PSPersistenceService.sharedInstance().deletePage(page);
        }
        db().deletePSDocument(document);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_backup).performClick();
        Intent toBackup = shadowOf(main).peekNextStartedActivity();
        MyBackupActivity backup = startedActivity(main, MyBackupActivity.class);
        restore(backup, archive);
        // Passing the backup screen's result back to the main screen, as Android would, lets it
        // refresh its list; the idle gives that refresh time to run.
        shadowOf(main).receiveResult(toBackup, shadowOf(backup).getResultCode(), shadowOf(backup).getResultIntent());
        idle(100);

        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
        TextView title = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewTitle);
        assertEquals("Tax return", title.getText().toString());
        for (PSPage page : pages) {
            PSPage restored = db().selectPageByID(page.pageID);
            assertTrue(restored.absoluteResultImagePath().exists());
            assertTrue(restored.absoluteThumbnailImagePath().exists());
        }
    }

    @Test
    public void restoreReplacesTheImagesOfAPageThatIsNewerInTheBackupAndCountsEachPageOnce() throws Exception {
        PSPage page = processed(newDocument("Tax return", null, 2)).get(0);
        File archive = archiveOfTheLibrary();
        // These bytes are what the archive holds for the result image, and what the restore must
        // bring back.
        byte[] backedUp = Files.readAllBytes(page.absoluteResultImagePath().toPath());
        // the library holds an older edit of the page
        page.dateModify = new Date(page.dateModify.getTime() - 60000);
        db().updatePSPage(page, false);
        // Three arbitrary bytes make a replaced file easy to tell apart from a kept one.
        Files.write(page.absoluteResultImagePath().toPath(), new byte[]{1, 2, 3});

        // The backup screen is built on its own here, since no result has to flow back to the main
        // screen.
        restore(Robolectric.buildActivity(MyBackupActivity.class).setup().get(), archive);

        assertArrayEquals(backedUp, Files.readAllBytes(page.absoluteResultImagePath().toPath()));
        PSBackupMergeTask.BackupMergeProgress merged = PSBackupMergeTask.sharedInstance().getBackupMergeProgresss();
        // For a library of one two-page document the merge counts 3 items, and progress equal to
        // total means it finished all of them.
        assertEquals(3, merged.total);
        assertEquals(merged.total, merged.progress);
    }

    @Test
    public void backupIsRefusedForAnEmptyLibraryAndForATargetInTheAppFolder() throws Exception {
        MyBackupActivity backup = Robolectric.buildActivity(MyBackupActivity.class).setup().get();
        backup.findViewById(R.id.buttonBackup).performClick();
        // With no documents, no picker is started; only the "no data" message is shown.
        assertNull(shadowOf(backup).getNextStartedActivity());
        closeMessage(backup.getString(R.string.backup_no_data));

        processed(newDocument("Tax return", null, 1));
        backup.findViewById(R.id.buttonBackup).performClick();
        Intent picker = shadowOf(backup).getNextStartedActivity();
        // The decoded path is AppFleetScanner/x.cl-bak, a target inside the app's own folder,
        // which the activity rejects with a toast.
        Uri inAppFolder = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAppFleetScanner%2Fx.cl-bak");
        shadowOf(backup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(inAppFolder));
        assertEquals("Must not be in ClearScanner !", ShadowToast.getTextOfLatestToast());
        // The rejection happens before the create task starts, so no backup is left in progress.
        assertFalse(PSBackupCreateTask.sharedInstance().isInprogress());
    }

    /**
     * Writes the archive without the UI: storage and output stream are set before go(), and the
     * helper polls until the task is no longer in progress.
     */
    private File archiveOfTheLibrary() throws Exception {
        File archive = new File(app.getCacheDir(), "library.cl-bak");
        PSBackupCreateTask create = PSBackupCreateTask.sharedInstance();
        create.setStorage(PSStorage.defaultStorage());
        create.setOutputStream(new FileOutputStream(archive));
        create.go();
        waitUntil(() -> !create.isInprogress());
        return archive;
    }

    /** Restores the archive as picked in the system picker, and closes the message that it is restored. */
    private void restore(MyBackupActivity backup, File archive) throws Exception {
        backup.findViewById(R.id.buttonRestore).performClick();
        Intent picker = shadowOf(backup).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri source = Uri.parse(DOCUMENTS + archive.getName());
        // Registered before the result, as in the backup test, so the activity reads this file
        // when it opens the picked URI.
        shadowOf(app.getContentResolver()).registerInputStream(source, new FileInputStream(archive));
        shadowOf(backup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(source));
        closeMessage(backup.getString(R.string.backup_restored));
    }

    /** Waits for the message dialog with the given text and taps its OK button. */
    private static void closeMessage(String message) throws InterruptedException {
        waitUntil(() -> {
            idle(50);   // the outcome is shown after a short delay
            Dialog latest = ShadowDialog.getLatestDialog();
            // Matching on the exact text skips older dialogs that are still the latest, and
            // dialogs that have no content view.
            return latest instanceof MaterialDialog && latest.isShowing() && ((MaterialDialog) latest).getContentView() != null
                    && message.equals(((MaterialDialog) latest).getContentView().getText().toString());
        });
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Lets the callbacks of the OK click, such as finishing the activity, run before the
        // caller asserts.
        idle(100);
    }

    /** The pages of the document after processing, as a finished scan leaves them. */
    private static List<PSPage> processed(PSDocument document) throws Exception {
        // Only pages with normal status are taken, matching what a finished scan shows.
        List<PSPage> pages = db().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        for (PSPage page : pages) {
            // Persisting the decoded original as the final image creates the result and thumbnail
            // files that backup and restore check.
            PSPersistenceService.sharedInstance().persistFinalImage(BitmapFactory.decodeFile(page.absoluteOriginalImagePath().getAbsolutePath()), page);
        }
        return pages;
    }

    private static List<String> entriesOf(File archive) throws Exception {
        List<String> names = new ArrayList<>();
        try (TarArchiveInputStream in = new TarArchiveInputStream(new FileInputStream(archive))) {
            // getNextTarEntry returns null at the end of the archive, which ends the loop.
            for (TarArchiveEntry entry = in.getNextTarEntry(); entry != null; entry = in.getNextTarEntry()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    private static DBService db() {
        // Same default storage that the tasks and activities use, so database checks see their
        // writes.
        return PSStorage.defaultStorage().dbService();
    }
}
