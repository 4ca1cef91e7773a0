/*
 * Drives sync from the library screen's sync button against a sync folder on external storage,
 * then checks both sides. Each test builds local documents through the persistence service, or
 * writes a second device's records straight into the folder through PSLocalFileSyncableStorage. It
 * then taps R.id.nav_sync and blocks until the PSSyncStorageTask listener reports that the run
 * ended. The folder is read back through a fresh PSLocalFileSyncableStorage, the library through
 * the database service or a newly built library screen, and each run's outcome through the sync
 * history of the folder's account. Setup fakes a Wi-Fi connection and makes WorkManager run work
 * inline.
 */
package com.elvotia.app.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSSyncHistory;
import com.elvotia.app.patch.PatchTask;
import com.elvotia.app.sync.storage.PSLocalFileSyncableStorage;
import com.elvotia.app.task.io.PSSyncStorageTask;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.SystemUtil;
import com.mydocsscanner.document.scanner.R;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends AppTestBase {

    /** The sync folder the README names. */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "AppFleetScannerSync");

    /**
     * Counted by Finished: every run that ends adds one to finishedSyncs, and a failed run also
     * adds one to failedSyncs, so failedSyncs never exceeds finishedSyncs. JUnit builds a new
     * instance per test, so both start at zero in each test.
     */
    private int finishedSyncs, failedSyncs;

    /** On Wi-Fi; WorkManager as a device runs it, but on this thread with an in-memory database (see NOTES.md). */
    @Before
    public void onWifiWithWorkManagerRunningWorkAtOnce() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric lets the test attach Wi-Fi capabilities to the active network, so code that
        // checks the active network's transport sees Wi-Fi.
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        // The same direct executor serves the configuration and the task executor, so neither
        // hands work to a pool thread.
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(Runnable::run), true));
    }

    @After
    public void dropWorkManager() {
        // Clearing the delegate keeps the instance built in setup, with its database, from being
        // handed to the next test.
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void syncButtonPutsTheLibraryInTheSyncFolder() throws Exception {
        // Two pages, each given a white final image by processed(), so there are result files to
        // send.
        PSDocument document = processed(newDocument("Invoice", null, 2));
        MainActivity main = openLibrary();

        sync(main);

        PSLocalFileSyncableStorage remote = remote();
        // Each page must arrive with the same storage path and a byte-identical image.
        assertEquals("Invoice", remote.getDocument(document.documentID).documentTitle);
        for (PSPage page : pages(document)) {
            assertEquals(page.storagePath, remote.getPage(page.pageID).storagePath);
            assertSameImage(page, remote.getPageImageInputStream(page.pageID));
        }
        // get(0) is read as this run's record: one document and two pages added remotely on a
        // fresh folder.
        PSSyncHistory run = history().get(0);
        assertEquals(PSSyncStorageManager.PSSyncStatus.STATUS_SYNC_SUCCESS, run.syncStatus);
        assertEquals(1, run.remoteDocAdd);
        assertEquals(2, run.remotePageAdd);
    }

    @Test
    public void secondTapWhileASyncRunsSaysItIsAlreadyInProgress() throws Exception {
        processed(newDocument("Invoice", null, 1));
        MainActivity main = openLibrary();

        // The sync is held while the second tap happens, so the tap lands while the task reports
        // in progress.
        whileASyncRuns(main, () -> main.findViewById(R.id.nav_sync).performClick());

        // The tap only shows a toast; one history record shows that no second run was started.
        assertEquals(app.getString(R.string.label_sync_is_already_in_progress), ShadowToast.getTextOfLatestToast());
        assertEquals(1, history().size());
    }

    @Test
    public void syncThatChangedSomethingWhileTheAppIsInTheBackgroundPostsSyncDone() throws Exception {
        processed(newDocument("Invoice", null, 1));
        // The controller is kept so the test can send the activity to the background while the
        // sync is held.
        ActivityController<MainActivity> library = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(PatchTask.sharedInstance()::allDone);

        // Pausing and stopping between the sync's start and end makes it finish with no visible
        // library screen. The notification with id 1 must then say the sync completed and carry an
        // immutable PendingIntent.
        whileASyncRuns(library.get(), () -> library.pause().stop());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification done = shadowOf(manager).getNotification(1);
        assertEquals(app.getString(R.string.label_sync_complete), shadowOf(done).getContentText());
        assertTrue(shadowOf(done.contentIntent).isImmutable());
    }

    @Test
    public void aFolderReachesTheSyncFolderAndASyncWithNothingChangedPostsNoSyncDone() throws Exception {
        // A folder first, then a one-page document inside it, so the first sync has a directory to
        // add.
        PSDocument folder = PSPersistenceService.sharedInstance().persistNewFolder("Taxes", null);
        processed(newDocument("Receipt", folder, 1));
        ActivityController<MainActivity> library = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(PatchTask.sharedInstance()::allDone);
        sync(library.get());
        assertEquals("Taxes", remote().getFolder(folder.documentID).documentTitle);
        // remoteDirAdd counts the folder alone: one.
        assertEquals(1, history().get(0).remoteDirAdd);

        // Second run: the app is in the background and nothing changed since the first sync, so no
        // notification with id 1 may exist after it.
        library.pause().stop();
        sync(library.get());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(1));
    }

    @Test
    public void documentsInTheFolderFromASecondDeviceComeIntoTheLibraryWithTheirImages() throws Exception {
        // Nothing local yet: the document, the page and the gray image exist only in the folder.
        PSPage page = fromSecondDevice("Lease", Color.GRAY);
        MainActivity main = openLibrary();

        sync(main);

        // The page is read back by the ID written into the folder, so it kept its ID when it came
        // in.
        PSPage local = PSStorage.defaultStorage().dbService().selectPageByID(page.pageID);
        assertSameImage(local, remote().getPageImageInputStream(page.pageID));
        // The incoming page gets a thumbnail as well as its result image.
        assertTrue(local.absoluteThumbnailImagePath().isFile());
        assertEquals(List.of("Lease"), titlesInLibrary());
        assertEquals(1, history().get(0).localPageAdd);
    }

    @Test
    public void aPageImageThatCannotBeTakenFailsTheSyncAndComesOnceTheSecondDeviceWritesItWhole() throws Exception {
        PSPage page = fromSecondDevice("Lease", Color.GRAY);
        // the second device's copy of the image was cut off before its first byte
        new FileOutputStream(new File(folder, "image/clearscan_sync_page_" + page.pageID + ".jpg")).close();
        MainActivity main = openLibrary();
        sync(main);
        // The zero-byte image makes the whole run fail, which is counted once through
        // onSyncFailed.
        assertEquals(1, failedSyncs);

        // A full image in another colour, so the later byte comparison can only pass if the page
        // came from this write.
        File image = jpeg(Color.DKGRAY);
        remote().copyPageImage(page.pageID, new FileInputStream(image));
        sync(main);
        PSPage local = PSStorage.defaultStorage().dbService().selectPageByID(page.pageID);
        assertSameImage(local, new FileInputStream(image));
        assertTrue(local.absoluteThumbnailImagePath().isFile());
        // Still one: the second run succeeded, and the page now carries the new image and a
        // thumbnail.
        assertEquals(1, failedSyncs);
    }

    @Test
    public void editsAndTrashOnEitherSideReachTheOtherOnTheNextSync() throws Exception {
        // Three documents: one to edit, one to trash and one from the second device. The first
        // sync brings all three to both sides.
        PSDocument kept = processed(newDocument("Kept", null, 1));
        PSDocument binned = processed(newDocument("Binned", null, 1));
        PSPage fromThere = fromSecondDevice("From there", Color.GRAY);
        MainActivity main = openLibrary();
        sync(main);
        PSLocalFileSyncableStorage remote = remote();
        PSPage keptPage = pages(kept).get(0);

        // here: rename, a new page image, and a document to the trash, as the library screen saves them
        kept.documentTitle = "Kept (signed)";
        PSStorage.defaultStorage().dbService().updatePSDocument(kept);
        // A new light gray result image for the kept page is the local image change.
        finish(keptPage, Color.LTGRAY);
        // Trashing leaves the document's pages in trash status, which the next sync must turn into
        // removals from the folder.
        PSPersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(binned, new Date());
        sync(main);
        assertEquals("Kept (signed)", remote.getDocument(kept.documentID).documentTitle);
        assertSameImage(keptPage, remote.getPageImageInputStream(keptPage.pageID));
        assertNull(remote.getDocument(binned.documentID));
        // The trashed page is looked up with kStatusTrash, because pages() alone returns only
        // normal pages.
        assertNull(remote.getPage(pages(binned, PSGlobal.PSItemStatus.kStatusTrash).get(0).pageID));

        // there: the second device renames and redraws the page, and its sync takes the other document out
        PSDocument renamed = remote.getDocument(kept.documentID);
        renamed.documentTitle = "Kept (filed)";
        remote.copyDocument(renamed);
        remote.copyPageImage(keptPage.pageID, new FileInputStream(jpeg(Color.DKGRAY)));
        remote.deleteDocument(fromThere.documentID);
        remote.deletePage(fromThere.pageID);
        sync(main);
        assertEquals("Kept (filed)", PSStorage.defaultStorage().dbService().selectPSDocument(kept.documentID).documentTitle);
        // keptPage's local result file now matches the folder's dark gray copy, so the remote
        // redraw replaced the local light gray image.
        assertSameImage(keptPage, remote.getPageImageInputStream(keptPage.pageID));
        // A document removed from the folder is not erased locally; its page goes to the trash.
        assertEquals(PSGlobal.PSItemStatus.kStatusTrash, PSStorage.defaultStorage().dbService().selectPageByID(fromThere.pageID).status);
        assertEquals(List.of("Kept (filed)"), titlesInLibrary());
        // Three syncs, three history records.
        assertEquals(3, history().size());
    }

    @Test
    public void aDocumentTheSyncFolderCouldNotTakeStaysInTheLibraryAndGoesOverNextTime() throws Exception {
        PSDocument document = processed(newDocument("Invoice", null, 1));
        MainActivity main = openLibrary();
        // the document's file can't be written: a folder has its place
        File taken = new File(folder, "data/clearscan_sync_doc_" + document.documentID + ".json");
        // mkdirs also creates the data directory. A directory at the document's file path stops
        // that file from being written.
        assertTrue(taken.mkdirs());
        // This run's outcome is not checked; what matters is that the document survives it
        // locally.
        sync(main);

        // With the path cleared, the next run must write the document the previous run could not.
        assertTrue(taken.delete());
        sync(main);
        assertEquals(List.of("Invoice"), titlesInLibrary());
        assertEquals("Invoice", remote().getDocument(document.documentID).documentTitle);
    }

    @Test
    public void aSyncThatFailsEndsSoTheNextTapSyncsAgain() throws Exception {
        processed(newDocument("Invoice", null, 1));
        MainActivity main = openLibrary();
        // the sync folder's place is taken by a file
        assertTrue(folder.createNewFile());

        // A file where the folder should be makes the run fail. The task must still leave its
        // in-progress state, so that a later tap starts a new run.
        sync(main);
        assertFalse(PSSyncStorageTask.sharedInstance().isInprogress());

        assertTrue(folder.delete());
        sync(main);
        // After the file is removed, the next tap runs and records a successful sync.
        assertEquals(PSSyncStorageManager.PSSyncStatus.STATUS_SYNC_SUCCESS, history().get(0).syncStatus);
    }

    // ---------------------------------------------------------------------------------------------

    /** Opens the library screen and lets its storage patch finish, as a start of the app does. */
    private MainActivity openLibrary() throws Exception {
        // Robolectric's setup() takes the activity through create, start and resume.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(PatchTask.sharedInstance()::allDone);
        return main;
    }

    /** Taps the sync button and waits for that sync to end. */
    private void sync(MainActivity main) throws Exception {
        // Counting up from the current total lets sync() be called several times in one test. A
        // failed run also ends the wait, so callers check failedSyncs or the history.
        int before = finishedSyncs;
        // A new listener is set for every run, replacing the one set before.
        PSSyncStorageTask.sharedInstance().setListener(new Finished());
        main.findViewById(R.id.nav_sync).performClick();
        waitUntil(() -> finishedSyncs == before + 1);
    }

    /** Taps sync and runs the action while that sync is held at its first database write. */
    private void whileASyncRuns(MainActivity main, Runnable action) throws Exception {
        // An open transaction on the app's writable database holds its write connection, so the
        // sync blocks at its first write until endTransaction releases it.
        SQLiteDatabase database = PSStorage.defaultStorage().dbService().getDbHelper().getWritableDatabase();
        database.beginTransaction();
        try {
            PSSyncStorageTask.sharedInstance().setListener(new Finished());
            main.findViewById(R.id.nav_sync).performClick();
            waitUntil(PSSyncStorageTask.sharedInstance()::isInprogress);
            action.run();
        } finally {
            // The transaction is ended in finally and never marked successful, so the held sync is
            // released even if the action throws.
            database.endTransaction();
        }
        // Waits for exactly one finished run, so this helper only fits a test's first sync.
        waitUntil(() -> finishedSyncs == 1);
    }

    /**
     * Only the two end callbacks count, because start, backoff retry and progress do not end a
     * run. A cancelled run, reported through onSyncSucceed, counts as finished but not failed.
     */
    private class Finished implements PSSyncStorageTask.PSSyncStorageTaskListenner {
        public void onSyncStart() {}
        public void onSyncBackoffRetry() {}
        public void onSyncProgress(PSSyncStorageTask.PSSyncStorageTaskProgress progress) {}
        public void onSyncSucceed(boolean isCancel) { finishedSyncs++; }
        public void onSyncFailed(PSException exception) { finishedSyncs++; failedSyncs++; }
    }

    private PSLocalFileSyncableStorage remote() throws Exception {
        // A new instance on every call, initialised before use, so each read sees the folder as it
        // is on disk at that moment.
        PSLocalFileSyncableStorage remote = new PSLocalFileSyncableStorage(folder);
        remote.init();
        return remote;
    }

    private List<PSSyncHistory> history() throws Exception {
        // Up to ten records for the folder's sync account; the tests read get(0) as the latest
        // run.
        return PSStorage.defaultStorage().dbService().findRecentPSSynHistory(remote().getSyncAccount(), 10);
    }

    /** A document with one page written into the folder as a second device's sync writes them. */
    private PSPage fromSecondDevice(String title, int color) throws Exception {
        // Random IDs keep these records apart from documents created locally.
        PSDocument document = new PSDocument();
        document.documentID = SystemUtil.getRandomIntId();
        document.documentTitle = title;
        PSPage page = new PSPage();
        page.pageID = SystemUtil.getRandomIntId();
        page.documentID = document.documentID;
        // The path and file name follow the page ID: page ID 42 gives device2_42 and
        // device2_42.jpg.
        page.storagePath = "device2_" + page.pageID;
        page.originalFileName = page.storagePath + ".jpg";
        // Both page dates take the document's dateModify value as it stands.
        page.dateCreate = page.dateModify = document.dateModify;
        page.pageIndex = 1;
        // With pageIndex 1 and isProcessCompleted set, it is a finished one-page document.
        page.isProcessCompleted = true;
        PSLocalFileSyncableStorage remote = remote();
        // The document and page records are written before the image.
        remote.copyDocument(document);
        remote.copyPage(page);
        remote.copyPageImage(page.pageID, new FileInputStream(jpeg(color)));
        return page;
    }

    private static File jpeg(int color) throws Exception {
        // A new temp file on each call, so every image is its own file.
        File file = File.createTempFile("page", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // A 300 by 400 image of one colour, saved as JPEG at quality 90. Different colours give
        // different bytes, which the byte comparisons rely on.
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Finishes each page with a result image, as the processing screen leaves them. */
    private static PSDocument processed(PSDocument document) throws Exception {
        // Only normal-status pages are finished, each with a white result image.
        for (PSPage page : pages(document)) {
            finish(page, Color.WHITE);
        }
        return document;
    }

    private static void finish(PSPage page, int color) throws Exception {
        Bitmap result = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        result.eraseColor(color);
        // persistFinalImage stores the bitmap as the page's result image. Calling it again on a
        // synced page is how the tests make a local image change.
        PSPersistenceService.sharedInstance().persistFinalImage(result, page);
    }

    private static List<PSPage> pages(PSDocument document) {
        return pages(document, PSGlobal.PSItemStatus.kStatusNormal);
    }

    private static List<PSPage> pages(PSDocument document, PSGlobal.PSItemStatus status) {
        // Reads the document's pages with the given status from the database.
        return PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, status);
    }

    private static void assertSameImage(PSPage local, InputStream remote) throws Exception {
        // Compares the local result file with the remote stream byte for byte. try-with-resources
        // closes both streams, including the one passed in.
        try (InputStream in = new FileInputStream(local.absoluteResultImagePath()); InputStream other = remote) {
            assertTrue(IOUtils.contentEquals(in, other));
        }
    }

    /** The titles a freshly opened library screen lists. */
    private static List<String> titlesInLibrary() throws Exception {
        // Built fresh, so the list reflects the database at this moment and not an earlier
        // screen's state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.my_recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Reads the title of each laid-out row. This relies on every item having a view
            // holder, which holds for the few rows these tests create.
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textViewTitle);
            titles.add(title.getText().toString());
        }
        return titles;
    }
}
