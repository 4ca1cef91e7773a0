/*
 * Shows the pages of one stored document in a swipeable pager, one fragment per page, and offers
 * per-page actions: note and OCR text in dialogs, rename, rotate, crop, delete, share, print and
 * saving. onCreate reads the document from the intent bundle, loads its normal-status pages from
 * the database into pageList, and after recreation restores the pager position and the
 * text-editing flags. Nearly every action uses pager.getCurrentItem() as an index into pageList,
 * so the list, the adapter count and the pager position must stay in step. Edited note or OCR text
 * passes through the shared editedText field, and doSaveText writes it to the current page
 * according to editTextMode. Background tasks report back through listeners, which dismiss the
 * progress indicator and refresh the pager on success.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.io.PSRotateResultImageTask;
import com.elvotia.app.task.io.PSTrashPagesTask;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSMimeType;
import com.elvotia.app.util.PSUnitUtil;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.UIUtil;
import com.elvotia.app.util.VersionUtil;
import com.shashank.sony.fancytoastlib.FancyToast;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

public class ViewPagerActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the crop screen started by doCrop; onActivityResult refreshes the pages
     * only when that screen returns RESULT_OK under this code.
     */
    public static final int REQUEST_IMAGE_PROCESSING = 1;

    private ImageView btnNote, btnOcr, btnShare;
    private TextView btnMore;
    private SlidingUpPanelLayout mLayout;
    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private Toolbar toolbar;
    private PopupMenu popupMore;
    private MenuPopupHelper menuHelper;
    /**
     * Pages shown by the pager, in the order the database query returns them. The adapter count
     * and every current-item lookup read this list, and doDelete removes entries from it, so it
     * must change only together with a notifyDataSetChanged call.
     */
    private ArrayList<PSPage> pageList;
    private PSDocument document;
    private Toast toastPageIndex;
    private TextView txtTitle, btnDone, btnCopyText, btnShareText, btnTitle;
    private EditText editText;
    /**
     * Chooses which page field doSaveText writes: the note, the OCR text, or nothing. It is saved
     * and restored by ordinal, so reordering the enum constants would change the meaning of a
     * restored state.
     */
    private EditTextMode editTextMode = EditTextMode.EditTextModeNone;
    /**
     * Panel state applied once in onCreate. It is saved and restored by ordinal, and the shown
     * code assigns it nowhere else, so it keeps its COLLAPSED default unless a saved bundle
     * restores a different value.
     */
    private SlidingUpPanelLayout.PanelState initSlideState = SlidingUpPanelLayout.PanelState.COLLAPSED;
    private TextView fixDimView;
    /**
     * Set by editTextDone when Done is pressed while the keyboard is up; the keyboard listener
     * then collapses the panel only after the keyboard has closed, and clears the flag.
     */
    private boolean isCollapesPending = false;
    /**
     * When true, collapsing the panel or pressing Done in a note or OCR dialog saves the text to
     * the page. It starts true, and openNote, openOCR and editTextDone set it true again; no shown
     * code sets it false.
     */
    private boolean isSaveTextPending = true;
    private ScrollView scrollView;
    private ImageView imgprint, imgsaveGallery, imgsaveStorage, imgCrop;
    private ImageView imgBack;
    /**
     * Latest text from the panel editor or from a note/OCR dialog. The dialogs copy their text in
     * only when one of their buttons is pressed, and getEditText returns it with null or empty
     * mapped to "".
     */
    private String editedText;

    /**
     * Selects the page field that edited text is saved into; None means doSaveText writes nothing.
     */
    public enum EditTextMode {
        EditTextModeNone,
        EditTextModeNote,
        EditTextModeOCR,
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.WHITE);
        setContentView(R.layout.activity_view_pager);

        // The launching intent must carry a "bundle" extra holding a parcelable "document"; if the
        // bundle is absent, getBundleExtra returns null and the next line throws, so the activity
        // cannot start.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        document = bundle.getParcelable("document");

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        txtTitle = findViewById(R.id.file_name);
        // The toolbar title is cleared below and the page title is shown in txtTitle instead,
        // which also takes clicks for renaming.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        toolbar.setClickable(true);
        toolbar.setOnClickListener(this);
        toolbar.setTitle("");
        btnNote = findViewById(R.id.btn_note);
        btnOcr = findViewById(R.id.btn_ocr);
        btnShare = findViewById(R.id.btn_share);
        btnMore = findViewById(R.id.btn_more);
        btnNote.setOnClickListener(this);
        btnOcr.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        btnMore.setOnClickListener(this);

        popupMore = new PopupMenu(this, btnMore);
        popupMore.inflate(R.menu.menu_viewpager_popup_more);

        // The helper wraps the same menu as popupMore so that item icons can be forced visible;
        // btnMore clicks call menuHelper.show(), while item clicks still reach the PopupMenu
        // listener below and are routed into onOptionsItemSelected, so popup items and toolbar
        // items share one switch.
        menuHelper = new MenuPopupHelper(this, (MenuBuilder) popupMore.getMenu(), btnMore);
        menuHelper.setForceShowIcon(true);

        //Association of the dropdown menu with the click event if it has to be executed while clicking any menu item.
        popupMore.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());

        // The intent's page index defaults to 0; a saved state replaces it a few lines below.
        int pageIndex = bundle.getInt("page_index", 0);
        // The list is reloaded from the database on every creation, so a restored index refers to
        // the current set of pages.
        pageList = (ArrayList<PSPage>) PSStorage.defaultStorage().dbService().selectAllPageInDocument(document.documentID, PSGlobal.PSItemStatus.kStatusNormal);
        // After recreation the saved values override the intent index and the field defaults; enum
        // fields are rebuilt from the ordinals written by onSaveInstanceState, so the keys and
        // order here must match that method.
        if (savedInstanceState != null) {
            PSGlobal.toastDebug(this, "Load from saveed state");
            pageIndex = savedInstanceState.getInt("page_index");
            editTextMode = EditTextMode.values()[savedInstanceState.getInt("editTextMode")];
            initSlideState = SlidingUpPanelLayout.PanelState.values()[savedInstanceState.getInt("initSlideState")];
            isCollapesPending = savedInstanceState.getBoolean("isCollapesPending");
            isSaveTextPending = savedInstanceState.getBoolean("isSaveTextPending");
        }

        // The adapter is set before setCurrentItem because ViewPager ignores a current-item
        // request while it has no adapter.
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(pageIndex);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            // Runs on each scroll state change (dragging, settling, idle), not only when a page is
            // selected, so during one swipe the index toast is replaced and the title refreshed
            // several times.
            @Override
            public void onPageScrollStateChanged(int state) {
                cancelToastPageIndex();
                showToastToastPageIndex();
                updatePresentState(true);
            }

        });

        btnCopyText = findViewById(R.id.btn_copy_text);
        btnShareText = findViewById(R.id.btn_share_text);
        btnTitle = findViewById(R.id.btn_title);
        btnDone = findViewById(R.id.btn_done);
        editText = findViewById(R.id.editText);

        imgprint = findViewById(R.id.nav_print);
        imgsaveGallery = findViewById(R.id.nav_save_gallery);
        imgsaveStorage = findViewById(R.id.nav_save_to_storage);
        imgCrop = findViewById(R.id.nav_crop);

        imgprint.setOnClickListener(this);
        imgsaveGallery.setOnClickListener(this);
        imgsaveStorage.setOnClickListener(this);
        imgCrop.setOnClickListener(this);

        // Allows the enclosing ScrollView to intercept touches again when the editor is touched;
        // returning false leaves the EditText's own touch handling in place.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scrollView.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Text typed in the panel is what getEditText hands to copy, share and save.
                editedText = s.toString();
                // Keeps the copy and share buttons enabled only while the text is non-blank.
                updateTextToolbarPresentState();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        btnCopyText.setOnClickListener(this);
        btnShareText.setOnClickListener(this);
        txtTitle.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        mLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        fixDimView = (TextView) findViewById(R.id.fixDimView);

        scrollView = (ScrollView) findViewById(R.id.sv);

        // Collapsing is where panel text is committed: the text is saved first, because doSaveText
        // reads editTextMode and would write nothing once the mode is reset to None a few lines
        // later.
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState currentState) {

                if (currentState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    if (isSaveTextPending) doSaveText();
                    if (KeyboardVisibilityEvent.isKeyboardVisible(ViewPagerActivity.this)) hideSoftKeyboard();
                    editTextMode = EditTextMode.EditTextModeNone;
                    editText.clearFocus();
                    updatePresentState(false);
                } else if (currentState == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    updatePresentState(false);
                }
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }
        });
        // A tap on the dimmed area collapses the panel, which runs the save path in the slide
        // listener above.
        mLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }
        });
        mLayout.setAnchorPoint(0.70f);
        // The anchor point must be set before the initial state is applied, so an ANCHORED state
        // would use the 0.70 anchor.
        mLayout.setPanelState(initSlideState);

        // Completes the deferred collapse from editTextDone; the flag is cleared before collapsing
        // so a later keyboard close does not collapse again.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean isOpen) {
                if (!isOpen && isCollapesPending) {
                    isCollapesPending = false;
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }
        });

        // Shows the starting position once without any swipe; for example, opening at index 2 of a
        // five-page document shows "3 / 5".
        cancelToastPageIndex();
        showToastToastPageIndex();

        updatePresentState(false);

        imgBack = findViewById(R.id.img_file_back);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Keys and encodings here must mirror the reads in onCreate: enum fields are stored as
        // ordinals and rebuilt with values()[ordinal].
        outState.putInt("page_index", pager.getCurrentItem());
        outState.putInt("editTextMode", editTextMode.ordinal());
        outState.putInt("initSlideState", initSlideState.ordinal());
        outState.putBoolean("isCollapesPending", isCollapesPending);
        outState.putBoolean("isSaveTextPending", isSaveTextPending);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // While the panel is expanded or anchored, Back finishes editing instead of leaving the
        // screen; the null check covers a Back press before onCreate has assigned mLayout.
        if (mLayout != null && (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            editTextDone();
        } else {
            super.onBackPressed();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view identity; crop, print and the save actions can also be reached from
        // the options menu, and both paths call the same handler.
        if (v == txtTitle) {
            PSAnalytics.putEventParam("page_rename", "from", "page_viewer_title");
            changePageTitleClickedInternal();
        } else if (v == btnNote) {
            this.noteClicked();
        } else if (v == btnOcr) {
            this.ocrClicked();
        } else if (v == btnShare) {
            shareClicked();
        } else if (v == btnMore) {
            menuHelper.show();
        } else if (v == btnCopyText) {
            this.editTextCopyText();
        } else if (v == btnShareText) {
            this.editTextShareText();
        } else if (v == btnDone) {
            this.editTextDone();
        } else if (v == imgprint) {
            printClicked();
        } else if (v == imgsaveGallery) {
            saveToGalleryClicked();
        } else if (v == imgsaveStorage) {
            saveToStorageClicked();
        } else if (v == imgCrop) {
            cropClicked();
        }
    }

    private void changePageTitleClickedInternal() {
        // While the rename dialog is open the window stops resizing for the keyboard; each of the
        // three outcomes below restores ADJUST_RESIZE, so any new outcome must do the same.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        changePageTitleClicked(new PSBaseListener() {
            // The analytics parameter put before this call is logged only on success and cleared
            // on cancel or error, so a later rename starts without stale parameters.
            @Override
            public void onSuccess(Object data) {
                updatePresentState(false);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                PSAnalytics.logEvent("page_rename");
            }

            @Override
            public void onCancel() {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                PSAnalytics.clearEvent("page_rename");
            }

            @Override
            public void onError(PSException exp) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                PSAnalytics.clearEvent("page_rename");
            }
        });
    }

    /**
     * Hides the keyboard through the focused view's window token; with no focused view it does
     * nothing.
     */
    private void hideSoftKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Three cases: if the original image exists, the crop screen opens at once; if it is missing
     * but the page is marked with "none.jpg", the result image is copied in as the original and
     * borders are detected first; any other missing original only shows an information dialog.
     */
    private void cropClicked() {
        PSPage page = pageList.get(pager.getCurrentItem());
        if (!page.isOriginalImageExist()) {
            if (page.originalFileName != null && page.originalFileName.equals("none.jpg")) {
                try {
                    // The copy happens before the progress indicator is shown, so if it throws,
                    // the catch block dismisses a progress indicator that was never shown by this
                    // method.
                    PSPersistenceService.sharedInstance().copyResultImageAsOriginalImage(page);
                    showProgress(null, PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
                    new PSDetectPageBorderTask(page, null, new PSDetectPageBorderTask.PSDetectPageBorderOperationListenner() {
                        @Override
                        public void onSucceed(@NonNull PSDocumentProcessInfo info) {
                            dismissProgress();
                            // Reads the process info from the page rather than from the callback
                            // argument, sets it to fit the whole image with the original
                            // enhancement, and opens the crop screen; when the page has no process
                            // info, only the progress indicator is dismissed.
                            PSDocumentProcessInfo processInfo = page.getDocumentProcessInfo();
                            if (processInfo != null) {
                                processInfo.fixToFitImage = true;
                                processInfo.enhanceType = PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal;
                                doCrop(page);
                            }
                        }

                        @Override
                        public void onFailed(@NonNull PSException exp) {
                            dismissProgress();
                            PSGlobal.PSExceptionDialog(ViewPagerActivity.this, exp);
                        }
                    }).go();
                } catch (PSException e) {
                    dismissProgress();
                    PSGlobal.PSExceptionDialog(ViewPagerActivity.this, e);
                }
            } else {
                messageDialog(android.R.drawable.ic_dialog_info, null, PSGlobal.PSLocalizedString(R.string.SOURCE_IMAGE_NOT_FOUND), android.R.string.ok, null);
            }
        } else {
            doCrop(page);
        }
    }

    /**
     * Sends a one-page list under "pageList" inside a "bundle" extra; the crop screen's OK result
     * is handled by onActivityResult, which refreshes the pager.
     */
    private void doCrop(PSPage page) {
        ArrayList<PSPage> list = new ArrayList<>();
        list.add(page);

        Intent intent = new Intent(ViewPagerActivity.this, ImageProcessingActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("pageList", list);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, REQUEST_IMAGE_PROCESSING);
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);
    }

    private void deleteClicked() {
        // Deletion happens only on the positive button; the negative callback is intentionally
        // empty.
        confirmDialog(
                android.R.drawable.ic_dialog_info, PSGlobal.PSLocalizedString(R.string.remove_collection),
                PSGlobal.PSLocalizedString(R.string.ask_confirmation_for_document_deletion),
                R.string.button_confirm_remove, android.R.string.cancel, new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        doDelete();
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    /**
     * Rotates the current page's result image in a background task; on success
     * notifyDataSetChanged recreates all page fragments (the adapter returns POSITION_NONE), so
     * the shown page reloads its image.
     */
    private void rotateClicked() {
        PSPage page = pageList.get(pager.getCurrentItem());
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        new PSRotateResultImageTask(page, new PSRotateResultImageTask.PSRotateImageResultTaskListenner() {
            @Override
            public void onSucceed() {
                dismissProgress();
                pagerAdapter.notifyDataSetChanged();
                PSAnalytics.logEvent("page_view_rotate_image");
            }

            @Override
            public void onFailed(@NonNull PSException exp) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(ViewPagerActivity.this, exp);
            }
        }).go();
    }

    private void doDelete() {
        ArrayList<PSPage> list = new ArrayList<>();
        // The page is captured before the task starts, so removal on success targets this object
        // even if the pager has moved meanwhile.
        final PSPage pageToRemove = pageList.get(pager.getCurrentItem());
        list.add(pageToRemove);
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        new PSTrashPagesTask(list, new PSTrashPagesTask.PSTrashPagesTaskListener() {
            @Override
            public void onSucceed() {
                dismissProgress();
                pageList.remove(pageToRemove);

                PSAnalytics.logEventParam("page_trash", "from", "page_viewer");
                // With no pages left, onBackPressed is used to leave; otherwise the position is
                // clamped to the new last index. Example: with three pages, deleting index 2
                // leaves size 2, 2 > 1, so position becomes 1; deleting index 0 keeps position 0,
                // which now shows the former second page.
                if (pageList.size() == 0) {
                    onBackPressed();
                } else {
                    int position = pager.getCurrentItem();
                    if (position > pageList.size() - 1) {
                        position--;
                    }
                    // The list is changed before this call so that getCount already reports the
                    // new size when the pager rebuilds its fragments.
                    pager.getAdapter().notifyDataSetChanged();
                    pager.setCurrentItem(position);
                    updatePresentState(false);
                }
            }

            @Override
            public void onFailed(@NonNull PSException exp) {
                dismissProgress();
                PSAnalytics.logEventParam("page_trash", "from", "page_viewer_failed");
                PSGlobal.PSExceptionDialog(ViewPagerActivity.this, exp);
            }
        }).go();
    }

    /**
     * The inner callback receives the new title as its data argument (cast to String), stores it
     * on the page and in the database, then reports success to the outer listener with null data.
     */
    private void changePageTitleClicked(PSBaseListener listener) {
        final PSPage page = pageList.get(pager.getCurrentItem());
        changePageTitle(page, new PSBaseListener() {
            @Override
            public void onSuccess(Object data) {
                String title = (String) data;
                page.title = title;
                PSStorage.defaultStorage().dbService().updatePSPage(page, true);
                if (listener != null) listener.onSuccess(null);
            }

            @Override
            public void onCancel() {
                if (listener != null) listener.onCancel();
            }

            @Override
            public void onError(PSException exp) {
                if (listener != null) listener.onError(exp);
            }
        });
    }

    private void noteClicked() {
        // Sets the panel header to the note label, then opens the note dialog with the current
        // page's note.
        btnTitle.setText(PSGlobal.PSLocalizedString(R.string.NOTE));
        Log.e("note", "noteClicked: Note ==> " + pageList.get(pager.getCurrentItem()).note);
        openNote(pageList.get(pager.getCurrentItem()).note);
        PSAnalytics.logEventParam("page_viewer", "action", "note_view");

    }

    /**
     * Builds a non-cancelable dialog from layout_note, so only Done closes it. Setting the mode to
     * Note here is what makes doSaveText write the page note; the local button names shadow the
     * activity fields of the same name.
     */
    private void openNote(String note) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.layout_note, null);
        alert.setView(view);
        final AlertDialog dialog = alert.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        ImageView btnDone, btnCopyText, btnShareText;
        EditText noteEditText;
        noteEditText = view.findViewById(R.id.editText);
        btnCopyText = view.findViewById(R.id.btn_copy_text);
        btnDone = view.findViewById(R.id.btn_done);
        btnShareText = view.findViewById(R.id.btn_share_text);
        editTextMode = EditTextMode.EditTextModeNote;
        isSaveTextPending = true;
        Log.e("str", "openNote: " + pageList.get(pager.getCurrentItem()).note);
        noteEditText.setText(note);
        btnCopyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's text is copied into the field editedText, because the copy, share and
                // save helpers read through getEditText rather than from this EditText.
                editedText = noteEditText.getText().toString();
                editTextCopyText();
            }
        });
        btnShareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editedText = noteEditText.getText().toString();
                editTextShareText();
            }
        });
        // The dialog text is copied into editedText first, because editTextDone and doSaveText
        // read only that field. editTextDone leaves isSaveTextPending true, so the following
        // doSaveText runs in both keyboard cases, and the mode is reset only after saving.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editedText = noteEditText.getText().toString();
                Log.e("note", "openNote: string-----> " + editedText);
                editTextDone();
                if (isSaveTextPending) doSaveText();
                if (KeyboardVisibilityEvent.isKeyboardVisible(ViewPagerActivity.this))
                    hideSoftKeyboard();
                editTextMode = EditTextMode.EditTextModeNone;
                noteEditText.clearFocus();
                updatePresentState(false);
                dialog.dismiss();
            }
        });
        // Acts on the activity's panel buttons (the fields), not on this dialog's buttons, and
        // uses editedText as it was before the dialog opened.
        updateTextToolbarPresentState();
        dialog.show();
    }

    /**
     * Three cases: OCR text already present is shown directly; with no OCR language set, the user
     * first picks one from the language titles; otherwise OCR runs at once.
     */
    private void ocrClicked() {
        final PSPage page = pageList.get(pager.getCurrentItem());
        final ArrayList<PSPage> list = new ArrayList<>();
        list.add(page);
        if (page.isOcrDone()) {
            openOCR(page.ocr);
            PSAnalytics.logEventParam("page_viewer", "action", "ocr_view_done");
        } else if (StringUtil.isEmpty(PSSettings.sharedInstance().ocrLanguage)) {
            choiceDialog(PSGlobal.PSLocalizedString(R.string.SETTINGS_OCR_LANGUAGE), getResources().getStringArray(R.array.latinlangtitle), 3, android.R.string.ok, new PSChoiceDialogListener() {
                @Override
                public void onPositive(int selectedIndex) {
                    // The chosen index maps into a second array of language codes, so the title
                    // and code arrays must keep the same length and order.
                    String[] codes = getResources().getStringArray(R.array.latinlangcode);
                    PSSettings.sharedInstance().ocrLanguage = codes[selectedIndex];
                    PSSettings.sharedInstance().save();
                    performOCR(list);
                    PSAnalytics.logEventParam("page_viewer", "action", "ocr_view_choice_lang");
                }

                @Override
                public void onNegative() {
                }
            });
        } else {
            performOCR(list);
            PSAnalytics.logEventParam("page_viewer", "action", "ocr_view_perform");
        }

    }

    /**
     * doOCR is called with the list only; on success the text is read from the same page object,
     * so the OCR result must have been stored on that object; errors show only a toast.
     */
    private void performOCR(final List<PSPage> list) {
        doOCR(list, new PSBaseListener() {
            @Override
            public void onSuccess(Object unused) {
                openOCR(list.get(0).ocr);
            }

            @Override
            public void onError(PSException exp) {
                PSGlobal.toastError(ViewPagerActivity.this, exp.getMessage());
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Same flow as openNote but sets OCR mode, so doSaveText writes page.ocr instead of the note,
     * and the dialog title is replaced with the OCR label.
     */
    private void openOCR(String text) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.layout_note, null);
        alert.setView(view);
        final AlertDialog dialog = alert.create();
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_bg);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        ImageView btnDone, btnCopyText, btnShareText;
        EditText noteEditText;
        TextView titleText;
        noteEditText = view.findViewById(R.id.editText);
        btnCopyText = view.findViewById(R.id.btn_copy_text);
        btnDone = view.findViewById(R.id.btn_done);
        btnShareText = view.findViewById(R.id.btn_share_text);
        titleText = view.findViewById(R.id.txtTitle);
        editTextMode = EditTextMode.EditTextModeOCR;
        isSaveTextPending = true;
        titleText.setText(getString(R.string.OCR));
        Log.e("str", "openNote: " + pageList.get(pager.getCurrentItem()).note);
        noteEditText.setText(text);
        btnCopyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editedText = noteEditText.getText().toString();
                editTextCopyText();
            }
        });
        btnShareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editedText = noteEditText.getText().toString();
                editTextShareText();
            }
        });
        // As in the note dialog: the text is copied into editedText, saved, and only then is the
        // mode reset to None.
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editedText = noteEditText.getText().toString();
                Log.e("note", "openNote: string-----> " + editedText);
                editTextDone();
                if (isSaveTextPending) doSaveText();
                if (KeyboardVisibilityEvent.isKeyboardVisible(ViewPagerActivity.this))
                    hideSoftKeyboard();
                editTextMode = EditTextMode.EditTextModeNone;
                noteEditText.clearFocus();
                updatePresentState(false);
                dialog.dismiss();
            }
        });
        updateTextToolbarPresentState();
        dialog.show();
    }

    /**
     * With the keyboard up, saving is deferred: the keyboard listener collapses the panel once the
     * keyboard closes, and the collapse handler saves. With the keyboard down the text is saved at
     * once and the panel is left in its current state.
     */
    private void editTextDone() {
        isSaveTextPending = true;
        if (KeyboardVisibilityEvent.isKeyboardVisible(this)) {
            isCollapesPending = true;
            hideSoftKeyboard();
        } else {
            Log.e("note", "editTextDone: ");
            doSaveText();
        }
    }

    private void editTextCopyText() {
        if (KeyboardVisibilityEvent.isKeyboardVisible(this)) hideSoftKeyboard();
        // The analytics label is "ocr" in OCR mode and "note" in every other mode, including None.
        PSAnalytics.logEventParam("page_viewer", "action", "copy_text_" + (editTextMode == EditTextMode.EditTextModeOCR ? "ocr" : "note"));
        final Intent intent = new Intent();
        intent.setType(PSMimeType.TEXT);
        intent.setAction(Intent.ACTION_SEND);
        // Lists the activities that accept a plain-text ACTION_SEND; the loop below keeps the last
        // one whose class name ends with one of two known send-to-clipboard activity names.
        List<ResolveInfo> googleDriveClipboardList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo app = null;
        if (googleDriveClipboardList != null) {
            // Prefer the Google Drive "copy to clipboard" activity when it is installed
            for (ResolveInfo a : googleDriveClipboardList) {
                if (a.activityInfo.name.endsWith("com.google.android.apps.docs.app.SendTextToClipboardActivity") || a.activityInfo.name.endsWith("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                    app = a;
                }
            }
        }
        final String text = getEditText();
        // If such an activity was found, the text is sent to it explicitly; otherwise the text
        // goes to the system clipboard with a success toast.
        if (app != null) {
            intent.setClassName(app.activityInfo.applicationInfo.packageName, app.activityInfo.name);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            this.startActivity(intent);
        } else {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", getEditText());
            clipboard.setPrimaryClip(clip);
            PSGlobal.toastSuccess(this, "Copied to clipboard.");
        }
    }

    /**
     * Hides the keyboard, then offers the text through a system chooser; empty text is sent as "".
     */
    private void editTextShareText() {
        if (KeyboardVisibilityEvent.isKeyboardVisible(this)) hideSoftKeyboard();
        PSAnalytics.logEventParam("share_text", "what", editTextMode == EditTextMode.EditTextModeOCR ? "ocr" : "note");
        final String text = getEditText();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(PSMimeType.TEXT);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        // onActivityResult reacts only to REQUEST_IMAGE_PROCESSING, so a result under
        // REQUEST_SHARE_TEXT leaves the screen unchanged.
        startActivityForResult(Intent.createChooser(sendIntent, getResources().getString(R.string.INVITE_FRIENDS_VIA)), REQUEST_SHARE_TEXT);
    }

    /**
     * Maps null or empty to "" so callers can call equals, trim and length without null checks.
     */
    private String getEditText() {
        Log.e("note", "getEditText: String =========> " + editedText);
        return (StringUtil.isEmpty(editedText) ? "" : editedText);
    }

    /**
     * Writes only when the text differs from the stored value, avoiding needless database updates;
     * in None mode nothing is written. Example: a note of null and text "" gives "".equals(null)
     * false, so the note becomes "" and is saved.
     */
    private void doSaveText() {
        Log.e("note", "doSaveText: ");
        PSPage page = pageList.get(pager.getCurrentItem());
        String text = getEditText();
        if (this.editTextMode == EditTextMode.EditTextModeNote) {
            Log.e("str", "doSaveText: ");
            if (!text.equals(page.note)) {
                page.note = text;
                PSStorage.defaultStorage().dbService().updatePSPage(page, true);
                Log.e("str", "doSaveText: ");
            }
        } else if (this.editTextMode == EditTextMode.EditTextModeOCR) {
            if (!text.equals(page.ocr)) {
                page.ocr = text;
                PSStorage.defaultStorage().dbService().updatePSPage(page, true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The overflow icon is replaced before the menu is inflated, so the toolbar never shows
        // the default icon.
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_3dot_);
        //replace the original image
        toolbar.setOverflowIcon(drawable);
        getMenuInflater().inflate(R.menu.menu_view_pager, menu);
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Forces icons to show next to the overflow menu items before the base class prepares the
        // menu.
        UIUtil.setMenuOptionalIconsVisible(menu, true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch, including the default, returns true, so unrecognized ids are consumed here
        // and never reach the base class handler.
        switch (item.getItemId()) {
            case R.id.nav_send_email:
                sendEmailClicked();
                break;
            case R.id.nav_rotate:
                rotateClicked();
                break;
            case R.id.nav_page_title:
                PSAnalytics.putEventParam("page_rename", "from", "page_viewer_menu");
                changePageTitleClickedInternal();

                break;

            case R.id.nav_delete:
                deleteClicked();
                break;
            case R.id.nav_crop:
                cropClicked();
                break;
            case R.id.nav_print:
                printClicked();
                break;
                case R.id.nav_save_gallery:
                saveToGalleryClicked();
                break;
                case R.id.nav_save_to_storage:
                saveToStorageClicked();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                return true;

        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful crop refreshes the pager; other request codes and cancelled results
        // leave the pages unchanged.
        if (requestCode == REQUEST_IMAGE_PROCESSING && resultCode == RESULT_OK) {
            pagerAdapter.notifyDataSetChanged();
        }
    }


    /**
     * A FragmentStatePagerAdapter over pageList that creates a new fragment for a page whenever
     * the pager asks for one, so fragments hold no state that outlives a refresh.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment receives the PSPage object from pageList at this position; position
            // must be within pageList's bounds, which getCount guarantees for the pager.
            ViewPagerFragment f = new ViewPagerFragment();
            f.setPage(pageList.get(position));
            return f;
        }

        @Override
        public int getCount() {
            return pageList.size();
        }

        // Forces all pages to be recreated whenever the data set changes
        @Override
        public int getItemPosition(@NonNull Object object) {
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * Refreshes the header from the current page: the action bar title is always cleared, and
     * txtTitle shows the page title or a localized "untitled" label when the title is empty. The
     * dim overlay is visible while any edit mode is active.
     */
    private void updatePresentState(boolean isInit) {
        ActionBar actionBar = getSupportActionBar();
        PSPage page = pageList.get(pager.getCurrentItem());
        Drawable drawable;
        if (StringUtil.isEmpty(page.title)) {
            actionBar.setTitle("");
            txtTitle.setText(PSGlobal.PSLocalizedString(android.R.string.untitled));
        } else {
            actionBar.setTitle("");
            txtTitle.setText(page.title);
        }

        if (page.isNoteDone()) {
            drawable = PSGlobal.DRAWABLE_NOTE_DONE;
        } else {
            drawable = PSGlobal.DRAWABLE_NOTE;
        }

        if (page.isOcrDone()) {
            drawable = PSGlobal.DRAWABLE_OCR_DONE;
        } else {
            drawable = PSGlobal.DRAWABLE_OCR;
        }

        boolean isExpanded = (editTextMode != EditTextMode.EditTextModeNone);
        fixDimView.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
    }

    private void updateTextToolbarPresentState() {

        // Whitespace-only text counts as empty, so "   " leaves both buttons disabled.
        boolean isTextNotEmpty = getEditText().trim().length() > 0;
        UIUtil.setEnabled(btnCopyText, isTextNotEmpty);
        UIUtil.setEnabled(btnShareText, isTextNotEmpty);

    }

    /**
     * Runs on the UI thread because it is also called from pager callbacks. Only toasts created by
     * the isSupportToast branch are tracked in toastPageIndex, so ToastCompat toasts are never
     * cancelled here.
     */
    private void cancelToastPageIndex() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (VersionUtil.isSupportToast()) {
                    if (toastPageIndex != null) toastPageIndex.cancel();
                }
            }
        });

    }


    private void showToastToastPageIndex() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pager position is 0-based and the label is 1-based: position 0 of 4 pages
                // reads "1 / 4".
                String text = String.format("%d / %d", pager.getCurrentItem() + 1, pagerAdapter.getCount());
                if (VersionUtil.isSupportToast()) {
                    toastPageIndex = FancyToast.makeText(ViewPagerActivity.this, text, Toast.LENGTH_SHORT, FancyToast.DEFAULT, false);
                    // Places the toast at the bottom centre, 60dp above the bottom edge, converted
                    // to pixels for the current screen density.
                    toastPageIndex.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) PSUnitUtil.convertDpToPixel(60.0f, ViewPagerActivity.this));
                    toastPageIndex.show();
                } else {
                    ToastCompat.makeText(ViewPagerActivity.this, text, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public void scanClicked(View v) {

    }

    /**
     * Packages only the page currently shown, together with its document. The field pageList is
     * read before the local list of the same name is declared, which shadows the field from then
     * on.
     */
    @Override
    public PSShareObject createShareObject() {
        PSShareObject object = new PSShareObject();
        ArrayList<PSShareDocumentBean> shareDocumentBeanList = new ArrayList<>();
        PSShareDocumentBean shareDocumentBean = new PSShareDocumentBean();
        shareDocumentBean.document = document;
        PSPage page = pageList.get(pager.getCurrentItem());
        ArrayList<PSPage> pageList = new ArrayList<>();
        pageList.add(page);
        shareDocumentBean.pageList = pageList;
        shareDocumentBeanList.add(shareDocumentBean);
        object.shareDocumentBeanList = shareDocumentBeanList;
        return object;
    }
}
