/*
 * Runs ImageProcessingActivity end to end on the synthetic sheet photo from SheetPicture. The
 * tests cover border detection and corner adjustment on the crop screen, the filter screen's
 * enhance types, colour mode and rotation, saving back to the page, recreation while background
 * steps are held, and re-cropping a page imported from a PDF. tapPageToCrop stores the starting
 * intent and the ActivityController in fields, so tests can later recreate the screen and deliver
 * its result to the screen that opened it. The hold latch gates RxJava computation threads and is
 * released after every test. touchable treats FLAG_NOT_TOUCHABLE as the busy signal, and the
 * fragments are found by tag.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.SheetPicture;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPoint;
import com.elvotia.app.task.io.PSPdfToPageTask;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.mydocsscanner.document.scanner.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import rx.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageProcessingActivityTest extends AppTestBase {

    /** What started the processing screen, for its result. */
    private Intent processingIntent;
    /** The processing screen, to turn it as a device turned would. */
    private ActivityController<ImageProcessingActivity> processing;
    /** Holds the background steps of a test that keeps them waiting. */
    private CountDownLatch hold = new CountDownLatch(0);

    @After
    public void letBackgroundStepsGo() {
        // With no steps held the latch count is already zero and countDown does nothing. When a
        // test held them and failed, this releases the waiting workers.
        hold.countDown();
    }

    @Test
    public void cropFindsTheSheetAndStraightensIt() throws Exception {
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument("Letter", null);
        final PSPage page = SheetPicture.newPage(document);
        final ImageProcessingActivity activity = tapPageToCrop(openDocument(document, false));
        PSDocumentProcessInfo info = reload(page).getDocumentProcessInfo();
        // Corners are listed top-left, top-right, bottom-right, bottom-left to line up with
        // SheetPicture.CORNERS by index.
        PSPoint[] found = {info.autoDetectRect.topLeft, info.autoDetectRect.topRight, info.autoDetectRect.bottomRight, info.autoDetectRect.bottomLeft};
        for (int i = 0; i < 4; i++) {
            PointF drawn = SheetPicture.CORNERS[i];
            // Each detected corner must be within 10 px, by straight-line distance, of where the
            // sheet was drawn.
            assertTrue("corner " + i + " at " + found[i].x + "," + found[i].y, Math.hypot(found[i].x - drawn.x, found[i].y - drawn.y) < 10);
        }

        // The whole image and back to the found sheet.
        CropFragment.PageAdjustView adjustView = cropFragment(activity).pageAdjustView;
        // Fullscreen switches to the whole-image selection; exit returns to the adjustable
        // rectangle.
        click(activity, R.id.btn_fullscreen);
        assertEquals(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage, adjustView.selectMode());
        click(activity, R.id.btn_fullscreen_exit);
        assertEquals(PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeUserAdjustableRect, adjustView.selectMode());

        // A turn to the right and back.
        click(activity, R.id.btn_rotate_right);
        // Rotation is applied to the adjust view itself, so one right turn reads 90 degrees.
        assertEquals(90f, adjustView.getRotation(), 0.1f);
        click(activity, R.id.btn_rotate_left);
        assertEquals(0f, adjustView.getRotation(), 0.1f);

        // The top-left corner dragged 4 px up and left on screen moves out in the picture.
        PSPoint a = adjustView.cornerALayer.position.clone();
        drag(adjustView, a.x, a.y, a.x - 4, a.y - 4);
        // saveChange writes the adjusted rectangle into the page's process info as userSelectRect.
        cropFragment(activity).saveChange();
        PSPoint topLeft = cropFragment(activity).page.getDocumentProcessInfo().userSelectRect.topLeft;
        // The corner must move more than 4 units in picture coordinates, beyond the detected
        // corner on both axes.
        assertTrue(topLeft.x < found[0].x - 4 && topLeft.y < found[0].y - 4);

        click(activity, R.id.img_border_done);
        waitUntil(() -> filterFragment(activity) != null && filterFragment(activity).resultImage != null);
        Bitmap straight = filterFragment(activity).resultImage;
        assertEquals(SheetPicture.SHEET_WIDTH / SheetPicture.SHEET_HEIGHT, (float) straight.getWidth() / straight.getHeight(), 0.04);
        assertTrue(SheetPicture.brightness(straight) > 180);
    }

    @Test
    public void filtersChangeTheSheetAndCheckSavesThePage() throws Exception {
        // High quality is stored as its ordinal in a string, and the saved page then reports
        // jpgQuality 100. Auto-save puts a copy in the gallery folder checked at the end.
        PSSettings.sharedInstance().imageQuality = String.valueOf(PSGlobal.PSImageQuality.kImageQualityHigh.ordinal());
        PSSettings.sharedInstance().autoSaveScanToGallery = true;
        PSSettings.sharedInstance().save();
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument("Letter", null);
        final PSPage page = SheetPicture.newPage(document);
        DocumentActivity documentActivity = openDocument(document, false);
        final ImageProcessingActivity activity = tapPageToCrop(documentActivity);
        click(activity, R.id.img_border_done);
        // Filter work blocks touches while it runs, so the test also waits until the window takes
        // touches again.
        waitUntil(() -> filterFragment(activity) != null && filterFragment(activity).resultImage != null && touchable(activity));

        int paper = filter(activity, R.id.btn_filter_original, PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal).getPixel(150, 360);
        assertEquals(235, Color.red(paper), 8);
        // The original filter keeps the photo's paper tint: red near 235 and above blue.
        assertTrue(Color.red(paper) > Color.blue(paper));
        Bitmap lighter = filter(activity, R.id.btn_filter_lighten, PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten);
        assertTrue(Color.green(lighter.getPixel(150, 360)) > Color.green(paper) + 8);
        Bitmap docs = filter(activity, R.id.btn_filter_docs, PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1);
        // Both docs filters push the paper at (150, 360) above 245 and keep (150, 76) below 60.
        assertTrue(Color.green(docs.getPixel(150, 360)) > 245 && Color.green(docs.getPixel(150, 76)) < 60);
        Bitmap board = filter(activity, R.id.btn_filter_board, PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2);
        assertTrue(Color.green(board.getPixel(150, 360)) > 245 && Color.green(board.getPixel(150, 76)) < 60);
        click(activity, R.id.btn_filter_color_mode);
        // Colour mode produces a new bitmap, so the wait is for a result other than the board one.
        waitUntil(() -> touchable(activity) && filterFragment(activity).resultImage != board);
        Bitmap gray = filterFragment(activity).resultImage;
        int tinted = gray.getPixel(150, 360);
        assertTrue(Color.red(tinted) == Color.green(tinted) && Color.green(tinted) == Color.blue(tinted));
        // Left, left, right is one net quarter turn, so the saved result's width equals the gray
        // image's height.
        click(activity, R.id.btn_filter_rotate_left);
        click(activity, R.id.btn_filter_rotate_left);
        click(activity, R.id.btn_filter_rotate_right);

        click(activity, R.id.btn_filter_check);
        waitUntil(activity::isFinishing);
        // Delivering the result lets the document screen refresh its grid, where the page's
        // warning icon must now be gone.
        shadowOf(documentActivity).receiveResult(processingIntent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle(500);

        PSPage saved = reload(page);
        assertTrue(saved.isProcessCompleted);
        assertEquals(100, saved.jpgQuality);
        Bitmap result = BitmapFactory.decodeFile(saved.absoluteResultImagePath().getPath());
        assertEquals(gray.getHeight(), result.getWidth());
        assertTrue(saved.absoluteThumbnailImagePath().exists());
        assertTrue(new File(FileUtil.pathForAutoSaveToGallery(), saved.pageID + ".jpg").exists());
        RecyclerView grid = documentActivity.findViewById(R.id.my_recycler_view);
        assertEquals(View.GONE, grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iconWarning).getVisibility());
    }

    @Test
    public void colourModeAndLightenWorkOnAScreenTurnedBeforeTheEstimateCame() throws Exception {
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument("Letter", null);
        SheetPicture.newPage(document);
        ImageProcessingActivity cropping = tapPageToCrop(openDocument(document, false));
        cropping.findViewById(R.id.img_border_done).performClick();
        // Steps started after this point queue behind busy workers, so the filter screen is up
        // before any estimate finishes.
        holdBackgroundSteps();
        waitUntil(() -> filterFragment(cropping) != null && filterFragment(cropping).getView() != null);

        // No filter is chosen yet: the colour mode turns the plain crop gray.
        final ImageProcessingActivity turned = processing.recreate().get();
        click(turned, R.id.btn_filter_color_mode);
        // Releasing the hold lets the held steps run, and the colour-mode result must still come
        // out gray.
        hold.countDown();
        waitUntil(() -> touchable(turned) && filterFragment(turned).resultImage != null);
        int gray = filterFragment(turned).resultImage.getPixel(150, 360);
        assertTrue(Color.red(gray) == Color.green(gray) && Color.green(gray) == Color.blue(gray));

        // Lighten takes its white and black points before the estimate reports them.
        holdBackgroundSteps();
        // Second recreate: Lighten is chosen before its white and black points arrive, and must
        // still brighten the paper by more than 8 in green.
        final ImageProcessingActivity turnedAgain = processing.recreate().get();
        click(turnedAgain, R.id.btn_filter_lighten);
        hold.countDown();
        waitUntil(() -> touchable(turnedAgain) && filterFragment(turnedAgain).resultImage != null);
        assertEquals(PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten, filterFragment(turnedAgain).get_enhanceType());
        assertTrue(Color.green(filterFragment(turnedAgain).resultImage.getPixel(150, 360)) > Color.green(gray) + 8);
    }

    /** Keeps every background thread busy, so the steps started from now on wait for hold. */
    private void holdBackgroundSteps() {
        // The field is replaced so @After releases this latch; the local copy keeps the workers
        // tied to it even if the field changes again.
        hold = new CountDownLatch(1);
        final CountDownLatch held = hold;
        // One blocking task per processor fills RxJava's computation pool, which has that many
        // threads by default.
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            Schedulers.computation().createWorker().schedule(() -> {
                try {
                    held.await();
                } catch (InterruptedException e) {
                    // Turns an interrupt into a test failure rather than silently freeing the
                    // thread.
                    throw new AssertionError(e);
                }
            });
        }
    }

    @Test
    public void reCropOfAPageImportedFromAPdfGivesANewResult() throws Exception {
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument("Scanned PDF", null);
        final PSPage imported = importPdfPage(document);
        // A PDF import has no original photo, marked by "none.jpg"; the 300-point-wide page came
        // out 600 px wide.
        assertEquals("none.jpg", imported.originalFileName);
        Bitmap before = BitmapFactory.decodeFile(imported.absoluteResultImagePath().getPath());
        assertEquals(600, before.getWidth());

        DocumentActivity documentActivity = openDocument(document, false);
        RecyclerView grid = documentActivity.findViewById(R.id.my_recycler_view);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        final ViewPagerActivity pager = startedActivity(documentActivity, ViewPagerActivity.class);
        pager.findViewById(R.id.nav_crop).performClick();
        // The viewer starts the crop screen asynchronously, so the test waits for the intent
        // before building the activity.
        waitUntil(() -> shadowOf(pager).peekNextStartedActivity() != null);
        Intent crop = shadowOf(pager).peekNextStartedActivity();
        final ImageProcessingActivity activity = startedActivity(pager, ImageProcessingActivity.class);
        waitUntil(() -> touchable(activity));
        idle(100);
        // Leaves the whole-image selection for the adjustable rectangle before accepting the
        // border.
        click(activity, R.id.btn_fullscreen_exit);
        click(activity, R.id.img_border_done);
        waitUntil(() -> filterFragment(activity) != null && filterFragment(activity).resultImage != null && touchable(activity));
        click(activity, R.id.btn_filter_check);
        waitUntil(activity::isFinishing);
        shadowOf(pager).receiveResult(crop, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle(100);

        PSPage page = reload(imported);
        assertTrue(page.isOriginalImageExist());
        // Re-cropping gives the page its own original image, named after storagePath.
        assertEquals(page.storagePath + ".jpg", page.originalFileName);
        Bitmap after = BitmapFactory.decodeFile(page.absoluteResultImagePath().getPath());
        assertEquals(SheetPicture.SHEET_WIDTH / SheetPicture.SHEET_HEIGHT, (float) after.getWidth() / after.getHeight(), 0.04);
        assertTrue(SheetPicture.brightness(after) > 180);
    }

    /** A PDF holding the sheet's photo on its one page, imported as the file import does. */
    private PSPage importPdfPage(PSDocument document) throws Exception {
        // Builds a one-page 300x400-point PDF with the sheet photo, as a JPEG at quality 95,
        // filling the page.
        File file = new File(app.getCacheDir(), "scan.pdf");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        SheetPicture.photo().compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        try (PDDocument pdf = new PDDocument()) {
            PDPage pdfPage = new PDPage(new PDRectangle(300, 400));
            pdf.addPage(pdfPage);
            PDImageXObject image = JPEGFactory.createFromByteArray(pdf, jpeg.toByteArray());
            try (PDPageContentStream content = new PDPageContentStream(pdf, pdfPage)) {
                content.drawImage(image, 0, 0, 300, 400);
            }
            pdf.save(file);
        }
        final List<PSPage> pages = new ArrayList<>();
        // One-element arrays let the anonymous listener report back through the final local
        // variables.
        final boolean[] done = {false};
        new PSPdfToPageTask(app, document, Uri.fromFile(file), null, new PSPdfToPageTask.Listener() {
            @Override
            public void onNext(PSPdfToPageTask.ProgressResult result) {
                if (result.page != null) {
                    pages.add(result.page);
                }
            }

            @Override
            public void onSucceed() {
                done[0] = true;
            }

            @Override
            public void onFailed(PSException e) {
                // A failed import ends the test with its PSException as the cause.
                throw new AssertionError(e);
            }
        }).go();
        waitUntil(() -> done[0]);
        // Reloads so the returned page carries what the task stored, not the object passed to
        // onNext.
        return reload(pages.get(0));
    }

    /** Taps the filter's button and waits for the filtered sheet. */
    private static Bitmap filter(ImageProcessingActivity activity, int button, PSGlobal.PSEnhanceType expected) throws Exception {
        click(activity, button);
        waitUntil(() -> touchable(activity) && filterFragment(activity).resultImage != null);
        assertEquals(expected, filterFragment(activity).get_enhanceType());
        return filterFragment(activity).resultImage;
    }

    /** Taps the document's only page, which opens the crop screen, and waits for the sheet's border. */
    private ImageProcessingActivity tapPageToCrop(DocumentActivity documentActivity) throws Exception {
        RecyclerView grid = documentActivity.findViewById(R.id.my_recycler_view);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        // getNextStartedActivity takes the intent off the queue; it is kept for receiveResult, and
        // the controller is kept for recreate.
        processingIntent = shadowOf(documentActivity).getNextStartedActivity();
        processing = Robolectric.buildActivity(ImageProcessingActivity.class, processingIntent).setup();
        final ImageProcessingActivity activity = processing.get();
        // The page's border-info file exists once detection has written its result.
        waitUntil(() -> touchable(activity) && cropFragment(activity).page.absoluteDetectBorderInfoPath().exists());
        return activity;
    }

    /** The screen takes touches again: the activity blocks them while it works. */
    private static boolean touchable(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    private static void click(ImageProcessingActivity activity, int id) {
        View button = activity.findViewById(id);
        // A disabled button would ignore the click, so the assert makes that fail at once.
        assertTrue(button.isEnabled());
        button.performClick();
        idle(100);
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // All events share the down time t and are spaced 50 ms apart, with one midway move before
        // the last.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, toY, 0));
        idle(100);
    }

    private static FilterFragment filterFragment(ImageProcessingActivity activity) {
        return (FilterFragment) activity.getSupportFragmentManager().findFragmentByTag("filterFragment");
    }

    private static CropFragment cropFragment(ImageProcessingActivity activity) {
        return (CropFragment) activity.getSupportFragmentManager().findFragmentByTag("cropFragment");
    }

    /** The page as the database now holds it (each test's document has one page). */
    private static PSPage reload(PSPage page) {
        // Takes the first normal-status page and checks its id, relying on each test's document
        // holding a single page.
        PSPage stored = PSStorage.defaultStorage().dbService().selectAllPageInDocument(page.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(0);
        assertEquals(page.pageID, stored.pageID);
        return stored;
    }

}
