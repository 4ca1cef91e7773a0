/*
 * Drives DocumentActivity under Robolectric against the real storage layer. Each test seeds
 * documents and pages, opens the document screen, and works its page grid, toolbar and dialogs the
 * way a user would. It then checks both the views on screen and what DBService holds afterwards.
 * The private helpers cover the recurring steps: reading normal-status pages, titling pages A, B,
 * C so that page order can be compared as a string, choosing toolbar items, confirming the latest
 * MaterialDialog, and playing the DocumentPickerActivity round trip by hand through receiveResult.
 * Several flows end in background work, so tests use waitUntil on a toast, a dialog or the
 * finishing state before asserting.
 */
package com.elvotia.app.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocumentActivityTest extends AppTestBase {

    /**
     * Only the first page gets a result image and a note, so the two cells must differ: the
     * finished one shows the note icon and no warning, and the bare one shows the warning.
     */
    @Test
    public void showsPagesInOrderAndOpensCroppingOrViewer() throws Exception {
        PSDocument document = newDocument("Receipts", null, 2);
        PSPage done = pages(document).get(0);
        // The second page is left without a result image, which is what makes its cell show
        // iconWarning and its tap go to cropping.
        process(done);
        // The note is written back with updatePSPage so the grid loads it and turns on iconNOTE.
        done.note = "paid";
        db().updatePSPage(done, true);

        DocumentActivity activity = openDocument(document, false);
        RecyclerView grid = activity.findViewById(R.id.my_recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());
        View first = cell(activity, 0);
        View second = cell(activity, 1);
        // Page labels are two-digit and start from 1, so position 0 reads "01".
        assertEquals("01", ((TextView) first.findViewById(R.id.textViewPageIndex)).getText().toString());
        assertEquals("02", ((TextView) second.findViewById(R.id.textViewPageIndex)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iconNOTE).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.iconOCR).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.iconWarning).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.iconWarning).getVisibility());

        // A page with a result opens the viewer; a page without one opens ImageProcessingActivity
        // to be cropped first.
        first.performClick();
        startedActivity(activity, ViewPagerActivity.class);
        second.performClick();
        startedActivity(activity, ImageProcessingActivity.class);
    }

    @Test
    public void longPressAndDragReordersThePagesForGood() throws Exception {
        // Pages are titled A, B, C so that the new order can be read as a string after the drop.
        PSDocument document = titled(newDocument("Chapters", null, 3));
        // Frames come with the clock, as on a device; else the drag's per-frame autoscroll never lets the looper idle.
        ShadowChoreographer.setPaused(true);
        DocumentActivity activity = openDocument(document, false);
        RecyclerView grid = activity.findViewById(R.id.my_recycler_view);
        View from = cell(activity, 0);
        View to = cell(activity, 2);

        // Every event in the gesture carries the same down time, as one continuous touch must.
        long down = SystemClock.uptimeMillis();
        float y = from.getTop() + from.getHeight() / 2f;
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from.getLeft() + from.getWidth() / 2f, y, 0));
        // Holding still for 800 ms outlasts the long-press timeout, so the grid starts the drag
        // before any move arrives.
        idle(800);
        float x = from.getLeft() + from.getWidth() / 2f;
        float endX = to.getLeft() + to.getWidth() / 2f;
        // Ten moves step from the first cell's centre to the third's: at step 5, x is x + (endX -
        // x) * 5 / 10, halfway across. The 50 ms idles let each frame's autoscroll run.
        for (int step = 1; step <= 10; step++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + (endX - x) * step / 10, y, 0));
            idle(50);
        }
        // The long idle after release lets the drop animation and the reorder's save complete.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, endX, y, 0));
        idle(1000);

        // Dragging A onto C's slot shifts B and C forward, so storage must read B, C, A.
        assertEquals("BCA", titles(pages(document)));
        // A fresh activity reads the order back from the database, which shows the reorder was
        // saved and not only kept in the adapter.
        DocumentActivity reopened = openDocument(document, false);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            shown.append(((TextView) cell(reopened, i).findViewById(R.id.title)).getText());
        }
        assertEquals("BCA", shown.toString());
    }

    /**
     * The document is opened with the second flag true, and the test expects the screen to finish
     * once its last page is trashed.
     */
    @Test
    public void trashedPagesLeaveAndAnEmptiedNewDocumentCloses() throws Exception {
        PSDocument document = newDocument("Scan 1", null, 2);
        int second = pages(document).get(1).pageID;
        DocumentActivity activity = openDocument(document, true);

        // Select mode makes a cell tap select the page instead of opening it; delete then asks for
        // confirmation.
        menu(activity, R.id.nav_select);
        cell(activity, 0).performClick();
        activity.findViewById(R.id.btn_delete).performClick();
        confirm();
        // Deletion completes off the main thread, so the test waits until only one normal-status
        // page is left.
        waitUntil(() -> pages(document).size() == 1);
        assertEquals(second, pages(document).get(0).pageID);
        // The deleted page changes to trash status; it still exists in the page table.
        assertEquals(1, db().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusTrash).size());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());

        menu(activity, R.id.nav_select);
        cell(activity, 0).performClick();
        activity.findViewById(R.id.btn_delete).performClick();
        confirm();
        // Trashing the only remaining page finishes the activity and removes the document row, so
        // selectPSDocument returns null.
        waitUntil(activity::isFinishing);
        assertNull(db().selectPSDocument(document.documentID));
    }

    @Test
    public void copiesSelectedPagesInGridOrderIntoThePickedDocument() throws Exception {
        // The target starts with a single page titled A, so copies of A and C give "AAC".
        PSDocument source = titled(newDocument("Source", null, 3));
        PSDocument target = titled(newDocument("Target", null, 1));
        DocumentActivity activity = openDocument(source, false);

        menu(activity, R.id.nav_select);
        // C is tapped before A, yet the copies land as A then C, which follows grid order, not tap
        // order.
        cell(activity, 2).performClick();
        cell(activity, 0).performClick();
        activity.findViewById(R.id.btn_copy).performClick();
        pick(activity, "Target");
        waitUntil(() -> app.getString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_COPIED).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("AAC", titles(pages(target)));
        // The copied page must carry its own original image file.
        assertTrue(pages(target).get(2).isOriginalImageExist());
        assertEquals("ABC", titles(pages(source)));
        // After copying, the screen shows the target document: its title, and 1 + 2 = 3 pages in
        // the grid.
        assertEquals("Target", ((TextView) activity.findViewById(R.id.txtDocumentTitle)).getText().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void movesSelectedPagesIntoANewDocument() throws Exception {
        PSDocument source = titled(newDocument("Source", null, 3));
        int moved = pages(source).get(1).pageID;
        DocumentActivity activity = openDocument(source, false);

        menu(activity, R.id.nav_select);
        cell(activity, 1).performClick();
        activity.findViewById(R.id.btn_move_page).performClick();
        // A null title makes pick create a new document from the picker's toolbar instead of
        // choosing a row.
        pick(activity, null);
        // the move has ended (pages reindexed) when its toast shows
        waitUntil(() -> app.getString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_CREATED).equals(ShadowToast.getTextOfLatestToast()));

        List<PSPage> left = pages(source);
        assertEquals("AC", titles(left));
        // The source is reindexed from 1: C was third (index 3) and is now second with index 2.
        assertEquals(2, left.get(1).pageIndex);
        // The new document is found through the moved page's documentID, since its title is not
        // known here.
        PSDocument target = db().selectPSDocument(db().selectPageByID(moved).documentID);
        assertEquals("B", titles(pages(target)));
        assertEquals(target.documentTitle, ((TextView) activity.findViewById(R.id.txtDocumentTitle)).getText().toString());
    }

    @Test
    public void aFailedMoveShowsAsAFailure() throws Exception {
        // Seeds the document list so the picker offers a "Target" row.
        PSDocument source = newDocument("Source", null, 2);
        newDocument("Target", null, 1);
        // A SQLite trigger aborts any update that changes a page's i_document_id, so the move's
        // write fails with this message while other updates still go through.
        db().getDbHelper().getWritableDatabase().execSQL("CREATE TRIGGER refuse_move BEFORE UPDATE OF i_document_id ON page"
                + " WHEN NEW.i_document_id <> OLD.i_document_id BEGIN SELECT RAISE(ABORT, 'disk refused the write'); END");
        DocumentActivity activity = openDocument(source, false);

        menu(activity, R.id.nav_select);
        cell(activity, 0).performClick();
        activity.findViewById(R.id.btn_move_page).performClick();
        pick(activity, "Target");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // The failure is shown as an AlertDialog with the database error text; no success toast
        // appears, both pages stay, and the title is unchanged.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("disk refused the write"));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(2, pages(source).size());
        assertEquals("Source", ((TextView) activity.findViewById(R.id.txtDocumentTitle)).getText().toString());
    }

    @Test
    public void renamesTheDocument() throws Exception {
        PSDocument document = newDocument("Scan 1", null, 1);
        DocumentActivity activity = openDocument(document, false);

        // A title of only spaces is rejected, leaving the stored title as it was.
        rename(activity, "   ");
        assertEquals("Scan 1", db().selectPSDocument(document.documentID).documentTitle);
        // Surrounding spaces are trimmed, so "  Lease  " is stored and shown as "Lease".
        rename(activity, "  Lease  ");

        assertEquals("Lease", db().selectPSDocument(document.documentID).documentTitle);
        assertEquals("Lease", ((TextView) activity.findViewById(R.id.txtDocumentTitle)).getText().toString());
    }

    private static DBService db() {
        return PSStorage.defaultStorage().dbService();
    }

    /**
     * Trashed pages are excluded; the tests take the returned list's order to be page order.
     */
    private static List<PSPage> pages(PSDocument document) {
        return db().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
    }

    /** Titles the document's pages "A", "B", "C", ... in order. */
    private static PSDocument titled(PSDocument document) {
        List<PSPage> pages = pages(document);
        for (int i = 0; i < pages.size(); i++) {
            // Titles come from 'A' + i, so i = 2 gives "C".
            pages.get(i).title = String.valueOf((char) ('A' + i));
            db().updatePSPage(pages.get(i), true);
        }
        return document;
    }

    private static void rename(DocumentActivity activity, String title) {
        // Opens the rename dialog from the toolbar, types the title, presses the positive button,
        // then idles so the save and the title view update.
        menu(activity, R.id.nav_rename);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(title);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle(100);
    }

    private static String titles(List<PSPage> pages) {
        StringBuilder sb = new StringBuilder();
        for (PSPage page : pages) sb.append(page.title);
        return sb.toString();
    }

    /** Writes the page's result image, as the processing screen leaves a finished page. */
    private static void process(PSPage page) throws Exception {
        // A plain white 300x400 image is enough for the page to count as having a result.
        Bitmap result = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        result.eraseColor(Color.WHITE);
        PSPersistenceService.sharedInstance().persistFinalImage(result, page);
    }

    /** The tappable cell of the page at this position. */
    private static View cell(DocumentActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for positions not laid out, so only cells
        // on screen can be reached. The click listener sits on the inner container view, not the
        // item root.
        RecyclerView grid = activity.findViewById(R.id.my_recycler_view);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.container);
    }

    /** Chooses the item from the toolbar's menu. */
    private static void menu(DocumentActivity activity, int id) {
        // The first idle lets the toolbar menu inflate. performIdentifierAction returns false when
        // the id is not in the menu, which the assert turns into a failure. The second idle lets
        // the handler's UI work land.
        idle(100);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle(100);
    }

    /**
     * Presses only the latest dialog's positive button; callers wait for whatever work follows.
     */
    private static void confirm() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** In the document picker the activity opened: taps the document with this title, or makes a new one; hands the result back. */
    private static void pick(DocumentActivity activity, String title) {
        // The request is taken from the activity's started-for-result queue. The picker is built
        // from that same intent, and its result code and intent are handed back, so the activity's
        // onActivityResult sees what the picker set.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DocumentPickerActivity.class.getName(), request.intent.getComponent().getClassName());
        DocumentPickerActivity picker = Robolectric.buildActivity(DocumentPickerActivity.class, request.intent).setup().get();
        idle(100);
        if (title == null) {
            Toolbar toolbar = picker.findViewById(R.id.toolbar);
            assertTrue(toolbar.getMenu().performIdentifierAction(R.id.nav_new_document, 0));
        } else {
            RecyclerView list = picker.findViewById(R.id.my_recycler_view);
            View row = null;
            for (int i = 0; i < list.getChildCount(); i++) {
                ArrayList<View> found = new ArrayList<>();
                // findViewsWithText matches text containing the title regardless of case; if
                // several rows match, the last one wins.
                list.getChildAt(i).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
                if (!found.isEmpty()) row = list.getChildAt(i);
            }
            assertNotNull(title, row);
            row.performClick();
        }
        // A finished picker is required before its result is delivered; otherwise getResultIntent
        // could still be empty.
        assertTrue(picker.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
