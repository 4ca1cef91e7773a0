/*
 * A picker screen that lets the user browse the stored folder tree and return either a target
 * document or a target folder to the calling activity through setResult. The caller passes a
 * bundle under PARAM_KEY holding the pick mode, the source documents and the allow-source flag,
 * and onCreate reads it before anything else runs. currentFolder (null meaning the root) is the
 * shared state: refresh runs reloadModel, which queries storage, filters the rows and refills
 * documentInfoBeanList in place, then notifies ItemAdapter and updates the subtitle and OK button.
 * Tapping a folder moves down into it, while back and the home arrow climb one level through the
 * folder's directoryId. canSelect decides both which rows are dimmed and which taps are acted on.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.helper.RecycleClick;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.model.bean.PSFolderInfoBean;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.UIUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the query listener so that every search edit rebuilds the list from storage.
 */
public class DocumentPickerActivity extends BaseActivity
        implements SearchView.OnQueryTextListener {

    /**
     * In document mode a tapped non-folder item is returned at once. In folder mode only
     * directories are selectable, and the bottom OK button returns the folder being shown.
     */
    public enum DocumentPickerActivityMode {
        PSDocumentPickerControllerModeDocument,
        PSDocumentPickerControllerModeFolder,
    }

    /**
     * Cached grid cell height, filled lazily by calculateGridHeight during binding; it stays 0
     * until the first bind.
     */
    float gridHeight;

    /**
     * Key of the bundle used both for the incoming arguments and for the result intent.
     */
    public static final String PARAM_KEY = "bundle";
    public static final String PARAM_VALUE = "selected_document";
    /**
     * True only in the result built by onPickNewDocument, so the caller can tell the picked
     * document was created here.
     */
    public static final String NEW_DOCUMENT_CREATED = "new_document_created";
    public static final String PARAM_PICK_MODE = "pick_mode";
    public static final String SOURCE_DOCUMENTS = "source_documents";
    public static final String ALLOW_SELECT_SOURCE_AS_TARGET_DOCUMENT = "allowSelectSourceAsTargetDocument";

    /**
     * Read once in onCreate and used for title ellipsizing and the subtitle; reloadModel reads the
     * setting again into its own local.
     */
    boolean showPath;
    /**
     * Null stands for the root folder; it is saved and restored across recreation.
     */
    private PSDocument currentFolder;
    /**
     * Set on every reloadModel from the parsed folder info and shown as subtitle when showPath is
     * on.
     */
    private String currentFolderPath = "";
    private DocumentPickerActivityMode pickerMode;
    /**
     * The documents being acted on; canSelect and isParentDirectory use it without a null check,
     * so the caller must supply it.
     */
    private List<PSDocument> sourceDocumentList;
    private boolean allowSelectSourceAsTargetDocument;

    private GridLayoutManager gridLayoutManager;
    private RecyclerView mRecyclerView;
    private ItemAdapter mAdapter;
    /**
     * The same list instance is handed to ItemAdapter, so reloadModel clears and refills it rather
     * than replacing it.
     */
    private List<PSDocumentInfoBean> documentInfoBeanList;

    private TextView btnCancel;
    private TextView btnOk;
    private Toolbar toolbar;


    /**
     * Packs the folder into the result bundle with the new-document flag false. When OK is pressed
     * at the root, currentFolder is null and the caller receives null.
     */
    private void onPickFolder(PSDocument document) {
        Intent resultIntent = new Intent();
        Bundle returnedBundle = new Bundle();
        returnedBundle.putParcelable(PARAM_VALUE, document);
        returnedBundle.putBoolean(NEW_DOCUMENT_CREATED, false);
        resultIntent.putExtra(PARAM_KEY, returnedBundle);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    private void onPickDocument(PSDocument document) {
        Intent resultIntent = new Intent();
        Bundle returnedBundle = new Bundle();
        returnedBundle.putParcelable(PARAM_VALUE, document);
        returnedBundle.putBoolean(NEW_DOCUMENT_CREATED, false);
        resultIntent.putExtra(PARAM_KEY, returnedBundle);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Same payload as the other pick methods but with NEW_DOCUMENT_CREATED set to true.
     */
    private void onPickNewDocument(PSDocument document) {
        Intent resultIntent = new Intent();
        Bundle returnedBundle = new Bundle();
        returnedBundle.putParcelable(PARAM_VALUE, document);
        returnedBundle.putBoolean(NEW_DOCUMENT_CREATED, true);
        resultIntent.putExtra(PARAM_KEY, returnedBundle);

        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Finishes without calling setResult, so the caller gets Android's default RESULT_CANCELED.
     */
    private void onCancel() {
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_picker);

        documentInfoBeanList = new ArrayList<>();

        // The argument bundle is required; without it the next line dereferences null.
        Bundle args = getIntent().getBundleExtra(PARAM_KEY);
        pickerMode = ((DocumentPickerActivityMode) args.getSerializable(PARAM_PICK_MODE));
        sourceDocumentList = args.getParcelableArrayList(SOURCE_DOCUMENTS);
        allowSelectSourceAsTargetDocument = args.getBoolean(ALLOW_SELECT_SOURCE_AS_TARGET_DOCUMENT, false);
        showPath = PSSettings.sharedInstance().showpath();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must run before setSupportActionBar so the toolbar's title view is prepared for start
        // ellipsizing of long paths.
        if (showPath) {
            formatActionBarTextViewForDisplayPath(toolbar);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mainPanel = findViewById(R.id.data_panel);
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);

        mRecyclerView.setHasFixedSize(true);

        gridLayoutManager = new GridLayoutManager(this, ItemAdapter.SPAN_COUNT_ONE);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        // Row taps go through RecycleClick into recycleViewOnItemClick; the helper is detached
        // again in onDestroy.
        RecycleClick.addTo(mRecyclerView).setOnItemClickListener(new RecycleClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                recycleViewOnItemClick(v, position);
            }
        });

        mAdapter = new ItemAdapter(documentInfoBeanList);
        mRecyclerView.setAdapter(mAdapter);

        setLayoutSpanCountByLayoutType(PSSettings.sharedInstance().layoutType);


        bottomBar = findViewById(R.id.toolbar_bottom_container);

        btnCancel = (TextView) findViewById(R.id.btn_pick_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancel();
            }
        });
        btnOk = (TextView) findViewById(R.id.btn_pick_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns whatever folder is shown, null at the root.
                onPickFolder(currentFolder);
            }
        });

        if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument) {
            getSupportActionBar().setTitle(PSGlobal.PSLocalizedString(R.string.SELECT_TARGET_DOCUMENT_TITLE));
        } else {
            getSupportActionBar().setTitle(PSGlobal.PSLocalizedString(R.string.SELECT_TARGET_FOLDER_TITLE));
        }

        // currentFolder is restored before reloadModel so the first load lists the folder the user
        // was in.
        if (savedInstanceState != null) {
            // Restore the previous state.
            currentFolder = savedInstanceState.getParcelable("currentFolder");
        }

        // The options menu does not exist yet, so reloadModel finds no search item and loads
        // without a search key.
        this.reloadModel();

        updatePresentState(false);
    }

    private View bottomBar;
    private View mainPanel;

    @Override
    public void onDestroy() {
        // Detaches the click helper attached in onCreate.
        RecycleClick.removeFrom(mRecyclerView);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Nothing is stored at the root; the missing key restores as null, which again means root.
        if (currentFolder != null)
            savedInstanceState.putParcelable("currentFolder", currentFolder);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloads each time the screen becomes visible, so data changed elsewhere is shown; on
        // first start this repeats the load done in onCreate.
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_document_picker, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        MenuItem menuItemNewFolder = menu.findItem(R.id.nav_new_folder);
        MenuItem menuItemNewDocument = menu.findItem(R.id.nav_new_document);

        // Search is offered only at the root. Navigation calls invalidateOptionsMenu, so this
        // method runs again and re-evaluates it per folder.
        boolean isRootFolder = this.isRootFolder();
        searchMenuItem.setVisible(isRootFolder);

        if (isRootFolder) {
            SearchView searchView = (SearchView) searchMenuItem.getActionView();
            searchView.setOnQueryTextListener(this);

            searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // While search is expanded the other menu items are hidden, and collapsing
                    // shows them again.
                    UIUtil.setItemsVisibility(menu, searchMenuItem, false);

                    PSAnalytics.logEventParam("document_search", "from", "picker");
                    return true;  // Return true to expand action view
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    UIUtil.setItemsVisibility(menu, searchMenuItem, true);
                    return true;  // Return true to collapse action view
                }
            });
        }

        // The new-folder action appears only in folder mode and the new-document action only in
        // document mode.
        menuItemNewFolder.setVisible(pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder);

        menuItemNewDocument.setVisible(pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Forces icons to show next to overflow menu entries.
        UIUtil.setMenuOptionalIconsVisible(menu, true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like back, so it climbs one folder instead of closing the
            // picker.
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.nav_new_document:
                newDocumentClicked();
                return true;
            case R.id.nav_new_folder:
                newFolderClicked();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Rebuilds the menu so the root-only search item matches the folder we end up in.
        invalidateOptionsMenu();
        if (!this.isRootFolder()) {
            // directoryId is the parent's id and 0 marks the root: a folder with directoryId 0
            // leads to the root, one with 12 reloads document 12 from the database.
            int parentFolderId = this.currentFolder.directoryId;

            if (parentFolderId == 0)
                currentFolder = null;
            else
                currentFolder = PSStorage.defaultStorage().dbService().selectPSDocument(parentFolderId);

            this.refresh();

            // Slides in from the left to show movement up the tree, mirroring slide_in_right when
            // entering a folder.
            this.showDataPanelAnimation(android.R.anim.slide_in_left);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The passed text is not used, because reloadModel reads the query straight from the
     * SearchView; returning false leaves the default submit handling in place.
     */
    @Override
    public boolean onQueryTextSubmit(String newText) {
        this.reloadModel();
        reloadRecyclerView();

        return false;
    }

    /**
     * Runs a full storage query on each keystroke.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        this.reloadModel();
        reloadRecyclerView();

        return false;
    }


    /**
     * Creates a new document with a default, non-duplicated name in the current folder
     * and returns it as the picked document.
     */
    private void newDocumentClicked() {
        // The name is made unique against the currently loaded list only.
        String docName = defaultNewDocumentName();

        try {
            // The document is created inside currentFolder (the root when null) and returned to
            // the caller immediately.
            PSDocument pickedDocument = PSPersistenceService.sharedInstance().persistNewDocument(docName, currentFolder);

            PSAnalytics.logEventParam("document_new", "from", "move_or_copy_page");

            onPickNewDocument(pickedDocument);

        } catch (PSException e) {
            // On failure an error dialog is shown and the picker stays open.
            PSGlobal.PSExceptionDialog(DocumentPickerActivity.this, e);
        }
    }


    /**
     * Asks for a folder name and creates the folder. If the entered name is empty or
     * duplicates an existing folder name, the default name is used instead.
     */
    private void newFolderClicked() {
        // Computed once when the dialog opens and used both as prefilled input and as the fallback
        // name.
        final String defaultFolderName = defaultNewFolderName();

        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(PSGlobal.PSLocalizedString(R.string.NEW_FOLDER))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, defaultFolderName, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Trimmed input falls back to the default when it is blank or matches an
                        // existing folder name, ignoring case.
                        String checkedDocName = input.toString().trim();
                        if (isFileNameDuplicated(checkedDocName, true) || checkedDocName.length() <= 0) {
                            checkedDocName = defaultFolderName;
                        }

                        try {
                            // The created folder becomes currentFolder, so the picker moves into
                            // it and the user can confirm it with OK.
                            currentFolder = PSPersistenceService.sharedInstance().persistNewFolder(checkedDocName, currentFolder);
                            refresh();
                            invalidateOptionsMenu();
                            showDataPanelAnimation(R.anim.slide_in_right);

                            PSAnalytics.logEvent("folder_new");
                        } catch (PSException e) {
                            PSGlobal.PSExceptionDialog(DocumentPickerActivity.this, e);
                        }

                    }
                }).show();

        // Selects the prefilled name on focus so typing replaces it.
        dialog.getInputEditText().setSelectAllOnFocus(true);
    }

    /**
     * Tries the base name, then appends " 2", " 3" and so on. If the base and its " 2" form are
     * both present, the result is the " 3" form. The loop ends because the list is finite.
     */
    private String defaultNewDocumentName() {
        String docName = StringUtil.defaultNewDocumentName();
        // Check duplicated
        if (isFileNameDuplicated(docName, false)) {
            for (int i = 2; ; i++) {
                docName = StringUtil.defaultNewDocumentName() + " " + i;
                if (!isFileNameDuplicated(docName, false)) {
                    break;
                }
            }
        }

        return docName;
    }

    /**
     * Same numbering scheme as defaultNewDocumentName, but checked against folder titles only.
     */
    private String defaultNewFolderName() {
        String folderName = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER);
        // Check duplicated
        if (isFileNameDuplicated(folderName, true)) {
            for (int i = 2; ; i++) {
                folderName = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER) + " " + i;
                if (!isFileNameDuplicated(folderName, true)) {
                    break;
                }
            }
        }

        return folderName;
    }

    /**
     * Compares titles case-insensitively, only among folders when forFolder is true and only among
     * non-folders otherwise. It scans the list as last loaded, which may be narrowed by a search.
     */
    private boolean isFileNameDuplicated(String documentTitle, boolean forFolder) {
        for (PSDocumentInfoBean documentInfo : documentInfoBeanList) {
            if (forFolder) {
                if (documentInfo.document.isDirectory) {
                    if (documentInfo.document.documentTitle.equalsIgnoreCase(documentTitle)) {
                        return true;
                    }
                }
            } else {
                if (!documentInfo.document.isDirectory) {
                    if (documentInfo.document.documentTitle.equalsIgnoreCase(documentTitle)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void updatePresentState(boolean animated) {
        final ActionBar actionBar = getSupportActionBar();

        if (this.isRootFolder()) {
            // At the root the subtitle is the localized root title whatever showPath is set to.
            actionBar.setSubtitle(String.format("%s", PSGlobal.PSLocalizedString(R.string.NAL_ROOT_FOLDER_TITLE)));
        } else {
            if (showPath) {
                // The path string comes from the last reloadModel.
                actionBar.setSubtitle(String.format("%s", currentFolderPath));
            } else {
                actionBar.setSubtitle(String.format("%s", this.currentFolder.documentTitle));
            }
        }

        // The bottom toolbar is only shown in folder mode
        boolean isFolderMode = (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder);
        bottomBar.setVisibility(isFolderMode ? View.VISIBLE : View.GONE);

        if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder) {
            // OK is disabled when the shown folder is the direct parent of any source document.
            // For example, at the root (id 0) a source with directoryId 0 disables it.
            UIUtil.setEnabled(btnOk, !isParentDirectory());
        }
    }


    private void refresh() {
        reloadModel();
        reloadRecyclerView();

        // update state
        updatePresentState(false);
    }

    /**
     * In document mode every row passes when the allow flag is set; otherwise anything not in the
     * source list passes, folders included, so they can still be entered. In folder mode only
     * directories outside the source list pass. Membership uses List.contains, so it depends on
     * PSDocument equality.
     */
    private boolean canSelect(PSDocument document) {
        if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument) {
            if (allowSelectSourceAsTargetDocument) {
                return true;
            }

            return !sourceDocumentList.contains(document);
        } else
            return document.isDirectory && !sourceDocumentList.contains(document);
    }

    /**
     * The grid type gives three columns and any other type one column, each with its matching
     * window background color.
     */
    private void setLayoutSpanCountByLayoutType(PSGlobal.PSLayoutType layoutType) {
        if (layoutType == PSGlobal.PSLayoutType.kGridView) {
            gridLayoutManager.setSpanCount(ItemAdapter.SPAN_COUNT_THREE);
            getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColorGrid));
        } else {
            gridLayoutManager.setSpanCount(ItemAdapter.SPAN_COUNT_ONE);
            getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.backgroundColorList));
        }
    }

    /**
     * The root counts as id 0, matching the directoryId that top-level items carry.
     */
    private boolean isParentDirectory() {
        int currentFolderID = 0;
        if (currentFolder != null) {
            currentFolderID = currentFolder.documentID;
        }
        for (PSDocument document : sourceDocumentList) {
            if (document.directoryId == currentFolderID) {
                return true;
            }
        }

        return false;
    }

    /**
     * Animates the data panel on folder changes; the caller picks the direction.
     */
    private void showDataPanelAnimation(int animationResourceId)
    {
        Animation animation = AnimationUtils.loadAnimation(this,animationResourceId);
        mainPanel.startAnimation(animation);
    }

    private boolean isRootFolder() {
        return (currentFolder == null);
    }

    /**
     * Inner class so it can read gridLayoutManager, canSelect and calculateGridHeight from the
     * activity.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
        public final static int SPAN_COUNT_ONE = 1;
        public final static int SPAN_COUNT_THREE = 3;
        private final static int VIEW_TYPE_GRID = 1;
        private final static int VIEW_TYPE_LIST = 2;

        private List<PSDocumentInfoBean> documentInfoBeanList;

        public class ViewHolder extends RecyclerView.ViewHolder {
            public View container;
            public SimpleDraweeView imageViewDocument;
            public ImageView imageViewFolder;
            public ImageView iconWarning;
            public TextView title;
            public View viewDocDate;
            public TextView dateTime; // Last modified
            public TextView textViewPageCount;
            public TextView textViewDocCount;
            public TextView size; // Document size or folder size
            public AppCompatCheckBox checkbox;
            public ImageButton btnMore;
            public Space spaceRight;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                container = itemView.findViewById(R.id.container);
                imageViewDocument = (SimpleDraweeView) itemView.findViewById(R.id.imageViewDocument);
                imageViewFolder = (ImageView) itemView.findViewById(R.id.imageViewFolder);
                iconWarning = (ImageView) itemView.findViewById(R.id.iconWarning);

                title = (TextView) itemView.findViewById(R.id.textViewTitle);
                viewDocDate = itemView.findViewById(R.id.viewDocDate);

                dateTime = (TextView) itemView.findViewById(R.id.textViewDateTime);
                textViewPageCount = (TextView) itemView.findViewById(R.id.textViewPageCount);
                textViewDocCount = (TextView) itemView.findViewById(R.id.textViewDocCount);
                size = (TextView) itemView.findViewById(R.id.textViewSize);
                checkbox = (AppCompatCheckBox) itemView.findViewById(R.id.checkbox);
                btnMore = (ImageButton) itemView.findViewById(R.id.btn_more);
                spaceRight = (Space) itemView.findViewById(R.id.spaceRight);
            }
        }

        public ItemAdapter(List<PSDocumentInfoBean> documentInfoBeanList) {
            this.documentInfoBeanList = documentInfoBeanList;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type follows the live span count, so a span change only takes effect for
            // rows bound afterwards.
            boolean isListView = gridLayoutManager.getSpanCount() == SPAN_COUNT_ONE;

            return isListView ? VIEW_TYPE_LIST : VIEW_TYPE_GRID;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            if (viewType == VIEW_TYPE_LIST) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_list_item, parent, false);
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_grid_item, parent, false);
            }

            return new ViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            // Called on every bind, but calculateGridHeight recomputes only while the cached value
            // is below 100.
            calculateGridHeight(holder.itemView);

            if (viewType == VIEW_TYPE_GRID) {
                // Only grid cells get a forced height; list rows keep their layout height.
                setHeight(holder.itemView);
            }

            PSDocumentInfoBean documentInfo = documentInfoBeanList.get(position);
            boolean isDirectory = documentInfo.document.isDirectory;

            boolean isFile = !isDirectory;

            holder.imageViewFolder.setVisibility(isDirectory ? View.VISIBLE : View.GONE);
            holder.imageViewDocument.setVisibility(isFile ? View.VISIBLE : View.GONE);
            holder.viewDocDate.setVisibility(isFile ? View.VISIBLE : View.GONE);

            // The warning icon shows only for documents that report unfinished items.
            holder.iconWarning.setVisibility(isFile && documentInfo.unfinishedCount > 0 ?
                    View.VISIBLE : View.GONE);

            if (isFile) {
                // Show the thumbnail of first page
                if (documentInfo.firstPage != null) {
                    // Loads the first page's thumbnail from local storage through a file URI.
                    holder.imageViewDocument.setImageURI(Uri.parse("file://" + documentInfo.firstPage.absoluteThumbnailImagePath().getAbsolutePath()));
                } else {
                    // INVISIBLE rather than GONE keeps the thumbnail's space so cells stay
                    // aligned.
                    holder.imageViewDocument.setVisibility(View.INVISIBLE);
                }
            }

            holder.title.setText(documentInfo.document.documentTitle);

            // The picker hides selection and per-item actions that the shared row layouts contain.
            holder.checkbox.setVisibility(View.GONE);
            holder.btnMore.setVisibility(View.GONE);

            PSSettings settings = PSSettings.sharedInstance();
            String dateTime;
            // Shows the modification date when sorting by update date and the creation date for
            // every other sort.
            if (settings.documentSortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC || settings.documentSortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC) {
                dateTime = FormatUtil.formatDateTime(documentInfo.document.dateModify);
            } else {
                dateTime = FormatUtil.formatDateTime(documentInfo.document.dateCreate);
            }

            holder.dateTime.setText(dateTime);

            holder.textViewPageCount.setVisibility(isFile ? View.VISIBLE : View.GONE);
            holder.textViewDocCount.setVisibility(isFile ? View.GONE : View.VISIBLE);

            if (isFile) {
                holder.textViewPageCount.setText(documentInfo.pageCount + "");
                holder.size.setText(FormatUtil.formatPageSize(documentInfo.documentSize));
            } else {
                if (viewType == VIEW_TYPE_LIST) {
                    // Only the list layout gets a trailing comma after the size; the grid shows
                    // the bare size.
                    holder.size.setText(FormatUtil.formatPageSize(documentInfo.folderElementSize) + ", ");

                } else {
                    holder.size.setText(FormatUtil.formatPageSize(documentInfo.folderElementSize));
                }
                // Counts of 0 or 1 use the singular string and 2 or more the plural.
                holder.textViewDocCount.setText("" + documentInfo.folderElementCount + " " + PSGlobal.PSLocalizedString((documentInfo.folderElementCount <= 1) ? R.string.NAL_DOC : R.string.NAL_DOCS));
            }

            // Unselectable rows stay clickable but are dimmed to 40% opacity, and
            // recycleViewOnItemClick ignores them.
            if (canSelect(documentInfo.document)) {
                holder.container.setAlpha(1.0f);
            } else {
                holder.container.setAlpha(0.4f);
            }
        }

        @Override
        public int getItemCount() {
            return this.documentInfoBeanList.size();
        }

        public PSDocumentInfoBean getItem(int position) {
            return documentInfoBeanList.get(position);
        }
    }

    private void reloadModel() {
        // The query is taken from the toolbar's search view and only while it is expanded; a
        // collapsed view counts as no search.
        MenuItem searchMenuItem = toolbar.getMenu().findItem(R.id.action_search);
        SearchView searchView = null;
        String searchKey = "";
        if (searchMenuItem != null) {
            searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            if (!searchView.isIconified()) {
                searchKey = searchView.getQuery().toString();
            }
        }

        boolean searching = !searchKey.isEmpty();
        boolean showPath = PSSettings.sharedInstance().showpath();

        PSGlobal.PSDocumentSortBy documentSortBy = PSSettings.sharedInstance().documentSortBy;
        // Any active search forces ascending name order regardless of the saved sort.
        if (searching) {
            documentSortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC;
        }

        // Query documents
        List<PSDocumentInfoBean> documentInfoList = PSStorage.defaultStorage().dbService().selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus.kStatusNormal, documentSortBy, searchKey);

        // Skip documents without pages and trashed folders
        List<PSDocumentInfoBean> documentInfoBeanList = new ArrayList<PSDocumentInfoBean>();
        for (PSDocumentInfoBean documentInfo : documentInfoList) {
            // Drops documents with zero pages and folders in the trash; everything else is kept in
            // query order.
            if ((!documentInfo.document.isDirectory && documentInfo.pageCount == 0)
                    || (documentInfo.document.isDirectory && documentInfo.document.status == PSGlobal.PSItemStatus.kStatusTrash)) {
                ;
            } else {
                documentInfoBeanList.add(documentInfo);
            }
        }

        // Given the current folder, the filtered rows, the path setting and whether a search is
        // active, the parsed result supplies both the shown rows and the path text.
        PSFolderInfoBean folderInfo = PSFolderInfoBean.parse(this.currentFolder, documentInfoBeanList, showPath, !searching, true);
        currentFolderPath = folderInfo.folderPath;

        // Refilled in place because the adapter holds this same list; callers still need
        // notifyDataSetChanged to redraw.
        this.documentInfoBeanList.clear();
        this.documentInfoBeanList.addAll(folderInfo.documentInfoBeanList);
    }

    private void reloadRecyclerView() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Reads the toolbar's private title TextView by reflection so long paths are cut at the start
     * and their end stays visible. The placeholder title makes the toolbar create that view first.
     * If the field is missing or inaccessible the error is swallowed and default ellipsizing
     * remains.
     */
    private void formatActionBarTextViewForDisplayPath(Toolbar toolbar) {
        try {

            toolbar.setTitle("Title");
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView textview = (TextView) f.get(toolbar);
            textview.setEllipsize(TextUtils.TruncateAt.START);
        } catch (IllegalAccessException | NoSuchFieldException ignored) {
        }
    }

    /**
     * The height is one third of the recycler's measured height minus one; a measured height of
     * 900 gives 299. Before layout the measure is 0, giving -1, which stays below 100 and is
     * retried on the next bind.
     */
    public void calculateGridHeight(View view) {
        if (gridHeight < 100) {
            float paddingX = getResources().getDimension(R.dimen.document_grid_padding);
            float paddingY = getResources().getDimension(R.dimen.document_grid_padding);
            int height = mRecyclerView.getMeasuredHeight() / 3;

            gridHeight = height - 1;
        }
    }

    /**
     * Applies the cached height to the cell's existing layout params, which are set by inflation
     * with the parent.
     */
    public void setHeight(View view) {
        view.getLayoutParams().height = (int) gridHeight;
    }

    /* ********************************************************************************************
     * Event
     * *******************************************************************************************/
    public void recycleViewOnItemClick(View v, int position) {
        // Position maps directly into the adapter's list, which is the activity's shared list.
        PSDocumentInfoBean selectedDocumentInfo = mAdapter.getItem(position);

        // Taps on dimmed rows do nothing.
        if (!canSelect(selectedDocumentInfo.document)) {
            return;
        }

        // A folder tap moves into it, while a document tap returns it only in document mode; in
        // folder mode documents never pass canSelect.
        if (selectedDocumentInfo.document.isDirectory) {
            currentFolder = selectedDocumentInfo.document;

            refresh();
            invalidateOptionsMenu();
            showDataPanelAnimation(R.anim.slide_in_right);
        } else {
            if (pickerMode == DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument) {
                onPickDocument(selectedDocumentInfo.document);
            }
        }
    }

}
