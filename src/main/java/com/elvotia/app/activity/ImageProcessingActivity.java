/*
 * Runs a two-step editor for scanned pages: a border crop step, then a filter step, returning the
 * result to the caller through setResult. onCreate reads a page list and a newCapture flag from
 * the "bundle" extra; more than one page turns on batch mode. In batch mode the user steps through
 * crop pages and the activity finishes with RESULT_OK and no page. With a single page a successful
 * crop opens FilterFragment, and its save returns the edited page. CropFragment and FilterFragment
 * report back through listener callbacks. Those callbacks drive updatePresentState,
 * user-interaction locking and the progress HUD, while pageList and pageIndex hold the shared
 * state.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.io.PSDeletePageTask;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSUnitUtil;
import com.elvotia.app.util.UIUtil;
import com.elvotia.app.util.VersionUtil;
import com.shashank.sony.fancytoastlib.FancyToast;

import java.util.ArrayList;

import me.drakeet.support.toast.ToastCompat;

public class ImageProcessingActivity extends BaseActivity implements View.OnClickListener, CropFragment.CropFragmentListener, FilterFragment.FilterFragmentListener {

    /**
     * The two screens the activity can show; updatePresentState picks toolbars, menu and bottom
     * bar from this value.
     */
    public enum PSImageProcessingState {
        PSImageProcessingStateCrop, PSImageProcessingStateFilter
    }

    /**
     * Direction of the fragment slide when a crop page is shown: FROM_RIGHT when moving forward,
     * FROM_LEFT when moving back, NONE for the first page or after a discard.
     */
    public enum CropAnimationMode {
        NONE, FROM_LEFT, FROM_RIGHT
    }

    private Toolbar cropToolbar;
    private Toolbar filterToolbar;

    private ImageView btnFilterOriginal;
    private ImageView btnFilterLighten;
    private ImageView btnFilterDocs;
    private ImageView btnFilterBoard;
    /**
     * A TextView rather than an ImageView, so the color/gray icon is set as a top compound
     * drawable in updatePresentState.
     */
    private TextView btnFilterColorMode;

    private Toolbar toolbarCropBottom;
    private View btnFullscreenExit;
    private View btnFullscreen;
    private View btnRotateLeft;
    private View btnRotateRight;
    private ImageView btnCropCheck;

    private Toolbar toolbarFilterBottom;
    private View btnFilterBackToCrop;
    private ImageView btnFilterRotateLeft;
    private ImageView btnFilterRotateRight;
    private ImageView btnFilterCheck;
    private ImageView imgBorderBack;
    private ImageView imgEditBack;

    /**
     * Set by onBorderDeteced and cleared by every showCropPage; onBackPressed in crop mode does
     * nothing until the current page has reported its border.
     */
    private boolean borderDeteced = false;
    /**
     * Fixed once in onCreate from the intent's list size and never recomputed, so discarding down
     * to one page keeps batch behaviour.
     */
    private boolean isInitWithBatchProcess = false;

    /**
     * Kept so the previous page-counter toast can be cancelled before a new one is shown, letting
     * fast paging show only the latest count.
     */
    private Toast toastPageIndex;

    // states
    private PSImageProcessingState imageProcessingState;
    private ArrayList<PSPage> pageList = null;
    private boolean newCapture;
    /**
     * Index into pageList of the page in the crop fragment; showCropPage is the only place that
     * sets it directly besides restore and repopulateAfterDiscard.
     */
    private int pageIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a white status bar for this screen.
        getWindow().setStatusBarColor(Color.parseColor("#ffffff"));

        Bundle bundle = getIntent().getBundleExtra("bundle");
        pageList = bundle.getParcelableArrayList("pageList");
        newCapture = bundle.getBoolean("newCapture", false);
        // Example: a list of three pages gives batch mode; one page gives the crop-then-filter
        // flow.
        isInitWithBatchProcess = pageList.size() > 1;

        setContentView(R.layout.activity_image_processing);
        cropToolbar = findViewById(R.id.cropToolbar);
        filterToolbar = findViewById(R.id.filterToolbar);

        btnFilterOriginal = findViewById(R.id.btn_filter_original);
        btnFilterLighten = findViewById(R.id.btn_filter_lighten);
        btnFilterDocs = findViewById(R.id.btn_filter_docs);
        btnFilterBoard = findViewById(R.id.btn_filter_board);
        btnFilterColorMode = findViewById(R.id.btn_filter_color_mode);

        btnFilterOriginal.setOnClickListener(this);
        btnFilterLighten.setOnClickListener(this);
        btnFilterDocs.setOnClickListener(this);
        btnFilterBoard.setOnClickListener(this);
        btnFilterColorMode.setOnClickListener(this);

        toolbarCropBottom = findViewById(R.id.toolbar_crop_bottom);
        btnFullscreenExit = findViewById(R.id.btn_fullscreen_exit);
        btnFullscreen = findViewById(R.id.btn_fullscreen);
        btnRotateLeft = findViewById(R.id.btn_rotate_left);
        btnRotateRight = findViewById(R.id.btn_rotate_right);
        btnCropCheck = findViewById(R.id.img_border_done);

        btnFullscreenExit.setOnClickListener(this);
        btnFullscreen.setOnClickListener(this);
        btnRotateLeft.setOnClickListener(this);
        btnRotateRight.setOnClickListener(this);
        btnCropCheck.setOnClickListener(this);

        toolbarFilterBottom = findViewById(R.id.toolbar_filter_bottom);
        btnFilterBackToCrop = findViewById(R.id.btn_filter_back_to_crop);
        btnFilterRotateLeft = findViewById(R.id.btn_filter_rotate_left);
        btnFilterRotateRight = findViewById(R.id.btn_filter_rotate_right);

        btnFilterCheck = findViewById(R.id.btn_filter_check);

        imgBorderBack = findViewById(R.id.img_border_back);
        imgEditBack = findViewById(R.id.img_edit_back);

        imgBorderBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without setting a result and without the discard handling that
                // onBackPressed applies.
                finish();
            }
        });
        imgEditBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routed through onBackPressed so that in filter mode this returns to cropping
                // instead of leaving.
                onBackPressed();
            }
        });

        toolbarFilterBottom.setOnClickListener(this);
        btnFilterBackToCrop.setOnClickListener(this);
        btnFilterRotateLeft.setOnClickListener(this);
        btnFilterRotateRight.setOnClickListener(this);
        btnFilterCheck.setOnClickListener(this);

        // On a fresh start the first crop page is created; after recreation the FragmentManager
        // re-adds the existing fragment, so only the state fields are restored here.
        if (savedInstanceState == null) {
            setToCropMode();
        } else {
            imageProcessingState = (PSImageProcessingState) savedInstanceState.get("imageProcessingState");
            // The saved list replaces the one read from the intent, keeping crop changes written
            // back by saveCurrentCrop.
            pageList = savedInstanceState.getParcelableArrayList("pageList");
            pageIndex = savedInstanceState.getInt("pageIndex");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("imageProcessingState", imageProcessingState);
        outState.putParcelableArrayList("pageList", pageList);
        outState.putInt("pageIndex", pageIndex);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The discard/process-all menu exists only while cropping in batch mode;
        // updatePresentState calls invalidateOptionsMenu so this is re-evaluated on every mode
        // change.
        if (isBatchProcess() && imageProcessingState == PSImageProcessingState.PSImageProcessingStateCrop) {
            getMenuInflater().inflate(R.menu.menu_crop, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.nav_discard:
                discardPage();
                return true;
            case R.id.nav_discard_all:
                discardAll();
                return true;
            case R.id.nav_process_all:
                // Finishes at once with RESULT_OK, without the last-page check that the crop check
                // button applies.
                startBatchProcess();
                PSAnalytics.logEvent("page_batch_process_all");
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In filter mode back means return to crop; in crop mode nothing happens until a border
        // was detected and the crop fragment's saveChange returns true.
        if (imageProcessingState == PSImageProcessingState.PSImageProcessingStateFilter) {
            setToCropMode();
        } else {
            if (borderDeteced) {
                CropFragment cropFragment = getCropFragment();
                if (null != cropFragment && cropFragment.saveChange()) {
                    if (!isBatchProcess()) {
                        if (pageList.size() != 0) {
                            PSPage page = pageList.get(0);
                            // An unfinished page from a new capture is deleted without asking; an
                            // unfinished existing page asks first, and a completed page just
                            // closes with RESULT_CANCELED and no page.
                            if (!page.isProcessCompleted) {
                                ArrayList<PSPage> arrayList = new ArrayList<PSPage>();
                                arrayList.add(page);
                                if (newCapture) {
                                    // A new one-element list, so doDiscard takes its removeAll
                                    // branch rather than the clear-all branch.
                                    doDiscard(arrayList);
                                } else {
                                    confirmDiscard(pageList);
                                }
                            } else {
                                Intent intent = new Intent();
                                this.putIntentExtra(intent, null, newCapture);
                                setResult(RESULT_CANCELED, intent);
                                this.finish();
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
                            }
                        }
                    } else {
                        // in batch process mode:
                        if (pageIndex == 0) {
                            // Going back from the first batch page offers to discard the whole
                            // batch; from any later page it saves and steps back one page.
                            confirmDiscard(pageList);
                        } else {
                            showPreviousCropPage();
                        }
                    }
                }
            }
        }
    }

    /**
     * Chooses singular or plural title, message and button text from the list size, and runs
     * doDiscard only on the positive button.
     */
    private void confirmDiscard(final ArrayList<PSPage> arrayList) {
        confirmDialog(android.R.drawable.ic_dialog_alert,
                arrayList.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.DISCARD),
                PSGlobal.PSLocalizedString(arrayList.size() > 1 ? R.string.CONFIRM_DISCARD_ALL : R.string.CONFIRM_DISCARD),
                arrayList.size() > 1 ? PSGlobal.PSLocalizedString(R.string.DISCARD_ALL) : PSGlobal.PSLocalizedString(R.string.DISCARD), android.R.string.cancel,
                new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        doDiscard(arrayList);
                    }

                    @Override
                    public void onNegative() {
                    }
                });
    }

    /**
     * Deletes the pages with PSDeletePageTask behind a progress HUD, then updates pageList on
     * success.
     */
    private void doDiscard(final ArrayList<PSPage> arrayList) {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        new PSDeletePageTask(arrayList, false, new PSDeletePageTask.PSDeletePageTaskListenner() {
            @Override
            public void onSucceed() {
                dismissProgress();

                // Reference comparison: discardAll passes pageList itself, so the whole list is
                // cleared; any other list is a subset and is removed element by element.
                if (pageList == arrayList) {
                    pageList.clear();
                    PSAnalytics.putEventParam("page_batch_discard", "action", "all");
                } else {
                    pageList.removeAll(arrayList);
                    PSAnalytics.putEventParam("page_batch_discard", "action", "some");
                }
                PSAnalytics.logEvent("page_batch_discard");
                // With no pages left the activity closes with RESULT_CANCELED; otherwise it
                // reshows a crop page at a valid index.
                if (pageList.size() == 0) {
                    Intent intent = new Intent();
                    putIntentExtra(intent,null, newCapture);
                    setResult(RESULT_CANCELED, intent);
                    ImageProcessingActivity.this.finish();
                    overridePendingTransition(android.R.anim.fade_in,  android.R.anim.slide_out_right);
                }
                else {
                    repopulateAfterDiscard();
                }
            }
            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                // On failure pageList is left unchanged and only the error dialog is shown.
                PSGlobal.PSExceptionDialog(ImageProcessingActivity.this, e);
            }
        }).go();
    }

    /**
     * Clamps pageIndex into 0..size-1 after a removal and reshows that page without animation.
     */
    private void repopulateAfterDiscard() {
        int newPageIndex = pageList.size();
        pageIndex = pageIndex < 0 ? 0 : pageIndex;
        // The pre-decrement makes newPageIndex the last valid index before the comparison.
        // Example: two pages left and pageIndex 2 gives 2 > 1, so index 1; pageIndex 0 with three
        // pages left gives 0 > 2 false, so index 0.
        newPageIndex = pageIndex > --newPageIndex ? newPageIndex : pageIndex;
        pageIndex = newPageIndex;
        showCropPage(pageIndex, CropAnimationMode.NONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        CropFragment cropFragment = getCropFragment();
        FilterFragment filterFragment = getFilterFragment();
        // Both fullscreen buttons call the same toggle and differ only in the analytics label;
        // updatePresentState enables just one of them, from the current select mode.
        if (v == btnFullscreenExit) {
            cropFragment.pageAdjustView.toggleSelectMode(true);
            PSAnalytics.logEventParam("border_adjustment", "action", "adjust");
        } else if (v == btnFullscreen) {
            cropFragment.pageAdjustView.toggleSelectMode(true);
            PSAnalytics.logEventParam("border_adjustment", "action", "full");

        } else if (v == btnRotateLeft) {
            cropFragment.pageAdjustView.rotateLeft(true);
            PSAnalytics.logEventParam("border_adjustment", "action", "rotate_left");

        } else if (v == btnRotateRight) {
            cropFragment.pageAdjustView.rotateRight(true);
            PSAnalytics.logEventParam("border_adjustment", "action", "rotate_right");

        } else if (v == btnCropCheck) {
            btnCropCheckClicked();
            PSAnalytics.logEventParam("border_adjustment_done", "border", cropFragment.pageAdjustView.selectMode().toString());

        } else if (v == btnFilterOriginal) {
            // Each filter button acts only when its enhance type differs from the current one, so
            // tapping the active filter neither re-runs it nor logs an event.
            if (filterFragment.get_enhanceType() != PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal) {
                filterFragment.originalImage(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "original");
            }
        } else if (v == btnFilterLighten) {
            if (filterFragment.get_enhanceType() != PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten) {
                filterFragment.lightenFilter(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "photo");
            }
        } else if (v == btnFilterDocs) {
            if (filterFragment.get_enhanceType() != PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1) {
                filterFragment.enhanceDocumentLevel1Filter(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "doc");

            }
        } else if (v == btnFilterBoard) {
            if (filterFragment.get_enhanceType() != PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
                filterFragment.enhanceDocumentLevel2Filter(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "clear");

            }
        } else if (v == btnFilterColorMode) {
            // Toggles between color and grayscale based on the fragment's current color type.
            if (filterFragment.get_colorType() == PSGlobal.PSColorType.kPSColorTypeColor) {
                filterFragment.grayScaleModeFilter(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "gray");

            } else {
                filterFragment.colorModeFilter(true);
                PSAnalytics.logEventParam("filter_adjustment", "action", "color");
            }
        } else if (v == btnFilterBackToCrop) {
            setToCropMode();
            PSAnalytics.logEventParam("filter_adjustment", "action", "back_to_border");
        } else if (v == btnFilterRotateLeft) {
            filterFragment.rotateLeft(true);
            PSAnalytics.logEventParam("filter_adjustment", "action", "rotate_left");
        } else if (v == btnFilterRotateRight) {
            filterFragment.rotateRight(true);
            PSAnalytics.logEventParam("filter_adjustment", "action", "rotate_right");
        } else if (v == btnFilterCheck) {
            if (filterFragment != null) {
                // Saving is asynchronous; the result comes back through onFilterFragmentEndSave,
                // which finishes the activity.
                filterFragment.save();
                PSAnalytics.putEventParam("filter_adjustment_done", "color", filterFragment.get_colorType().toString());
                PSAnalytics.logEventParam("filter_adjustment_done", "enhance", filterFragment.get_enhanceType().toString());
            }
        }
    }

    /**
     * The tags match those used in showCropPage and setToFilterMode; after a replace, at most one
     * of the two lookups finds a fragment.
     */
    private CropFragment getCropFragment() {
        return (CropFragment) getSupportFragmentManager().findFragmentByTag("cropFragment");
    }

    private FilterFragment getFilterFragment() {
        return (FilterFragment) getSupportFragmentManager().findFragmentByTag("filterFragment");
    }


    private boolean isBatchProcess() {
        return isInitWithBatchProcess;
    }

    private void updatePresentState() {

        // Rebuilds the options menu because its content depends on imageProcessingState.
        invalidateOptionsMenu();
        if (imageProcessingState != PSImageProcessingState.PSImageProcessingStateCrop) {
            filterToolbar.setVisibility(View.VISIBLE);
            cropToolbar.setVisibility(View.GONE);

            // Each mode owns its toolbar, so the visible one is made the action bar each time the
            // state changes.
            setSupportActionBar(filterToolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(false); // disable the button
            actionBar.setDisplayHomeAsUpEnabled(false); // remove the left caret
            actionBar.setTitle("");

        } else {
            filterToolbar.setVisibility(View.GONE);
            cropToolbar.setVisibility(View.VISIBLE);
            setSupportActionBar(cropToolbar);

            ActionBar actionBar = getSupportActionBar();

            actionBar.setHomeButtonEnabled(false); // disable the button
            actionBar.setDisplayHomeAsUpEnabled(false); // remove the left caret

            if (this.isBatchProcess()) {
                // Example: the first of three pages gives the localized title followed by "( 1 / 3
                // )".
                actionBar.setTitle(String.format("%s ( %d / %d )", PSGlobal.PSLocalizedString(R.string.BATCH_BORDER_ADJUSTMENT), pageIndex + 1, pageList.size()));
            } else {
                actionBar.setTitle(R.string.BATCH_BORDER_ADJUSTMENT);
            }

        }

        // for crop:
        toolbarCropBottom.setVisibility(imageProcessingState == PSImageProcessingState.PSImageProcessingStateCrop ? View.VISIBLE : View.GONE);
        CropFragment cropFragment = getCropFragment();
        FilterFragment filterFragment = getFilterFragment();

        if (imageProcessingState == PSImageProcessingState.PSImageProcessingStateCrop) {
            boolean isSupportNextPrev = isBatchProcess();
            // The crop view may not exist yet when this runs; onCropViewCreated calls this again
            // once it does.
            if (cropFragment == null || cropFragment.pageAdjustView == null) {
                // pass
            } else {
                // In fix-to-fit mode only the fullscreen-exit button is enabled; in any other mode
                // only the fullscreen button is.
                boolean isFixToFit = cropFragment.pageAdjustView.selectMode() == PSGlobal.PSPageAdjustViewSelectMode.PSPageAdjustViewSelectModeFixToFitImage;
                UIUtil.setEnabled(btnFullscreenExit, isFixToFit);
                UIUtil.setEnabled(btnFullscreen, !isFixToFit);
            }
        }


        // for filter:
        toolbarFilterBottom.setVisibility(imageProcessingState == PSImageProcessingState.PSImageProcessingStateFilter ? View.VISIBLE : View.GONE);
        if (filterFragment != null) {
            Drawable colorDrawable = ContextCompat.getDrawable(this, R.drawable.ic_colorr);
            Drawable bwDrawable = ContextCompat.getDrawable(this, R.drawable.ic_bw);

            // Shows the black-and-white icon for any color type other than color.
            btnFilterColorMode.setCompoundDrawablesWithIntrinsicBounds(null, (filterFragment.get_colorType() != PSGlobal.PSColorType.kPSColorTypeColor) ? bwDrawable : colorDrawable, null, null);
        }
    }

    /**
     * Returns to cropping; the filter fragment's changes are saved and written back into pageList,
     * matched by equals, before it is replaced.
     */
    private void setToCropMode() {
        this.imageProcessingState = PSImageProcessingState.PSImageProcessingStateCrop;

        FilterFragment filterFragment = getFilterFragment();
        if (filterFragment != null) {
            filterFragment.saveChange();
            PSPage page = filterFragment.page;
            int index = this.pageList.indexOf(page);
            if (index >= 0) {
                this.pageList.set(index, page);
            }
        }

        // Always reopens the page at index 0, resetting pageIndex.
        showCropPage(0, CropAnimationMode.NONE);
    }

    /**
     * Puts a new FilterFragment holding the cropped bitmap in place of the crop fragment; state is
     * set before the replace so callbacks from the new fragment see filter mode.
     */
    private void setToFilterMode(Bitmap bitmap, PSPage page) {
        this.imageProcessingState = PSImageProcessingState.PSImageProcessingStateFilter;

        FilterFragment filterFragment = new FilterFragment();
        filterFragment.setPage(page, bitmap);

        // commitAllowingStateLoss lets this run from a crop callback even after instance state was
        // saved, where commit would throw IllegalStateException.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, filterFragment, "filterFragment").commitAllowingStateLoss();
    }

    private void showCropPage(int pageIndex, CropAnimationMode mode) {
        this.borderDeteced = false;
        // Input stays disabled until the new crop fragment calls onBorderDeteced.
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);

        this.pageIndex = pageIndex;
        final CropFragment cropFragment = new CropFragment();
        cropFragment.setPage(this.pageList.get(this.pageIndex));

        // Zero means no custom animation, which is what NONE leaves in place.
        int animationIn = 0, animationOut = 0;
        if (mode == CropAnimationMode.FROM_LEFT) {
            animationIn = R.anim.f_enter_from_left;
            animationOut = R.anim.f_exit_to_right;
        } else if (mode == CropAnimationMode.FROM_RIGHT) {
            animationIn = R.anim.f_enter_from_right;
            animationOut = R.anim.f_exit_to_left;
        }

        getSupportFragmentManager().beginTransaction().setCustomAnimations(animationIn, animationOut)
                .replace(R.id.fragment_content, cropFragment, "cropFragment").commit();

        if (this.isBatchProcess()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows a one-based counter, e.g. "2 / 5" for pageIndex 1 of five pages.
                    String string = String.format("%d / %d", ImageProcessingActivity.this.pageIndex + 1, pageList.size());
                    // toast:
                    if (VersionUtil.isSupportToast()) {
                        if (toastPageIndex != null) {
                            // Cancels the earlier counter toast so quick paging does not queue
                            // several of them.
                            toastPageIndex.cancel();
                        }
                        toastPageIndex = FancyToast.makeText(ImageProcessingActivity.this, string, Toast.LENGTH_SHORT, FancyToast.DEFAULT, false);
                        // Placed at the bottom center, lifted 60dp converted to pixels for the
                        // current screen density.
                        toastPageIndex.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) PSUnitUtil.convertDpToPixel(60, ImageProcessingActivity.this));
                        toastPageIndex.show();
                    } else {
                        // Fallback used when VersionUtil.isSupportToast returns false; it keeps no
                        // reference, so these toasts are never cancelled early.
                        ToastCompat.makeText(ImageProcessingActivity.this, string, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Wraps the current page in a new list so confirmDiscard shows singular text and doDiscard
     * removes only that page.
     */
    private void discardPage() {
        ArrayList<PSPage> arrayList = new ArrayList<PSPage>();
        arrayList.add(this.pageList.get(this.pageIndex));
        confirmDiscard(arrayList);
    }

    private void discardAll() {
        confirmDiscard(this.pageList);
    }


    /**
     * Single mode saves the crop then starts the asynchronous crop that leads to filter mode;
     * batch mode advances to the next page, or on the last page saves and finishes.
     */
    private void btnCropCheckClicked() {
        if (!isBatchProcess()) {
            CropFragment cropFragment = getCropFragment();
            if (cropFragment != null && cropFragment.pageAdjustView != null) {
                if (this.saveCurrentCrop()) {
                    cropFragment.startCrop();
                }
            }

        } else {
            // Example: with three pages, pageIndex 2 is the last, so the batch ends; at 0 or 1 the
            // next page is shown.
            if (this.pageIndex >= this.pageList.size() - 1) {
                CropFragment cropFragment = getCropFragment();
                if (cropFragment != null && cropFragment.pageAdjustView != null) {
                    if (this.saveCurrentCrop()) {
                        startBatchProcess();
                    }
                }
            } else {
                showNextCropPage();
            }

        }
    }

    private void startBatchProcess() {
        Intent intent = new Intent();
        this.putIntentExtra(intent, null, this.newCapture);
        setResult(RESULT_OK, intent);
        this.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }

    private void showNextCropPage() {
        // The page changes only if the current crop was saved; otherwise pageIndex stays where it
        // is.
        if (this.saveCurrentCrop()) {
            showCropPage(this.pageIndex + 1, CropAnimationMode.FROM_RIGHT);
        }
    }

    private void showPreviousCropPage() {
        if (saveCurrentCrop()) {
            showCropPage(this.pageIndex - 1, CropAnimationMode.FROM_LEFT);
        }
    }

    /**
     * Returns true only when the crop view exists and its page is found in pageList by equals. A
     * failed writeDocumentProcessInfo is shown and counts as not saved.
     */
    private boolean saveCurrentCrop() {
        boolean saved = false;
        CropFragment cropFragment = getCropFragment();
        if (cropFragment != null) {
            if (cropFragment.pageAdjustView != null) {
                cropFragment.pageAdjustView.save();
                PSPage page = cropFragment.page;
                // Only batch mode writes the process info here; single-page mode goes on to
                // startCrop instead.
                if (this.isBatchProcess()) {
                    try {
                        page.writeDocumentProcessInfo();
                    } catch (PSException e) {
                        e.printStackTrace();
                        PSGlobal.PSExceptionDialog(this, e);
                        return false;
                    }
                }
                // The page is stored back into pageList so the list saved to state and any later
                // write-back hold the adjusted version.
                int index = this.pageList.indexOf(page);
                if (index >= 0) {
                    this.pageList.set(index, page);
                    saved = true;
                }
            }
        }
        return saved;
    }

    @Override
    public void onCropViewCreated() {
        // The crop view now exists, so the enabled states of the fullscreen buttons can be set.
        this.updatePresentState();
    }

    @Override
    public void onBorderDeteced() {
        this.borderDeteced = true;
        // Pairs with the disable in showCropPage; back handling also depends on the flag set just
        // above.
        PSGlobal.PS_ENABLE_USER_INTERACTION(this);
    }

    @Override
    public void onAdjustPageViewDidChangedSelectMode() {
        updatePresentState();
    }

    @Override
    public void onCropStart() {
        // Interaction stays locked and the HUD stays up until the crop fails or the filter step
        // finishes a pass.
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
    }

    @Override
    public void onCropSuccess(final Bitmap bitmap) {
        CropFragment cropFragment = getCropFragment();
        // Saves the crop fragment's changes before it is replaced by the filter fragment.
        cropFragment.saveChange();
        setToFilterMode(bitmap, cropFragment.page);
        updatePresentState();
    }

    @Override
    public void onCropFail(PSException psException) {
        dismissProgress();
        // Re-enables input so the user can adjust the border and retry.
        PSGlobal.PS_ENABLE_USER_INTERACTION(this);
        PSGlobal.PSExceptionDialog(this, psException);
    }

    @Override
    public void onFilterFragmentViewCreated() {
        // The filter fragment now exists, so the color-mode icon can reflect its color type.
        updatePresentState();
    }

    @Override
    public void onFilterFragmentStartFilter() {
        PSGlobal.PS_DISABLE_USER_INTERACTION(this);
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
    }

    @Override
    public void onFilterFragmentEndFilter(PSException psException) {
        // Refreshes the color icon, then dismisses the HUD and re-enables input shown since the
        // crop or filter started; errors are shown only after that.
        updatePresentState();
        dismissProgress();
        PSGlobal.PS_ENABLE_USER_INTERACTION(this);
        if (psException != null) {
            PSGlobal.PSExceptionDialog(this, psException);
        }
    }

    @Override
    public void onFilterFragmentEndSave(PSPage page, PSException psException) {
        // On success the edited page goes back to the caller with RESULT_OK; on failure the
        // activity stays in filter mode.
        if (psException == null) {
            Intent intent = new Intent();
            this.putIntentExtra(intent, page, this.newCapture);
            this.setResult(RESULT_OK, intent);
            this.finish();
            this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        } else {
            PSGlobal.PSExceptionDialog(this, psException);
        }
    }

    /**
     * Builds the same nested "bundle" extra format that onCreate reads; the "page" key is omitted
     * when page is null, as in cancel and batch results.
     */
    private void putIntentExtra(Intent intent, PSPage page, boolean newCapture) {
        Bundle bundle = new Bundle();
        if (page != null) bundle.putParcelable("page", page);
        bundle.putBoolean("newCapture", newCapture);
        intent.putExtra("bundle", bundle);
    }


    @Override
    public void onFilterFragmentStartEstimate() {

    }

    @Override
    public void onFilterFragmentEndEstimate(PSException psException) {

    }

    @Override
    public void onFilterFragmentStartSave() {

    }

}
