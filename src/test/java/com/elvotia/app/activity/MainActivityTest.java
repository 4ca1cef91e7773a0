/*
 * Exercises MainActivity's library screen under Robolectric. It covers launch through the splash,
 * a partner launch driven by intent extras, folder browsing and the grid or list layout, search
 * and sorting. It also covers creating and renaming folders, merging, trashing, the drawer's
 * destinations and the pro-version purchase row. Each test seeds folders and documents, builds the
 * activity, taps views, dialogs and popup menus, and then reads back the visible rows and the
 * database. The helpers at the end find rows by adapter position, pick entries from dialogs and
 * popups, and null PSSettings' static fields so a rebuilt activity reads the saved settings.
 */
package com.elvotia.app.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.elvotia.app.AppTestBase;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.activity.camera.CameraActivity;
import com.elvotia.app.activity.trash.MainTrashActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;
import com.mydocsscanner.document.scanner.R;

import billing.PurchaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Every partner extra key is this prefix followed by the field name, for example the prefix
     * plus "trip_id".
     */
    private static final String EXTRA = "com.mydocsscanner.document.scanner.";

    @Test
    public void launchShowsTheLibraryOnceAndBackLeavesTheApp() {
        // The package's launcher intent, which the test then hands to SplashScreenActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
        // Covers the splash's wait before it starts MainActivity.
        idle(5000);
        MainActivity main = startedActivity(splash.get(), MainActivity.class);
        // Pauses and stops the splash, as happens when the library covers it.
        splash.pause().stop();

        // the splash does not wait under the library to open it again when Back returns to it
        assertTrue(splash.get().isFinishing());
        // Back on the library finishes it, with no splash left underneath to reopen it.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void partnerAppLaunchGoesStraightToTheCameraWithADocumentNamedFromTheTrip() {
        // The extras carry a caller package, an app name, a token, a company, a driver name, a
        // trip id and an upload path.
        Intent launch = new Intent(app, SplashScreenActivity.class)
                .putExtra(EXTRA + "from", "com.smallarc.fleetspin")
                .putExtra(EXTRA + "app_name", "FleetSpin")
                .putExtra(EXTRA + "token", "Bearer t0k3n")
                .putExtra(EXTRA + "company", "Acme Haulage")
                .putExtra(EXTRA + "driver_name", "Sam")
                .putExtra(EXTRA + "trip_id", "TRIP-42")
                .putExtra(EXTRA + "path", "/upload");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        idle(5000);
        MainActivity main = startedActivity(splash, MainActivity.class);

        // MainActivity goes on to a document screen, and that screen starts the camera straight
        // away.
        DocumentActivity documentActivity = startedActivity(main, DocumentActivity.class);
        Intent camera = shadowOf(documentActivity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        PSDocument document = camera.getBundleExtra("bundle").getParcelable("document");
        // The title is the trip id, an underscore and digits, for example "TRIP-42_" followed by a
        // number. The failure message shows the actual title.
        assertTrue(document.documentTitle, document.documentTitle.matches("TRIP-42_\\d+"));
    }

    @Test
    public void browsesFoldersAndDocumentsAndKeepsTheGridOrListChoice() throws Exception {
        // The root should show the folder and the two-page document, with Receipt only inside the
        // folder.
        PSDocument folder = PSPersistenceService.sharedInstance().persistNewFolder("Invoices", null);
        newDocument("Receipt", folder, 1);
        newDocument("Tax return", null, 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(List.of("Invoices", "Tax return"), titles(main));
        View taxReturn = item(main, 1);
        // A document row shows its page count.
        assertEquals("2", text(taxReturn, R.id.textViewPageCount));
        assertTrue(text(taxReturn, R.id.textViewDateTime).length() > 0);
        SimpleDraweeView thumbnail = taxReturn.findViewById(R.id.imageViewDocument);
        // The thumbnail loads asynchronously, so the test waits for it.
        waitUntil(() -> thumbnail.getHierarchy().hasImage());
        // A folder row shows how many documents it holds: "1 " followed by the localized word.
        assertEquals("1 " + main.getString(R.string.NAL_DOC), text(item(main, 0), R.id.textViewDocCount));

        item(main, 0).performClick();
        idle(100);
        assertEquals(List.of("Receipt"), titles(main));
        // Inside a folder, the action bar shows its name and its document count.
        assertEquals("Invoices (1)", main.getSupportActionBar().getTitle().toString());
        main.onBackPressed();
        idle(100);
        assertEquals(List.of("Invoices", "Tax return"), titles(main));
        item(main, 0).performClick();
        idle(100);
        // Inside a folder, the navigation button acts as up and returns to the root.
        homeButton(main).performClick();
        idle(100);
        assertEquals(List.of("Invoices", "Tax return"), titles(main));

        // Each tap toggles the layout: 3 spans for the grid, 1 span for the list.
        main.findViewById(R.id.img_file_more).performClick();
        idle(100);
        assertEquals(3, ((GridLayoutManager) list(main).getLayoutManager()).getSpanCount());
        // Settings held in memory are dropped, so the rebuilt activity can only know the grid
        // choice from what was saved.
        forgetSettings();
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PSGlobal.PSLayoutType.kGridView, PSSettings.sharedInstance().layoutType);
        assertEquals(3, ((GridLayoutManager) list(reopened).getLayoutManager()).getSpanCount());
        reopened.findViewById(R.id.img_file_more).performClick();
        assertEquals(1, ((GridLayoutManager) list(reopened).getLayoutManager()).getSpanCount());
    }

    @Test
    public void searchFiltersByDocumentTitleAndByPageTitleNoteOrText() throws Exception {
        // Only "Invoice March" holds the word in its title. The three scans match through a page
        // title, a page note and a page's OCR text, written in three different cases.
        newDocument("Invoice March", null, 1);
        PSDocument titled = newDocument("Scan 1", null, 1);
        PSDocument noted = newDocument("Scan 2", null, 1);
        PSDocument read = newDocument("Scan 3", null, 2);
        newDocument("Holiday", null, 1);
        DBService db = PSStorage.defaultStorage().dbService();
        PSPage page = db.selectAllPageInDocument(titled.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(0);
        page.title = "Old invoice";
        db.updatePSPage(page, false);
        page = db.selectAllPageInDocument(noted.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(0);
        page.note = "pay the INVOICE";
        db.updatePSPage(page, false);
        // The OCR text goes on the second of Scan 3's two pages, so only one of its pages matches.
        page = db.selectAllPageInDocument(read.documentID, PSGlobal.PSItemStatus.kStatusNormal).get(1);
        page.ocr = "Invoice no. 17";
        db.updatePSPage(page, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        SearchView query = main.findViewById(R.id.text_query);
        query.setQuery("invoice", false);
        idle(100);
        assertEquals(List.of("Invoice March", "Scan 1", "Scan 2", "Scan 3"), titles(main));
        // A document found through its pages shows matched pages over total pages: 1 of Scan 3's
        // 2.
        assertEquals("1 / 2", text(item(main, 3), R.id.textViewPageCount));
        // An empty query brings back all five documents.
        query.setQuery("", false);
        idle(100);
        assertEquals(5, titles(main).size());
    }

    @Test
    public void sortChoiceReordersTheListAndIsKept() throws Exception {
        // The lowercase title shows that the sort ignores case. Compared case-sensitively, 'b'
        // (98) sorts above 'G' (71) and 'A' (65), so a descending order would be beta, Gamma,
        // Alpha instead of Gamma, beta, Alpha.
        newDocument("beta", null, 1);
        newDocument("Alpha", null, 1);
        newDocument("Gamma", null, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        menuItem(main, R.id.nav_sort);
        // The label of the row in the sort dialog.
        chooseInDialog("Name Descending");
        idle(100);
        assertEquals(List.of("Gamma", "beta", "Alpha"), titles(main));
        // The same in-memory reset as in the layout test, so the kept order must come from saved
        // settings.
        forgetSettings();
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("Gamma", "beta", "Alpha"), titles(reopened));
    }

    @Test
    public void newFolderRefusesAnEmptyNameAndOpensTheNewFolder() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        menuItem(main, R.id.nav_new_folder);
        MaterialDialog dialog = latestDialog();
        // The name field starts with the default folder name.
        assertEquals(main.getString(R.string.NEW_FOLDER), dialog.getInputEditText().getText().toString());
        dialog.getInputEditText().setText("");
        // An empty name disables the confirm button.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getInputEditText().setText("Contracts");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle(100);

        // The new folder opens at once, titled with its name and showing the empty-folder guide.
        assertEquals("Contracts", main.getSupportActionBar().getTitle().toString());
        assertEquals(main.getString(R.string.FOLDER_IS_EMPTY), ((TextView) main.findViewById(R.id.guideTextView)).getText().toString());
        main.onBackPressed();
        idle(100);
        assertEquals(List.of("Contracts"), titles(main));
    }

    @Test
    public void blankOrTakenFolderNameFallsBackToTheDefaultName() throws Exception {
        PSPersistenceService.sharedInstance().persistNewFolder("Contracts", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        menuItem(main, R.id.nav_new_folder);
        // A name that differs from an existing folder's only in case counts as taken.
        latestDialog().getInputEditText().setText("CONTRACTS");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Each new folder opens, so Back returns to the root before the next one.
        main.onBackPressed();
        menuItem(main, R.id.nav_new_folder);
        // A name of only spaces counts as blank.
        latestDialog().getInputEditText().setText("   ");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        main.onBackPressed();
        idle(100);

        String name = main.getString(R.string.NEW_FOLDER);
        // Both attempts fall back to the default name, and the second one gets the suffix " 2".
        // The titles are sorted because the root's order is not what is checked.
        assertEquals(List.of("Contracts", name, name + " 2"), sortedTitles(main));
    }

    @Test
    public void renamesFromTheItemPopupTheEditPopupAndTheFolderTitle() throws Exception {
        PSDocument folder = PSPersistenceService.sharedInstance().persistNewFolder("Invoices", null);
        newDocument("Scan 1", null, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The row's more button opens a popup whose Rename entry renames that document.
        item(main, position(main, "Scan 1")).findViewById(R.id.btn_more).performClick();
        choosePopupItem("Rename");
        rename("Lease");
        assertEquals(List.of("Invoices", "Lease"), titles(main));

        // A long click selects the folder. The bottom edit toolbar's more button then offers
        // Rename for the selection.
        item(main, position(main, "Invoices")).performLongClick();
        main.findViewById(R.id.toolbar_bottom_edit).findViewById(R.id.btn_more).performClick();
        choosePopupItem("Rename");
        rename("Bills");
        assertEquals(List.of("Bills", "Lease"), titles(main));

        item(main, position(main, "Bills")).performClick();
        idle(100);
        // Inside a folder, tapping the toolbar opens the rename dialog for that folder, and the
        // new name is saved to the database.
        main.findViewById(R.id.toolbar).performClick();
        rename("Paid bills");
        assertEquals("Paid bills", main.getSupportActionBar().getTitle().toString());
        assertEquals("Paid bills", PSStorage.defaultStorage().dbService().selectPSDocument(folder.documentID).documentTitle);
    }

    @Test
    public void mergeMovesAllPagesIntoTheFirstSelectedDocumentInOrder() throws Exception {
        PSDocument first = newDocument("Week 1", null, 2);
        PSDocument second = newDocument("Week 2", null, 1);
        PSDocument third = newDocument("Week 3", null, 1);
        // The expected order is Week 1's pages, then Week 3's, then Week 2's. This follows the
        // order of selection, not the order of the list.
        List<Integer> expected = new ArrayList<>(pageIds(first));
        expected.addAll(pageIds(third));
        expected.addAll(pageIds(second));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The long click selects the first document and starts selection, and later clicks add to
        // it. The first one selected receives the pages.
        item(main, position(main, "Week 1")).performLongClick();
        item(main, position(main, "Week 3")).performClick();
        item(main, position(main, "Week 2")).performClick();
        main.findViewById(R.id.btn_merge).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> titles(main).size() == 1);

        assertEquals(List.of("Week 1"), titles(main));
        assertEquals(expected, pageIds(first));
        // 2 + 1 + 1 pages end up in Week 1.
        assertEquals("4", text(item(main, 0), R.id.textViewPageCount));
    }

    @Test
    public void trashSendsThePagesOfDocumentsAndFoldersToTheTrash() throws Exception {
        PSDocument folder = PSPersistenceService.sharedInstance().persistNewFolder("Old", null);
        PSDocument letter = newDocument("Letter", folder, 1);
        PSDocument draft = newDocument("Draft", null, 2);
        newDocument("Keep", null, 1);
        DBService db = PSStorage.defaultStorage().dbService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A document is deleted from its row popup, and the folder is deleted from the selection's
        // bottom bar. Each deletion is confirmed in a dialog.
        item(main, position(main, "Draft")).findViewById(R.id.btn_more).performClick();
        choosePopupItem("Delete");
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> titles(main).size() == 2);
        item(main, position(main, "Old")).performLongClick();
        main.findViewById(R.id.btn_delete).performClick();
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitUntil(() -> titles(main).size() == 1);

        assertEquals(List.of("Keep"), titles(main));
        // Deleted documents' pages move to trash status rather than disappearing, including those
        // of the document inside the deleted folder. The folder row itself is marked as trash.
        assertEquals(2, db.selectAllPageInDocument(draft.documentID, PSGlobal.PSItemStatus.kStatusTrash).size());
        assertEquals(1, db.selectAllPageInDocument(letter.documentID, PSGlobal.PSItemStatus.kStatusTrash).size());
        assertEquals(PSGlobal.PSItemStatus.kStatusTrash, db.selectPSDocument(folder.documentID).status);
    }

    @Test
    public void drawerOpensSettingsBackupTrashLoveThisAppAndContact() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Menu drawerMenu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();

        // At the root, the navigation button opens the drawer.
        homeButton(main).performClick();
        // Frames are drawn so the drawer's slide can finish before its state is checked.
        drawFrames(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.findViewById(R.id.ll_setting).performClick();
        // The settings row leads to TestActivity.
        assertEquals(TestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ll_backup).performClick();
        assertEquals(MyBackupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ll_trash).performClick();
        assertEquals(MainTrashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        drawerMenu.performIdentifierAction(R.id.nav_love_this_app, 0);
        LoveThisAppActivity love = startedActivity(main, LoveThisAppActivity.class);
        love.findViewById(R.id.love_this_app_share).performClick();
        // The share action sends a chooser, and the ACTION_SEND it wraps has text that mentions
        // the app name.
        Intent share = shadowOf(love).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(main.getString(R.string.app_name)));

        // Registers an activity that handles SENDTO with the mailto scheme, so the contact screen
        // finds a mail handler.
        ComponentName mailApp = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mailto);
        drawerMenu.performIdentifierAction(R.id.nav_contact, 0);
        ContactActivity contact = startedActivity(main, ContactActivity.class);
        Intent mail = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + main.getString(R.string.contact_email), mail.getDataString());
        // The contact screen finishes itself once it has started the mail intent.
        assertTrue(contact.isFinishing());
    }

    @Test
    public void proVersionRowStartsThePurchaseAndStaysWhenTheStoreAnswersUnpaid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Menu drawerMenu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        homeButton(main).performClick();
        drawFrames(main);

        drawerMenu.performIdentifierAction(R.id.nav_proversion, 0);
        // The pro row starts the purchase screen for a result, with REQUEST_PRO_VERSION as the
        // request code.
        ShadowActivity.IntentForResult purchase = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_PRO_VERSION, purchase.requestCode);
        // Only created, not resumed. The store screen is already finishing at that point, and its
        // result is handed back to MainActivity by hand.
        PurchaseActivity store = Robolectric.buildActivity(PurchaseActivity.class, purchase.intent).create().get();
        assertTrue(store.isFinishing());
        shadowOf(main).receiveResult(purchase.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        drawFrames(main);

        // After the unpaid answer the drawer is closed, the pro row stays visible, and the setting
        // still says not pro.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(drawerMenu.findItem(R.id.nav_proversion).isVisible());
        assertFalse(PSSettings.sharedInstance().isProVersion());
    }

    private static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.my_recycler_view);
    }

    /**
     * Idles first so pending layout has run. findViewHolderForAdapterPosition returns null for a
     * row that is not laid out, and dereferencing that null would throw.
     */
    private static View item(MainActivity main, int position) {
        idle(50);
        return list(main).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View item, int id) {
        return ((TextView) item.findViewById(id)).getText().toString();
    }

    /**
     * Reads each row's title in adapter order, so every row must be laid out.
     */
    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(main).getAdapter().getItemCount(); i++) {
            titles.add(text(item(main, i), R.id.textViewTitle));
        }
        return titles;
    }

    /**
     * Fails with the title as its message when no row has that title.
     */
    private static int position(MainActivity main, String title) {
        int position = titles(main).indexOf(title);
        assertTrue(title, position >= 0);
        return position;
    }

    /**
     * Uses natural String order, which is case-sensitive.
     */
    private static List<String> sortedTitles(MainActivity main) {
        List<String> titles = titles(main);
        Collections.sort(titles);
        return titles;
    }

    /**
     * Only pages in normal status are listed, in the order the query returns them. The merge test
     * compares these lists.
     */
    private static List<Integer> pageIds(PSDocument document) {
        List<Integer> ids = new ArrayList<>();
        for (PSPage page : PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal)) {
            ids.add(page.pageID);
        }
        return ids;
    }

    /** Chooses an item of the toolbar's options menu, as a tap in its overflow does. */
    private static void menuItem(MainActivity main, int id) {
        idle(100);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle(100);
    }

    /**
     * Throws ClassCastException if the top dialog is not a MaterialDialog.
     */
    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row with the given text in the list of the dialog on top. */
    private static void chooseInDialog(String text) {
        idle(100);
        RecyclerView items = latestDialog().getRecyclerView();
        for (int i = 0; i < items.getAdapter().getItemCount(); i++) {
            items.scrollToPosition(i);
            idle(50);
            View row = items.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(com.afollestad.materialdialogs.R.id.md_title)).getText().toString().equals(text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Types the name into the rename dialog on top and confirms it. */
    private static void rename(String name) {
        // Waits before and after, so the dialog is on top when typed into and its change has
        // landed when the method returns.
        idle(100);
        latestDialog().getInputEditText().setText(name);
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle(100);
    }

    /** Taps the item with the given title in the popup menu on top. */
    private static void choosePopupItem(String title) {
        // The popup's rows are MenuItems taken from its adapter. The click passes a null view,
        // with the index used as both position and id.
        idle(100);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = (ListView) popup.getContentView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((MenuItem) rows.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
                rows.performItemClick(null, i, i);
                idle(100);
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** The toolbar's navigation button (the drawer icon at the root, up inside a folder). */
    private static View homeButton(MainActivity main) {
        // Returns the first ImageButton child of the toolbar, which the test takes as the
        // navigation button.
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Draws the window for a second of frames, as the screen does while the drawer slides. */
    private static void drawFrames(MainActivity main) {
        // 60 frames of 16 ms is about 960 ms. The bitmap is sized to the decor view, so the window
        // must already have a non-zero size, or createBitmap throws.
        View window = main.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            idle(16);
            window.draw(new Canvas(frame));
        }
    }

    /** Drops the settings held in memory, so the next read comes from what was saved. */
    private static void forgetSettings() throws Exception {
        // By reflection, every static field whose type is PSSettings is set to null, whatever its
        // name. Fields of other types are left alone.
        for (Field f : PSSettings.class.getDeclaredFields()) {
            if (f.getType() == PSSettings.class && Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }
}
