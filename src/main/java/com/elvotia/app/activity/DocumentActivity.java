/*
 * Shows one document's pages in a reorderable grid and routes all page work through it. The
 * camera, the album picker, file import and URIs shared from other apps each create pages. Those
 * pages then go either to ImageProcessingActivity or to a background batch, and the results come
 * back through onActivityResult. The screen switches between a view mode and an edit mode, whose
 * selection feeds delete, copy, move, share and PDF preview. pageList is one list shared with the
 * adapter, so reloadModel refills it in place from the database and callers then notify the grid.
 */
package com.elvotia.app.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.activity.ads.AdsHelper;
import com.elvotia.app.activity.camera.CameraActivity;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.imagepicker.model.ImageEntry;
import com.elvotia.app.imagepicker.ui.PickerActivity;
import com.elvotia.app.imagepicker.ui.SpacesItemDecoration;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.task.BatchProcessTask;
import com.elvotia.app.task.io.PSConfirmPersistPageTask;
import com.elvotia.app.task.io.PSCopyPageTask;
import com.elvotia.app.task.io.PSCreatePagesTask;
import com.elvotia.app.task.io.PSMovePageTask;
import com.elvotia.app.task.io.PSPdfToPageTask;
import com.elvotia.app.task.io.PSStreamLoadingTask;
import com.elvotia.app.task.io.PSTrashPagesTask;
import com.elvotia.app.util.DrawableUtils;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;
import com.elvotia.app.util.PSMimeType;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.UIUtil;
import com.shockwave.pdfium.PdfPasswordException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * The activity is its own click listener for the toolbar buttons. It is also the EasyPermissions
 * callback target for the camera permission request.
 */
