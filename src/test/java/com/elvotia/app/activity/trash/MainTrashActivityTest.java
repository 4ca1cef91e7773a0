/*
 * Exercises the trash screen. Documents are first moved to the trash, then restored, deleted for
 * good or emptied, using toolbar menu actions and a Delete button uncovered by swiping a row. Each
 * change is confirmed in a MaterialDialog and awaited by counting the list's rows. Deleted pages
 * are checked as gone from both the database and their storage folder. The first test also opens
 * the trash from the main screen and returns a result to it, so the library list can be checked
 * after a restore.
 */
package com.elvotia.app.activity.trash;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
import com.elvotia.app.activity.MainActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MainTrashActivityTest extends AppTestBase {

    @Test
    public void trashRestoresDeletesAndEmpties() throws Exception {
        PSDocument lease = trashed(newDocument("Lease", null, 1));
        PSDocument receipt = trashed(newDocument("Receipt", null, 2));
        PSDocument draft = trashed(newDocument("Draft", null, 1));
        // These pages are captured now because after a permanent delete no query can find them,
        // and assertGone needs their ids and paths.
        List<PSPage> receiptPages = pagesOf(receipt);
        List<PSPage> draftPages = pagesOf(draft);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_trash).performClick();
        // peek leaves the intent in the queue for startedActivity, and the same intent is later
        // used to deliver the trash screen's result back to the main screen.
        Intent toTrash = shadowOf(main).peekNextStartedActivity();
        MainTrashActivity trash = startedActivity(main, MainTrashActivity.class);
        RecyclerView list = trash.findViewById(R.id.my_recycler_view);
        assertEquals(3, list.getAdapter().getItemCount());

        // A long press selects "Lease", and restoring it leaves 2 rows. Select mode is then used
        // to pick "Receipt", and deleting it leaves only "Draft".
        row(list, "Lease").performLongClick();
        menu(trash, R.id.action_restore);
        confirm(list, 2);
        menu(trash, R.id.action_select);
        row(list, "Receipt").performClick();
        menu(trash, R.id.action_delete);
        confirm(list, 1);

        assertEquals(1, pagesOf(lease).size());
        assertGone(receiptPages);
        // Delivering the result to the main screen makes its library show the one restored
        // document.
        shadowOf(main).receiveResult(toTrash, 0, null);
        idle(100);
        RecyclerView library = main.findViewById(R.id.my_recycler_view);
        assertEquals(1, library.getAdapter().getItemCount());
        assertEquals("Lease", ((TextView) library.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textViewTitle)).getText().toString());

        // Emptying the trash removes "Draft", the last row, along with its pages.
        menu(trash, R.id.action_empty_trash);
        confirm(list, 0);
        assertGone(draftPages);
    }

    @Test
    public void swipeDeleteButtonRemovesTheDocumentForGoodButNotOneWhoseDeleteWasCancelled() throws Exception {
        PSDocument lease = trashed(newDocument("Lease", null, 1));
        List<PSPage> pages = pagesOf(trashed(newDocument("Receipt", null, 2)));
        MainTrashActivity trash = Robolectric.buildActivity(MainTrashActivity.class).setup().get();
        RecyclerView list = trash.findViewById(R.id.my_recycler_view);

        swipeAndTapDelete(list, row(list, "Lease"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        swipeAndTapDelete(list, row(list, "Receipt"));
        confirm(list, 1);

        assertGone(pages);
        assertEquals(1, pagesOf(lease).size());
    }

    private static void swipeAndTapDelete(RecyclerView list, View row) {
        // The touch starts 10 px inside the row's right edge and makes 20 moves of 10 px, 30 ms
        // apart. It is released 210 px from the edge at 630 ms, so the row is dragged 200 px to
        // the left.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, row.getRight() - 10, y, 0));
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 30, MotionEvent.ACTION_MOVE, row.getRight() - 10 - i * 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 630, MotionEvent.ACTION_UP, row.getRight() - 210, y, 0));
        idle(1000);
        // Forces a draw pass of the list onto a throwaway bitmap before the tap, so anything the
        // list sets up while drawing is in place when the Delete button is hit.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // tap the Delete button uncovered at the row's right edge
        long tap = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, row.getRight() - 20, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, row.getRight() - 20, y, 0));
        idle(100);
    }

    private static PSDocument trashed(PSDocument document) throws Exception {
        PSPersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(document, new Date());
        Thread.sleep(5);   // each document gets its own trash time
        return document;
    }

    private static List<PSPage> pagesOf(PSDocument document) {
        // Pages are collected in both normal and trash status, because a trashed document's pages
        // may be in either one.
        List<PSPage> pages = new ArrayList<>(db().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal));
        pages.addAll(db().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusTrash));
        return pages;
    }

    private static void assertGone(List<PSPage> pages) {
        for (PSPage page : pages) {
            assertNull(db().selectPageByID(page.pageID));
            // Besides the database row, each page's storage folder must be removed from disk.
            assertFalse(page.absoluteStoragePath().exists());
        }
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Assumes every row is laid out. A row without a view holder would make this throw
            // rather than report "no row".
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) item.findViewById(R.id.textViewTitle)).getText().toString())) {
                return item;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the toolbar's menu item as it is shown now. */
    private static void menu(MainTrashActivity trash, int itemId) {
        // The wait lets any menu rebuilt by the previous action be in place before the item is
        // looked up by id.
        idle(100);
        Toolbar toolbar = trash.findViewById(R.id.trash_toolbar);
        trash.onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
        idle(100);
    }

    /** Answers Yes to the confirmation and waits until the trash lists the given count. */
    private static void confirm(RecyclerView list, int remaining) throws InterruptedException {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The row count is the completion signal for the background change, and the extra wait
        // lets the list settle before the next step.
        waitUntil(() -> list.getAdapter().getItemCount() == remaining);
        idle(100);
    }

    private static DBService db() {
        return PSStorage.defaultStorage().dbService();
    }
}
