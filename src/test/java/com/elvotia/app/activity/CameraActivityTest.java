package com.elvotia.app.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.activity.camera.CameraActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.FileUtil;
import com.mydocsscanner.document.scanner.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CameraActivityTest extends AppTestBase {

    @After
    public void forgetPicture() {
        System.clearProperty("fotoapparat.picture");
    }

    /**
     * The library's camera button makes a new document and opens its screen, which at once starts
     * the camera, with no tap on the document screen.
     */
    @Test
    public void singleShotFromTheLibraryBecomesAPageAndGoesToCropping() throws Exception {
        File photo = jpeg(new File(app.getCacheDir(), "photo.jpg"), Color.WHITE);
        // Set before any screen opens, so the picture path is already in place when the camera
        // starts.
        System.setProperty("fotoapparat.picture", photo.getPath());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.btn_camera).performClick();
        DocumentActivity documentScreen = startedActivity(main, DocumentActivity.class);
        // peek leaves the request queued for startedActivity to take next, and the kept intent is
        // the one the result must answer.
        Intent cameraRequest = shadowOf(documentScreen).peekNextStartedActivity();
        CameraActivity camera = startedActivity(documentScreen, CameraActivity.class);
        idle(100);
        // After the mode button one shot is expected to end the camera; waitUntil idles the looper
        // until it finishes.
        camera.findViewById(R.id.captureMode).performClick();
        camera.findViewById(R.id.capture).performClick();
        waitUntil(camera::isFinishing);
        deliverResult(documentScreen, cameraRequest, camera);

        assertTheOnlyPageHandedOnIs(photo, documentScreen);
    }

    @Test
    public void multiShotInAnOpenDocumentEndsInTheBatchDialog() throws Exception {
        // The document starts with one page, so two shots make three pages, and the batch dialog
        // hands on only the two new ones.
        PSDocument document = newDocument("Receipts", null, 1);
        DocumentActivity documentScreen = openDocument(document, false);

        documentScreen.findViewById(R.id.btn_camera_document).performClick();
        Intent cameraRequest = shadowOf(documentScreen).peekNextStartedActivity();
        CameraActivity camera = startedActivity(documentScreen, CameraActivity.class);
        idle(100);
        TextView counter = camera.findViewById(R.id.captureCounter);
        camera.findViewById(R.id.capture).performClick();
        // Waiting for each count before the next click keeps the two captures from overlapping.
        waitUntil(() -> counter.getText().toString().equals("1"));
        camera.findViewById(R.id.capture).performClick();
        waitUntil(() -> counter.getText().toString().equals("2"));
        assertEquals(View.VISIBLE, camera.findViewById(R.id.captureDone).getVisibility());
        camera.findViewById(R.id.captureDone).performClick();
        deliverResult(documentScreen, cameraRequest, camera);

        assertEquals(3, pagesOf(document.documentID).size());
        acceptBatchAndReadPagesHandedOn(documentScreen, 2);
    }

    @Test
    public void flashZoomAndResolutionControlsReachThePicture() throws Exception {
        CameraActivity camera = openCamera(newDocument("Letters", null, 1));
        idle(100);

        // the flash button cycles through the camera's modes and keeps the choice
        View torch = camera.findViewById(R.id.btnTorch);
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        // From the starting mode the first click gives Auto and the fourth gives Off, so the
        // choice is stored after every click.
        assertEquals(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeAuto, PSSettings.sharedInstance().defaultCameraFlashType);
        torch.performClick();
        torch.performClick();
        torch.performClick();
        assertEquals(PSGlobal.PSCameraFlashType.kPSCameraFlashTypeOff, PSSettings.sharedInstance().defaultCameraFlashType);

        // the row "3264 X 2448" of the resolution list chooses that size
        RecyclerView resolutions = camera.findViewById(R.id.recycler_resolusion);
        // A row has no view holder until it is laid out; scrolling and idling lay out position 4
        // before it is looked up.
        resolutions.scrollToPosition(4);
        idle(0);
        RecyclerView.ViewHolder row = resolutions.findViewHolderForAdapterPosition(4);
        assertEquals("3264 X 2448", ((TextView) row.itemView.findViewById(R.id.txtResolution)).getText().toString());
        row.itemView.performClick();
        assertEquals(3264, PSSettings.sharedInstance().selectCustomCameraPictureResWidth);
        assertEquals(2448, PSSettings.sharedInstance().selectCustomCameraPictureResHeight);

        // dragging the zoom bar to its end zooms in fully: the light page fills the frame
        SeekBar zoom = camera.findViewById(R.id.zoomSeekBar);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // A drag can't be simulated on the bar, so the listener is called directly with fromUser
        // true and progress 100.
        shadowOf(zoom).getOnSeekBarChangeListener().onProgressChanged(zoom, 100, true);

        TextView counter = camera.findViewById(R.id.captureCounter);
        camera.findViewById(R.id.capture).performClick();
        waitUntil(() -> counter.getText().toString().equals("1"));
        // Index 1 is the new shot, since newDocument left one page before it.
        List<PSPage> pages = pagesOf(camera.getIntent().getBundleExtra("bundle").<PSDocument>getParcelable("document").documentID);
        File picture = pages.get(1).absoluteOriginalImagePath();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picture.getPath(), bounds);
        assertEquals(3264, bounds.outWidth);
        assertEquals(2448, bounds.outHeight);
        // Decoding at 1/8 gives 408 x 306, enough to test one corner pixel cheaply; red above 200
        // means the light page reaches that corner.
        BitmapFactory.Options small = new BitmapFactory.Options();
        small.inSampleSize = 8;
        assertTrue(Color.red(BitmapFactory.decodeFile(picture.getPath(), small).getPixel(2, 2)) > 200);
    }

    @Test
    public void cancelDropsTheEmptyNewDocumentAndBackDiscardsTheShots() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_camera).performClick();
        DocumentActivity documentScreen = startedActivity(main, DocumentActivity.class);
        Intent cameraRequest = shadowOf(documentScreen).peekNextStartedActivity();
        CameraActivity camera = startedActivity(documentScreen, CameraActivity.class);
        // The document made for the new scan is read from the camera's intent, since the test must
        // look it up after cancelling.
        int documentID = camera.getIntent().getBundleExtra("bundle").<PSDocument>getParcelable("document").documentID;
        // Cancelling with no shots finishes the camera; once its result arrives, the document
        // screen closes and the empty document is gone from the database.
        camera.findViewById(R.id.btnCancel).performClick();
        assertTrue(camera.isFinishing());
        deliverResult(documentScreen, cameraRequest, camera);
        assertTrue(documentScreen.isFinishing());
        assertNull(PSStorage.defaultStorage().dbService().selectPSDocument(documentID));

        // back after a shot asks, then deletes the page it took
        PSDocument document = newDocument("Notes", null, 1);
        camera = openCamera(document);
        idle(100);
        TextView counter = camera.findViewById(R.id.captureCounter);
        camera.findViewById(R.id.capture).performClick();
        waitUntil(() -> counter.getText().toString().equals("1"));
        // Index 1 again is the shot, after the page newDocument made.
        PSPage shot = pagesOf(document.documentID).get(1);
        camera.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((MaterialDialog) confirm).getActionButton(DialogAction.POSITIVE).performClick();
        CameraActivity finishing = camera;
        waitUntil(finishing::isFinishing);
        assertEquals(1, pagesOf(document.documentID).size());
        assertFalse(shot.absoluteStoragePath().exists());
    }

    @Test
    public void withTheInAppCameraOffTheCameraAppsPictureBecomesAPage() throws Exception {
        // Without the registered camera app the capture intent would resolve to nothing.
        useCameraApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.btn_camera).performClick();
        DocumentActivity documentScreen = startedActivity(main, DocumentActivity.class);
        // get, not peek: no activity is built for the external app, so the request is taken off
        // the queue here.
        Intent capture = shadowOf(documentScreen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        File photo = jpeg(new File(app.getCacheDir(), "photo.jpg"), Color.WHITE);
        // Writing through the content resolver does what a camera app does with EXTRA_OUTPUT, and
        // the result comes back with no data intent.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        shadowOf(documentScreen).receiveResult(capture, Activity.RESULT_OK, null);
        // The page is stored in the background, so the test waits until the cropping screen has
        // been started.
        waitUntil(() -> shadowOf(documentScreen).peekNextStartedActivity() != null);

        assertTheOnlyPageHandedOnIs(photo, documentScreen);
    }

    @Test
    public void aCameraAppThatWritesNothingLeavesNoPageAndBringsBackTheInAppCamera() throws Exception {
        useCameraApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_camera).performClick();
        DocumentActivity documentScreen = startedActivity(main, DocumentActivity.class);
        int documentID = documentScreen.getIntent().getBundleExtra("bundle").<PSDocument>getParcelable("document").documentID;
        Intent capture = shadowOf(documentScreen).getNextStartedActivity();

        // RESULT_OK with nothing written to the output uri must be treated as a failed capture.
        shadowOf(documentScreen).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.SOURCE_IMAGE_NOT_FOUND), ShadowToast.getTextOfLatestToast());
        // No folder whose name is two digit runs joined by an underscore may remain in the
        // documents folder.
        assertEquals(0, FileUtil.pathForDocumentFolder().listFiles((dir, name) -> name.matches("\\d+_\\d+")).length);
        assertNull(PSStorage.defaultStorage().dbService().selectPSDocument(documentID));
        assertTrue(documentScreen.isFinishing());
        // The failure switches the app back to its own camera.
        assertTrue(PSSettings.sharedInstance().useInAppCamera);
    }

    private void useCameraApp() {
        PSSettings.sharedInstance().useInAppCamera = false;
        PSSettings.sharedInstance().save();
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.CaptureActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // startActivity resolves implicit intents only to filters that carry CATEGORY_DEFAULT, so
        // without it the capture intent would find no app.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cameraApp, filter);
    }

    private CameraActivity openCamera(PSDocument document) {
        // The document screen is not kept, so no camera result reaches it; callers check the
        // camera's own effects.
        DocumentActivity documentScreen = openDocument(document, false);
        documentScreen.findViewById(R.id.btn_camera_document).performClick();
        return startedActivity(documentScreen, CameraActivity.class);
    }

    /** The screen handed one page on to cropping, the only page of its document: the photo byte for byte, with its thumbnail. */
    private static void assertTheOnlyPageHandedOnIs(File photo, Activity documentScreen) throws Exception {
        List<PSPage> handedOn = handedToCropping(documentScreen);
        assertEquals(1, handedOn.size());
        List<PSPage> pages = pagesOf(handedOn.get(0).documentID);
        assertEquals(1, pages.size());
        // Byte-for-byte equality means the original is stored as the camera gave it, not decoded
        // and encoded again.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(pages.get(0).absoluteOriginalImagePath().toPath()));
        assertTrue(pages.get(0).absoluteThumbnailImagePath().isFile());
    }

    private static void deliverResult(Activity to, Intent request, Activity finished) {
        // Robolectric does not route results between screens on its own; receiveResult calls the
        // receiver's onActivityResult with the code and intent the finished screen set, matched to
        // the given request.
        shadowOf(to).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * A 600 x 800 picture of one flat color, at JPEG quality 90, gives a fixed file that the
     * stored original is compared against.
     */
    private static File jpeg(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
