/*
 * Drives the page viewer under Robolectric. It builds a document whose pages are already
 * processed, opens the viewer with the extras the document screen sends, and exercises paging,
 * renaming, notes, rotation, deletion, the overflow popup, the sliding text panel and OCR. Each
 * outcome is read back from the database through pages(), so both screen state and stored state
 * are checked. Dialog flows depend on ShadowDialog.getLatestDialog() returning the dialog the
 * preceding click opened, and background work is awaited with waitUntil before results are read.
 */
package com.elvotia.app.activity;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.mydocsscanner.document.scanner.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewPagerActivityTest extends AppTestBase {

    @Test
    public void showsEachPageAndSwipesToTheNextOneAndRenamesIt() throws Exception {
        PSDocument document = processedDocument(2, null);
        ViewPagerActivity activity = open(document, 0);
        ViewPager pager = activity.findViewById(R.id.pager);
        TextView title = activity.findViewById(R.id.file_name);
        SubsamplingScaleImageView image = (SubsamplingScaleImageView) pager.getChildAt(0);
        // The image view reports a source width of 0 until it has loaded its image, so the test
        // waits for that first. The value 300 is the width processedDocument drew.
        waitUntil(() -> image.getSWidth() > 0);
        assertEquals(300, image.getSWidth());
        assertEquals("Page 1", title.getText().toString());

        // After the swipe, the pager must sit on index 1 and the title must follow it to the
        // second page's name.
        swipeLeft(pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Page 2", title.getText().toString());

        // Tapping the title opens a rename input dialog. Confirming it must change both the label
        // and the title stored for page index 1.
        title.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Back cover");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Back cover", title.getText().toString());
        assertEquals("Back cover", pages(document).get(1).title);
    }

    @Test
    public void noteIsSavedCopiedAndShared() throws Exception {
        PSDocument document = processedDocument(1, null);
        ViewPagerActivity activity = open(document, 0);

        activity.findViewById(R.id.btn_note).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Pay by Friday");
        dialog.findViewById(R.id.btn_copy_text).performClick();
        assertEquals("Pay by Friday", clipboard());
        dialog.findViewById(R.id.btn_share_text).performClick();
        assertEquals("Pay by Friday", sharedText(activity));
        dialog.findViewById(R.id.btn_done).performClick();

        // Done closes the note dialog, and the note must have reached the stored page, not just
        // the copy and share actions.
        assertTrue(!dialog.isShowing());
        assertEquals("Pay by Friday", pages(document).get(0).note);
    }

    @Test
    public void rotateTurnsTheImageForGood() throws Exception {
        PSDocument document = processedDocument(1, null);
        ViewPagerActivity activity = open(document, 0);

        menu(activity, R.id.nav_rotate);
        // The result image starts at 300x400, and a quarter turn makes it 400x300. The stored
        // width becoming 400 is the sign that the rotated image was saved.
        waitUntil(() -> pages(document).get(0).resultImageWidth == 400);

        // Decoding only the bounds reads the file header, which proves the file on disk was
        // rewritten and not only the bitmap in memory.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pages(document).get(0).absoluteResultImagePath().getPath(), bounds);
        assertEquals(400, bounds.outWidth);
        assertEquals(300, bounds.outHeight);
        // the viewer redraws once the task reports back, which can come after the stored width
        ViewPager pager = activity.findViewById(R.id.pager);
        waitUntil(() -> ((SubsamplingScaleImageView) pager.getChildAt(0)).getSWidth() == 400);
    }

    @Test
    public void deleteTrashesTheShownPageAndTheLastOneClosesTheViewer() throws Exception {
        PSDocument document = processedDocument(2, null);
        // The viewer opens on index 1, so the first delete removes "Page 2". The adapter then
        // holds one page and the title falls back to "Page 1". The second delete removes the last
        // page and must finish the activity.
        ViewPagerActivity activity = open(document, 1);

        menu(activity, R.id.nav_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> pages(document).size() == 1);

        assertEquals("Page 1", pages(document).get(0).title);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("Page 1", ((TextView) activity.findViewById(R.id.file_name)).getText().toString());

        menu(activity, R.id.nav_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(activity::isFinishing);
        assertEquals(0, pages(document).size());
    }

    @Test
    public void moreOpensItsPopupMenu() throws Exception {
        PSDocument document = processedDocument(1, null);
        ViewPagerActivity activity = open(document, 0);
        View more = activity.findViewById(R.id.btn_more);
        assertEquals(View.VISIBLE, more.getVisibility());

        more.performClick();
        idle(100);
        ListView list = null;
        // The popup menu lives in its own window, so every window root is searched for a view with
        // the text "Crop". The ListView holding that view is then found by walking up through its
        // parents.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, "Crop", View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) list = (ListView) findParent(found.get(0), ListView.class);
        }
        assertNotNull("no popup menu", list);
        // Clicking the first entry must start the image processing screen.
        list.performItemClick(list.getChildAt(0), 0, 0);

        startedActivity(activity, ImageProcessingActivity.class);
    }

    @Test
    public void textTypedInTheSlidingPanelIsUsed() throws Exception {
        PSDocument document = processedDocument(1, null);
        ViewPagerActivity activity = open(document, 0);
        ((SlidingUpPanelLayout) activity.findViewById(R.id.sliding_layout)).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        idle(1000);

        ((EditText) activity.findViewById(R.id.editText)).setText("Typed in the panel");
        activity.findViewById(R.id.btn_copy_text).performClick();

        assertEquals("Typed in the panel", clipboard());
    }

    @Test
    public void ocrReadsThePageTextOnceAndOffersIt() throws Exception {
        // The text is drawn into the page image so that recognition has something to find.
        PSDocument document = processedDocument(1, "INVOICE TOTAL");
        // With no language stored yet, the chooser opens with index 3 preselected, and accepting
        // it stores "eng".
        assertNull(PSSettings.sharedInstance().ocrLanguage);
        ViewPagerActivity activity = open(document, 0);

        activity.findViewById(R.id.btn_ocr).performClick();
        MaterialDialog languages = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, languages.getSelectedIndex());
        languages.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("eng", PSSettings.sharedInstance().ocrLanguage);
        // the text dialog, not the progress dialog before it; it opens once the page's text is saved
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.editText) != null);

        String text = pages(document).get(0).ocr;
        // Only containment is checked, because the recognised text is not required to match the
        // drawn string exactly.
        assertTrue(text, text.contains("INVOICE TOTAL"));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(text, ((EditText) shown.findViewById(R.id.editText)).getText().toString());
        shown.findViewById(R.id.btn_copy_text).performClick();
        assertEquals(text, clipboard());
        shown.findViewById(R.id.btn_share_text).performClick();
        assertEquals(text, sharedText(activity));
        shown.findViewById(R.id.btn_done).performClick();

        // On a second tap the stored OCR text is used. A new text dialog is showing at once with
        // the same text, and there is no wait for recognition.
        activity.findViewById(R.id.btn_ocr).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != shown && again.isShowing());
        assertEquals(text, ((EditText) again.findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void ocrWithTheLanguageKeptAndAnUnreadableImageShowsTheError() throws Exception {
        PSDocument document = processedDocument(1, null);
        // Deleting the result image makes decoding fail, and the expected toast names that missing
        // path.
        pages(document).get(0).absoluteResultImagePath().delete();
        String decodeError = "Cannot decode image file " + pages(document).get(0).absoluteResultImagePath();
        // Storing a language beforehand skips the chooser, so the button goes straight to
        // recognition.
        PSSettings.sharedInstance().ocrLanguage = "fra";
        PSSettings.sharedInstance().save();
        ViewPagerActivity activity = open(document, 0);

        activity.findViewById(R.id.btn_ocr).performClick();
        // the viewer's own page toast ("1 / 1") can come before or after the error
        waitUntil(() -> ShadowToast.showedToast(decodeError));

        assertTrue(!pages(document).get(0).isOcrDone());
        // Exactly one dialog was shown in this run, and it must be closed once the error appears.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Queries the database on every call, so lambdas given to waitUntil see changes made by
     * background work. Only pages in normal status are returned, so trashed pages drop out of the
     * count.
     */
    private static List<PSPage> pages(PSDocument document) {
        return PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
    }

    /**
     * A document whose pages are processed (a white 300x400 result image, with the text in large
     * black letters if given) and titled "Page 1", "Page 2", ...
     */
    private static PSDocument processedDocument(int pageCount, String text) throws Exception {
        PSDocument document = newDocument("Letters", null, pageCount);
        List<PSPage> pages = pages(document);
        for (int i = 0; i < pages.size(); i++) {
            Bitmap result = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
            result.eraseColor(Color.WHITE);
            if (text != null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.BLACK);
                paint.setTextSize(32);
                // Text 32 px high, drawn with its baseline at (20, 100), sits near the top-left of
                // the 300x400 page.
                new Canvas(result).drawText(text, 20, 100, paint);
            }
            PSPage page = pages.get(i);
            // The title is set before persisting, and the tests later read these "Page N" titles
            // back from the database.
            page.title = "Page " + (i + 1);
            PSPersistenceService.sharedInstance().persistFinalImage(result, page);
        }
        return document;
    }

    /** Opens the viewer with the extras the document screen sends on a tap on a processed page. */
    private static ViewPagerActivity open(PSDocument document, int pageIndex) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPagerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("document", document);
        bundle.putInt("page_index", pageIndex);
        // The document and index travel inside a nested Bundle under the key "bundle", not as
        // top-level extras.
        intent.putExtra("bundle", bundle);
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class, intent).setup().get();
        idle(100);
        return activity;
    }

    private static void menu(ViewPagerActivity activity, int id) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction returns false when no item with that id was found and handled,
        // so a missing menu entry fails here.
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle(100);
    }

    /** Drags a finger from the right of the pager to its left. */
    private static void swipeLeft(ViewPager pager) {
        // The finger starts at 90% of the width and makes ten moves of 8% of the width about 16 ms
        // apart, ending at 10%. That is a leftward drag across 80% of the pager, after which the
        // pager is given time to settle.
        long down = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        float x = pager.getWidth() * 0.9f;
        pager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            idle(16);
            x -= pager.getWidth() * 0.08f;
            pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    private static View findParent(View view, Class<?> type) {
        while (view != null && !type.isInstance(view)) {
            // The walk climbs the parent chain and stops at the first instance of the type. If the
            // chain leaves the view hierarchy with no match, null is returned.
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // If nothing was copied, getPrimaryClip() returns null and this throws, which fails the
        // calling test.
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The text of the share sheet the activity opened last. */
    private static String sharedText(ViewPagerActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity. The share is wrapped in a chooser, and the text sits in the inner send intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
