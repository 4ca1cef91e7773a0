package com.elvotia.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.FileProvider;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mydocsscanner.document.scanner.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.activity.Share;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test as a fresh app start on a device with external storage: the manifest's
 * permissions granted as a user tapping Allow would, and the app's singletons (which outlive a test in Robolectric's shared class loader)
 * dropped afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;

    @Before
    public void grantPermissions() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void dropSingletons() throws Exception {
        // work a test left running (Rx tasks, threads) would write into the next test's storage
        waitUntil(() -> !appCodeRunsInBackground());
        String[] classes = {"backend.PSStorage", "PSSettings", "PSPersistenceService", "notification.PSNotification",
                "patch.PatchTask", "task.BatchProcessTask", "backend.AutoProcessDocumentController",
                "task.io.PSBackupCreateTask", "task.io.PSBackupExtractTask", "task.io.PSBackupMergeTask",
                "task.io.PSSyncStorageTask", "sync.PSSyncPreference"};
        for (String name : classes) {
            Class<?> c = Class.forName("com.elvotia.app." + name);
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Share.dataPSObject = null;
        // FileProvider keeps each authority's roots for the process; the next test has new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    protected static boolean appCodeRunsInBackground() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.elvotia.app.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A document (in the given folder, or the root) with pages made from plain white photos, as a scan leaves them. */
    protected static PSDocument newDocument(String title, PSDocument folder, int pageCount) throws Exception {
        PSPersistenceService service = PSPersistenceService.sharedInstance();
        PSDocument document = service.persistNewDocument(title, folder);
        for (int i = 0; i < pageCount; i++) {
            PSPage page = service.prepareToPersistPage(document);
            Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.WHITE);
            try (FileOutputStream out = new FileOutputStream(page.absoluteOriginalImagePath())) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            service.confirmedToPersistPage(page);
        }
        return document;
    }

    /** The document's pages in the library (not trashed), in order. */
    protected static List<PSPage> pagesOf(int documentID) {
        return PSStorage.defaultStorage().dbService().selectAllPageInDocument(documentID, PSGlobal.PSItemStatus.kStatusNormal);
    }

    /** The pages that the given screen handed on to cropping. */
    protected static List<PSPage> handedToCropping(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(ImageProcessingActivity.class.getName(), next.getComponent().getClassName());
        return next.getBundleExtra("bundle").getParcelableArrayList("pageList");
    }

    /** Accepts the batch dialog that the document screen shows for new pages; returns the pages of the document whose given number of pages it handed on to cropping. */
    protected static List<PSPage> acceptBatchAndReadPagesHandedOn(Activity documentScreen, int handedOnCount) throws InterruptedException {
        MaterialDialog batch = (MaterialDialog) ShadowDialog.getLatestDialog();
        org.junit.Assert.assertTrue(batch.isShowing());
        org.junit.Assert.assertEquals(documentScreen.getString(R.string.BATCH_PROCESSING), batch.getTitleView().getText().toString());
        batch.getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> shadowOf(documentScreen).peekNextStartedActivity() != null);
        List<PSPage> handedOn = handedToCropping(documentScreen);
        org.junit.Assert.assertEquals(handedOnCount, handedOn.size());
        return pagesOf(handedOn.get(0).documentID);
    }

    /** Opens the document screen with the extras the library screen sends (a tap, or a new scan). */
    protected static DocumentActivity openDocument(PSDocument document, boolean isNew) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("picker_mode", DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeNone);
        bundle.putParcelable("document", document);
        bundle.putBoolean("is_new_document", isNew);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentActivity.class).putExtra("bundle", bundle);
        DocumentActivity activity = Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
        idle(100);
        return activity;
    }

    /** Lets posted work and delays of the main looper run, as time passing on a device would. */
    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Idles the main looper until background work (Rx tasks, threads) has made the condition true. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            org.junit.Assert.assertTrue("timed out waiting", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Creates and shows the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startedActivity(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertNotNull("no activity started", next);
        org.junit.Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
