/*
 * Drives batch processing of camera shots into a document. A new document's camera button is
 * tapped, the camera's result is fed back with freshly made pages, and the batch dialog that
 * follows is answered with crop, filter and colour mode choices. With crop on, the test steps
 * through ImageProcessingActivity's border screen page by page and hands its result to the
 * document screen, which processes the kept pages under a progress dialog; with crop off,
 * processing starts at once. One test calls BatchProcessTask.syncGo directly for pages that lack
 * an original. Saved result images are decoded and checked for size, brightness and colour.
 */
package com.elvotia.app.task;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.SheetPicture;
import com.elvotia.app.activity.DocumentActivity;
import com.elvotia.app.activity.ImageProcessingActivity;
import com.elvotia.app.activity.camera.CameraActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BatchProcessTest extends AppTestBase {

    /**
     * Set by shootPages and read by the tests for the document's pages and the document screen's
     * started activities.
     */
    private PSDocument document;
    private DocumentActivity documentActivity;

    @Test
    public void stepThroughCropsKeepsTheChoicesAndProcessesEveryKeptPage() throws Exception {
        // Three shots. Filter position 2 and colour mode position 1 must be saved as
        // DocumentLevel1 and gray scale, and crop on as the batch default.
        ArrayList<PSPage> shots = shootPages(3);
        answerBatchDialog(true, 2, 1);
        assertTrue(PSSettings.sharedInstance().defaultBatchCrop);
        assertEquals(PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1, PSSettings.sharedInstance().defaultBatchFilter);
        assertEquals(PSGlobal.PSColorType.kPSColorTypeGrayScale, PSSettings.sharedInstance().defaultColorMode);

        // Peeked, not taken, so startedActivity can still take it and the same intent can be
        // answered later with the border screen's result.
        Intent processing = shadowOf(documentActivity).peekNextStartedActivity();
        ImageProcessingActivity activity = startedActivity(documentActivity, ImageProcessingActivity.class);
        // Each step waits for the page's border file and for the window to accept touches again
        // before tapping.
        waitForBorder(activity, shots.get(0));
        activity.findViewById(R.id.img_border_done).performClick();
        waitForBorder(activity, shots.get(1));
        // The toolbar title counts the step: second of three.
        assertTrue(activity.getSupportActionBar().getTitle().toString().endsWith("( 2 / 3 )"));
        // Discarding the second shot asks for confirmation; the positive button confirms, leaving
        // two pages.
        menu(activity, R.id.nav_discard);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitForBorder(activity, shots.get(2));
        // Process all applies the choices to the remaining pages and finishes the border screen.
        menu(activity, R.id.nav_process_all);
        assertTrue(activity.isFinishing());

        // Hands the border screen's result back to the document screen, which starts processing.
        shadowOf(documentActivity).receiveResult(processing, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Maximum progress is two: three shots minus the discarded one.
        assertEquals(2, progress.getMaxProgress());
        waitUntil(() -> progress.getCurrentProgress() == 2);
        // A short idle after the last page lets the progress dialog close.
        idle(500);
        assertFalse(progress.isShowing());
        List<PSPage> pages = PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        assertEquals(2, pages.size());
        for (PSPage page : pages) {
            // Both kept pages must be cropped gray sheets.
            assertProcessedSheet(page);
        }
    }

    @Test
    public void withoutCropEveryPageIsProcessedAtOnceWithProgress() throws Exception {
        ArrayList<PSPage> shots = shootPages(2);
        // Crop off, with the first entry of both spinners.
        answerBatchDialog(false, 0, 0);
        // No border screen is started; the progress dialog appears straight away.
        assertEquals(null, shadowOf(documentActivity).peekNextStartedActivity());
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, progress.getMaxProgress());
        waitUntil(() -> progress.getCurrentProgress() == 2);
        idle(500);
        assertFalse(progress.isShowing());
        for (PSPage shot : shots) {
            PSPage page = reload(shot);
            assertTrue(page.isProcessCompleted);
            Bitmap result = BitmapFactory.decodeFile(page.absoluteResultImagePath().getPath());
            // Without crop the result is expected to be 600 pixels wide.
            assertEquals(600, result.getWidth());
            int paper = result.getPixel(300, 400);
            // Red above blue by more than 2 at the centre shows that colour mode position 0 kept
            // colour, unlike assertProcessedSheet, where red must equal blue.
            assertTrue(Color.red(paper) > Color.blue(paper) + 2);
        }
    }

    @Test
    public void discardAllDeletesTheShotsAndReturnsToTheCamera() throws Exception {
        ArrayList<PSPage> shots = shootPages(2);
        // Crop on, so the border screen opens for the first shot.
        answerBatchDialog(true, 3, 0);
        Intent processing = shadowOf(documentActivity).peekNextStartedActivity();
        ImageProcessingActivity activity = startedActivity(documentActivity, ImageProcessingActivity.class);
        waitForBorder(activity, shots.get(0));
        // Discard all, once confirmed, cancels the border screen and removes the shot's stored
        // image.
        menu(activity, R.id.nav_discard_all);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(shots.get(0).absoluteStoragePath().exists());

        shadowOf(documentActivity).receiveResult(processing, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // Back on the document screen no normal pages remain, and the camera is started again.
        assertEquals(0, PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal).size());
        assertEquals(CameraActivity.class.getName(), shadowOf(documentActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pagesWithoutOriginalAreSkippedAndDroppedOnlyWithoutResult() throws Exception {
        // Three pages. good keeps its original; lost loses its original and has no result;
        // imported loses its original but already has a final image.
        PSDocument document = PSPersistenceService.sharedInstance().persistNewDocument("Mixed", null);
        PSPage good = SheetPicture.newPage(document);
        PSPage lost = SheetPicture.newPage(document);
        PSPage imported = SheetPicture.newPage(document);
        PSPersistenceService.sharedInstance().persistFinalImage(SheetPicture.photo(), imported);
        assertTrue(lost.absoluteOriginalImagePath().delete() && imported.absoluteOriginalImagePath().delete());
        List<PSPage> progress = new ArrayList<>();

        // syncGo runs before the assertions with no wait, using crop, the Original filter and gray
        // scale, and reports each processed page to the progress list.
        BatchProcessTask.syncGo(new ArrayList<>(Arrays.asList(lost, imported, good)), true,
                PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal, PSGlobal.PSColorType.kPSColorTypeGrayScale, progress::add);

        // Only good is processed; both pages without an original are skipped.
        assertEquals(Collections.singletonList(good), progress);
        List<PSPage> pages = PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        // lost, with neither image, is dropped; imported stays with its earlier result and is
        // listed after good.
        assertEquals(Arrays.asList(good, imported), pages);
        assertProcessedSheet(pages.get(0));
        assertTrue(pages.get(1).isProcessCompleted);
    }

    /** Opens a new document, taps its camera button and returns the pages as the camera does. */
    private ArrayList<PSPage> shootPages(int count) throws Exception {
        // The document and its screen are kept in fields for the rest of the test.
        document = PSPersistenceService.sharedInstance().persistNewDocument("Receipts", null);
        documentActivity = openDocument(document, false);
        documentActivity.findViewById(R.id.btn_camera_document).performClick();
        // Taken, not peeked, so later peeks see the activities started after the camera.
        Intent camera = shadowOf(documentActivity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        ArrayList<PSPage> shots = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            shots.add(SheetPicture.newPage(document));
        }
        // The camera's answer, RESULT_OK with the shots under the newPageList extra, brings up the
        // batch dialog.
        shadowOf(documentActivity).receiveResult(camera, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("newPageList", new ArrayList<>(shots)));
        return shots;
    }

    /** Answers the batch dialog: crop or not, the filter's and the colour mode's positions. */
    private static void answerBatchDialog(boolean crop, int filter, int colorMode) {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.getCustomView().findViewById(R.id.chkCrop)).setChecked(crop);
        ((Spinner) dialog.getCustomView().findViewById(R.id.spinFilter)).setSelection(filter);
        ((Spinner) dialog.getCustomView().findViewById(R.id.spinColorMode)).setSelection(colorMode);
        // Pressing the positive button after setting the views saves the choices; the short idle
        // lets the dialog's handling run.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle(100);
    }

    private static void waitForBorder(ImageProcessingActivity activity, PSPage page) throws Exception {
        // A cleared FLAG_NOT_TOUCHABLE means the screen accepts taps again.
        waitUntil(() -> page.absoluteDetectBorderInfoPath().exists()
                && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
    }

    private static void menu(ImageProcessingActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.cropToolbar);
        // Calls the activity's menu handler with the toolbar's item, as a tap on that item would.
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(id));
        idle(100);
    }

    private static PSPage reload(PSPage page) {
        // Looks the page up again by ID among the document's normal pages, and fails if it is
        // gone.
        for (PSPage p : PSStorage.defaultStorage().dbService().selectAllPageInDocument(page.documentID, PSGlobal.PSItemStatus.kStatusNormal)) {
            if (p.pageID == page.pageID) {
                return p;
            }
        }
        throw new AssertionError("page gone");
    }

    /** A processed page whose result is the light sheet seen straight, in gray. */
    private static void assertProcessedSheet(PSPage page) {
        assertTrue(page.isProcessCompleted);
        Bitmap result = BitmapFactory.decodeFile(page.absoluteResultImagePath().getPath());
        // The result's width-to-height ratio must be within 0.04 of SHEET_WIDTH / SHEET_HEIGHT.
        assertEquals(SheetPicture.SHEET_WIDTH / SheetPicture.SHEET_HEIGHT, (float) result.getWidth() / result.getHeight(), 0.04);
        // SheetPicture.brightness above 180 marks a light sheet.
        assertTrue(SheetPicture.brightness(result) > 180);
        int paper = result.getPixel(result.getWidth() / 2, result.getHeight() * 85 / 100);
        // A pixel at mid-width, 85% down the page, with red equal to blue shows that the gray
        // colour mode was applied.
        assertTrue(Color.red(paper) == Color.blue(paper));
    }
}
