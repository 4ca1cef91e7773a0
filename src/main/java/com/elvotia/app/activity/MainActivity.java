/*
 * Main screen of a document scanner that lists the documents and folders of the current folder and
 * lets the user open, create, select and act on them. reloadModel queries storage using the search
 * text and sort setting, drops zero-page documents and trashed folders, and lets
 * PSFolderInfoBean.parse build the list for the current folder. reloadRecyclerView then redraws
 * ItemAdapter, and updatePresentState sets the title, bottom bars and enabled actions; refresh
 * runs these three in that order. State shared across methods is currentFolder (null for the
 * root), editMode, the bean list the adapter holds by reference, and the selection list. Moves,
 * trashing, merges and storage patches run as task objects that report back through listeners, and
 * screens started for a result come back through onActivityResult by request code.
 */
package com.elvotia.app.activity;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import billing.PurchaseActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.navigation.NavigationView;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.activity.ads.AdsHelper;
import com.elvotia.app.activity.trash.MainTrashActivity;
import com.elvotia.app.backend.AutoProcessDocumentController;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.helper.RecycleClick;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSDocumentSort;
import com.elvotia.app.model.bean.PSDocumentInfoBean;
import com.elvotia.app.model.bean.PSFolderInfoBean;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.patch.PatchTask;
import com.elvotia.app.sync.workers.PSWorkerUtils;
import com.elvotia.app.task.io.PSMergeDocumentTask;
import com.elvotia.app.task.io.PSMoveItemTask;
import com.elvotia.app.task.io.PSSyncStorageTask;
import com.elvotia.app.task.io.PSTrashDocumentTask;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSUnitUtil;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.UIUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Helpers called here but not declared in this class, such as showProgress, dismissProgress,
 * confirmDialog, autoDismissChoiceDialog, shareClicked, printClicked and the two-argument
 * renameDocument, come from the superclass chain. This class also overrides the inherited
 * createShareObject so those helpers share the current selection.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, SearchView.OnQueryTextListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private final static String TAG = "MainActivity";

    /**
     * Request code for the system app-settings screen opened when storage permission is
     * permanently denied; onActivityResult checks the permission again when that screen returns.
     */
    public final static int REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING = 7;

    /**
     * Request codes for screens started with startActivityForResult. onActivityResult tells
     * results apart only by these values, so each must stay distinct from the others and from the
     * inherited REQUEST_SHARE_ACTIVITY.
     */
    public final static int REQUEST_ADD_DOCUMENT_PAGE = 1;
    public final static int REQUEST_PDF_SETTINGS = 2;
    public final static int REQUEST_MOVE_ITEM = 3;
    public final static int REQUEST_PRO_VERSION = 4;
    public final static int REQUEST_SETTINGS = 6;
    public final static int REQUEST_BACKUP_RESTORE = 5;
    public final static int REQUEST_BACKUP_SYNC = 8;
    public final static int REQUEST_SYNC_APP_DATA = 9;
    public final static int REQUEST_TRASH = 10;

    /**
     * The two screen modes. In View mode a tap opens an item; in Edit mode a tap toggles its
     * selection. The ordinal is saved in the instance state, so reordering the constants would
     * change which mode is restored.
     */
    public enum PSMainViewControllerMode {
        PSMainViewControllerModeView,
        PSMainViewControllerModeEdit
    }

    private PSMainViewControllerMode editMode;

    /**
     * Beans for the rows on screen. ItemAdapter holds this same instance, so reloadModel refills
     * it with clear and addAll; assigning a new list here would leave the adapter drawing stale
     * rows.
     */
    private List<PSDocumentInfoBean> documentInfoBeanList;
    /**
     * Folder-only subset of documentInfoBeanList, cleared and rebuilt on each reloadModel.
     */
    private List<PSDocumentInfoBean> directotyInfoBeanList;
    /**
     * Beans the user has picked in Edit mode, in the order they were picked. setToMode clears it
     * on every mode change, and the row "more" button replaces it with that single row.
     */
    private List<PSDocumentInfoBean> selectedDocumentInfoBeanList;
    /**
     * Sort choices in the order the sort dialog lists them; the index the user picks there is used
     * to read back from this list.
     */
    private List<PSDocumentSort> documentSortByList;

    private MenuItem btnRename;
    private MenuItem btnPdfSettings;
    private MenuItem btnPrint;
    private MenuItem btnSaveToGaller;
    private MenuItem btnSaveToStorage;
    private MenuItem btnSendEmail;
    private ImageView btnMore;

    /**
     * Folder whose contents are shown; null means the root. isRootFolder, the title, onBackPressed
     * and new-document creation all depend on it.
     */
    private PSDocument currentFolder;
    private View syncProgressBar;
    private View syncSuccessBar;
    private View syncRetryBar;

    private DrawerLayout mDrawerLayout;
    private RecyclerView mRecyclerView;
    private ItemAdapter mAdapter;
    private View mainPanel;
    private GridLayoutManager gridLayoutManager;
    private View syncContainerView;
    private ConstraintLayout mainLayout;
    private SearchView searchView;
    private TextView infoText;
    private MenuItem mSelectAllMenuItem;
    private MenuItem mDeselectAllMenuItem;
    private PopupMenu popupMore;
    private MenuPopupHelper menuHelper;
    private ImageView imgFileMore;
    private TextView textViewVersion;
    private EditText etSearch;
    private Toolbar toolbar;
    private NavigationView navigationView;
    private LinearLayout llsearchview;
    private ImageView imgSearch;
    private Toolbar toolbarBottom;
    private Toolbar toolbarBottomEdit;
    private ImageView btnGallery;
    private ImageView btnCamera;
    private ImageView btnDrive;
    private ImageView btnShare;
    private ImageView btnDelete;
    private ImageView btnMoveItem;
    private ImageView btnMerge;
    private LinearLayout llTrash;
    private LinearLayout llSettings;
    private LinearLayout llbackup;
    private String cloudFragmentTag = "cloudPagerFragment";
    private Dialog adsDialog;
    /**
     * Element count, total size and display path of the current folder, filled by reloadModel from
     * PSFolderInfoBean and used for the action bar title.
     */
    private int currentFolderElementCount = 0;
    private int currentFolderElementSize = 0;
    private String currentFolderPath = "";
    /**
     * True between onResume and onPause.
     */
    private boolean isActivityOnTop;
    private boolean showAdsOnBackPressPendding = true;
    /**
     * Read once in onCreate; it decides both the title ellipsizing and whether the title shows the
     * folder path or only its name.
     */
    boolean showPath;
    /**
     * Cached height for grid cells. calculateGridHeight recomputes it while it is still below 100,
     * so a value taken before the list was measured is replaced on later binds.
     */
    float gridHeight;
    /**
     * Registered in onCreate for the auto-process page-completed broadcast and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            String message = intent.getStringExtra("message");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores state, loads the list and starts any pending storage patch
        // or scan. Views are looked up only after setContentView has set the layout.
        super.onCreate(savedInstanceState);

        // set status bar color
        getWindow().setStatusBarColor(Color.parseColor("#1d435a"));
        setContentView(R.layout.activity_main2);
        editMode = PSMainViewControllerMode.PSMainViewControllerModeView;

        documentInfoBeanList = new ArrayList<>();
        directotyInfoBeanList = new ArrayList<>();
        selectedDocumentInfoBeanList = new ArrayList<>();
        documentSortByList = new ArrayList<>();
        // The six sort options, each in ascending and descending order: creation date, update date
        // and name. The list index, from 0 to 5, is what sortClicked preselects and reads back.
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateASC));
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateCreateDESC));
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC));
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC));
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC));
        documentSortByList.add(PSDocumentSort.documentSortFromID(PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameDESC));

        this.mainPanel = findViewById(R.id.data_panel);
        this.infoText = (TextView) findViewById(R.id.guideTextView);
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        this.mainLayout = (ConstraintLayout) findViewById(R.id.main_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        this.searchView = (SearchView) findViewById(R.id.text_query);
        // Removes the background of the SearchView's inner search plate so the field blends into
        // its container.
        View searchplate = searchView.findViewById(R.id.search_plate);
        searchplate.setBackground(null);
        hideKeyboard(mainLayout);
        PSAnalytics.logEventParam("document_search", "from", "main_view");
        searchView.setOnQueryTextListener(this);
        llsearchview = findViewById(R.id.ll_serachview);
        llsearchview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setOnQueryTextListener(MainActivity.this);
            }
        });
        imgSearch = findViewById(R.id.img_search);
        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setOnQueryTextListener(MainActivity.this);
            }
        });
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        // When the path is shown in the title, the title view is set to ellipsize at the start, so
        // a long path like "A/B/C/Deep" keeps its end visible.
        showPath = PSSettings.sharedInstance().showpath();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (showPath) {
            formatActionBarTextViewForDisplayPath(toolbar);
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The home button stays enabled in every mode; updatePresentState swaps its icon between
        // the drawer icon, no icon and a back arrow, and onOptionsItemSelected decides what a tap
        // does.
        actionBar.setDisplayHomeAsUpEnabled(true);
        toolbar.setClickable(true);
        // Tapping the toolbar renames the current folder; onClick allows this only in View mode
        // inside a subfolder.
        toolbar.setOnClickListener(this);

        // Home mode
        toolbarBottom = (Toolbar) findViewById(R.id.toolbar_bottom);
        btnGallery = (ImageView) findViewById(R.id.btn_gallery);
        btnCamera = (ImageView) findViewById(R.id.btn_camera);
        btnDrive = findViewById(R.id.nav_sync);

        btnGallery.setOnClickListener(this);
        btnCamera.setOnClickListener(this);
        btnDrive.setOnClickListener(this);


        // Edit mode
        toolbarBottomEdit = (Toolbar) findViewById(R.id.toolbar_bottom_edit);
        btnShare = (ImageView) findViewById(R.id.btn_share);
        btnDelete = (ImageView) findViewById(R.id.btn_delete);
        btnMoveItem = (ImageView) findViewById(R.id.btn_move_item);
        btnMerge = (ImageView) findViewById(R.id.btn_merge);
        btnMore = (ImageView) findViewById(R.id.btn_more);

        btnShare.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnMoveItem.setOnClickListener(this);
        btnMerge.setOnClickListener(this);
        btnMore.setOnClickListener(this);

        // The "more" popup of the edit bar is built once. Its item clicks go to
        // onOptionsItemSelected so they share handling with the action bar, and MenuPopupHelper is
        // used to show icons; btnMore opens it through menuHelper.show().
        this.popupMore = new PopupMenu(this, btnMore);
        popupMore.inflate(R.menu.menu_main_popup_more);
        menuHelper = new MenuPopupHelper(this, (MenuBuilder) popupMore.getMenu(), btnMore);
        menuHelper.setForceShowIcon(true);
        popupMore.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        // References to the popup items are kept so updatePresentState can show or hide each one
        // for the current selection.
        this.btnRename = popupMore.getMenu().findItem(R.id.nav_rename);
        this.btnPdfSettings = popupMore.getMenu().findItem(R.id.nav_pdf_settings);
        this.btnPrint = popupMore.getMenu().findItem(R.id.nav_print);
        this.btnSaveToGaller = popupMore.getMenu().findItem(R.id.nav_save_gallery);
        this.btnSaveToStorage = popupMore.getMenu().findItem(R.id.nav_save_to_storage);
        this.btnSendEmail = popupMore.getMenu().findItem(R.id.nav_send_email);

        // allocate document panel size
        this.mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        this.mRecyclerView.setHasFixedSize(true);

        // Starts with one column; setLayoutSpanCountByLayoutType sets the real count from settings
        // further down.
        this.gridLayoutManager = new GridLayoutManager(this, ItemAdapter.SPAN_COUNT_ONE);
        this.mRecyclerView.setLayoutManager(gridLayoutManager);

        imgFileMore = findViewById(R.id.img_file_more);
        imgFileMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggleLayout saves the new layout type first, so updateLayoutIcon, which reads
                // that setting, shows the icon for the layout now in use.
                toggleLayout();
                updateLayoutIcon(imgFileMore);
            }
        });


        RecycleClick.addTo(mRecyclerView).setOnItemClickListener(new RecycleClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                recycleViewOnItemClick(v, position);
            }
        });

        // A long press in View mode with an empty search enters Edit mode and then selects the
        // pressed row. setToMode clears the selection, so it must run before
        // recycleViewOnItemClick adds the row. While a search is active the press is consumed and
        // nothing changes.
        RecycleClick.addTo(mRecyclerView).setOnItemLongClickListener(new RecycleClick.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                if (editMode != PSMainViewControllerMode.PSMainViewControllerModeEdit) {
                    // no search
                    if (getSearchString().isEmpty()) {
                        setToMode(PSMainViewControllerMode.PSMainViewControllerModeEdit, true);
                        recycleViewOnItemClick(v, position);
                        PSAnalytics.logEventParam("document_select_mode", "from", getLayoutFrom());
                    }
                }
                return true;
            }
        });

        Log.e("documentInfoBeanList", "onCreate: " + documentInfoBeanList.size());
        for (int i = 0; i < documentInfoBeanList.size(); i++) {
            if (documentInfoBeanList.get(i).document.isDirectory) {
                directotyInfoBeanList.add(documentInfoBeanList.get(i));
            }
        }
        // The adapter gets the same list instance, so later in-place reloads are visible to it.
        this.mAdapter = new ItemAdapter(documentInfoBeanList);
        this.mRecyclerView.setAdapter(mAdapter);

        // Applies the saved list or grid layout; this also runs the background color animation.
        setLayoutSpanCountByLayoutType(PSSettings.sharedInstance().layoutType);

        // LocalBroadcastManager keeps this registration until onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, new IntentFilter(AutoProcessDocumentController.AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED));

        // Restoring the folder, mode and selected IDs before reloadModel makes the reload query
        // the restored folder. The mode comes back by ordinal.
        if (savedInstanceState != null) {
            currentFolder = savedInstanceState.getParcelable("currentFolder");
            editMode = PSMainViewControllerMode.values()[savedInstanceState.getInt("editMode")];
            saveStateSelectedDocumentIDList = savedInstanceState.getIntegerArrayList("saveStateSelectedDocumentIDList");
        }
        reloadModel();

        // Selection is saved as document IDs because reloadModel creates new bean objects. Each
        // saved ID is matched by documentID against the fresh beans; IDs with no match, such as
        // items deleted meanwhile, are skipped.
        selectedDocumentInfoBeanList.clear();
        for (int selectedNodeID : saveStateSelectedDocumentIDList) {
            for (PSDocumentInfoBean infoBean : this.documentInfoBeanList) {
                if (infoBean.document.documentID == selectedNodeID)
                    this.selectedDocumentInfoBeanList.add(infoBean);
            }
        }

        reloadRecyclerView();
        updatePresentState(false);

        // The storage patch runs here only if permission is already held; otherwise it runs from
        // afterStoragePermissionGranted.
        if (hasStoragePermission()) {
            checkToUpdateStorageVersion();
        }

        llSettings = (LinearLayout) findViewById(R.id.ll_setting);
        llbackup = (LinearLayout) findViewById(R.id.ll_backup);
        llTrash = (LinearLayout) findViewById(R.id.ll_trash);
        llbackup.setOnClickListener(MainActivity.this);
        llTrash.setOnClickListener(this);
        llSettings.setOnClickListener(this);

        // When Share.dataPSObject is set, a camera scan starts right away, and scanClicked names
        // the new document from that object.
        if (Share.dataPSObject != null) {
            scanClicked(btnCamera);
        }
    }

    /**
     * Selected document IDs, used both to write the instance state and to rebuild the selection
     * after a restore.
     */
    private ArrayList<Integer> saveStateSelectedDocumentIDList = new ArrayList<>();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The folder is stored only when not at the root, so a missing key restores as null, which
        // is the root.
        if (currentFolder != null) {
            outState.putParcelable("currentFolder", currentFolder);
        }
        outState.putInt("editMode", editMode.ordinal());
        // Rebuilds the ID list from the live selection each time so the saved state matches what
        // is selected now.
        this.saveStateSelectedDocumentIDList.clear();
        for (PSDocumentInfoBean infoBean : this.selectedDocumentInfoBeanList) {
            this.saveStateSelectedDocumentIDList.add(infoBean.document.documentID);
        }
        outState.putIntegerArrayList("saveStateSelectedDocumentIDList", saveStateSelectedDocumentIDList);
        super.onSaveInstanceState(outState);
    }

    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private final static int RC_WRITE_EXTERNAL_STORAGE_PERM = 123;

    private void requestStoragePermission() {
        String rationale = PSGlobal.PSLocalizedString(R.string.permission_storage_rationale);
        EasyPermissions.requestPermissions(this, rationale, RC_WRITE_EXTERNAL_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Called by EasyPermissions on a grant and directly by onActivityResult after the settings
     * screen. The work is posted to a Handler so it runs after the current callback returns. The
     * WeakReference means nothing runs if the activity has been collected by then.
     */
    @AfterPermissionGranted(RC_WRITE_EXTERNAL_STORAGE_PERM)
    private void afterStoragePermissionGranted() {
        final WeakReference<MainActivity> weakReference = new WeakReference<>(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity activity = weakReference.get();
                if (activity != null) {
                    activity.refresh();
                    PSSettings.sharedInstance().isProVersion();
                    checkToUpdateStorageVersion();
                }
            }
        }, 0L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions receives the result and routes it to onPermissionsGranted,
        // onPermissionsDenied and the annotated grant method.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // A permanent denial cannot be asked again in-app, so the settings dialog is shown and its
        // result returns with REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING. A plain denial asks
        // again, so the prompt repeats until the user grants it, denies it permanently or declines
        // the rationale.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this)
                    .setRequestCode(REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING)
                    .setTitle(R.string.permission_rationale_ask_again_title)
                    .setRationale(R.string.permission_rationale_ask_again)
                    .build()
                    .show();
        } else {
            if (EasyPermissions.somePermissionDenied(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requestStoragePermission();
            }
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {
        Log.d(TAG, "onRationaleAccepted:" + requestCode);
    }

    @Override
    public void onRationaleDenied(int requestCode) {
        Log.d(TAG, "onRationaleDenied:" + requestCode);
        // Declining the rationale closes the screen, since reloadModel loads nothing without
        // storage permission.
        this.finish();
    }

    private void selectToAppStorage() {
        // Shows a folder chooser that can create new folders. It opens at the saved default
        // storage path when one is set and cannot be dismissed without choosing.
        FolderChooserDialog.Builder builder = new FolderChooserDialog.Builder(this)
                .chooseButton(R.string.md_choose_label)
                .allowNewFolder(true, 0);
        String currentPath = PSSettings.sharedInstance().defaultStoragePath;
        if (currentPath != null) {
            builder.initialPath(currentPath);
        }
        builder.show(getSupportFragmentManager()).setCancelable(false);
    }

    @Override
    public void onDestroy() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // A dialog still showing would outlive its window, so it is dismissed first.
        if (adsDialog != null && adsDialog.isShowing()) {
            adsDialog.dismiss();
        }
        // Detaches the click helpers from the list and clears the sync task listener so neither
        // keeps this activity reachable after it is destroyed.
        RecycleClick.removeFrom(mRecyclerView);
        PSSyncStorageTask.sharedInstance().setListener(null);
        super.onDestroy();
    }


    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes this activity and an empty string to AdsHelper.loadGoogleAds each time the screen
        // comes back to the front.
        AdsHelper.loadGoogleAds(this, "");

        PSSettings settings = PSSettings.sharedInstance();
        // refresh again if the receive-send activity was opened meanwhile
        if (settings.isReceiveSendActionActivityOpen) {
            settings.isReceiveSendActionActivityOpen = false;
            settings.save();
            refresh();
        }

        isActivityOnTop = true;

        // Hides the soft keyboard when the screen returns, even if the search field had focus.
        hideKeyboard(mainLayout);
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityOnTop = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu depends on the mode, so each mode change calls invalidateOptionsMenu to rebuild
        // it. View mode shows the main menu. Edit mode inflates the select-all and deselect-all
        // menus and sets their visibility from the current counts.
        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            MenuItem selectMenuItem = menu.findItem(R.id.nav_select);
            // The select item's title combines the localized EDIT and SHARE strings as "EDIT /
            // SHARE".
            selectMenuItem.setTitle(String.format("%s / %s", PSGlobal.PSLocalizedString(R.string.EDIT), PSGlobal.PSLocalizedString(R.string.SHARE)));
        } else if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
            getMenuInflater().inflate(R.menu.menu_select_all, menu);
            getMenuInflater().inflate(R.menu.menu_deselect_all, menu);
            mSelectAllMenuItem = menu.findItem(R.id.action_select_all);
            mDeselectAllMenuItem = menu.findItem(R.id.action_deselect_all);
            mSelectAllMenuItem.setVisible(shouldShowselectAll());
            mDeselectAllMenuItem.setVisible(shouldShowDeselectAll());
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        UIUtil.setMenuOptionalIconsVisible(menu, true);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Compares counts only. With 5 rows and 3 selected it returns true; with 5 of 5 selected it
     * returns false, which hides "select all".
     */
    private boolean shouldShowselectAll() {
        if (this.documentInfoBeanList != null && this.selectedDocumentInfoBeanList != null && this.selectedDocumentInfoBeanList.size() != this.documentInfoBeanList.size()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True when anything is selected, for example 1 of 5, so "deselect all" has something to
     * clear.
     */
    private boolean shouldShowDeselectAll() {
        if (this.documentInfoBeanList != null && this.selectedDocumentInfoBeanList != null && this.selectedDocumentInfoBeanList.size() != 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The home button leaves Edit mode first. Otherwise at the root it opens the drawer,
            // and in a subfolder it acts as back and goes to the parent.
            case android.R.id.home: {
                if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
                    setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                } else {
                    if (isRootFolder()) {
                        // The scrim is removed and the main layout slides along with the drawer. A
                        // 300 px drawer at offset 0.5 moves the content 150 px, so the content
                        // appears pushed aside rather than covered.
                        mDrawerLayout.setScrimColor(Color.TRANSPARENT);

                        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open, R.string.close) {
                            @Override
                            public void onDrawerSlide(View drawerView, float slideOffset) {
                                super.onDrawerSlide(drawerView, slideOffset);
                                float moveFactor = (drawerView.getWidth() * slideOffset);
                                mainLayout.setTranslationX(moveFactor);
                            }
                        };
                        // Refreshes the version text in the drawer header before the drawer opens.
                        updateNavHeader();

                        mDrawerLayout.addDrawerListener(mDrawerToggle);
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    } else {
                        onBackPressed();
                    }
                }
                return true;
            }
            case R.id.nav_select: {
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeEdit, true);
                PSAnalytics.logEventParam("document_select_mode", "from", "action_bar");
                return true;
            }
            case R.id.nav_new_folder: {
                newFolderClicked();
                return true;
            }
            // Selects every row now loaded, which reflects the current search. Then the list is
            // redrawn, the menu rebuilt so select-all hides, and the bar title shows the new
            // count.
            case R.id.action_select_all: {
                selectedDocumentInfoBeanList.clear();
                selectedDocumentInfoBeanList.addAll(this.documentInfoBeanList);
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("document_select_item", "action", "select_all");
                return true;
            }
            case R.id.action_deselect_all: {
                selectedDocumentInfoBeanList.clear();
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("document_select_item", "action", "deselect_all");
                return true;
            }
            case R.id.nav_import: {
                scanClicked(null);
                return true;
            }
            case R.id.nav_share: {
                shareClicked();
                return true;
            }
            case R.id.nav_delete: {
                deleteClicked(null);
                return true;
            }
            case R.id.nav_rename: {
                // Uses the first selected item. The rename item is shown only when exactly one
                // item is selected, through canRename or the row popup that selects a single row.
                PSDocument document = selectedDocumentInfoBeanList.get(0).document;
                if (document.isDirectory) {
                    // The staged "from" parameter is later sent by logEvent in the rename success
                    // callback or dropped by clearEvent on cancel or error.
                    PSAnalytics.putEventParam("folder_rename", "from", "menu");
                } else {
                    PSAnalytics.putEventParam("document_rename", "from", "menu");
                }
                renameDocument(document);
                return true;
            }
            case R.id.nav_pdf_settings: {
                pdfSettingsClicked();
                return true;
            }
            case R.id.nav_print: {
                printClicked();
                return true;
            }
            case R.id.nav_send_email: {
                sendEmailClicked();
                return true;
            }
            case R.id.nav_save_gallery: {
                saveToGalleryClicked();
                return true;
            }
            case R.id.nav_save_to_storage: {
                saveToStorageClicked();
                return true;
            }
            case R.id.nav_sort: {
                sortClicked(null);
                return true;
            }
            case R.id.nav_proversion: {
                // The purchase screen returns as REQUEST_PRO_VERSION, which refreshes the pro item
                // in the drawer.
                startActivityForResult(new Intent(this, PurchaseActivity.class), REQUEST_PRO_VERSION);
                return true;
            }
            case R.id.nav_love_this_app: {
                startActivity(new Intent(this, LoveThisAppActivity.class));
                return true;
            }
            case R.id.nav_contact: {
                startActivity(new Intent(this, ContactActivity.class));
                PSAnalytics.logEventParam("drawer_menu", "action", "contact");
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are dispatched by request code; REQUEST_SHARE_ACTIVITY is inherited, and the
        // others are declared at the top of this class.
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_PDF_SETTINGS) {
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
        } else if (requestCode == REQUEST_MOVE_ITEM) {
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen folder as "selected_document" inside the "bundle"
                // extra, and that folder becomes the move target.
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    PSDocument selectedFolder = bundle.getParcelable("selected_document");
                    doMoveDocument(selectedFolder);
                }
            }
        } else if (requestCode == REQUEST_SHARE_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            }
        } else if (requestCode == REQUEST_PRO_VERSION) {
            if (resultCode == RESULT_OK) {
                PSSettings.sharedInstance().isProVersion();
            }
            // Runs whatever the purchase result was, so the drawer's pro item is rechecked even
            // after a cancel.
            updatePresentState(false);
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            this.mDrawerLayout.closeDrawers();

        } else if (requestCode == REQUEST_BACKUP_RESTORE) {
            if (resultCode == RESULT_OK) {
                // A restore can change stored documents, so the list is reloaded before leaving
                // Edit mode and closing the drawer.
                reloadModel();
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                this.mDrawerLayout.closeDrawers();
            }
        } else if (requestCode == REQUEST_BACKUP_SYNC) {
            reloadModel();
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            this.mDrawerLayout.closeDrawers();
        } else if (requestCode == REQUEST_SETTINGS) {
            refresh();
        } else if (requestCode == REQUEST_ADD_DOCUMENT_PAGE) {
            refresh();
        } else if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_APP_SETTING) {
            // Back from system settings: without the permission the screen closes; with it, the
            // normal grant path reloads and patches storage.
            if (!hasStoragePermission()) {
                finish();
            } else {
                afterStoragePermissionGranted();
            }
        } else if (requestCode == REQUEST_SYNC_APP_DATA) {

            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getBundleExtra("bundle");
                if (bundle != null) {
                    // The sync screen can ask for an immediate sync through "request_sync_now";
                    // the menu is rebuilt in every case.
                    boolean requestSyncNow = bundle.getBoolean("request_sync_now", false);
                    if (requestSyncNow) {
                        PSAnalytics.putEventParam("sync", "from", "activity");
                        this.mDrawerLayout.closeDrawers();
                        checkInternetConnectionAndSync();
                    }
                }
            }
            invalidateOptionsMenu();
        } else if (requestCode == REQUEST_TRASH) {
            reloadModel();
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            this.mDrawerLayout.closeDrawers();
        }
    }

    private void hideKeyboard(ConstraintLayout mainLayout) {
        // Needs the window token of a view that is attached to the window; the mainLayout passed
        // in is used for that.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mainLayout.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: leave Edit mode, close an open drawer, exit at the
        // root, or go up to the parent folder.
        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
        } else {
            invalidateOptionsMenu();
            if (this.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                this.mDrawerLayout.closeDrawers();
            } else {
                if (isRootFolder()) {
                    PSAnalytics.logEventParam("app_user_exit", "with", "not_interrupt");
                    finish();
                } else {
                    // directoryId is the parent's ID, and 0 means the parent is the root. A folder
                    // with directoryId 12 goes to the document with ID 12; a folder with 0 sets
                    // currentFolder to null.
                    int nodeID = currentFolder.directoryId;
                    if (nodeID == 0) {
                        currentFolder = null;
                    } else {
                        currentFolder = PSStorage.defaultStorage().dbService().selectPSDocument(nodeID);
                    }
                    refresh();
                    // Slides in from the left, the opposite of slide_in_right used when entering a
                    // folder.
                    showDataPanelAnimation(android.R.anim.slide_in_left);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The identity checks and the ID switch below both run for every click; the three drawer
        // rows are not among the identity-checked views, so a single branch acts on each click.
        if (v == this.toolbar) {
            if (this.editMode == PSMainViewControllerMode.PSMainViewControllerModeView && currentFolder != null) {
                PSAnalytics.putEventParam("folder_rename", "from", "tap_title");
                renameDocument(currentFolder);
            }
        } else if (v == this.btnCamera || v == btnGallery) {
            scanClicked(v);
        } else if (v == this.btnShare) {
            shareClicked();
        } else if (v == this.btnDelete) {
            deleteClicked(v);
        } else if (v == this.btnMoveItem) {
            moveClicked(v);
        } else if (v == this.btnMerge) {
            mergeClicked(v);
        } else if (v == btnMore) {
            menuHelper.show();
        } else if (v == btnDrive) {
            checkInternetConnectionAndSync();
        }


        switch (v.getId()) {
            case R.id.ll_setting:
                // Returns as REQUEST_SETTINGS, which triggers refresh so changed settings such as
                // sort or path display are applied to the list.
                startActivityForResult(new Intent(this, TestActivity.class), REQUEST_SETTINGS);
                this.mDrawerLayout.closeDrawers();
                break;
            case R.id.ll_backup:
                backupRestoreClicked();
                this.mDrawerLayout.closeDrawers();
                break;
            case R.id.ll_trash:
                trashClicked();
                this.mDrawerLayout.closeDrawers();
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Each submit or keystroke queries storage again with the current text. Returning false
        // leaves the SearchView's default handling in place.
        reloadModel();
        reloadRecyclerView();

        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        reloadModel();
        reloadRecyclerView();
        return false;
    }

    private void updatePresentState(boolean animation) {
        // Brings the screen chrome in line with the model and mode: the empty-list guide, the
        // title and home icon, which bottom bar shows, the enabled actions for the selection, and
        // the pro item in the drawer.
        PSGlobal.PSLog("updatePresentState()");

        // INVISIBLE rather than GONE keeps the guide's space reserved in the layout.
        this.infoText.setVisibility(this.documentInfoBeanList.size() == 0 ? View.VISIBLE : View.INVISIBLE);

        if (isRootFolder()) {
            this.infoText.setText(PSGlobal.PSLocalizedString(R.string.NEW_DOCUMENT_GUIDE));
        } else {
            this.infoText.setText(PSGlobal.PSLocalizedString(R.string.FOLDER_IS_EMPTY));
        }

        // Update navigation bar title
        ActionBar bar = getSupportActionBar();
        if (editMode != PSMainViewControllerMode.PSMainViewControllerModeView) {
            bar.setHomeAsUpIndicator(null);
            // In Edit mode the title reads "<count> <SELECTED>", for example "3 " followed by the
            // localized word.
            bar.setTitle(selectedDocumentInfoBeanList.size() + " " + PSGlobal.PSLocalizedString(R.string.SELECTED));
        } else {
            if (isRootFolder()) {
                bar.setHomeAsUpIndicator(R.drawable.ic_side_menu);
                // The count suffix appears only when positive. Seven root items give "<root title>
                // (7)", and with none the bare title is shown.
                if (this.currentFolderElementCount > 0) {
                    bar.setTitle(String.format("%s (%d)", PSGlobal.PSLocalizedString(R.string.NAL_ROOT_FOLDER_TITLE), this.currentFolderElementCount));
                } else {
                    bar.setTitle(String.format("%s", PSGlobal.PSLocalizedString(R.string.NAL_ROOT_FOLDER_TITLE)));
                }
            } else {
                bar.setHomeAsUpIndicator(null);
                // With path display on, the title is the folder path from PSFolderInfoBean;
                // otherwise it is the folder's own title. Either way a positive count is appended
                // in parentheses.
                if (showPath) {
                    if (this.currentFolderElementCount > 0) {
                        bar.setTitle(String.format("%s (%d)", currentFolderPath, this.currentFolderElementCount));
                    } else {
                        bar.setTitle(currentFolderPath);
                    }
                } else {
                    if (this.currentFolderElementCount > 0) {
                        bar.setTitle(String.format("%s (%d)", currentFolder.documentTitle, currentFolderElementCount));
                    } else {
                        bar.setTitle(String.format("%s", currentFolder.documentTitle));
                    }
                }
            }
        }

        this.toolbarBottom.setVisibility(this.editMode == PSMainViewControllerMode.PSMainViewControllerModeView ? View.VISIBLE : View.GONE);
        this.toolbarBottomEdit.setVisibility(this.editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit ? View.VISIBLE : View.GONE);
        // Runs after the per-mode branch above, so in Edit mode the back arrow replaces the null
        // indicator set there.
        if (this.toolbarBottomEdit.getVisibility() == View.VISIBLE) {
            bar.setDefaultDisplayHomeAsUpEnabled(false);
            bar.setHomeAsUpIndicator(R.drawable.ic_baseline_arrow_back_24);
        }

        // set menu status
        DocumentSelection selectedDocument = new DocumentSelection(selectedDocumentInfoBeanList);

        UIUtil.setEnabled(this.btnShare, selectedDocument.canShare);
        UIUtil.setEnabled(this.btnDelete, selectedDocument.canDelete);
        UIUtil.setEnabled(this.btnMoveItem, selectedDocument.canMove);
        UIUtil.setEnabled(this.btnMerge, selectedDocument.canMerge);
        UIUtil.setEnabled(this.btnMore, selectedDocument.canMore);

        this.btnRename.setVisible(selectedDocument.canRename);
        this.btnPdfSettings.setVisible(selectedDocument.canPdfSettings);
        this.btnPrint.setVisible(selectedDocument.canPrint);
        this.btnSaveToGaller.setVisible(selectedDocument.canSaveToGallery);
        this.btnSaveToStorage.setVisible(selectedDocument.canSaveToStorage);
        this.btnSendEmail.setVisible(selectedDocument.canSendEmail);

        if (this.navigationView != null) {
            final MenuItem proItem = this.navigationView.getMenu().findItem(R.id.nav_proversion);
            if (proItem != null) {
                // The pro purchase item stays visible only until isProVersion reports true.
                proItem.setVisible(!PSSettings.sharedInstance().isProVersion());
            }
        }
    }

    private void updateNavHeader() {
        // Sets a fixed text first and then the localized label with the package versionName. If
        // the package lookup throws, the fixed text stays and the exception is ignored.
        textViewVersion = (TextView) findViewById(R.id.textViewVersion);
        try {
            textViewVersion.setText("1.2");
            String versionInfo = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            textViewVersion.setText(PSGlobal.PSLocalizedString(R.string.VERSION_INFO) + " " + versionInfo);
        } catch (Exception ignored) {

        }

    }

    private void showDataPanelAnimation(int type) {
        // Plays the given animation resource on the data panel, which holds the list.
        Animation animation = AnimationUtils.loadAnimation(this, type);
        this.mainPanel.startAnimation(animation);
    }

    private boolean isRootFolder() {
        return (this.currentFolder == null);
    }

    /**
     * Picks the first free folder name, compared without case. If "New Folder" exists it tries
     * "New Folder 2", then "New Folder 3", and so on. Only the loaded rows are checked, and they
     * reflect the current search.
     */
    private String defaultNewFolderName() {
        String name = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER);
        if (isFileNameDuplicated(name, true)) {
            int i = 2;
            do {
                name = PSGlobal.PSLocalizedString(R.string.NEW_FOLDER) + " " + i;
                i++;
            } while (isFileNameDuplicated(name, true));
        }
        return name;
    }

    /**
     * Same numbering as defaultNewFolderName, starting from StringUtil.defaultNewDocumentName and
     * checked only against documents.
     */
    private String defaultNewDocumentName() {
        String name = StringUtil.defaultNewDocumentName();
        if (isFileNameDuplicated(name, false)) {
            int i = 2;
            do {
                name = StringUtil.defaultNewDocumentName() + " " + i;
                i++;
            } while (isFileNameDuplicated(name, false));
        }
        return name;
    }

    /**
     * Folders and documents are checked separately, so a folder and a document may share a name.
     * Case is ignored, so "Receipts" matches "receipts".
     */
    private boolean isFileNameDuplicated(String name, boolean forFolder) {
        for (PSDocumentInfoBean infoBean : this.documentInfoBeanList) {
            if (forFolder) {
                if (infoBean.document.isDirectory && infoBean.document.documentTitle.equalsIgnoreCase(name)) {
                    return true;
                }
            } else {
                if (!infoBean.document.isDirectory && infoBean.document.documentTitle.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void openTargetFolder(PSDocument targetFolder) {
        // Moves into the folder, clears the selection, returns to View mode and reloads. setToMode
        // alone redraws but does not reload, so refresh is needed for the new folder's contents.
        this.currentFolder = targetFolder;

        this.selectedDocumentInfoBeanList.clear();
        setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);

        refresh();
        updatePresentState(false);
    }

    private void doMoveDocument(final PSDocument targetFolder) {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        // The selection is copied before the task starts so the task works on a fixed list even if
        // the selection changes.
        final ArrayList<PSDocument> moveDocumentList = selectedDocumentList();
        PSAnalytics.putEventParam("folder_or_document_move", "what", getSelectDocumentWhat(moveDocumentList));

        PSMoveItemTask task = new PSMoveItemTask(moveDocumentList, targetFolder, new PSMoveItemTask.PSMoveItemTaskListenner() {
            @Override
            public void onSucceed() {
                dismissProgress();
                // After a move the screen goes into the target folder so the moved items are
                // visible.
                openTargetFolder(targetFolder);
                PSGlobal.toastInfo(MainActivity.this, PSGlobal.PSLocalizedString(R.string.ITEMS_HAS_BEEN_MOVED));
                PSAnalytics.logEventParam("folder_or_document_move", "result", "succeed");
            }

            @Override
            public void onFailed(PSException error) {
                dismissProgress();
                Log.e("move", "onFailed: Move file or folder exception  ===> " + error.getMessage());
                PSGlobal.PSExceptionDialog(MainActivity.this, error);
                PSAnalytics.logEventParam("folder_or_document_move", "result", "failed");
            }
        });
        task.go();
    }

    public void recycleViewOnItemClick(View v, int position) {
        // The bean is read by adapter position. In Edit mode the tap toggles its selection; in
        // View mode it opens a folder in place or starts DocumentActivity for a document.
        PSDocumentInfoBean infoBean = this.mAdapter.getItem(position);
        if (this.editMode != PSMainViewControllerMode.PSMainViewControllerModeView) {
            if (selectedDocumentInfoBeanList.contains(infoBean)) {
                selectedDocumentInfoBeanList.remove(infoBean);
            } else {
                selectedDocumentInfoBeanList.add(infoBean);
            }

            // Only the tapped row is redrawn for its checkbox. The menu is rebuilt for the
            // select-all and deselect-all items, and the title count is updated.
            this.mAdapter.notifyItemChanged(position);
            invalidateOptionsMenu();
            updatePresentState(true);
        } else {
            if (infoBean.document.isDirectory) {
                // currentFolder must be set before refresh, because reloadModel passes it to
                // PSFolderInfoBean.parse.
                this.currentFolder = infoBean.document;

                refresh();
                invalidateOptionsMenu();
                showDataPanelAnimation(R.anim.slide_in_right);

            } else {
                startDocumentActivityIntent(infoBean.document, false, DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeNone, null);
            }
        }
    }

    private void startDocumentActivityIntent(final PSDocument document, final boolean isAutoScan, final DocumentActivity.PSDocumentPickerControllerMode mode, ArrayList<Uri> imgUris) {
        // Sends the picker mode, the document, the current search text and the new-document flag
        // in a "bundle" extra, adding image URIs when given. The result returns as
        // REQUEST_ADD_DOCUMENT_PAGE, which triggers refresh.
        Intent intent = new Intent(MainActivity.this, DocumentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("picker_mode", mode);
        bundle.putParcelable("document", document);
        bundle.putString("search_string", getSearchString());
        bundle.putBoolean("is_new_document", isAutoScan);
        if (imgUris != null) {
            bundle.putParcelableArrayList("image_uris", imgUris);
        }
        intent.putExtra("bundle", bundle);

        // Calls AdsHelper.loadGoogleInterstitial with this activity, null, false and an empty
        // string before the document screen opens.
        AdsHelper.loadGoogleInterstitial(MainActivity.this, null, false, "");

        startActivityForResult(intent, REQUEST_ADD_DOCUMENT_PAGE);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }


    /**
     * Returns a new list of the selected documents in selection order, so callers can keep it
     * while the selection changes.
     */
    private ArrayList<PSDocument> selectedDocumentList() {
        ArrayList<PSDocument> documentList = new ArrayList<>();
        for (PSDocumentInfoBean infoBean : this.selectedDocumentInfoBeanList) {
            documentList.add(infoBean.document);
        }
        return documentList;
    }


    private void setToMode(PSMainViewControllerMode toMode, boolean animation) {
        // Switching to the current mode only logs and then carries on. invalidateOptionsMenu
        // schedules a rebuild that runs later, so the rebuilt menu reads the new editMode. The
        // selection is always cleared, so callers that want a row selected must add it after this
        // call.
        if (this.editMode == toMode) {
            PSGlobal.PSLog("warning same mode");
        }
        invalidateOptionsMenu();

        this.editMode = toMode;
        selectedDocumentInfoBeanList.clear();
        reloadRecyclerView();

        updatePresentState(animation);
    }

    private void sortClicked(View view) {
        // Preselects the index of the saved sort, which defaults to 0 when no entry matches. With
        // name ascending saved, index 4 is checked. The pick is stored in settings and the list
        // reloaded, and a search still forces name order.
        PSGlobal.PSDocumentSortBy currentSelectedSortID = PSSettings.sharedInstance().documentSortBy;
        int selectedItem = 0;

        ArrayList<String> itemList = new ArrayList<>();
        for (int index = 0; index < this.documentSortByList.size(); index++) {
            PSDocumentSort sort = this.documentSortByList.get(index);
            itemList.add(sort.title);

            if (sort.documentSortByID == currentSelectedSortID) {
                selectedItem = index;
            }
        }

        String[] items = itemList.toArray(new String[itemList.size()]);

        autoDismissChoiceDialog(PSGlobal.PSLocalizedString(R.string.DOCUMENT_SORT_BY_TITLE),
                items, selectedItem, android.R.string.cancel,
                new PSChoiceDialogListener() {

                    @Override
                    public void onPositive(int which) {
                        PSDocumentSort sort = documentSortByList.get(which);
                        PSGlobal.PSDocumentSortBy sortBySelectedID = sort.documentSortByID;

                        PSSettings.sharedInstance().documentSortBy = sortBySelectedID;
                        PSSettings.sharedInstance().save();
                        reloadModel();
                        reloadRecyclerView();

                        PSAnalytics.logEventParam("document_sort_list", "by", sortBySelectedID.toString());
                    }

                    @Override
                    public void onNegative() {
                        // Nothing to do
                    }
                });
    }

    private String getSelectDocumentWhat(List<PSDocument> selectedDocumentList) {
        // Builds the analytics label. Two documents give "documents", one folder gives "folder",
        // and a mix gives "folders_and_documents". An empty list gives "folders", since
        // documentCount 0 is tested first.
        String what = "";
        int documentCount = 0;
        int folderCount = 0;
        for (PSDocument doc : selectedDocumentList) {
            if (doc.isDirectory) {
                folderCount++;
            } else {
                documentCount++;
            }
        }
        if (documentCount == 0) {
            what = folderCount == 1 ? "folder" : "folders";
        } else if (folderCount == 0) {
            what = documentCount == 1 ? "document" : "documents";
        } else {
            what = "folders_and_documents";
        }
        return what;
    }

    private String getLayoutFrom() {
        // Analytics label for where an action came from: "grid" or "list" by the saved layout
        // type.
        return PSSettings.sharedInstance().layoutType == PSGlobal.PSLayoutType.kGridView ? "grid" : "list";
    }

    private void doDelete() {
        // Each selectedDocumentList call builds a fresh copy of the selection. On success the
        // model reloads and setToMode redraws the list and clears the selection. On failure an
        // error dialog is shown and the mode does not change.
        PSAnalytics.putEventParam("folder_or_document_trash", "what", getSelectDocumentWhat(selectedDocumentList()));
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_DELETE));

        PSTrashDocumentTask task = new PSTrashDocumentTask(selectedDocumentList(), new PSTrashDocumentTask.PSTrashDocumentTaskListenner() {
            @Override
            public void onSucceed() {
                dismissProgress();
                reloadModel();
                selectedDocumentInfoBeanList.clear();

                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("folder_or_document_trash", "result", "succeed");
            }

            @Override
            public void onFailed(PSException error) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(MainActivity.this, error);
                PSAnalytics.logEventParam("folder_or_document_trash", "result", "failed");
            }
        });
        task.go();
    }

    private void doMerge() {
        // Hands the selected documents and, separately, the first selected document to
        // PSMergeDocumentTask. Both outcomes reload the model and leave Edit mode, so the list
        // matches storage after a success or a failure.
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_MERGE));
        Log.e("merge", "doMerge: List Size ===>  " + selectedDocumentInfoBeanList.size());
        PSMergeDocumentTask task = new PSMergeDocumentTask(selectedDocumentList(), selectedDocumentInfoBeanList.get(0).document, new PSMergeDocumentTask.PSMergeDocumentTaskListenner() {
            @Override
            public void onSucceed() {
                dismissProgress();
                reloadModel();
                selectedDocumentInfoBeanList.clear();

                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("document_merge", "result", "succeed");
            }

            @Override
            public void onFailed(PSException error) {
                dismissProgress();
                Log.e("merge", "onFailed: Exception===> " + error.getMessage());
                PSGlobal.PSExceptionDialog(MainActivity.this, error);
                reloadModel();
                selectedDocumentInfoBeanList.clear();

                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("document_merge", "result", "failed");
            }
        });
        task.go();
    }

    private void deleteClicked(View v) {
        // A null view means the request came from a menu item and is tagged with the layout type;
        // a view means the bottom bar.
        if (v == null) {
            PSAnalytics.putEventParam("folder_or_document_trash", "from", getLayoutFrom());
        } else {
            PSAnalytics.putEventParam("folder_or_document_trash", "from", "bottom_bar");
        }

        selectedDocumentList();

        // Nothing is removed until the user confirms. Cancelling drops the staged analytics event.
        confirmDialog(android.R.drawable.ic_dialog_info, PSGlobal.PSLocalizedString(R.string.remove_collection),
                PSGlobal.PSLocalizedString(R.string.ask_confirmation_for_document_deletion), R.string.button_confirm_remove, android.R.string.cancel, new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        doDelete();
                    }

                    @Override
                    public void onNegative() {
                        PSAnalytics.clearEvent("folder_or_document_trash");
                    }
                });
    }


    private void newFolderClicked() {
        // The input is prefilled with a unique default name. An empty or duplicate name, compared
        // without case, falls back to that default, so typing "receipts" next to an existing
        // "Receipts" folder creates the default name instead.
        final String defaultName = defaultNewFolderName();
        MaterialDialog mdDialog = new MaterialDialog.Builder(this)
                .title(PSGlobal.PSLocalizedString(R.string.NEW_FOLDER))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, defaultName, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        String inputString = input.toString().trim();
                        if (inputString.length() <= 0 || isFileNameDuplicated(inputString, true)) {
                            inputString = defaultName;
                        }


                        try {
                            // The new folder becomes currentFolder, so after creation the user is
                            // inside it. On failure currentFolder keeps its value because the
                            // assignment never happens.
                            currentFolder = PSPersistenceService.sharedInstance().persistNewFolder(inputString, currentFolder);
                            refresh();
                            showDataPanelAnimation(R.anim.slide_in_right);
                            PSAnalytics.logEventParam("folder_new", "result", "succeed");
                        } catch (PSException e) {
                            PSGlobal.PSExceptionDialog(MainActivity.this, e);
                            PSAnalytics.logEventParam("folder_new", "result", "failed");
                        }

                    }
                }).show();
        // Selecting all on focus lets typing replace the prefilled name.
        mdDialog.getInputEditText().setSelectAllOnFocus(true);
    }

    private void renameDocument(final PSDocument document) {
        // The inherited dialog gets the name. On success the title is set on the same document
        // object and saved through the database service. When renaming the current folder, that
        // object is currentFolder, so the action bar title changes too.
        renameDocument(document, new PSBaseListener<String>() {
            @Override
            public void onSuccess(String toName) {
                if (document.isDirectory) {
                    PSAnalytics.logEvent("folder_rename");
                } else {
                    PSAnalytics.logEvent("document_rename");
                }
                document.documentTitle = toName;
                PSStorage.defaultStorage().dbService().updatePSDocument(document);
                reloadModel();
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            }

            @Override
            public void onCancel() {
                if (document.isDirectory) {
                    PSAnalytics.clearEvent("folder_rename");
                } else {
                    PSAnalytics.clearEvent("document_rename");
                }
            }

            @Override
            public void onError(PSException e) {
                if (document.isDirectory) {
                    PSAnalytics.clearEvent("folder_rename");
                } else {
                    PSAnalytics.clearEvent("document_rename");
                }
            }
        });
    }

    private void pdfSettingsClicked() {
        // Uses the first selected item. The item is visible only when exactly one non-folder is
        // selected, through canPdfSettings; the result returns as REQUEST_PDF_SETTINGS, which
        // leaves Edit mode.
        PSDocument document = selectedDocumentInfoBeanList.get(0).document;
        Intent intent = new Intent(MainActivity.this, PdfSettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("document", document);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, REQUEST_PDF_SETTINGS);
    }

    private void moveClicked(View v) {
        // The source documents go both into the static Share.selectedlist and into the bundle. The
        // picker opens in folder mode, and the chosen folder returns as REQUEST_MOVE_ITEM to
        // doMoveDocument.
        ArrayList<PSDocument> pickerDocument = new ArrayList<>();
        pickerDocument.addAll(selectedDocumentList());
        Log.e(TAG, "moveClicked: " + pickerDocument.size());
        Share.selectedlist.clear();
        Share.selectedlist.addAll(pickerDocument);
        Intent intent = new Intent(MainActivity.this, DocumentPickerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("source_documents", pickerDocument);
        bundle.putSerializable("pick_mode", DocumentPickerActivity.DocumentPickerActivityMode.PSDocumentPickerControllerModeFolder);
        intent.putExtra("bundle", bundle);

        startActivityForResult(intent, REQUEST_MOVE_ITEM);
    }

    private void mergeClicked(View v) {

        selectedDocumentList();

        // Nothing is merged until the user confirms; cancelling only logs.
        confirmDialog(android.R.drawable.ic_dialog_info, PSGlobal.PSLocalizedString(R.string.MERGE),
                PSGlobal.PSLocalizedString(R.string.ACTION_SHEET_CONFIRM_MERGE_DOCUMENTS), R.string.MERGE, android.R.string.cancel, new PSDialogListener() {
                    @Override
                    public void onNegative() {
                        Log.e("merge", "onPositive: MERGE NEGATIVE");
                    }

                    @Override
                    public void onPositive() {
                        Log.e("merge", "onPositive: MERGE POSITIVE");
                        doMerge();
                    }
                });


    }

    /**
     * Check the connection type before starting the sync.
     */
    private void checkInternetConnectionAndSync() {
        // Any status other than TYPE_MOBILE syncs at once without mobile data. On mobile, the data
        // warning setting decides whether a confirmation comes first, and confirming or skipping
        // the warning syncs with mobile data allowed.
        NetworkUtil.ConnectionStatus status = NetworkUtil.getConnectionType(MainActivity.this);
        if (status != NetworkUtil.ConnectionStatus.TYPE_MOBILE) {
            PSAnalytics.putEventParam("sync", "network", "wifi");
            doSync(false);
        } else {
            if (PSSettings.sharedInstance().dataUsageWarning) {
                confirmDialog(android.R.drawable.ic_dialog_info, PSGlobal.PSLocalizedString(R.string.dialog_title_sync_broadband_warning),
                        PSGlobal.PSLocalizedString(R.string.dialog_message_sync_broadband_warning), R.string.button_continue, android.R.string.cancel,
                        new PSDialogListener() {
                            @Override
                            public void onPositive() {
                                PSAnalytics.putEventParam("sync", "network", "mobile");
                                doSync(true);
                            }

                            @Override
                            public void onNegative() {
                                PSAnalytics.logEventParam("sync", "network", "mobile_cancel");
                            }
                        });
            } else {
                PSAnalytics.putEventParam("sync", "network", "mobile");
                doSync(true);
            }
        }
    }

    private void doSync(boolean usingMobileData) {
        // Starts the sync worker with no delay unless the shared sync task reports it is already
        // running, in which case only a toast is shown.
        if (!PSSyncStorageTask.sharedInstance().isInprogress()) {
            PSWorkerUtils.startSync(0L, usingMobileData);
        } else {
            PSGlobal.toastInfo(this, PSGlobal.PSLocalizedString(R.string.label_sync_is_already_in_progress));
        }
    }


    private void updateSyncNavigationMenu() {
    }

    private void tryToRefreshCurrentFolderIfExists() {
        // If the current folder was deleted or moved to trash, the screen falls back to the root
        // before reloading, so it never lists a missing folder.
        if (this.currentFolder != null) {
            PSDocument document = PSStorage.defaultStorage().dbService().selectPSDocument(this.currentFolder.documentID);
            if (document == null || (document.status == PSGlobal.PSItemStatus.kStatusTrash)) {
                this.currentFolder = null;
            }
        }
        refresh();
    }

    public void backupRestoreClicked() {
        // Returns as REQUEST_BACKUP_RESTORE, which reloads on success.
        Intent intent = new Intent(MainActivity.this, MyBackupActivity.class);
        startActivityForResult(intent, REQUEST_BACKUP_RESTORE);
    }

    public void trashClicked() {
        // Returns as REQUEST_TRASH, which always reloads, since items may have been restored.
        Intent intent = new Intent(MainActivity.this, MainTrashActivity.class);
        startActivityForResult(intent, REQUEST_TRASH);
    }


    public void scanClicked(View v) {
        // The clicked view picks the source: btnGallery means the photo library, null means file
        // import, and any other view means the camera, including the automatic call from onCreate.
        PSAnalytics.putEventParam("document_new", "from", v == btnGallery ? "gallery" : v == null ? "import_file" : "camera");

        PSDocument document = null;
        try {
            // The document is created in storage under the current folder before DocumentActivity
            // opens. Its name is the trip ID plus the current time in milliseconds when
            // Share.dataPSObject is set, otherwise a unique default name.
            if (Share.dataPSObject != null) {
                document = PSPersistenceService.sharedInstance().persistNewDocument(Share.dataPSObject.getTrip_id() + "_" + System.currentTimeMillis(), currentFolder);
            } else {
                document = PSPersistenceService.sharedInstance().persistNewDocument(defaultNewDocumentName(), currentFolder);
            }

            DocumentActivity.PSDocumentPickerControllerMode mode = DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromCamera;

            if (v == btnGallery) {
                mode = DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromPhotoLibrary;
            } else if (v == null) {
                mode = DocumentActivity.PSDocumentPickerControllerMode.PSDocumentPickerControllerModeAutoPickFromImport;
            }

            PSAnalytics.putEventParam("document_new", "result", "succeed");
            startDocumentActivityIntent(document, true, mode, null);

        } catch (PSException e) {
            PSGlobal.PSExceptionDialog(this, e);
            PSAnalytics.putEventParam("document_new", "result", "failed");
        }

        PSAnalytics.logEvent("document_new");
    }

    private void toggleLayout() {
        // Switches between grid and list. switchToLayout saves the choice, and the label logged
        // afterwards reflects the new layout.
        PSGlobal.PSLayoutType toSwitchLayoutType;
        if (PSSettings.sharedInstance().layoutType == PSGlobal.PSLayoutType.kGridView) {
            toSwitchLayoutType = PSGlobal.PSLayoutType.kListView;
        } else {
            toSwitchLayoutType = PSGlobal.PSLayoutType.kGridView;
        }
        switchToLayout(toSwitchLayoutType);

        PSAnalytics.logEventParam("document_list", "as", getLayoutFrom());
    }

    private void setLayoutSpanCountByLayoutType(PSGlobal.PSLayoutType toSwitchLayoutType) {
        // Grid uses 3 columns and list uses 1. The window background fades over 600 ms from the
        // other layout's color to the chosen one. getItemViewType reads this span count, so
        // changing it also changes which item layout is used.
        int from = ContextCompat.getColor(this, R.color.backgroundColorGrid);
        int to = ContextCompat.getColor(this, R.color.backgroundColorList);
        if (toSwitchLayoutType == PSGlobal.PSLayoutType.kGridView) {
            gridLayoutManager.setSpanCount(ItemAdapter.SPAN_COUNT_THREE);
            from = ContextCompat.getColor(this, R.color.backgroundColorList);
            to = ContextCompat.getColor(this, R.color.backgroundColorGrid);
        } else {
            gridLayoutManager.setSpanCount(ItemAdapter.SPAN_COUNT_ONE);
        }

        ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        anim.setDuration(600);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                getWindow().getDecorView().setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });

        anim.start();
    }

    private void switchToLayout(PSGlobal.PSLayoutType toSwitchLayoutType) {
        // Applies the span count, saves the layout type, then rebinds every row so each is
        // inflated again with the item layout of the new view type.
        setLayoutSpanCountByLayoutType(toSwitchLayoutType);

        PSSettings.sharedInstance().layoutType = toSwitchLayoutType;
        PSSettings.sharedInstance().save();
        this.mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount());
    }

    private void updateLayoutIcon(MenuItem item) {
        // Shows the icon and title of the layout the user would switch to: the list option while
        // in grid, and the grid option while in list.
        if (PSSettings.sharedInstance().layoutType == PSGlobal.PSLayoutType.kGridView) {
            item.setIcon(getResources().getDrawable(R.drawable.baseline_view_list_24));
            item.setTitle(R.string.view_list_mode);
        } else {
            item.setIcon(getResources().getDrawable(R.drawable.baseline_view_grid_24));
            item.setTitle(R.string.view_grid_mode);
        }
    }

    private void updateLayoutIcon(ImageView view) {
        // Picks the toggle image by the saved layout type; both branches apply the same gray tint.
        if (PSSettings.sharedInstance().layoutType == PSGlobal.PSLayoutType.kGridView) {
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_grid_list));
            imgFileMore.setColorFilter(ContextCompat.getColor(this, android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);
        } else {
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_4dot));
            imgFileMore.setColorFilter(ContextCompat.getColor(this, android.R.color.darker_gray), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Flattens a selection into plain documents, descending into folders through their
     * normal-status children. A folder holding doc1 and a subfolder with doc2 yields doc1 and
     * doc2, depth first in database order.
     */
    private void getDocument(PSDocument currentParent, List<PSDocument> documentListMember) {
        if (currentParent.isDirectory == false) {
            documentListMember.add(currentParent);
        } else {
            List<PSDocument> childList = PSStorage.defaultStorage().dbService().selectAllDocumentInDirectory(currentParent, PSGlobal.PSItemStatus.kStatusNormal);
            for (PSDocument child : childList) {
                getDocument(child, documentListMember);
            }
        }
    }

    /**
     * Expands every selected row, folders included, into the documents beneath them.
     */
    private List<PSDocument> filterDocumentInfoBeanList(List<PSDocumentInfoBean> selectedDocumentInfoBeanList) {
        List<PSDocument> documentList = new ArrayList<>();
        for (PSDocumentInfoBean infoBean : selectedDocumentInfoBeanList) {
            getDocument(infoBean.document, documentList);
        }
        return documentList;
    }

    @Override
    public PSShareObject createShareObject() {
        PSShareObject shareObject = new PSShareObject();
        List<PSDocument> documentList = filterDocumentInfoBeanList(this.selectedDocumentInfoBeanList);
        ArrayList<PSShareDocumentBean> shareDocumentBeanList = new ArrayList<>();
        for (PSDocument document : documentList) {
            PSShareDocumentBean shareDocumentBean = new PSShareDocumentBean();
            shareDocumentBean.document = document;
            shareDocumentBean.pageList = PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);

            if (shareDocumentBean.pageList.size() != 0) {
                shareDocumentBeanList.add(shareDocumentBean);
            }
        }
        shareObject.shareDocumentBeanList = shareDocumentBeanList;
        return shareObject;
    }

    /**
     * Action flags for a selection. itemsShare counts each document as 1 plus each folder's
     * folderElementCount. One document and a folder of 3 give 4: share is allowed, but print needs
     * exactly 1, rename needs a single item, and merge is blocked by the folder.
     */
    public class DocumentSelection {
        boolean canShare;
        boolean canDelete;
        boolean canMove;
        boolean canMerge;
        boolean canMore;
        boolean canRename;
        boolean canPdfSettings;
        boolean canPrint;
        boolean canSaveToGallery;
        boolean canSaveToStorage;
        boolean canSendEmail;

        public DocumentSelection(List<PSDocumentInfoBean> selectedDocumentInfoBeanList) {
            // Any folder in the selection turns this false, which blocks both merge and PDF
            // settings.
            boolean canMergeTemp = true;
            int itemsShare = 0;
            for (PSDocumentInfoBean infoBean : selectedDocumentInfoBeanList) {
                if (infoBean.document.isDirectory) {
                    itemsShare += infoBean.folderElementCount;
                    canMergeTemp = false;
                } else {
                    itemsShare += 1;
                }
            }

            canShare = itemsShare > 0;
            canDelete = selectedDocumentInfoBeanList.size() > 0;
            canMove = selectedDocumentInfoBeanList.size() > 0;
            // Merging needs at least two selected items and no folders.
            canMerge = selectedDocumentInfoBeanList.size() > 1 && canMergeTemp;
            canMore = selectedDocumentInfoBeanList.size() > 0;

            canRename = selectedDocumentInfoBeanList.size() == 1;
            // PDF settings apply to exactly one selected item that is not a folder.
            canPdfSettings = selectedDocumentInfoBeanList.size() == 1 && (canMergeTemp == true);
            // Printing requires exactly one shareable document, so a folder holding one document
            // also counts.
            canPrint = itemsShare == 1;
            canSaveToGallery = itemsShare > 0;
            canSaveToStorage = itemsShare > 0;
            canSendEmail = itemsShare > 0;
        }
    }

    private String getSearchString() {
        // The raw query text; an empty string means no search is active.
        return searchView.getQuery().toString();
    }

    private void reloadModel() {
        // Without storage permission this requests it and returns, leaving the lists as they were.
        // After a grant, afterStoragePermissionGranted calls refresh.
        if (!this.hasStoragePermission()) {
            requestStoragePermission();
            return;
        }
        PSGlobal.PSLog("reloadModel()");

        String searchString = getSearchString();
        boolean isSearchMode = !searchString.isEmpty();
        boolean canShowElementCount = !isSearchMode;
        boolean shouldShowPath = PSSettings.sharedInstance().showpath();

        // if the user searching, sort by name
        PSGlobal.PSDocumentSortBy sortBy = PSSettings.sharedInstance().documentSortBy;
        // While searching, results are always ordered by name ascending whatever sort is saved,
        // and folder element counts are not shown.
        if (isSearchMode) {
            sortBy = PSGlobal.PSDocumentSortBy.kPSDocumentSortByNameASC;
        }

        List<PSDocumentInfoBean> infoBeanList = PSStorage.defaultStorage().dbService().selectAllDocumentWithFirstPageOrderBy(PSGlobal.PSItemStatus.kStatusNormal, sortBy, searchString);

        // exclude documents with zero pages and trashed folders
        List<PSDocumentInfoBean> safeInfoBeanList = new ArrayList<>();
        for (PSDocumentInfoBean infoBean : infoBeanList) {
            // Leaves out documents with no pages and folders whose status is trash before the
            // folder bean is parsed.
            boolean isZeroPage = !infoBean.document.isDirectory && infoBean.pageCount == 0;
            boolean isTrashedFolder = infoBean.document.isDirectory && (infoBean.document.status == PSGlobal.PSItemStatus.kStatusTrash);
            if (!isZeroPage && !isTrashedFolder) {
                safeInfoBeanList.add(infoBean);
            }
        }

        // PSFolderInfoBean.parse receives the current folder, the filtered beans and the path and
        // count options. It supplies the rows, count, size and path used for the title and the
        // adapter.
        PSFolderInfoBean folderInfoBean = PSFolderInfoBean.parse(this.currentFolder, safeInfoBeanList,
                shouldShowPath,
                canShowElementCount,
                true);
        this.currentFolderElementCount = folderInfoBean.folderElementCount;
        this.currentFolderElementSize = folderInfoBean.folderElementSize;
        this.currentFolderPath = folderInfoBean.folderPath;
        // Both lists are refilled in place; the adapter keeps its reference to
        // documentInfoBeanList, and the folder subset is then rebuilt from it.
        this.documentInfoBeanList.clear();
        this.directotyInfoBeanList.clear();
        this.documentInfoBeanList.addAll(folderInfoBean.documentInfoBeanList);
        Log.e(TAG, "reloadModel: " + documentInfoBeanList.size());
        Log.e(TAG, "reloadModel: directory" + directotyInfoBeanList.size());
        for (int i = 0; i < documentInfoBeanList.size(); i++) {
            Log.e("DOCUMENTDETAIL", "reloadModel: " + documentInfoBeanList.get(i).document.isDirectory);
            Log.e("DOCUMENTDETAIL", "reloadModel: " + documentInfoBeanList.get(i).document.documentTitle);
            Log.e("DOCUMENTDETAIL", "reloadModel: " + documentInfoBeanList.get(i).document.searchKeyword);

            if (documentInfoBeanList.get(i).document.isDirectory) {
                directotyInfoBeanList.add(documentInfoBeanList.get(i));
            }
        }
        Log.e(TAG, "reloadModel: after" + documentInfoBeanList.size());
        Log.e(TAG, "reloadModel: directory after" + directotyInfoBeanList.size());
    }

    private void reloadRecyclerView() {
        PSGlobal.PSLog("reloadRecyclerView()");
        // Redraws all rows; the model must already be reloaded, which is why refresh runs
        // reloadModel first.
        this.mAdapter.notifyDataSetChanged();
    }


    /**
     * Adapter over the shared bean list. Every row takes its view type from the span count of the
     * activity's layout manager, so all rows use the list layout or all use the grid layout.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView imageViewDocument;
            public ImageView imageViewFolder;
            public ImageView iconWarning;
            public TextView title;
            public View viewDocDate;
            public TextView dateTime;
            public TextView textViewPageCount;
            public TextView textViewDocCount;
            public TextView size;
            public AppCompatCheckBox checkbox;
            public ImageButton btnMore;
            public View container;

            /**
             * Both item layouts must contain the IDs used without checks, such as container,
             * btn_more and checkbox.
             */
            public ViewHolder(View v, int layoutType) {
                super(v);
                this.container = v.findViewById(R.id.container);
                this.imageViewDocument = (SimpleDraweeView) v.findViewById(R.id.imageViewDocument);
                this.imageViewFolder = (ImageView) v.findViewById(R.id.imageViewFolder);
                this.iconWarning = (ImageView) v.findViewById(R.id.iconWarning);
                this.title = (TextView) v.findViewById(R.id.textViewTitle);
                this.viewDocDate = v.findViewById(R.id.viewDocDate);
                this.dateTime = (TextView) v.findViewById(R.id.textViewDateTime);
                this.textViewPageCount = (TextView) v.findViewById(R.id.textViewPageCount);
                this.textViewDocCount = (TextView) v.findViewById(R.id.textViewDocCount);
                this.size = (TextView) v.findViewById(R.id.textViewSize);
                this.checkbox = (AppCompatCheckBox) v.findViewById(R.id.checkbox);
                this.btnMore = (ImageButton) v.findViewById(R.id.btn_more);
            }
        }

        private static final int VIEW_TYPE_GRID = 1;
        private static final int VIEW_TYPE_LIST = 2;

        /**
         * Column counts for the grid and list layouts; getItemViewType compares the current span
         * count with SPAN_COUNT_ONE.
         */
        public static final int SPAN_COUNT_THREE = 3;
        public static final int SPAN_COUNT_ONE = 1;

        @Override
        public int getItemViewType(int position) {
            if (gridLayoutManager.getSpanCount() == SPAN_COUNT_ONE) {
                return VIEW_TYPE_LIST;
            } else {
                return VIEW_TYPE_GRID;
            }
        }


        private List<PSDocumentInfoBean> arrayList = new ArrayList<>();
        private List<PSDocumentInfoBean> documentInfoBeanList;

        /**
         * Keeps the caller's list instance, so changes made by reloadModel show after
         * notifyDataSetChanged.
         */
        public ItemAdapter(List<PSDocumentInfoBean> documentInfoBeanList) {
            this.documentInfoBeanList = documentInfoBeanList;
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v;
            if (viewType == ItemAdapter.VIEW_TYPE_LIST) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_list_item, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_grid_item, parent, false);
            }

            final ViewHolder viewHolder = new ViewHolder(v, viewType);
            // Each row's "more" button reads the adapter position at click time and ignores
            // NO_POSITION for a row being removed. It replaces the selection with that single row
            // so the shared onOptionsItemSelected handlers act on it; the popup shows only the
            // actions DocumentSelection allows for that row.
            viewHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v1) {
                    if (v1.getVisibility() == View.VISIBLE) {
                        int position = viewHolder.getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            PopupMenu popupMore = new PopupMenu(MainActivity.this, v1);
                            popupMore.inflate(R.menu.menu_main_popup_list);
                            selectedDocumentInfoBeanList.clear();
                            selectedDocumentInfoBeanList.add(documentInfoBeanList.get(position));
                            DocumentSelection selection = new DocumentSelection(selectedDocumentInfoBeanList);
                            popupMore.getMenu().findItem(R.id.nav_share).setVisible(selection.canShare);
                            popupMore.getMenu().findItem(R.id.nav_send_email).setVisible(selection.canSendEmail);
                            popupMore.getMenu().findItem(R.id.nav_save_to_storage).setVisible(selection.canSaveToStorage);
                            popupMore.getMenu().findItem(R.id.nav_rename).setVisible(selection.canRename);
                            popupMore.getMenu().findItem(R.id.nav_delete).setVisible(selection.canDelete);

                            popupMore.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    return onOptionsItemSelected(item);
                                }
                            });

                            MenuPopupHelper menuHelper = new MenuPopupHelper(MainActivity.this, (MenuBuilder) popupMore.getMenu(), viewHolder.btnMore);
                            menuHelper.setForceShowIcon(true);
                            menuHelper.show();
                        }
                    }
                }
            });
            return viewHolder;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            int viewType = this.getItemViewType(position);

            // Every bind may refresh the cached grid height, and only grid cells are forced to
            // that height.
            MainActivity.this.calculateGridHeight(holder.itemView);
            if (viewType == VIEW_TYPE_GRID) {
                MainActivity.this.setHeight(holder.itemView);
            }

            if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView) {
                // In View mode the "more" button's touch area is widened to the row's bottom-right
                // corner after layout, when sizes are known. For a 300x200 px row, a 40x40 px
                // button and 10 dp equal to 30 px, the area runs from (230,130) to (300,200). In
                // Edit mode the delegate is removed so taps reach the row.
                holder.container.post(new Runnable() {
                    @Override
                    public void run() {
                        Rect containerRect = new Rect();
                        Rect btnMoreRect = new Rect();

                        holder.container.getHitRect(containerRect);
                        holder.btnMore.getHitRect(btnMoreRect);
                        int spaceSize = (int) PSUnitUtil.convertDpToPixel(10, MainActivity.this);
                        btnMoreRect.left = containerRect.width() - btnMoreRect.width() - spaceSize;
                        btnMoreRect.top = containerRect.height() - btnMoreRect.height() - spaceSize;
                        btnMoreRect.right = containerRect.width();
                        btnMoreRect.bottom = containerRect.height();
                        holder.container.setTouchDelegate(new TouchDelegate(btnMoreRect, holder.btnMore));
                    }
                });
            } else {
                holder.container.setTouchDelegate(null);
            }

            PSDocumentInfoBean infoBean = this.documentInfoBeanList.get(position);

            boolean isDirectory = infoBean.document.isDirectory;
            // Rows that are not folders are documents; only they show a thumbnail, a date row and
            // a page count.
            boolean hasPage = !isDirectory;
            holder.imageViewFolder.setVisibility(isDirectory ? View.VISIBLE : View.GONE);
            holder.imageViewDocument.setVisibility(hasPage ? View.VISIBLE : View.GONE);
            holder.viewDocDate.setVisibility(hasPage ? View.VISIBLE : View.GONE);
            // The warning icon marks documents that have unfinished pages.
            holder.iconWarning.setVisibility(hasPage && (infoBean.unfinishedCount > 0) ? View.VISIBLE : View.GONE);


            if (hasPage) {
                if (infoBean.firstPage != null) {
                    // The thumbnail is loaded from a file URI built from the first page's
                    // thumbnail path; without a first page the image is hidden.
                    holder.imageViewDocument.setImageURI(Uri.parse("file://" + infoBean.firstPage.absoluteThumbnailImagePath().getAbsolutePath()));
                } else {
                    holder.imageViewDocument.setVisibility(View.GONE);
                }
            }

            holder.title.setText(infoBean.document.documentTitle);

            // In Edit mode the checkbox shows. The list layout keeps the "more" button's space
            // with INVISIBLE, while the grid removes it with GONE.
            if (editMode != PSMainViewControllerMode.PSMainViewControllerModeView) {
                if (viewType == VIEW_TYPE_LIST) {
                    holder.checkbox.setVisibility(View.VISIBLE);
                    holder.btnMore.setVisibility(View.INVISIBLE);
                } else {
                    holder.checkbox.setVisibility(View.VISIBLE);
                    holder.btnMore.setVisibility(View.GONE);
                }

                // The checkbox reflects whether this bean is in the selection list, found with
                // contains.
                boolean selected = selectedDocumentInfoBeanList.contains(infoBean);
                if (selected) {
                    holder.checkbox.setChecked(true);
                } else {
                    holder.checkbox.setChecked(false);
                }
            } else {
                if (viewType == VIEW_TYPE_LIST) {
                    holder.checkbox.setVisibility(View.INVISIBLE);
                    holder.btnMore.setVisibility(View.VISIBLE);
                } else {
                    holder.checkbox.setVisibility(View.GONE);
                    holder.btnMore.setVisibility(View.VISIBLE);
                }
            }

            PSSettings settings = PSSettings.sharedInstance();
            // sort by update date
            boolean containsUpdateString = settings.documentSortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateASC || settings.documentSortBy == PSGlobal.PSDocumentSortBy.kPSDocumentSortByDateUpdateDESC;
            if (containsUpdateString) {
                holder.dateTime.setText(FormatUtil.formatDateTime(infoBean.document.dateModify));
            } else {
                holder.dateTime.setText(FormatUtil.formatDateTime(infoBean.document.dateCreate));
            }
            holder.textViewPageCount.setVisibility(hasPage ? View.VISIBLE : View.GONE);
            holder.textViewDocCount.setVisibility(!hasPage ? View.VISIBLE : View.GONE);
            if (hasPage) {
                // During a search with hits the count reads "hits / total", for example "2 / 10";
                // otherwise only the total page count.
                if (infoBean.searchPageCount > 0) {
                    holder.textViewPageCount.setText(infoBean.searchPageCount + " / " + infoBean.pageCount);
                } else {
                    holder.textViewPageCount.setText("" + infoBean.pageCount);
                }

                holder.size.setText(FormatUtil.formatPageSize(infoBean.documentSize));
            } else {

                // In list rows the folder size ends with ", " so it reads together with the
                // document count beside it.
                if (viewType == VIEW_TYPE_LIST) {
                    holder.size.setText(FormatUtil.formatPageSize(infoBean.folderElementSize) + ", ");
                } else {
                    holder.size.setText(FormatUtil.formatPageSize(infoBean.folderElementSize));
                }
                // Counts of 0 or 1 use the singular label, for example "1 " with NAL_DOC; 2 or
                // more use NAL_DOCS.
                holder.textViewDocCount.setText("" + infoBean.folderElementCount + " " + PSGlobal.PSLocalizedString(infoBean.folderElementCount <= 1 ? R.string.NAL_DOC : R.string.NAL_DOCS));
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Returns 0 when no list was given.
            if (this.documentInfoBeanList == null) {
                return 0;
            }
            return this.documentInfoBeanList.size();
        }

        public PSDocumentInfoBean getItem(int position) {
            return this.documentInfoBeanList.get(position);
        }
    }

    private void setupDrawerContent(final NavigationView navigationView) {
        // Drawer items go to onOptionsItemSelected, so they share handling with the menus.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        return onOptionsItemSelected(menuItem);
                    }
                });
    }

    private void refresh() {
        // Order matters: the model is reloaded first, then the rows are drawn from it, then the
        // title and actions are updated from the new counts.
        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);
    }

    private void checkToUpdateStorageVersion() {
        // Starts the storage patch only when it is neither done nor already running. Both outcomes
        // reload the list and close the progress shown before go(); if a patch is already running,
        // no progress is shown here.
        PatchTask patchTask = PatchTask.sharedInstance();
        if (patchTask.allDone() == false && patchTask.isRunning() == false) {
            patchTask.setListener(new PatchTask.PatchTaskListener() {
                @Override
                public void onSucceed() {
                    refresh();
                    dismissProgress();
                }

                @Override
                public void onFailed(PSException error) {
                    refresh();
                    dismissProgress();
                    error.printStackTrace();
                }
            });
            showProgress("Please wait", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
            patchTask.go();
        }
    }

    private void formatActionBarTextViewForDisplayPath(Toolbar toolbar) {
        // A title is set first so the toolbar has created its title view. The private
        // mTitleTextView field is read by reflection and made to ellipsize at the start. If the
        // field cannot be found or read, the default ellipsizing stays.
        try {
            toolbar.setTitle("Title");
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView tv = (TextView) f.get(toolbar);
            tv.setEllipsize(TextUtils.TruncateAt.START);
        } catch (IllegalAccessException | NoSuchFieldException ignored) {
        }
    }

    public void calculateGridHeight(View view) {
        // A grid cell is two thirds of the list height minus 1: a 900 px list gives 600, then 599.
        // Before the list is measured the result is -1, which is below 100, so it is recomputed on
        // the next bind.
        if (gridHeight < 100) {
            Log.e(TAG, "calculateGridHeight: here");
            getResources().getDimension(R.dimen.document_grid_padding);
            getResources().getDimension(R.dimen.document_grid_padding);
            gridHeight = (float) (mRecyclerView.getMeasuredHeight() / 1.5);
            gridHeight = (gridHeight - 1);
        }
    }

    public void setHeight(View view) {
        // Sets the row's layout height from the cached grid height, truncated to an int.
        view.getLayoutParams().height = (int) gridHeight;
    }

}
