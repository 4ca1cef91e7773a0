/*
 * Exercises DocumentPickerActivity in folder mode. One test runs the move flow from MainActivity:
 * multi-select, open the picker, pick a folder, and hand the picker's result back by hand with
 * receiveResult. The other tests open the picker directly through openPicker, which builds the
 * "bundle" extra the picker reads, to check search, new-folder creation and which folders can be
 * opened or picked. The item and titles helpers idle and then read list rows through the
 * textViewTitle view, so they reach only rows that are laid out.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DocumentPickerActivityTest extends AppTestBase {

    @Test
    public void moveLandsTheSelectedDocumentsAndFoldersInThePickedFolder() throws Exception {
        // Two root folders and two root documents; only Receipt and Old get moved.
        PSDocument invoices = PSPersistenceService.sharedInstance().persistNewFolder("Invoices", null);
        PSDocument old = PSPersistenceService.sharedInstance().persistNewFolder("Old", null);
        PSDocument receipt = newDocument("Receipt", null, 1);
        newDocument("Lease", null, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A long press starts selection with Receipt, and a plain tap then adds Old to it.
        item(main, "Receipt").performLongClick();
        item(main, "Old").performClick();
        main.findViewById(R.id.btn_move_item).performClick();
        // peekNextStartedActivity leaves the intent queued, so startedActivity can still take it
        // while the test keeps a copy for receiveResult.
        Intent request = shadowOf(main).peekNextStartedActivity();
        DocumentPickerActivity picker = startedActivity(main, DocumentPickerActivity.class);
        item(picker, "Invoices").performClick();
        picker.findViewById(R.id.btn_pick_ok).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The move completes asynchronously; two rows mean main now lists the contents of the
        // picked folder.
        waitUntil(() -> titles(main).size() == 2);

        assertEquals("Invoices (1)", main.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Old", "Receipt"), titles(main));
        // Both a document and a folder get the picked folder's id as their directoryId.
        assertEquals(invoices.documentID, PSStorage.defaultStorage().dbService().selectPSDocument(receipt.documentID).directoryId);
        assertEquals(invoices.documentID, PSStorage.defaultStorage().dbService().selectPSDocument(old.documentID).directoryId);
        // Back returns to the root, where only Invoices and Lease remain.
        main.onBackPressed();
        assertEquals(List.of("Invoices", "Lease"), titles(main));
    }

    @Test
    public void pickerSearchesFoldersAndMakesANewFolderToPick() throws Exception {
        PSPersistenceService.sharedInstance().persistNewFolder("Invoices", null);
        PSPersistenceService.sharedInstance().persistNewFolder("Archive", null);
        PSDocument receipt = newDocument("Receipt", null, 1);
        DocumentPickerActivity picker = openPicker(receipt);

        Toolbar toolbar = picker.findViewById(R.id.toolbar);
        toolbar.getMenu().findItem(R.id.action_search).expandActionView();
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("inv", false);
        assertEquals(List.of("Invoices"), titles(picker));
        toolbar.getMenu().findItem(R.id.action_search).collapseActionView();
        // Collapsing the search restores the full list, Receipt included; the list is sorted
        // because its order is not under test.
        assertEquals(List.of("Archive", "Invoices", "Receipt"), sorted(titles(picker)));

        // A new folder becomes the current folder, shown in the subtitle, and OK returns it in the
        // result under "selected_document".
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.nav_new_folder, 0));
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("2024");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("2024", picker.getSupportActionBar().getSubtitle().toString());
        picker.findViewById(R.id.btn_pick_ok).performClick();
        PSDocument picked = shadowOf(picker).getResultIntent().getBundleExtra("bundle").getParcelable("selected_document");
        assertEquals("2024", picked.documentTitle);
        assertTrue(picked.isDirectory);
    }

    @Test
    public void sourceFoldersCannotBeOpenedAndTheSourcesOwnFolderCannotBePicked() throws Exception {
        PSDocument old = PSPersistenceService.sharedInstance().persistNewFolder("Old", null);
        PSDocument invoices = PSPersistenceService.sharedInstance().persistNewFolder("Invoices", null);
        DocumentPickerActivity picker = openPicker(old);

        // The source Old lives at the root, so the root cannot be picked and OK starts disabled.
        assertFalse(picker.findViewById(R.id.btn_pick_ok).isEnabled());
        // Tapping the source folder does not open it, so the root list stays the same.
        item(picker, "Old").performClick();
        assertEquals(List.of("Invoices", "Old"), sorted(titles(picker)));
        // Opening another folder moves the picker into it and enables OK.
        item(picker, "Invoices").performClick();
        assertEquals(invoices.documentTitle, picker.getSupportActionBar().getSubtitle().toString());
        assertTrue(picker.findViewById(R.id.btn_pick_ok).isEnabled());
    }

    /** Opens the picker in folder mode for the given items, as MainActivity's move does. */
    private static DocumentPickerActivity openPicker(PSDocument... sources) {
        Bundle bundle = new Bundle();
        // The picker reads the sources from "source_documents" and the mode from "pick_mode"
        // inside the "bundle" extra.
        ArrayList<PSDocument> list = new ArrayList<>(List.of(sources));
        bundle.putParcelableArrayList("source_documents", list);
        bundle.putSerializable("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder);
        Intent intent = new Intent().putExtra("bundle", bundle);
        DocumentPickerActivity picker = Robolectric.buildActivity(DocumentPickerActivity.class, intent).setup().get();
        idle(100);
        return picker;
    }

    private static View item(android.app.Activity activity, String title) {
        idle(50);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        // Walks adapter positions rather than child views; a position that is not laid out has no
        // view holder and would throw here.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) item.findViewById(R.id.textViewTitle)).getText().toString().equals(title)) {
                return item;
            }
        }
        throw new AssertionError("no item " + title);
    }

    private static List<String> titles(android.app.Activity activity) {
        idle(50);
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) item.findViewById(R.id.textViewTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * Sorts in place and returns the same list, so the caller's list changes too.
     */
    private static List<String> sorted(List<String> titles) {
        java.util.Collections.sort(titles);
        return titles;
    }
}