public class DocumentActivity extends BaseActivity implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    private static final String TAG = "DocumentActivity";

    /**
     * Request codes for startActivityForResult. onActivityResult branches on them one by one, so
     * each value must stay distinct.
     */
    public static final int REQUEST_IMAGE_PROCESSING = 1001;
    public static final int REQUEST_COPY_TO_DOCUMENT = 1002;
    public static final int REQUEST_MOVE_TO_DOCUMENT = 1003;
    public static final int REQUEST_VIEW_PAGER = 1004;
    public static final int REQUEST_PDF_SETTINGS = 1005;
    public static final int REQUEST_PDF_PREVIEW = 1006;
    public static final int REQUEST_IMAGE_CAPTURE = 1007;
    public static final int REQUEST_IMAGE_ALBUMS = 1008;
    public static final int REQUEST_IMAGE_IMPORT = 1009;
    public static final int REQUEST_IMAGE_CAPTURE_INAPP = 1010;
    /**
     * Permission request code; EasyPermissions calls the method annotated with this same code once
     * CAMERA is granted.
     */
    private static final int RC_CAMERA_PERM = 124;
    public static final int REQUEST_CAMERA_APP_SETTING = 1011;


    /**
     * View mode shows the whole document, while edit mode shows checkboxes and turns taps into
     * selection changes. The mode is saved by ordinal across recreation, so reordering these
     * constants changes how saved state is read back.
     */
    public enum PSDocumentViewControllerMode {
        PSDocumentViewControllerModeView, PSDocumentViewControllerModeEdit
    }

    /**
     * Tells onCreate which picker to open by itself on a fresh launch. It is read from the
     * launching bundle under picker_mode and ignored when the activity is restored from saved
     * state.
     */
    public enum PSDocumentPickerControllerMode {
        PSDocumentPickerControllerModeNone,
        PSDocumentPickerControllerModeAutoPickFromCamera,
        PSDocumentPickerControllerModeAutoPickFromPhotoLibrary,
        PSDocumentPickerControllerModeAutoPickFromImport,
        PSDocumentPickerControllerModeAutoPickFromOtherApps,
    }

    private ImageView btnCamera, btnGallery, btnShare1, btnShare2, btnMore1, btnMore2, btnCopy, btnMove, btnDelete, imgBack;
    private Toolbar toolbar, toolbarBottom, toolbarBottomEdit, toolbar_upload;
    private TextView txtTile, tvAppName;
    private MenuItem mSelectAllMenuItem, mDeselectAllMenuItem;

    /**
     * The document on screen; every page query here keys off its ID. It is replaced after a copy
     * or move to another document, and when PDF settings or preview return an updated copy.
     */
    private PSDocument document;
    /**
     * The adapter holds this same list instance, so it is only ever refilled in place with clear
     * and addAll. Reassigning it would leave the grid bound to the old list.
     */
    private List<PSPage> pageList;
    /**
     * Pages checked in edit mode. contains and remove rely on PSPage equality, and setToMode
     * clears the list on each mode change.
     */
    private ArrayList<PSPage> selectedPageList;
    /**
     * Current mode; onCreateOptionsMenu, onBindViewHolder, updatePresentState and
     * createShareObject all branch on it.
     */
    private PSDocumentViewControllerMode editMode;
    private DocumentActivity.DraggableGridExampleAdapter mAdapter;
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerView mRecyclerView;
    /**
     * True when the document was created for this visit. checkToDeleteCurrentDocument deletes an
     * emptied document only while this is set, and it is cleared as soon as a page finishes
     * processing or importing.
     */
    private boolean isNewDocument;
    /**
     * Optional search text from the caller; reloadModel collects matching page IDs so view mode
     * can pad those cells.
     */
    private String searchString;
    /**
     * While true, onBindViewHolder hides the warning icon on unprocessed pages.
     */
    private boolean batchInProgress = false;
    /**
     * Page prepared before an external camera app is launched; the capture is written to its
     * original-image path. It is kept in instance state so the result can still be matched after
     * recreation, and it is set back to null once persisting is cancelled.
     */
    private PSPage newPage;
    private GridLayoutManager gridLayoutManager;
    private PopupMenu popupMore1, popupMore2;
    private MenuPopupHelper menuHelper1, menuHelper2;
    private MenuItem btnPrint1, btnSaveToGaller1, btnSaveToStorage1;
    private MenuItem btnPrint2, btnSaveToGaller2, btnSaveToStorage2;
    /**
     * Assigned each time confirmBatchScan builds its dialog and read back in that dialog's
     * positive callback.
     */
    CheckBox checkboxCrop = null;
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
        }
    };
    AdView ad_view_container;
    ProgressDialog progressDialog;
    /**
     * Selection is persisted as page IDs, not page objects. onCreate maps these IDs back onto the
     * freshly reloaded pageList.
     */
    private ArrayList<Integer> saveStateSelectedPageIDList = new ArrayList<>();
    /**
     * Rebuilt by each reloadModel call. It holds the IDs of pages whose title, note or OCR text
     * contains searchString, ignoring case.
     */
    private ArrayList<Integer> searchFoundPageIDList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#efefef"));
        setContentView(R.layout.activity_document);

        // Precondition: the launching intent carries a bundle extra named bundle with a document
        // parcelable, which the code below dereferences directly.
        Bundle bundle = this.getIntent().getBundleExtra("bundle");
        document = bundle.getParcelable("document");
        isNewDocument = bundle.getBoolean("is_new_document", false);
        searchString = bundle.getString("search_string");
        pageList = new ArrayList<>();
        selectedPageList = new ArrayList<>();
        // Each launch starts in view mode; restored state may override this further down.
        editMode = PSDocumentViewControllerMode.PSDocumentViewControllerModeView;

        // navigation bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false); //hide back button
        toolbar.setOnClickListener(this);

        // Camera and Gallery menu
        toolbarBottom = (Toolbar) findViewById(R.id.toolbar_bottom);
        btnGallery = (ImageView) findViewById(R.id.btn_gallery_document);
        btnCamera = (ImageView) findViewById(R.id.btn_camera_document);
        btnShare1 = (ImageView) findViewById(R.id.btn_share_document);
        btnMore1 = (ImageView) findViewById(R.id.btn_more_document);
        toolbar_upload = (Toolbar) findViewById(R.id.toolbar_upload);
        // The upload bar, shown only when Share.dataPSObject is set, opens the PDF preview for the
        // pages in scope.
        toolbar_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                pdfPreviewClicked();
            }
        });
        btnGallery.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnShare1.setOnClickListener(this);
        btnMore1.setOnClickListener(this);

        // On selected page
        toolbarBottomEdit = (Toolbar) findViewById(R.id.toolbar_bottom_edit);
        btnDelete = (ImageView) findViewById(R.id.btn_delete);
        btnCopy = (ImageView) findViewById(R.id.btn_copy);
        btnMove = (ImageView) findViewById(R.id.btn_move_page);
        btnShare2 = (ImageView) findViewById(R.id.btn_share2);
        btnMore2 = (ImageView) findViewById(R.id.btn_more2);
        imgConvert = findViewById(R.id.btn_convert_document);
        btnDelete.setOnClickListener(this);
        imgConvert.setOnClickListener(this);
        btnCopy.setOnClickListener(this);
        btnMove.setOnClickListener(this);
        btnShare2.setOnClickListener(this);
        btnMore2.setOnClickListener(this);

        txtTile = findViewById(R.id.txtDocumentTitle);
        tvAppName = findViewById(R.id.tvAppName);
        txtTile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        imgBack = (ImageView) findViewById(R.id.img_document_back);
        // When Share.dataPSObject is set, the back arrow is hidden, and onBackPressed ignores back
        // presses in that case as well.
        if (Share.dataPSObject != null) {
            imgBack.setVisibility(View.GONE);

        } else {
            imgBack.setVisibility(View.VISIBLE);
        }
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });


        // Two overflow popups: the first is anchored on the view-mode bar's more button, the
        // second on the edit-mode bar's. They are shown through MenuPopupHelper with
        // setForceShowIcon, so items display their icons. The click handlers therefore call
        // menuHelper.show rather than popup.show.
        popupMore1 = new PopupMenu(this, btnMore1);//popup menu view from parent view
        popupMore1.inflate(R.menu.menu_document_popup_more1);//menu to view in popup menu
        menuHelper1 = new MenuPopupHelper(this, (MenuBuilder) popupMore1.getMenu(), btnMore1);
        menuHelper1.setForceShowIcon(true);
        btnPrint1 = popupMore1.getMenu().findItem(R.id.nav_print1);
        btnSaveToGaller1 = popupMore1.getMenu().findItem(R.id.nav_save_gallery1);
        btnSaveToStorage1 = popupMore1.getMenu().findItem(R.id.nav_save_to_storage1);

        popupMore2 = new PopupMenu(this, btnMore2);//popup menu view from parent view
        popupMore2.inflate(R.menu.menu_document_popup_more2);//menu to view in popup menu
        menuHelper2 = new MenuPopupHelper(this, (MenuBuilder) popupMore2.getMenu(), btnMore2);
        menuHelper2.setForceShowIcon(true);
        btnPrint2 = popupMore2.getMenu().findItem(R.id.nav_print2);
        btnSaveToGaller2 = popupMore2.getMenu().findItem(R.id.nav_save_gallery2);
        btnSaveToStorage2 = popupMore2.getMenu().findItem(R.id.nav_save_to_storage2);

        // Both popups pass their items to onOptionsItemSelected. That is why its switch treats the
        // 1 and 2 variants of print, save to gallery and save to storage as the same action.
        popupMore1.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                });
        popupMore2.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                });


        // Draggable grid view
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        Log.e("recycle", "Recycler");
        // Cell sizes do not depend on adapter content, since setHeight derives them from the
        // RecyclerView's own measured height.
        mRecyclerView.setHasFixedSize(true);

        // Setting Layout Manager
        gridLayoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.grid_pages_num_columns));
        // The column count comes from an integer resource, so it can differ by configuration; the
        // row count used by setHeight comes the same way.
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        gridLayoutManager.setReverseLayout(false);

        // Setting Drag Manager
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // A drag starts only after a 750 ms long press and never from plain movement, so taps and
        // scrolling keep working. The shadow resource must be a nine-patch because of the cast.
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) ContextCompat.getDrawable(this, R.drawable.material_shadow_z3));
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);
        mRecyclerViewDragDropManager.setLongPressTimeout(750);

        // Setting Adapter
        mAdapter = new DocumentActivity.DraggableGridExampleAdapter(this.pageList, this.mRecyclerView);
        // The drag manager wraps mAdapter, and it is the wrapper that goes on the RecyclerView.
        // attachRecyclerView further down runs only after the layout manager and the wrapped
        // adapter are in place.
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mAdapter);

        final RecyclerView.ItemAnimator animator = new RefactoredDefaultItemAnimator();

        // Setting RecyclerView
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mWrappedAdapter);
        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.addItemDecoration(
                new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_page_spacing)));

        // Only taps act here. A long press is left to the drag manager, which starts a reorder,
        // and this adapter never calls onItemMoreClick.
        mAdapter.setOnItemClickListener(new DocumentActivity.ClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                recycleViewOnItemClick(v, position);
            }

            @Override
            public void onItemLongClick(int position, View v) {
            }

            @Override
            public void onItemMoreClick(int position, View v) {
            }
        });

        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        // Auto-picking runs only on a fresh start, so a rotation does not reopen the picker; a
        // recreated activity restores its fields instead.
        if (savedInstanceState == null) {
            PSDocumentPickerControllerMode pickMode = (PSDocumentPickerControllerMode) bundle.getSerializable("picker_mode");
            if (pickMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromCamera ||
                    pickMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromPhotoLibrary ||
                    pickMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromImport ||
                    pickMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromOtherApps) {

                if (pickMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromCamera) {
                    pickNewPageFromCamera();
                } else if (pickMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromPhotoLibrary) {
                    pickNewPageFromAlbums();
                } else if (pickMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromImport) {
                    pickNewPageFromImport();
                } else if (pickMode == PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromOtherApps) {
                    // Media shared from other apps arrives under image_uris; a missing or empty
                    // list opens nothing.
                    ArrayList<Uri> uris = bundle.getParcelableArrayList("image_uris");
                    if (uris != null && uris.size() > 0) {
                        pickNewPageFromOtherApps(uris);
                    }
                }

            }
        } else {
            this.document = savedInstanceState.getParcelable("document");
            this.newPage = savedInstanceState.getParcelable("newpage");
            // editMode is read back by ordinal, matching the putInt of editMode.ordinal() in
            // onSaveInstanceState.
            this.editMode = PSDocumentViewControllerMode.values()[savedInstanceState.getInt("editMode")];
            //Recover the selected page list then those selected pid
            this.saveStateSelectedPageIDList = savedInstanceState.getIntegerArrayList("saveStateSelectedPageIDList");
            this.searchString = savedInstanceState.getString("searchString");
            this.newCapture = savedInstanceState.getBoolean("newCapture");
            this.isNewDocument = savedInstanceState.getBoolean("isNewDocument", false);
        }

        // The model must be reloaded before the saved IDs are matched, because the selection needs
        // the current PSPage objects. IDs whose page is no longer in the list are simply dropped.
        reloadModel();
        selectedPageList.clear();
        for (int pageId : saveStateSelectedPageIDList) {
            for (PSPage page : pageList) {
                if (page.pageID == pageId) {
                    selectedPageList.add(page);
                }
            }
        }
        reloadRecyclerView();
        updatePresentState(false);

        // The batch task outlives the activity through the static weak reference. A recreated
        // activity points the task back at itself and, if the task is still running, reopens the
        // determinate dialog at the task's last progress and total.
        if (mDocumentBatchProcessTask != null && mDocumentBatchProcessTask.get() != null) {
            mDocumentBatchProcessTask.get().mActivity = new WeakReference<>(this);
            if (mDocumentBatchProcessTask.get().inprogress) {
                showDeterMinateProgress(PSGlobal.PSLocalizedString(R.string.BATCH_PROCESSING), PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...", mDocumentBatchProcessTask.get().progress, mDocumentBatchProcessTask.get().total);
            }
        }
        Log.e("dev", "onCreate: Hello");
        // The completion callback is empty, and the banner request below is sent without waiting
        // for initialization.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        ad_view_container = findViewById(R.id.ad_view_container);
        AdRequest adRequest = new AdRequest.Builder().build();
        ad_view_container.loadAd(adRequest);
    }

    @Override
    public void onDestroy() {
        // Detaches the batch task from this instance so its callbacks stop updating a destroyed
        // screen; the next onCreate attaches it again.
        if (mDocumentBatchProcessTask != null && mDocumentBatchProcessTask.get() != null) {
            mDocumentBatchProcessTask.get().mActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        AdsHelper.loadGoogleAds(this,"");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.e(TAG, "onCreateOptionsMenu: ");
        // The action-bar menu depends on the mode, so each mode change calls invalidateOptionsMenu
        // to rebuild it here.
        if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_more_tool);
            toolbar.setOverflowIcon(drawable);
            toolbar.setTitle("");
            getMenuInflater().inflate(R.menu.menu_document, menu);
            // The select item's title is built at runtime from the localized EDIT and SHARE
            // strings, joined with a slash.
            menu.findItem(R.id.nav_select).setTitle(String.format("%s / %s", PSGlobal.PSLocalizedString(R.string.EDIT), PSGlobal.PSLocalizedString(R.string.SHARE)));

            if (Share.dataPSObject != null) {
                toolbar.setVisibility(View.GONE);

            } else {
                toolbar.setVisibility(View.VISIBLE);

            }
        } else if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
            // In edit mode, select-all is offered while not every page is selected, and
            // deselect-all and PDF preview while at least one page is. For example, with 4 pages
            // and 2 selected all three are available; with 4 of 4 selected only deselect-all and
            // preview are. When Share.dataPSObject is set, the two selection items are hidden and
            // preview is disabled.
            boolean shouldShowSelectAll = shouldShowselectAll();
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_more_tool);
            toolbar.setOverflowIcon(drawable);

            boolean shouldShowDeselectAll = shouldShowDeselectAll();
            getMenuInflater().inflate(R.menu.menu_pdf, menu);
            getMenuInflater().inflate(R.menu.menu_select_all, menu);
            getMenuInflater().inflate(R.menu.menu_deselect_all, menu);

            mSelectAllMenuItem = menu.findItem(R.id.action_select_all);
            mDeselectAllMenuItem = menu.findItem(R.id.action_deselect_all);

            if (Share.dataPSObject != null) {
                mSelectAllMenuItem.setVisible(false);
                mDeselectAllMenuItem.setVisible(false);
                menu.findItem(R.id.nav_pdf_preview).setEnabled(false);
            } else {
                mSelectAllMenuItem.setVisible(shouldShowSelectAll);
                mDeselectAllMenuItem.setVisible(shouldShowDeselectAll);
                menu.findItem(R.id.nav_pdf_preview).setEnabled(shouldShowDeselectAll);
            }

        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // UIUtil is asked to show icons on overflow items before the framework prepares the menu.
        UIUtil.setMenuOptionalIconsVisible(menu, true);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Compares sizes only, so it relies on selectedPageList holding distinct pages taken from
     * pageList. An empty document with an empty selection gives false.
     */
    private boolean shouldShowselectAll() {
        if (pageList != null && selectedPageList != null && selectedPageList.size() != pageList.size()) {
            return true;
        }
        return false;
    }

    /**
     * True once anything is selected; null lists count as nothing selected.
     */
    private boolean shouldShowDeselectAll() {
        if (pageList != null && selectedPageList != null && selectedPageList.size() != 0) {
            return true;
        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Before dispatch, the tapped item's visibility is set from Share.dataPSObject: hidden
        // when it is set, shown otherwise.
        if (Share.dataPSObject != null) {
            item.setVisible(false);

        } else {
            item.setVisible(true);
        }

        switch (item.getItemId()) {
            // Home first leaves edit mode. Only from view mode does it return RESULT_OK and
            // navigate up to the parent activity.
            case android.R.id.home:
                if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
                    setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
                } else {
                    setResult(RESULT_OK);
                    NavUtils.navigateUpFromSameTask(this);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                }
                return true;
            case R.id.nav_select:
                setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit, true);
                PSAnalytics.logEventParam("page_select_mode", "from", "action_bar");
                return true;
            // Select-all adds every page reference. The grid, the menu and the bar enablement are
            // all refreshed afterwards, because each reads selectedPageList.
            case R.id.action_select_all:
                this.selectedPageList.clear();
                this.selectedPageList.addAll(this.pageList);
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("page_select_item", "action", "select_all");
                return true;
            case R.id.action_deselect_all:
                this.selectedPageList.clear();
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("page_select_item", "action", "deselect_all");
                return true;
            case R.id.nav_import:
                pickNewPageFromImport();
                return true;
            case R.id.nav_rename:
                PSAnalytics.putEventParam("document_rename", "from", "document_menu");
                renameClicked();
                return true;
            case R.id.nav_send_email:
                sendEmailClicked();
                return true;
            case R.id.nav_print1:
            case R.id.nav_print2:
                printClicked();
                return true;
            case R.id.nav_save_gallery1:
            case R.id.nav_save_gallery2:
                saveToGalleryClicked();
                return true;
            case R.id.nav_save_to_storage1:
            case R.id.nav_save_to_storage2:
                saveToStorageClicked();
                return true;
            case R.id.nav_pdf_settings:
                pdfSettingsClicked();
                return true;
            case R.id.nav_pdf_preview:
                pdfPreviewClicked();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // newPage is stored only while an external capture is pending; onCreate then reads null
        // when it was absent.
        if (this.newPage != null) {
            outState.putParcelable("newpage", this.newPage);
        }
        outState.putInt("editMode", this.editMode.ordinal());
        //Serialize the selected page list and changed to the pageIDs list
        this.saveStateSelectedPageIDList.clear();
        // The same field is the restore source in onCreate, so it is cleared just before this and
        // refilled here, which keeps IDs from being duplicated.
        for (PSPage page : this.selectedPageList) {
            this.saveStateSelectedPageIDList.add(page.pageID);
        }
        outState.putIntegerArrayList("saveStateSelectedPageIDList", this.saveStateSelectedPageIDList);
        if (this.searchString != null) {
            outState.putString("searchString", this.searchString);
        }
        outState.putParcelable("document", this.document);
        outState.putBoolean("newCapture", this.newCapture);
        outState.putBoolean("isNewDocument", this.isNewDocument);

        super.onSaveInstanceState(outState);
    }

    private boolean hasCameraPermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA);
    }

    private void requestCameraPermission() {
        EasyPermissions.requestPermissions(
                this,
                PSGlobal.PSLocalizedString(R.string.permission_camera_rationale),
                RC_CAMERA_PERM, Manifest.permission.CAMERA);
    }

    /**
     * EasyPermissions calls this once RC_CAMERA_PERM is granted, and the app-settings return calls
     * it too. Posting with zero delay runs the camera launch on a later main-thread pass instead
     * of inside the callback. The weak reference skips the launch if the activity has gone.
     */
    @AfterPermissionGranted(RC_CAMERA_PERM)
    private void afterCameraPermissionGranted() {
        final WeakReference<DocumentActivity> weakReference = new WeakReference<DocumentActivity>(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                DocumentActivity that = weakReference.get();
                if (that != null) {
                    that.pickNewPageFromCamera();
                }
            }
        }, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    /**
     * A permanent denial opens the app-settings screen, whose return comes back under
     * REQUEST_CAMERA_APP_SETTING. A plain denial of CAMERA asks again straight away with the
     * rationale.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Check whether the user denied permissions and checked NEVER ASK AGAIN.
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRequestCode(REQUEST_CAMERA_APP_SETTING)
                    .setTitle(R.string.permission_rationale_ask_again_title)
                    .setRationale(R.string.permission_rationale_ask_again)
                    .build()
                    .show();
        } else if (EasyPermissions.somePermissionDenied(this, Manifest.permission.CAMERA)) {
            requestCameraPermission();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied:" + requestCode);

    }

    /**
     * Full reload in a fixed order: database into pageList, then every cell, then the bars and
     * title.
     */
    private void refresh() {
        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);
    }

    /**
     * Rolls back a page prepared for an external capture. newPage is cleared only if the rollback
     * succeeds; on a PSException the error is printed and newPage stays set. A null argument does
     * nothing.
     */
    private void doCanceledToPersistPage(PSPage newPage) {
        if (newPage != null) {
            try {
                PSPersistenceService.sharedInstance().canceledToPersistPage(newPage);
                this.newPage = null;
            } catch (PSException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Carried into ImageProcessingActivity by startImageProcessingActivity. A cancel that hands it
     * back as true makes onActivityResult reopen the camera. It is also saved across recreation.
     */
    boolean newCapture = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // External camera result. The camera app was told to write to newPage's original-image
        // path, so success is judged by whether a bitmap exists there, not by the returned intent.
        if (requestCode == REQUEST_IMAGE_CAPTURE) {
            if (resultCode == RESULT_OK) {
                if (PSImageUtil.isBitmap(this.newPage.absoluteOriginalImagePath())) {
                    // Touch input is blocked while the captured page is persisted and is
                    // re-enabled in both callbacks.
                    PSGlobal.PS_DISABLE_USER_INTERACTION(this);
                    showProgress(null, PSGlobal.PSLocalizedString(R.string.HUD_LOADING));
                    PSConfirmPersistPageTask task = new PSConfirmPersistPageTask(this.newPage,
                            new PSConfirmPersistPageTask.PSConfirmPersistPageTaskListenner() {
                                @Override
                                public void onSucceed(PSPage newPage) {
                                    dismissProgress();
                                    PSAnalytics.logEventParam("page_new", "from", "camera");
                                    PSGlobal.PS_ENABLE_USER_INTERACTION(DocumentActivity.this);
                                    ArrayList<PSPage> pageList = new ArrayList<PSPage>();
                                    // Processing continues with the activity's newPage field, the
                                    // same page the task was given.
                                    pageList.add(DocumentActivity.this.newPage);
                                    startImageProcessingActivity(pageList);
                                }

                                @Override
                                public void onFailed(PSException e) {
                                    dismissProgress();
                                    PSAnalytics.logEventParam("page_new", "from", "camera_failed");
                                    PSGlobal.PS_ENABLE_USER_INTERACTION(DocumentActivity.this);
                                    doCanceledToPersistPage(DocumentActivity.this.newPage);
                                    checkToDeleteCurrentDocument();
                                    PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
                                }
                            });
                    task.go();
                } else {
                    PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.SOURCE_IMAGE_NOT_FOUND));
                    doCanceledToPersistPage(this.newPage);
                    checkToDeleteCurrentDocument();
                    PSSettings.sharedInstance().useInAppCamera = true;
                    PSSettings.sharedInstance().save();
                    PSAnalytics.logEvent("external_camera_not_work");
                }
            } else {
                // On cancel the prepared page is rolled back, and the screen closes if the
                // document is left with no pages.
                doCanceledToPersistPage(this.newPage);
                checkToDeleteCurrentDocument();
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE_INAPP) {
            if (resultCode == RESULT_OK) {
                // CameraActivity returns its pages under newPageList. One page goes straight to
                // processing. Several first pass through the batch dialog, whose crop choice
                // decides between manual processing and the background batch.
                ArrayList<PSPage> pageList = data.getParcelableArrayListExtra("newPageList");
                if (pageList.size() > 0) {
                    // newCapture is true only while startImageProcessingActivity copies it into
                    // the intent, and it is reset right after. A single capture therefore tells
                    // the processing screen that it came from the camera, and later launches do
                    // not inherit the flag.
                    this.newCapture = true;
                    if (pageList.size() == 1) {
                        PSAnalytics.logEventParam("page_new", "from", "camera_inapp");
                        this.startImageProcessingActivity(pageList);
                        this.newCapture = false;
                    } else {
                        // Passing false gives this dialog no cancel button and makes it
                        // non-cancelable, so the captured pages must go through one of the two
                        // processing paths.
                        confirmBatchScan(new PSDialogListener() {
                            @Override
                            public void onPositive() {
                                PSAnalytics.logEventParam("page_new", "from", "camera_inapp_batch");
                                // defaultBatchCrop was just written from the dialog's checkbox by
                                // confirmBatchScan. When it is on, pages go to
                                // ImageProcessingActivity for manual cropping; when it is off,
                                // they are processed in the background with the saved filter and
                                // color mode.
                                if (PSSettings.sharedInstance().defaultBatchCrop) {
                                    startImageProcessingActivity(pageList);
                                } else {
                                    doBatchProcess(pageList);
                                }
                                DocumentActivity.this.newCapture = false;
                            }

                            @Override
                            public void onNegative() {
                                refresh();
                                checkToDeleteCurrentDocument();
                                DocumentActivity.this.newCapture = false;
                                PSAnalytics.clearEvent("page_new");
                            }
                        }, false);
                    }
                }
            } else {
                checkToDeleteCurrentDocument();
            }
        } else if (requestCode == REQUEST_IMAGE_ALBUMS) {
            if (resultCode == RESULT_OK) {
                // Album picks arrive as ImageEntry items. One entry is processed directly, while
                // several first show the batch dialog, this time with a cancel button.
                final ArrayList<ImageEntry> imageEntryList = data.getParcelableArrayListExtra("imageEntryList");
                if (imageEntryList.size() == 1) {
                    doProcessImageFromGallery(imageEntryList);
                } else {
                    confirmBatchScan(new PSDialogListener() {
                        @Override
                        public void onPositive() {
                            doProcessImageFromGallery(imageEntryList);
                        }

                        @Override
                        public void onNegative() {
                            checkToDeleteCurrentDocument();
                            PSAnalytics.clearEvent("page_new");
                        }
                    }, true);
                }
            } else {
                checkToDeleteCurrentDocument();
            }
        } else if (requestCode == REQUEST_IMAGE_IMPORT) {
            // Only RESULT_CANCELED closes an emptied document; RESULT_OK without an intent or a
            // URI does nothing.
            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The file type is taken from the content resolver's MIME type and mapped to
                    // an extension. pdf goes to the PDF importer, and anything else is treated as
                    // an image.
                    String mimeType = getContentResolver().getType(uri);
                    String fileExt = PSMimeType.getExtension(mimeType);
                    if (fileExt.equalsIgnoreCase("pdf")) {
                        // For a document created for this visit, the name from
                        // getFileNameWithOutExtension becomes its title and is saved at once. An
                        // empty name leaves the title unchanged.
                        if (this.isNewDocument) {
                            String fileName = StringUtil.getFileNameWithOutExtension(uri, this);
                            if (!StringUtil.isEmpty(fileName)) {
                                this.document.documentTitle = fileName;
                                PSStorage.defaultStorage().dbService().updatePSDocument(this.document);
                                updatePresentState(false); //need update document title on Android
                            }
                        }
                        doImportPdfFile(uri, null);
                    } else {
                        doImportImageFile(uri);
                    }
                }
            } else if (resultCode == RESULT_CANCELED) {
                checkToDeleteCurrentDocument();
            }
        } else if (requestCode == REQUEST_IMAGE_PROCESSING) {
            // The model is reloaded first whatever the result, because processing may have changed
            // pages. On OK the grid scrolls to the returned page and the document stops counting
            // as new.
            refresh();
            if (resultCode == RESULT_OK && data != null) {
                Bundle bundle = data.getBundleExtra("bundle");
                PSPage page = bundle.getParcelable("page");
                if (page != null) {
                    scrollToPage(page);
                    isNewDocument = false;
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancel whose bundle says newCapture reopens the camera for another shot; any
                // other cancel closes the screen if the document is now empty.
                boolean theNewCapture = data != null ? data.getBundleExtra("bundle").getBoolean("newCapture", false) : false;
                if (theNewCapture) {
                    pickNewPageFromCamera();
                } else {
                    checkToDeleteCurrentDocument();
                }
            }

            // Whatever the result code, pages of this document still marked unprocessed are then
            // sent to the background batch.
            List<PSPage> pageList = PSStorage.defaultStorage().dbService().selectAllIncompleteProcessPageInDocument(this.document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
            if (pageList.size() > 0) {
                doBatchProcess(pageList);
            }
        } else if (requestCode == REQUEST_COPY_TO_DOCUMENT) {
            if (resultCode == RESULT_OK) {
                // The document picker returns the chosen target and whether it created that
                // document; both decide the toast after copying.
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    PSDocument targetDocument = bundle.getParcelable("selected_document");
                    boolean newDocumentCreated = bundle.getBoolean("new_document_created", false);
                    doCopyToDocument(targetDocument, newDocumentCreated);
                }
            }
        } else if (requestCode == REQUEST_MOVE_TO_DOCUMENT) {
            if (resultCode == RESULT_OK) {
                // Same contract as copying; the selected pages are moved out of this document into
                // the target.
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    PSDocument targetDocument = bundle.getParcelable("selected_document");
                    boolean newDocumentCreated = bundle.getBoolean("new_document_created", false);
                    doMoveToDocument(targetDocument, newDocumentCreated);
                }
            }
        } else if (requestCode == REQUEST_PDF_PREVIEW ||
                requestCode == REQUEST_PDF_SETTINGS) {
            // PDF preview and settings may hand back an updated document. Replacing the field
            // means later share objects and launches use the updated copy.
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    PSDocument updatedDocument = bundle.getParcelable("updated_document");
                    if (updatedDocument != null) {
                        this.document = updatedDocument;
                    }
                }
            }
        } else if (requestCode == REQUEST_VIEW_PAGER) {
            // The pager may have edited or removed pages, so the grid is reloaded and the screen
            // closes if none remain.
            refresh();
            checkToDeleteCurrentDocument();
        } else if (requestCode == REQUEST_CAMERA_APP_SETTING) {
            // The user may have granted the camera permission on the settings screen, so the
            // camera launch is retried when it is now held.
            if (hasCameraPermission()) {
                afterCameraPermissionGranted();
            }
        }

        // Bars and title are refreshed after every result, including request codes handled by none
        // of the branches.
        updatePresentState(true);
    }

    /**
     * Converts a PDF into pages of this document through PSPdfToPageTask. The task first reports a
     * count with no page, which opens a determinate dialog from 0 to that count, then one event
     * per created page. When a failure's cause is PdfPasswordException, the user is asked for a
     * password and the whole import restarts with it.
     */
    private void doImportPdfFile(final Uri uri, final String passwordString) {
        final ArrayList<PSPage> pageList = new ArrayList<>();
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");
        PSPdfToPageTask task = new PSPdfToPageTask(this, this.document, uri, passwordString, new PSPdfToPageTask.Listener() {
            @Override
            public void onSucceed() {
                dismissProgress();
                dismissDeterMinateProgress();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("page_new", "from", "import_pdf");
            }

            @Override
            public void onNext(PSPdfToPageTask.ProgressResult result) {
                // The first event carries only the total page count and sets the dialog range.
                if (result.page == null) {
                    showDeterMinateProgress(PSGlobal.PSLocalizedString(R.string.label_loading_file), PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...", 0, result.count);
                } else {
                    // Each page is shown as soon as it exists: the model is reloaded, the grid
                    // scrolls to the page and its cell is rebound.
                    pageList.add(result.page);
                    updateDeterMinateProgress(PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...", result.index);
                    reloadModel();
                    scrollToPage(result.page);
                    reloadPage(result.page);
                    isNewDocument = false;
                }
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                dismissDeterMinateProgress();
                invalidateOptionsMenu();
                updatePresentState(false);
                if (e.getCause() != null && e.getCause() instanceof PdfPasswordException) {
                    MaterialDialog dialog = new MaterialDialog.Builder(DocumentActivity.this)
                            .title(R.string.title_password)
                            .inputType(InputType.TYPE_TEXT_VARIATION_PASSWORD)
                            .positiveText(android.R.string.ok)
                            .negativeText(android.R.string.cancel)
                            .input(PSGlobal.PSLocalizedString(R.string.label_password), "", false,
                                    new MaterialDialog.InputCallback() {
                                        @Override
                                        public void onInput(MaterialDialog dialog, CharSequence input) {
                                            // The trimmed input starts a fresh import. A wrong
                                            // password fails the same way, so the password dialog
                                            // appears again.
                                            doImportPdfFile(uri, input.toString().trim());
                                        }
                                    }).show();
                } else {
                    PSAnalytics.logEventParam("page_new", "from", "import_pdf_failed");
                    PSGlobal.toastError(DocumentActivity.this, e.getMessage());
                }
            }
        });

        task.go();
    }

    /**
     * Loads one image URI into a page through PSStreamLoadingTask, then hands the collected pages
     * to doProcessPageList. On failure, pages already collected are still processed; an empty list
     * leads to the empty-document check.
     */
    private void doImportImageFile(final Uri uri) {
        final ArrayList<PSPage> pageList = new ArrayList<>();
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(uri);
        PSStreamLoadingTask task = new PSStreamLoadingTask(this.document,
                uris,
                new PSStreamLoadingTask.PSStreamLoadingTaskListenner() {
                    @Override
                    public void onSucceed() {
                        dismissProgress();
                        // The analytics source depends on how many pages were loaded; zero pages
                        // sets no source param before logEvent.
                        if (pageList.size() == 1) {
                            PSAnalytics.putEventParam("page_new", "from", "import_file");
                        } else if (pageList.size() > 1) {
                            PSAnalytics.putEventParam("page_new", "from", "import_file_batch");
                        }
                        PSAnalytics.logEvent("page_new");
                        doProcessPageList(pageList);
                    }

                    @Override
                    public void onNext(PSStreamLoadingTask.ProgressResult result) {
                        // Pages are collected as they stream in and are only routed for processing
                        // once the task ends.
                        pageList.add(result.page);
                    }

                    @Override
                    public void onFailed(PSException e) {
                        dismissProgress();
                        if (pageList.size() == 1) {
                            PSAnalytics.putEventParam("page_new", "from", "import_file_failed");
                        } else if (pageList.size() > 1) {
                            PSAnalytics.putEventParam("page_new", "from", "import_file_batch_failed");
                        }
                        PSAnalytics.logEvent("page_new");
                        PSGlobal.toastError(DocumentActivity.this, e.getMessage());
                        doProcessPageList(pageList);
                    }
                });

        task.go();
    }

    /**
     * Shows the batch options dialog, prefilled from settings. On OK, the chosen crop, filter and
     * color mode are saved to settings before listener.onPositive runs. That is how doBatchProcess
     * and the DocumentBatchProcessTask constructor pick them up.
     */
    private void confirmBatchScan(final PSDialogListener listener, boolean cancelable) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.BATCH_PROCESSING)
                .customView(R.layout.fragment_batch_scan, true)
                .positiveText(android.R.string.ok)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // onAny fires for both buttons; anything but the positive button is
                        // reported as negative.
                        if (which == DialogAction.POSITIVE) {
                            if (listener != null) {
                                PSSettings.sharedInstance().defaultBatchCrop = DocumentActivity.this.checkboxCrop.isChecked();
                                // The filter spinner has no entry for the first PSEnhanceType
                                // constant, so spinner position p maps to ordinal p + 1. For
                                // example, the third entry, position 2, saves ordinal 3.
                                PSSettings.sharedInstance().defaultBatchFilter = PSGlobal.PSEnhanceType.values()[spinnerFilter.getSelectedItemPosition() + 1];
                                // Color mode positions map one to one onto PSColorType ordinals.
                                PSSettings.sharedInstance().defaultColorMode = PSGlobal.PSColorType.values()[spinnerColorMode.getSelectedItemPosition()];
                                PSSettings.sharedInstance().save();
                                listener.onPositive();
                            }
                        } else {
                            if (listener != null) {
                                listener.onNegative();
                            }
                        }
                    }
                });
        // A cancel button is added only for cancelable dialogs.
        if (cancelable) {
            builder.negativeText(android.R.string.cancel);
        }
        MaterialDialog dialog = builder.build();
        // Dismissing by back or an outside tap also reports negative, which can happen only when
        // cancelable is true.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onNegative();
                }
            }
        });
        dialog.setCancelable(cancelable);

        // The dialog is rebuilt each time, so the view references are looked up again here and
        // stored in fields for the button callback.
        checkboxCrop = (CheckBox) dialog.getCustomView().findViewById(R.id.chkCrop);

        spinnerFilter = (Spinner) dialog.getCustomView().findViewById(R.id.spinFilter);
        spinnerColorMode = (Spinner) dialog.getCustomView().findViewById(R.id.spinColorMode);
        checkboxCrop.setChecked(PSSettings.sharedInstance().defaultBatchCrop);

        // These labels must stay in PSEnhanceType order starting from its second constant, because
        // positions are turned into ordinals by the one-step shift.
        String[] filter = new String[]{
                PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_ORIGINAL),
                PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_LIGHTEN),
                PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_DOCUMENT),
                PSGlobal.PSLocalizedString(R.string.ENHANCE_DOCUMENT_FILTER_DOCUMENT_OR_BOARD)
        };

        ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, filter);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFilter.setAdapter(filterAdapter);
        try {
            // This reverses the shift: ordinal minus one, which gives -1 for the first constant.
            // Any exception is printed and the spinner keeps its default selection.
            spinnerFilter.setSelection(PSSettings.sharedInstance().defaultBatchFilter.ordinal() - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Labels must stay in PSColorType ordinal order, since the position is used as the ordinal
        // directly.
        String[] colorType = new String[]{
                PSGlobal.PSLocalizedString(R.string.ENHANCE_COLOR_MODE_COLOR),
                PSGlobal.PSLocalizedString(R.string.ENHANCE_COLOR_MODE_BLACK_AND_WHITE)
        };

        ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, colorType);
        colorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerColorMode.setAdapter(colorAdapter);
        try {
            // A failed selection is printed and the spinner keeps its default entry.
            spinnerColorMode.setSelection(PSSettings.sharedInstance().defaultColorMode.ordinal());
        } catch (Exception e) {
            e.printStackTrace();
        }

        dialog.show();
    }

    /**
     * Turns picked gallery entries into pages via their file paths. onDone can bring both created
     * pages and an error: the error is toasted and any pages still go on. With no pages, only the
     * analytics event is discarded and the document is not checked for emptiness here.
     */
    private void doProcessImageFromGallery(ArrayList<ImageEntry> imageEntryList) {
        ArrayList<String> uris = new ArrayList<>();
        for (ImageEntry imageEntry : imageEntryList) {
            uris.add(imageEntry.path);
        }
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");
        PSCreatePagesTask task = new PSCreatePagesTask(this.document,
                uris,
                new PSCreatePagesTask.PSCreatePagesTaskListenner() {
                    @Override
                    public void onDone(ArrayList<PSPage> pageList, PSException e) {
                        dismissProgress();
                        if (e != null) {
                            PSGlobal.toastError(DocumentActivity.this, e.getMessage());
                        }
                        // One page always goes to processing. Several go there only when batch
                        // crop is on, otherwise to the background batch.
                        if (pageList.size() > 0) {
                            if (pageList.size() == 1) {
                                PSAnalytics.putEventParam("page_new", "from", "gallery");
                                startImageProcessingActivity(pageList);
                            } else {
                                PSAnalytics.putEventParam("page_new", "from", "gallery_batch");
                                if (PSSettings.sharedInstance().defaultBatchCrop) {
                                    startImageProcessingActivity(pageList);
                                } else {
                                    doBatchProcess(pageList);
                                }
                            }
                            PSAnalytics.logEvent("page_new");
                        } else {
                            PSAnalytics.clearEvent("page_new");
                        }
                    }
                });

        task.go();
    }

    /**
     * Streams several shared URIs into pages, then routes them through doProcessPageList. A
     * failure still processes the pages already loaded.
     */
    private void doProcessFromOtherApps(final ArrayList<Uri> uris) throws PSException {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");

        final ArrayList<PSPage> pageList = new ArrayList<>();

        PSStreamLoadingTask task = new PSStreamLoadingTask(this.document,
                uris,
                new PSStreamLoadingTask.PSStreamLoadingTaskListenner() {
                    @Override
                    public void onSucceed() {
                        dismissProgress();
                        doProcessPageList(pageList);
                    }

                    @Override
                    public void onNext(PSStreamLoadingTask.ProgressResult result) {
                        pageList.add(result.page);
                        // The loading text shows the event index plus one over the number of pages
                        // loaded so far. For example, after the second page it ends in 2 / 2,
                        // whatever the total number of URIs.
                        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "..." + (result.index + 1) + " / " + pageList.size());
                    }

                    @Override
                    public void onFailed(PSException e) {
                        dismissProgress();
                        PSGlobal.toastError(DocumentActivity.this, e.getMessage());
                        doProcessPageList(pageList);
                    }
                });

        task.go();
    }

    /**
     * Central routing for new pages. None runs the empty-document check, one always goes to
     * ImageProcessingActivity, and several go there only when batch crop is on, else to the
     * background batch.
     */
    private void doProcessPageList(final ArrayList<PSPage> pageList) {
        if (pageList.size() == 0) {
            checkToDeleteCurrentDocument();
        } else if (pageList.size() == 1) {
            startImageProcessingActivity(pageList);
        } else {
            if (PSSettings.sharedInstance().defaultBatchCrop) {
                startImageProcessingActivity(pageList);
            } else {
                doBatchProcess(pageList);
            }
        }
    }

    /**
     * Rebinds one cell by its position in pageList. indexOf relies on PSPage equality, so a page
     * that is not found is ignored, and a failed notify is only printed.
     */
    private void reloadPage(PSPage page) {
        int idx = pageList.indexOf(page);
        if (idx >= 0) {
            try {
                mAdapter.notifyItemChanged(idx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scrolls by the page's position in pageList; a page not found is ignored, and exceptions are
     * printed.
     */
    private void scrollToPage(PSPage page) {
        int idx = pageList.indexOf(page);
        if (idx >= 0) {
            try {
                mRecyclerView.scrollToPosition(idx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts background processing with the current settings; an empty list starts nothing. The
     * activity reaches the task only through a static weak reference, and the task holds the
     * activity weakly. batchInProgress is set and the grid rebound before go, so the warning icons
     * disappear at once.
     */
    private void doBatchProcess(List<PSPage> pageList) {
        if (pageList.size() > 0) {
            DocumentBatchProcessTask task = new DocumentBatchProcessTask(pageList);
            task.mActivity = new WeakReference<DocumentActivity>(this);
            mDocumentBatchProcessTask = new WeakReference<DocumentBatchProcessTask>(task);
            DocumentActivity.this.batchInProgress = true;
            this.reloadRecyclerView();
            task.go();
        }
    }

    /**
     * Passes BatchProcessTask events on to whichever DocumentActivity is attached. It keeps its
     * own progress, total and running flag so a recreated activity can redraw the progress dialog.
     * Each callback checks the weak reference and skips UI work when no activity is attached.
     */
    public static class DocumentBatchProcessTask implements BatchProcessTask.BatchProcessTaskListener {
        /**
         * Set by doBatchProcess, replaced by a recreated activity's onCreate and nulled in
         * onDestroy.
         */
        WeakReference<DocumentActivity> mActivity;
        /**
         * The pages in their original order; onProgress derives the progress count from a page's
         * position here.
         */
        private List<PSPage> inCompleteProcessPage;
        private WeakReference<BatchProcessTask> mBatch;
        /**
         * Read by onCreate to decide whether the progress dialog must be reopened.
         */
        boolean inprogress = false;
        int progress = 0;
        int total = 0;

        /**
         * Takes crop, filter and color mode from the current settings, which confirmBatchScan may
         * just have written.
         */
        public DocumentBatchProcessTask(List<PSPage> pageList) {
            this(pageList,
                    PSSettings.sharedInstance().defaultBatchCrop,
                    PSSettings.sharedInstance().defaultBatchFilter,
                    PSSettings.sharedInstance().defaultColorMode);
        }

        public DocumentBatchProcessTask(List<PSPage> pageList,
                                        boolean crop,
                                        PSGlobal.PSEnhanceType filterType,
                                        PSGlobal.PSColorType colorType) {
            this.inCompleteProcessPage = pageList;

            this.progress = 0;
            // Progress starts at zero and the total is the page count; both feed the determinate
            // dialog.
            this.total = pageList.size();

            BatchProcessTask task = new BatchProcessTask();
            task.setPages(pageList);
            task.setCrop(crop);
            task.setFilterType(filterType);
            task.setColorMode(colorType);
            task.setListener(this);

            // The inner task is held only weakly; go checks the reference before starting it.
            this.mBatch = new WeakReference<>(task);
        }

        public void go() {
            // inprogress is raised only when the inner task is still reachable and is actually
            // started.
            if (mBatch != null && mBatch.get() != null) {
                inprogress = true;
                mBatch.get().go();
            }
            // The dialog opens from the stored progress up to total, which is 0 of n on a fresh
            // start.
            if (mActivity != null && mActivity.get() != null) {
                String title = PSGlobal.PSLocalizedString(R.string.BATCH_PROCESSING);
                mActivity.get().showDeterMinateProgress(title, PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...", progress, total);
            }
        }

        @Override
        public void onProgress(PSPage page) {
            // Progress is the finished page's position in the original list plus one. With 5
            // pages, finishing the third gives 3 of 5; a page not in the list would give 0.
            progress = inCompleteProcessPage.indexOf(page) + 1;
            if (mActivity != null && mActivity.get() != null) {
                mActivity.get().updateDeterMinateProgress(PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...", progress);
                // The model is reloaded before scrolling and rebinding, so indexOf finds the page
                // with its updated data.
                mActivity.get().reloadModel();
                mActivity.get().scrollToPage(page);
                mActivity.get().reloadPage(page);
                mActivity.get().isNewDocument = false;
            }
        }

        @Override
        public void onSucceed() {
            // On success the grid fully refreshes, the progress dialog closes and the batch flag
            // is cleared, so warning icons show again for any page still unprocessed.
            inprogress = false;
            if (mActivity != null && mActivity.get() != null) {
                mActivity.get().refresh();
                mActivity.get().dismissDeterMinateProgress(300);
                mActivity.get().batchInProgress = false;
                mActivity.get().isNewDocument = false;
            }
        }

        @Override
        public void onFailed(PSException e) {
            // Failure does the same cleanup as success, but isNewDocument is left unchanged.
            inprogress = false;
            if (mActivity != null && mActivity.get() != null) {
                mActivity.get().refresh();
                mActivity.get().dismissDeterMinateProgress(0);
                mActivity.get().batchInProgress = false;
            }
        }
    }

    /**
     * Static so it survives activity recreation, weak so a finished task is not kept alive by it.
     * onCreate reattaches through it and onDestroy detaches.
     */
    private static WeakReference<DocumentBatchProcessTask> mDocumentBatchProcessTask;

    @Override
    public void onBackPressed() {
        // When Share.dataPSObject is set, back is ignored entirely.
        if (Share.dataPSObject == null) {
            // Back first leaves edit mode and drops the search text, so the rebind in setToMode
            // also removes search highlights. Only from view mode does back finish with RESULT_OK.
            if (editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit) {
                this.searchString = null;
                setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
            } else {
                setResult(RESULT_OK);
                super.onBackPressed();
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
            }
        }
    }

    //Button on CLICK
    @Override
    public void onClick(View v) {
        // Tapping the toolbar clears its title in both modes.
        if (v == this.toolbar) {
            if (this.editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
                this.toolbar.setTitle("");
            } else {
                this.toolbar.setTitle("");
            }
        } else if (v == btnCamera) {
            pickNewPageFromCamera();
        } else if (v == btnGallery) {
            pickNewPageFromAlbums();
        } else if (v == btnShare1) {
            shareClicked();
        } else if (v == btnMore1) {

            menuHelper1.show();
        } else if (v == btnDelete) {
            deleteClicked(v);
        } else if (v == btnCopy) {
            copyClicked(v);
        } else if (v == btnMove) {
            moveClicked(v);
        } else if (v == btnShare2) {

            shareClicked();

        } else if (v == btnMore2) {
            menuHelper2.show();
        } else if (v == imgConvert) {
            pdfPreviewClicked();
        }
    }


    /**
     * Without the camera permission this only requests it; the granted callback comes back here.
     */
    private void pickNewPageFromCamera() {
        if (!hasCameraPermission()) {
            this.requestCameraPermission();
            return;
        }
        // The saved setting picks the in-app CameraActivity, which returns finished pages itself,
        // or an external capture app.
        if (PSSettings.sharedInstance().useInAppCamera) {
            Intent intent = new Intent(this, CameraActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("document", this.document);
            intent.putExtra("bundle", bundle);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE_INAPP);
        } else {
            // A page is prepared first so the external app can write its image straight into that
            // page's original-image file. If no app handles the intent, newPage stays prepared and
            // nothing is launched.
            newPage = PSPersistenceService.sharedInstance().prepareToPersistPage(document);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(getPackageManager()) != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.toUri(newPage.absoluteOriginalImagePath()));
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private void pickNewPageFromAlbums() {
        Intent intent = new Intent(DocumentActivity.this, PickerActivity.class);
        startActivityForResult(intent, REQUEST_IMAGE_ALBUMS);
    }

    /**
     * Lets the user pick an image or a PDF; the result arrives as REQUEST_IMAGE_IMPORT.
     */
    private void pickNewPageFromImport() {
        String[] mimeTypes = new String[]{"image/*", "application/pdf"};
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // From KitKat on, ACTION_OPEN_DOCUMENT takes a wildcard type plus the MIME list as an
        // extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            StringBuilder sb = new StringBuilder(mimeTypes[0]);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            for (int i = 1; i < mimeTypes.length; i += 1) {
                sb.append("|").append(mimeTypes[i]);
            }
            intent.setType(sb.toString());
        }

        startActivityForResult(Intent.createChooser(intent, "Choose File"), REQUEST_IMAGE_IMPORT);
    }

    /**
     * A single shared URI is imported directly. Several show the batch dialog first, and declining
     * it runs the empty-document check.
     */
    private void pickNewPageFromOtherApps(final ArrayList<Uri> uris) {
        if (uris.size() == 1) {
            try {
                doProcessFromOtherApps(uris);
                PSAnalytics.logEventParam("page_new", "from", "other_apps");
            } catch (PSException e) {
                PSGlobal.PSExceptionDialog(this, e);
            }
        } else {
            confirmBatchScan(new PSDialogListener() {
                @Override
                public void onPositive() {
                    try {
                        doProcessFromOtherApps(uris);
                        PSAnalytics.logEventParam("page_new", "from", "other_apps_batch");
                    } catch (PSException e) {
                        PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
                    }
                }

                @Override
                public void onNegative() {
                    checkToDeleteCurrentDocument();
                }
            }, true);
        }
    }

    /**
     * Keeps the title and the bottom bars in step with the mode, the selection and
     * Share.dataPSObject.
     */
    private void updatePresentState(boolean animated) {
        //navigation bar
        ActionBar actionBar = getSupportActionBar();

        // In view mode the title shows the trip id of Share.dataPSObject when that is set,
        // otherwise the document title; edit mode leaves the title text as it is.
        if (this.editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {

            actionBar.setTitle("");
            if (Share.dataPSObject != null) {
                txtTile.setText("" + Share.dataPSObject.getTrip_id());

            } else {
                txtTile.setText(document.documentTitle);
            }

        } else {
            actionBar.setTitle("");
        }

        // enable actions depending on the selection
        boolean enabledDelete = this.selectedPageList.size() > 0;
        // View-bar actions need at least one page, edit-bar actions at least one selected page.
        // For example, in edit mode with nothing selected, delete, copy, move, share and more are
        // all disabled.
        boolean enabledCopy = this.selectedPageList.size() > 0;
        boolean enabledMove = this.selectedPageList.size() > 0;
        boolean enabledShare1 = this.pageList.size() > 0;
        boolean enabledMore1 = this.pageList.size() > 0;
        boolean enabledShare2 = this.selectedPageList.size() > 0;
        boolean enabledMore2 = this.selectedPageList.size() > 0;


        UIUtil.setEnabled(btnDelete, enabledDelete);
        UIUtil.setEnabled(btnCopy, enabledCopy);
        UIUtil.setEnabled(btnMove, enabledMove);
        UIUtil.setEnabled(btnShare1, enabledShare1);
        UIUtil.setEnabled(btnMore1, enabledMore1);
        UIUtil.setEnabled(btnShare2, enabledShare2);
        UIUtil.setEnabled(btnMore2, enabledMore2);

        toolbarBottom.setVisibility(this.editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView ? View.VISIBLE : View.GONE);

        int toolbarBottomEditVisibility = this.editMode != PSDocumentViewControllerMode.PSDocumentViewControllerModeEdit ? View.GONE : View.VISIBLE;
        // When Share.dataPSObject is set, only the upload bar shows, labelled with its app name,
        // and both bottom bars are hidden. Otherwise the view bar always shows and the edit bar
        // only in edit mode.
        if (Share.dataPSObject != null) {
            toolbar_upload.setVisibility(View.VISIBLE);
            tvAppName.setText("Send To " + Share.dataPSObject.getApp_name());
            toolbarBottom.setVisibility(View.GONE);
            toolbarBottomEdit.setVisibility(View.GONE);
        } else {
            toolbarBottomEdit.setVisibility(toolbarBottomEditVisibility);
            toolbarBottom.setVisibility(View.VISIBLE);
            toolbar_upload.setVisibility(View.GONE);
        }
    }

    /**
     * Called after any flow that might leave the document empty; while pages of normal status
     * remain it does nothing.
     */
    private void checkToDeleteCurrentDocument() {
        DBService dbService = PSStorage.defaultStorage().dbService();
        // With no pages left, the screen refreshes and then closes. The document is deleted only
        // if it was created for this visit, and the modify date for document.directoryId is
        // updated either way.
        if (dbService.selectPageCountInDocument(this.document, PSGlobal.PSItemStatus.kStatusNormal) == 0) {
            this.refresh();
            if (this.isNewDocument) {
                dbService.deletePSDocument(this.document);
            }
            dbService.updatePSDocumentDateModify(this.document.directoryId, new Date());
            this.finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        }
    }

    /**
     * Sends the pages together with the current newCapture flag; the result comes back as
     * REQUEST_IMAGE_PROCESSING.
     */
    private void startImageProcessingActivity(ArrayList<PSPage> pageList) {
        Intent i = new Intent(this, ImageProcessingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("pageList", pageList);
        bundle.putBoolean("newCapture", newCapture);
        i.putExtra("bundle", bundle);
        startActivityForResult(i, REQUEST_IMAGE_PROCESSING);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    //Method for item on CLICK
    public void recycleViewOnItemClick(View v, int pos) {
        // In edit mode a tap toggles the page's selection and rebinds only that cell. In view mode
        // a processed page opens the pager at its position. An unprocessed page instead sends all
        // unprocessed pages whose original image still exists to processing, or shows a not-found
        // message if none qualify.
        PSPage page = mAdapter.getItem(pos);
        if (this.editMode != PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            if (this.selectedPageList.contains(page)) {
                this.selectedPageList.remove(page);
            } else {
                this.selectedPageList.add(page);
            }
            mAdapter.notifyItemChanged(pos);
            invalidateOptionsMenu();
        } else {
            // pageList and the adapter's list are the same object, so the position indexes both
            // alike.
            if (this.pageList.get(pos).isProcessCompleted) {
                Intent intent = new Intent(this, ViewPagerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("document", document);
                bundle.putInt("page_index", pos);
                intent.putExtra("bundle", bundle);
                startActivityForResult(intent, REQUEST_VIEW_PAGER);
                AdsHelper.loadGoogleInterstitial(this, null,false,"");
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                ArrayList<PSPage> pageList = new ArrayList<PSPage>();
                for (PSPage pg : this.pageList) {
                    if (!pg.isProcessCompleted && pg.isOriginalImageExist()) {
                        pageList.add(pg);
                    }
                }

                if (pageList.size() > 0) {
                    startImageProcessingActivity(pageList);
                } else {
                    messageDialog(android.R.drawable.ic_dialog_info, null, PSGlobal.PSLocalizedString(R.string.SOURCE_IMAGE_NOT_FOUND), android.R.string.ok, null);
                }
            }
        }

        updatePresentState(true);
    }


    /**
     * Deletion runs only after the user confirms.
     */
    private void deleteClicked(View v) {
        confirmDialog(android.R.drawable.ic_dialog_info, PSGlobal.PSLocalizedString(R.string.remove_collection), PSGlobal.PSLocalizedString(R.string.ask_confirmation_for_document_deletion), R.string.button_confirm_remove, android.R.string.cancel,
                new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        doDelete();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    // selected page delete
    private void doDelete() {
        // Trashes the selected pages. Success returns to view mode and closes the screen if the
        // document is now empty. Failure reloads the grid and clears the selection but keeps edit
        // mode.
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_DELETE));
        PSTrashPagesTask task = new PSTrashPagesTask(selectedPageList, new PSTrashPagesTask.PSTrashPagesTaskListener() {
            @Override
            public void onSucceed() {
                dismissProgress();
                reloadModel();
                reloadRecyclerView();
                PSAnalytics.logEventParam("page_trash", "from", "document_viewer");
                selectedPageList.clear();
                setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
                checkToDeleteCurrentDocument();
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSAnalytics.logEventParam("page_trash", "from", "document_viewer_failed");
                reloadModel();
                reloadRecyclerView();
                selectedPageList.clear();
            }
        });

        task.go();
    }

    /**
     * Opens the document picker with this document as the source.
     * allowSelectSourceAsTargetDocument lets pages be copied into the same document, and
     * moveClicked does not pass this flag.
     */
    private void copyClicked(View view) {
        Intent i = new Intent(this, DocumentPickerActivity.class);

        ArrayList<PSDocument> psDocumentList = new ArrayList<PSDocument>();
        psDocumentList.add(this.document);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("source_documents", psDocumentList);
        bundle.putSerializable("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
        bundle.putBoolean("allowSelectSourceAsTargetDocument", true);
        i.putExtra("bundle", bundle);
        startActivityForResult(i, REQUEST_COPY_TO_DOCUMENT);
    }

    /**
     * Returns the selection in grid order rather than tap order. Each selected page is mapped to
     * its pageList index, the indexes are sorted ascending, and the pages are read back. For
     * example, tapping positions 4, 1 and 2 yields the pages at 1, 2 and 4.
     */
    private List<PSPage> sortSelectedPageListOrderByPageIndexAccending(boolean accending) {
        List<PSPage> sortedPageList = new ArrayList<PSPage>();

        ArrayList<Integer> indexList = new ArrayList<Integer>();
        for (PSPage page : selectedPageList) {
            indexList.add(pageList.indexOf(page));
        }
        // Subtraction is safe as a comparator here because indexes are small non-negative list
        // positions.
        Collections.sort(indexList, new Comparator<Integer>() {
            @Override
            public int compare(Integer i1, Integer i2) {
                return i1 - i2;
            }
        });
        for (Integer idx : indexList) {
            sortedPageList.add(pageList.get(idx));
        }
        return sortedPageList;
    }

    /**
     * Switches this screen to the target document after a copy or move: the selection is cleared,
     * view mode is set and the grid reloads from the target's pages.
     */
    private void openTargetDocument(PSDocument targetDocument) {
        this.document = targetDocument;
        this.selectedPageList.clear();
        setToMode(PSDocumentViewControllerMode.PSDocumentViewControllerModeView, true);
        refresh();
        updatePresentState(false);
    }

    /**
     * Copies the selection, in grid order, into the target document, then shows that document
     * here.
     */
    private void doCopyToDocument(final PSDocument targetDocument, boolean newDocumentCreated) {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_COPY));
        PSCopyPageTask task = new PSCopyPageTask(sortSelectedPageListOrderByPageIndexAccending(true),
                targetDocument,
                new PSCopyPageTask.PSCopyPageTaskListenner() {
                    @Override
                    public void onSucceed() {
                        dismissProgress();
                        PSAnalytics.logEventParam("page_copy", "result", "succeed");
                        // Copying into this same document shows the copied message; another
                        // document shows created or copied depending on whether the picker made a
                        // new one.
                        if (targetDocument.equals(document)) {
                            PSGlobal.toastInfo(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_COPIED));
                        } else {
                            if (newDocumentCreated) {
                                PSGlobal.toastInfo(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_CREATED));
                            } else {
                                PSGlobal.toastInfo(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_COPIED));
                            }
                        }
                        openTargetDocument(targetDocument);
                    }

                    @Override
                    public void onFailed(PSException e) {
                        dismissProgress();
                        PSAnalytics.logEventParam("page_copy", "result", "failed");
                        PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
                    }
                });

        task.go();
    }

    private void moveClicked(View view) {
        Intent i = new Intent(this, DocumentPickerActivity.class);

        ArrayList<PSDocument> psDocumentList = new ArrayList<PSDocument>();
        psDocumentList.add(this.document);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("source_documents", psDocumentList);
        bundle.putSerializable("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeDocument);
        i.putExtra("bundle", bundle);
        startActivityForResult(i, REQUEST_MOVE_TO_DOCUMENT);
    }

    /**
     * Moves the selection, in grid order, to the target and then shows the target. The toast
     * depends only on whether the picker created that document.
     */
    private void doMoveToDocument(final PSDocument targetDocument, boolean newDocumentCreated) {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_COPY));
        PSMovePageTask task = new PSMovePageTask(sortSelectedPageListOrderByPageIndexAccending(true),
                targetDocument,
                new PSMovePageTask.PSMovePageTaskListenner() {
                    @Override
                    public void onSucceed() {
                        dismissProgress();
                        PSAnalytics.logEventParam("page_move", "result", "succeed");
                        if (newDocumentCreated) {
                            PSGlobal.toastInfo(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_CREATED));
                        } else {
                            PSGlobal.toastInfo(DocumentActivity.this, PSGlobal.PSLocalizedString(R.string.PROMPT_NEW_DOCUMENT_HAS_BEEN_MOVED));
                        }
                        openTargetDocument(targetDocument);
                    }

                    @Override
                    public void onFailed(PSException e) {
                        dismissProgress();
                        Log.e("moved", "onFailed: exception ===> " + e);
                        PSAnalytics.logEventParam("page_move", "result", "failed");
                        PSGlobal.PSExceptionDialog(DocumentActivity.this, e);
                    }
                });

        task.go();
    }

    /**
     * renameDocument reports the new title as a String; it is saved to the database before the
     * title view is updated.
     */
    private void renameClicked() {
        renameDocument(this.document, new PSBaseListener() {
            @Override
            public void onSuccess(Object result) {
                String newTitle = (String) result;
                document.documentTitle = newTitle;
                PSStorage.defaultStorage().dbService().updatePSDocument(document);
                updatePresentState(false);
                PSAnalytics.logEvent("document_rename");
                txtTile.setText(document.documentTitle);

            }

            @Override
            public void onCancel() {
                PSAnalytics.clearEvent("document_rename");
            }

            @Override
            public void onError(PSException e) {
                PSAnalytics.clearEvent("document_rename");
            }
        });
    }

    /**
     * PDF settings may return an updated document, which onActivityResult stores.
     */
    private void pdfSettingsClicked() {
        Intent i = new Intent(this, PdfSettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("document", this.document);
        i.putExtra("bundle", bundle);
        startActivityForResult(i, REQUEST_PDF_SETTINGS);
    }

    /**
     * The preview gets the pages in scope from createShareObject and may return an updated
     * document.
     */
    private void pdfPreviewClicked() {
        PSShareObject shareObject = this.createShareObject();
        Intent i = new Intent(this, PdfPreviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("shareObject", shareObject);
        i.putExtra("bundle", bundle);
        startActivityForResult(i, REQUEST_PDF_PREVIEW);
    }

    /**
     * Builds the content that sharing and PDF preview work on. View mode includes all pages, edit
     * mode only the selected ones, in their list order.
     */
    @Override
    public PSShareObject createShareObject() {
        PSShareObject shareObject = new PSShareObject();
        ArrayList<PSShareDocumentBean> shareDocumentBeanList = new ArrayList<PSShareDocumentBean>();
        PSShareDocumentBean shareDocumentBean = new PSShareDocumentBean();
        shareDocumentBean.document = this.document;
        ArrayList<PSPage> pageList = new ArrayList<PSPage>();
        if (this.editMode == PSDocumentViewControllerMode.PSDocumentViewControllerModeView) {
            pageList.addAll(this.pageList);
        } else {
            pageList.addAll(this.selectedPageList);
        }
        shareDocumentBean.pageList = pageList;
        // With no pages in scope, the bean list stays empty rather than holding a document with no
        // pages.
        if (shareDocumentBean.pageList.size() > 0) {
            shareDocumentBeanList.add(shareDocumentBean);
        }
        shareObject.shareDocumentBeanList = shareDocumentBeanList;
        return shareObject;
    }

    /**
     * Reloads the current document's normal-status pages into pageList in place and rebuilds the
     * search matches. It does not notify the adapter, so callers follow with reloadRecyclerView,
     * reloadPage or their own notify.
     */
    private void reloadModel() {
        List<PSPage> pageList = PSStorage.defaultStorage().dbService().selectAllPageInDocument(this.document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        this.pageList.clear();
        this.pageList.addAll(pageList);
        this.searchFoundPageIDList.clear();
        // A page matches if its title, note or OCR text contains searchString, ignoring case. The
        // else-if chain adds each page at most once.
        if (!StringUtil.isEmpty(this.searchString)) {
            for (int i = 0; i < this.pageList.size(); i++) {
                PSPage page = this.pageList.get(i);
                if (StringUtils.containsIgnoreCase(page.title, this.searchString)) {
                    this.searchFoundPageIDList.add(page.pageID);
                } else if (StringUtils.containsIgnoreCase(page.note, this.searchString)) {
                    this.searchFoundPageIDList.add(page.pageID);
                } else if (StringUtils.containsIgnoreCase(page.ocr, this.searchString)) {
                    this.searchFoundPageIDList.add(page.pageID);
                }
            }
        }

    }

    /**
     * Rebinds every cell, which also refreshes index labels, checkboxes, padding and warning
     * icons.
     */
    private void reloadRecyclerView() {
        this.mAdapter.notifyDataSetChanged();
    }

    /**
     * Does nothing when already in the requested mode. Otherwise the selection is dropped, the
     * menu rebuilt and every cell rebound, so checkboxes appear or vanish.
     */
    private void setToMode(PSDocumentViewControllerMode editMode, boolean animated) {
        if (this.editMode != editMode) {
            invalidateOptionsMenu();
            this.editMode = editMode;
            this.selectedPageList.clear();
            this.mAdapter.notifyDataSetChanged();
            updatePresentState(animated);
        }
    }

    /**
     * Brings the drag state flag constants into scope under a short name for onBindViewHolder.
     */
    private interface Draggable extends DraggableItemConstants {
    }

    /**
     * Callbacks from grid cells to the activity; positions are adapter positions taken at the
     * moment of the click.
     */
    public interface ClickListener {
        void onItemClick(int position, View v);
        void onItemLongClick(int position, View v);
        void onItemMoreClick(int position, View v);
    }

    /**
     * Assigned by confirmBatchScan and read in its positive callback.
     */
    Spinner spinnerColorMode = null;
    Spinner spinnerFilter = null;
    private ImageView imgConvert;

    /**
     * Grid adapter over the activity's pageList that also implements the drag-and-drop callbacks.
     * When binding, it reads the mode, the selection, the search matches and the batch flag
     * straight from the enclosing activity.
     */
    public class DraggableGridExampleAdapter
            extends RecyclerView.Adapter<DraggableGridExampleAdapter.MyViewHolder>
            implements DraggableItemAdapter<DraggableGridExampleAdapter.MyViewHolder> {
        /**
         * The same list object as the activity's pageList, so moves here change the activity's
         * order directly.
         */
        private List<PSPage> mPageList;
        private DocumentActivity.ClickListener clickListener;
        private RecyclerView mRecycler;
        /**
         * Cell height cached once a usable measurement exists; values below 100 count as not yet
         * computed.
         */
        float gridHeight;

        public class MyViewHolder extends AbstractDraggableItemViewHolder {
            public FrameLayout mContainer;
            public SimpleDraweeView imageViewThumbnail;
            public TextView textViewPageIndex;
            public TextView mTextView;
            public ImageButton btnMore;
            public TextView title;
            public View topView;
            public AppCompatCheckBox checkbox;
            public ImageView iconNOTE;
            public ImageView iconOCR;
            public ImageView iconWarning;

            public MyViewHolder(View v) {
                super(v);
                mContainer = (FrameLayout) v.findViewById(R.id.container);
                imageViewThumbnail = (SimpleDraweeView) v.findViewById(R.id.imageViewThumbnail);
                textViewPageIndex = (TextView) v.findViewById(R.id.textViewPageIndex);
                mTextView = (TextView) v.findViewById(R.id.textViewDesc);
                btnMore = (ImageButton) v.findViewById(R.id.btn_more);
                topView = v.findViewById(R.id.top_view);
                checkbox = (AppCompatCheckBox) v.findViewById(R.id.checkbox);
                title = (TextView) v.findViewById(R.id.title);
                iconNOTE = (ImageView) v.findViewById(R.id.iconNOTE);
                iconOCR = (ImageView) v.findViewById(R.id.iconOCR);
                // The icon images are set once per holder; onBindViewHolder only toggles their
                // visibility.
                iconNOTE.setImageDrawable(PSGlobal.DRAWABLE_NOTE_DONE);
                iconOCR.setImageDrawable(PSGlobal.DRAWABLE_OCR_DONE);
                iconWarning = (ImageView) v.findViewById(R.id.iconWarning);
            }
        }

        public DraggableGridExampleAdapter(List<PSPage> pageList, RecyclerView recyclerView) {
            this.mPageList = pageList;
            this.mRecycler = recyclerView;
            // The drag manager tracks items by their IDs, so IDs must be stable; each page's
            // pageID serves as its ID.
            setHasStableIds(true);
        }

        public void setOnItemClickListener(final DocumentActivity.ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public long getItemId(int pos) {
            // pageID is widened to long and must be unique within the document for stable IDs to
            // hold.
            return this.mPageList.get(pos).pageID; //pageID

        }


        public PSPage getItem(int pos) {
            return this.mPageList.get(pos);
        }

        @Override
        public int getItemViewType(int position) {
            // A single view type, since every cell uses the same layout.
            return 1;
        }

        @Override
        public DocumentActivity.DraggableGridExampleAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.page_grid_item, parent, false);
            final MyViewHolder vh = new MyViewHolder(v);
            vh.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("click", "onClick: Click");
                    // The position is read at click time, not captured at bind, so the click still
                    // finds the right page after moves. NO_POSITION during layout changes is
                    // ignored.
                    final int pos = vh.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        clickListener.onItemClick(pos, v);
                    }
                }
            });
            vh.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int pos = vh.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        clickListener.onItemLongClick(pos, v);
                    }
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
            });
            return vh;
        }

        @Override
        public void onBindViewHolder(DraggableGridExampleAdapter.MyViewHolder holder, int position) {
            PSPage page = mPageList.get(position);
            // Thumbnails load from a file URI built from the page's absolute thumbnail path.
            Uri uri = Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath());
            holder.imageViewThumbnail.setImageURI(uri);
            // Height is set before the rest of the binding, from the cached or newly computed
            // gridHeight.
            setHeight(holder.itemView);
            // title view
            int visibilityTopView = StringUtil.isEmpty(page.title) ? View.GONE : View.VISIBLE;
            holder.topView.setVisibility(visibilityTopView);
            holder.title.setText(page.title);
            // note and ocr icon
            holder.iconNOTE.setVisibility(page.isNoteDone() ? View.VISIBLE : View.GONE);
            holder.iconOCR.setVisibility(page.isOcrDone() ? View.VISIBLE : View.GONE);
            // icon warning
            int iconWarningVisibility = (!page.isProcessCompleted && !DocumentActivity.this.batchInProgress) ? View.VISIBLE : View.GONE;
            // The warning shows for an unprocessed page only while no batch is running.
            holder.iconWarning.setVisibility(iconWarningVisibility);

            // page index, zero-padded to at least two digits
            int count = DocumentActivity.this.pageList.size();
            // The width is the digit count of the page total, at least two. For example, 9 pages
            // give 01 to 09 and 120 pages give 001 to 120.
            int digitCount = ("" + count).length();
            int minDigitCount = 2;
            String fmt = "%0" + ((digitCount >= minDigitCount) ? digitCount : minDigitCount) + "d";
            String idx = String.format(fmt, position + 1);
            holder.textViewPageIndex.setText(idx);
            // The description combines the creation date and the result file size, narrowed to int
            // for formatting.
            holder.mTextView.setText(FormatUtil.formatDate(page.dateCreate) + ", " + FormatUtil.formatPageSize((int) page.resultFileSize));
            int size = DocumentActivity.this.mRecyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.grid_page_checked_border_padding);
            boolean viewMode = (DocumentActivity.this.editMode == DocumentActivity.PSDocumentViewControllerMode.PSDocumentViewControllerModeView);
            int visibility = viewMode ? View.GONE : View.VISIBLE;
            holder.btnMore.setVisibility(View.GONE);
            holder.checkbox.setVisibility(visibility);
            // A 15-pixel padding marks a cell: in view mode when it matches the search, in edit
            // mode when it is selected. Each branch resets padding and checkbox otherwise, because
            // holders are recycled.
            if (viewMode) {
                if (!StringUtil.isEmpty(DocumentActivity.this.searchString) && DocumentActivity.this.searchFoundPageIDList.contains(page.pageID)) {
                    holder.itemView.setPadding(15, 15, 15, 15);
                } else {
                    holder.itemView.setPadding(0, 0, 0, 0);
                }

            } else {
                if (DocumentActivity.this.selectedPageList.contains(page)) {
                    holder.itemView.setPadding(15, 15, 15, 15);
                    holder.checkbox.setChecked(true);
                } else {
                    holder.itemView.setPadding(0, 0, 0, 0);
                    holder.checkbox.setChecked(false);
                }
            }
            // set background resource (target view ID: container)
            final int dragState = holder.getDragStateFlags();

            // Backgrounds change only when the drag manager flags the state as updated. The active
            // state takes precedence over plain dragging.
            if (((dragState & Draggable.STATE_FLAG_IS_UPDATED) != 0)) {
                int bgResId;

                if ((dragState & Draggable.STATE_FLAG_IS_ACTIVE) != 0) {
                    bgResId = R.drawable.bg_item_dragging_active_state;

                    // need to clear drawable state here to get correct appearance of the dragging item.
                    DrawableUtils.clearState(holder.mContainer.getForeground());
                } else if ((dragState & Draggable.STATE_FLAG_DRAGGING) != 0) {
                    bgResId = R.drawable.bg_item_dragging_state;
                } else {
                    bgResId = R.drawable.bg_item_normal_state;
                }

                // The chosen background is applied to the container, the same view that takes
                // clicks.
                holder.mContainer.setBackgroundResource(bgResId);
            }
        }

        @Override
        public int getItemCount() {
            return this.mPageList.size();
        }

        /**
         * Moves the page in the shared list, then saves the whole order with updatePSPagesIndex
         * and stamps the modify date with documentID. For example, moving from 0 to 2 in A, B, C,
         * D gives B, C, A, D. Equal positions return early without touching the database.
         */
        @Override
        public void onMoveItem(int fromPosition, int toPosition) {
            PSGlobal.PSLog("onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

            if (fromPosition == toPosition) {
                return;
            }

            PSPage page = mPageList.remove(fromPosition);

            mPageList.add(toPosition, page);
            notifyItemMoved(fromPosition, toPosition);

            // mPageList is the activity's pageList, so the index update saves the order just
            // changed.
            PSStorage.defaultStorage().dbService().updatePSPagesIndex(DocumentActivity.this.pageList);
            PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(DocumentActivity.this.document.documentID, new Date());
        }

        /**
         * Any cell can be dragged from any touch point.
         */
        @Override
        public boolean onCheckCanStartDrag(DocumentActivity.DraggableGridExampleAdapter.MyViewHolder holder, int position, int x, int y) {
            return true;
        }

        /**
         * Returning null sets no range limit, so an item can be dropped anywhere in the grid.
         */
        @Override
        public ItemDraggableRange onGetItemDraggableRange(DocumentActivity.DraggableGridExampleAdapter.MyViewHolder holder, int position) {
            return null;
        }

        @Override
        public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
            return true;
        }

        /**
         * All cells are rebound at drag start and end so backgrounds and the position-based index
         * labels match the new state.
         */
        @Override
        public void onItemDragStarted(int position) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
            notifyDataSetChanged();
        }

        /**
         * Sizes each cell so grid_pages_num_rows rows fill the RecyclerView's measured height.
         * Spacing is subtracted twice per row, then one pixel more. For example, height 1600, 3
         * rows and spacing 8 give (1600 - 48) / 3 = 517.33, minus 1 = 516.33, set as 516.
         */
        public void setHeight(View item) {
            // Before the RecyclerView is measured the result falls below 100, so it is computed
            // again on the next bind.
            if (this.gridHeight < 100) {
                float s = DocumentActivity.this.getResources().getDimension(R.dimen.grid_page_spacing);
                int n = mRecycler.getResources().getInteger(R.integer.grid_pages_num_rows);

                // recycler with decoration
                float recyclerHeight = mRecycler.getMeasuredHeight();

                this.gridHeight = (recyclerHeight - 2 * n * s) / n;

                // fixing offset
                this.gridHeight = this.gridHeight - 1.0f;
            }
            ViewGroup.LayoutParams params = item.getLayoutParams();
            // The existing layout params object has its height replaced, truncated to whole
            // pixels.
            params.height = (int) this.gridHeight;
        }
    }
}
