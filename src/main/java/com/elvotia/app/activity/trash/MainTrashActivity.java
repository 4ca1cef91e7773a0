/*
 * Lists the documents in the trash, loaded from the database, in a RecyclerView that shows either
 * one-column list rows or three-column grid cells, and lets the user delete or restore them. A
 * view mode and an edit mode decide what taps do, which checkboxes appear and which options menu
 * is inflated; long press or the select action enters edit mode, and taps there toggle items in a
 * shared selection list. Empty-trash, delete and restore each go through a confirmation dialog,
 * then flatten the chosen documents into their pages and hand them to a background task whose
 * callbacks reload the data and return to view mode. A swipe underlay button adds the swiped item
 * to the same selection list and reuses the delete confirmation. The adapter holds the activity's
 * trash list by reference, so that list is always refilled in place.
 */
package com.elvotia.app.activity.trash;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.material.snackbar.Snackbar;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.activity.BaseActivity;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.helper.RecycleClick;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSTrashDocumentInfoBean;
import com.elvotia.app.task.io.PSDeletePageTask;
import com.elvotia.app.task.io.PSUnTrashPagesTask;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UIUtil;

import java.util.ArrayList;
import java.util.List;

public class MainTrashActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "MainTrashActivity";

    /**
     * In View mode rows show no checkboxes and taps do nothing; in Edit mode checkboxes show and
     * taps toggle membership in selectedTrashBeanList.
     */
    public enum PSMainViewControllerMode {
        PSMainViewControllerModeView,
        PSMainViewControllerModeEdit
    }

    private Toolbar toolbar;
    private RecyclerView mRecyclerView;
    private ItemAdapter mAdapter;
    private GridLayoutManager gridLayoutManager;
    private ImageView imagBack;

    private ImageView infoText;
    private PSMainViewControllerMode editMode;
    /**
     * The same instance is handed to ItemAdapter in onCreate, so it is cleared and refilled in
     * place by reloadModel; assigning a new list here would leave the adapter showing the old one.
     */
    private List<PSTrashDocumentInfoBean> trashBeanList;
    /**
     * Holds references to beans from trashBeanList, and selection is tested with List.contains, so
     * the bean type's equals decides membership. It is cleared on every mode change and after each
     * finished restore or successful delete.
     */
    private List<PSTrashDocumentInfoBean> selectedTrashBeanList;

    // Height applied to grid items
    float gridHeight;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        setContentView(R.layout.activity_main_trash);
        // Start in view mode so the first menu build inflates the view-mode menu.
        editMode = PSMainViewControllerMode.PSMainViewControllerModeView;
        this.trashBeanList = new ArrayList<>();
        this.selectedTrashBeanList = new ArrayList<>();
        infoText = findViewById(R.id.guideTextView);
        toolbar = findViewById(R.id.trash_toolbar);
        setSupportActionBar(toolbar);
        mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // Start with one column; setLayoutSpanCountByLayoutType below switches to three for the
        // grid setting, and getItemViewType reads this span count to choose list rows or grid
        // cells.
        gridLayoutManager = new GridLayoutManager(this, ItemAdapter.SPAN_COUNT_ONE);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        // The click helper attached here is removed again in onDestroy.
        RecycleClick.addTo(mRecyclerView).setOnItemClickListener(new RecycleClick.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                recycleViewOnItemClick(v, position);
            }
        });
        // Long press enters edit mode and then toggles the pressed item, so that item starts out
        // selected because setToMode has just cleared the selection. When already in edit mode,
        // returning true consumes the press without toggling anything.
        RecycleClick.addTo(mRecyclerView).setOnItemLongClickListener(new RecycleClick.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
                    return true;
                }
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeEdit, true);
                recycleViewOnItemClick(v, position); // also select current item
                PSAnalytics.logEventParam("trash_select_mode", "from", "list");
                return true;
            }
        });
        mAdapter = new ItemAdapter(trashBeanList);
        mRecyclerView.setAdapter(mAdapter);
        // Applies the stored layout preference before the first data load, which also fades the
        // window background toward the matching colour.
        setLayoutSpanCountByLayoutType(PSSettings.sharedInstance().layoutType);
        // Data is loaded first because the adapter refresh and the empty-state text both read
        // trashBeanList.
        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);
        imagBack = findViewById(R.id.img_trash_back);
        imagBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        enableSwipeToDelete();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Detaches the click helper registered in onCreate.
        RecycleClick.removeFrom(mRecyclerView);
        super.onDestroy();
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // menu & toolbar
    /////////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch each time invalidateOptionsMenu is called, so which
        // items appear depends on editMode when the rebuild runs. AppCompat schedules that rebuild
        // rather than running it at once, which is why setToMode can invalidate before it changes
        // editMode and still get the new mode's menu.
        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_trash_main, menu);
            MenuItem emptyTrashItem = menu.findItem(R.id.action_empty_trash);
            MenuItem selectItem = menu.findItem(R.id.action_select);

            // Empty trash and select are greyed out while the trash holds nothing.
            if (trashBeanList != null && trashBeanList.size() > 0) {
                UIUtil.setMenuItemEnabled(emptyTrashItem, true);
                UIUtil.setMenuItemEnabled(selectItem, true);
            } else {
                UIUtil.setMenuItemEnabled(emptyTrashItem, false);
                UIUtil.setMenuItemEnabled(selectItem, false);
            }
        } else if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {

            // The edit-mode toolbar gets its own overflow icon before the edit menus are inflated.
            Drawable drawable = ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.ic_3dot_);
            toolbar.setOverflowIcon(drawable);

            // Three menu resources are merged into one menu: the edit actions, plus the separate
            // select-all and deselect-all items.
            getMenuInflater().inflate(R.menu.menu_trash_main_edit, menu);
            getMenuInflater().inflate(R.menu.menu_select_all, menu);
            getMenuInflater().inflate(R.menu.menu_deselect_all, menu);
            MenuItem deleteItem = menu.findItem(R.id.action_delete);
            MenuItem restoreItem = menu.findItem(R.id.action_restore);
            MenuItem selectAllItem = menu.findItem(R.id.action_select_all);
            MenuItem deselectAllItem = menu.findItem(R.id.action_deselect_all);

            // Delete and restore stay disabled until at least one item is selected.
            if (selectedTrashBeanList != null && selectedTrashBeanList.size() > 0) {
                UIUtil.setMenuItemEnabled(deleteItem, true);
                UIUtil.setMenuItemEnabled(restoreItem, true);
            } else {
                UIUtil.setMenuItemEnabled(deleteItem, false);
                UIUtil.setMenuItemEnabled(restoreItem, false);
            }
            // With 5 items and 2 selected, both select-all and deselect-all show. With 5 of 5
            // selected, only deselect-all shows. With none selected, only select-all shows. With
            // an empty trash, neither shows.
            selectAllItem.setVisible(shouldShowselectAll());
            deselectAllItem.setVisible(shouldShowDeselectAll());
        }
        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        UIUtil.setMenuOptionalIconsVisible(menu, true);
        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
        }

        return true;
    }


    /**
     * Compares counts only, not contents: select-all hides as soon as the selection size equals
     * the number of loaded items.
     */
    private boolean shouldShowselectAll() {
        if (trashBeanList != null && selectedTrashBeanList != null && selectedTrashBeanList.size() != trashBeanList.size()) {
            return true;
        }
        return false;
    }

    private boolean shouldShowDeselectAll() {
        if (trashBeanList != null && selectedTrashBeanList != null && selectedTrashBeanList.size() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow leaves edit mode first; only in view mode does it close the activity.
        if (id == android.R.id.home) {
            if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            } else {
                onBackPressed();
            }
            return true;
        }
        switch (id) {
            case R.id.action_empty_trash:
                // Opens the empty-trash confirmation; nothing is deleted until the user confirms.
                emptyTrashClicked(null);
                return true;
            case R.id.action_select:
                PSAnalytics.logEventParam("trash_select_mode", "from", "action_bar");
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeEdit, true);
                return true;
            // Each selection change needs three refreshes: rows redraw their checkboxes, the menu
            // recomputes which items are enabled and visible, and the empty-state text updates.
            case R.id.action_deselect_all:
                selectedTrashBeanList.clear();
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("trash_select_item", "action", "deselect_all");
                return true;
            case R.id.action_delete:
                deleteClicked(null);
                return true;
            case R.id.action_restore:
                restoreClicked(null);
                return true;
            case R.id.action_select_all:
                // Copies every loaded bean into the selection; clearing first keeps beans that
                // were already selected from appearing twice.
                selectedTrashBeanList.clear();
                selectedTrashBeanList.addAll(trashBeanList);
                reloadRecyclerView();
                invalidateOptionsMenu();
                updatePresentState(false);
                PSAnalytics.logEventParam("trash_select_item", "action", "select_all");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Back in edit mode only returns to view mode and drops the selection; a second back finishes
     * the activity.
     */
    @Override
    public void onBackPressed() {
        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeEdit) {
            setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Shows the guide text only when the trash has no items. With one or more items it is
     * INVISIBLE, so it is hidden but keeps its layout space.
     */
    private void updatePresentState(boolean animate) {
        PSGlobal.PSLog("updatePresentState()");
        infoText.setVisibility(trashBeanList.size() == 0 ? View.VISIBLE : View.INVISIBLE);
        getSupportActionBar();
        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView) {
        }
    }

    /**
     * In view mode a tap does nothing. In edit mode it toggles the tapped bean in the selection,
     * redraws only that row, then refreshes the menu so delete, restore, select-all and
     * deselect-all follow the new count.
     */
    public void recycleViewOnItemClick(View v, int position) {
        PSTrashDocumentInfoBean trashBean = mAdapter.getItem(position);
        if (editMode != PSMainViewControllerMode.PSMainViewControllerModeView) {
            if (selectedTrashBeanList.contains(trashBean)) {
                selectedTrashBeanList.remove(trashBean);
            } else {
                selectedTrashBeanList.add(trashBean);
            }
            mAdapter.notifyItemChanged(position);
            invalidateOptionsMenu();
            updatePresentState(true);
        }
    }


    /**
     * Every switch drops the current selection and rebinds all rows, because checkbox visibility
     * in onBindViewHolder depends on editMode. Calling it with the current mode only logs a
     * warning and still clears the selection.
     */
    private void setToMode(PSMainViewControllerMode mode, boolean animate) {
        if (editMode == mode) {
            PSGlobal.PSLog("warning same mode");
        }
        invalidateOptionsMenu();
        this.editMode = mode;
        selectedTrashBeanList.clear();
        reloadRecyclerView();
        updatePresentState(animate);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // click to methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    private void emptyTrashClicked(View sender) {
        // On confirm, the pages of every trashed document, not just the selected ones, are passed
        // to doDelete.
        confirmDialog(android.R.drawable.ic_dialog_alert
                , PSGlobal.PSLocalizedString(R.string.dialog_title_empty_trash)
                , PSGlobal.PSLocalizedString(R.string.dialog_message_empty_trash)
                , R.string.message_confirmation_yes
                , R.string.message_confirmation_no
                , new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        PSAnalytics.putEventParam("trash_delete", "action", "empty");
                        doDelete(getTrashPageList(trashBeanList));
                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    private void deleteClicked(View sender) {
        // Called both by the edit-mode delete action and by the swipe button, which adds the
        // swiped bean to the selection first; either way the pages of all selected beans are
        // passed to doDelete. The snackbar is shown as soon as the task starts, before its result
        // is known.
        confirmDialog(android.R.drawable.ic_dialog_alert
                , PSGlobal.PSLocalizedString(R.string.menu_remove_selection_permanently)
                , PSGlobal.PSLocalizedString(R.string.dialog_message_confirm_delete)
                , R.string.message_confirmation_yes
                , R.string.message_confirmation_no
                , new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        PSAnalytics.putEventParam("trash_delete", "action", "select");
                        Log.e("delete", "onPositive: Delete list size ===> " + selectedTrashBeanList.size());
                        doDelete(getTrashPageList(selectedTrashBeanList));
                        Snackbar.make(mRecyclerView, "Item was removed from the list.", Snackbar.LENGTH_LONG).show();

                    }

                    @Override
                    public void onNegative() {
                        // Outside edit mode only a swipe selects, so a cancelled swipe leaves no
                        // selection behind.
                        if (editMode == PSMainViewControllerMode.PSMainViewControllerModeView) {
                            selectedTrashBeanList.clear();
                        }
                    }
                });
    }

    private void restoreClicked(View sender) {
        // In this class it is called only from the action_restore menu item. The size check in
        // onPositive stops an empty selection from starting a task.
        confirmDialog(android.R.drawable.ic_dialog_info
                , null
                , PSGlobal.PSLocalizedString(R.string.menu_untrash_selection)
                , R.string.message_confirmation_yes
                , R.string.message_confirmation_no
                , new PSDialogListener() {
                    @Override
                    public void onPositive() {
                        if (selectedTrashBeanList.size() > 0) {
                            doRestore(getTrashPageList(selectedTrashBeanList));
                        } else {
                            Toast.makeText(MainTrashActivity.this, "Please select the document", Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onNegative() {

                    }
                });
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // do methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    private void doRestore(List<PSPage> pList) {
        // Progress is shown before the task starts and dismissed in both callbacks. Success and
        // failure end the same way: reload from the database, clear the selection and return to
        // view mode; only the logged result differs.
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        new PSUnTrashPagesTask(pList, new PSUnTrashPagesTask.PSUnTrashPagesTaskListener() {
            @Override
            public void onSucceed() {
                dismissProgress();
                // Reload before setToMode, because setToMode rebinds the adapter and updates the
                // empty-state text from trashBeanList.
                reloadModel();
                selectedTrashBeanList.clear();
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("trash_restore", "result", "succeed");
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSAnalytics.logEventParam("trash_restore", "result", "failed");
                reloadModel();
                selectedTrashBeanList.clear();
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
            }
        }).go();
    }

    /**
     * Unlike restore, a failed delete shows an error dialog and leaves the list, the selection and
     * the mode as they were.
     */
    private void doDelete(List<PSPage> pList) {
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_DELETE));
        new PSDeletePageTask(pList, true, new PSDeletePageTask.PSDeletePageTaskListenner() {
            @Override
            public void onSucceed() {
                dismissProgress();
                // Reload before setToMode so the rebind and the empty-state check see the rows
                // that remain after deletion.
                reloadModel();
                selectedTrashBeanList.clear();
                setToMode(PSMainViewControllerMode.PSMainViewControllerModeView, true);
                PSAnalytics.logEventParam("trash_delete", "result", "succeed");
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.PSExceptionDialog(MainTrashActivity.this, e);
                PSAnalytics.logEventParam("trash_delete", "result", "failed");
            }
        }).go();
    }


    /**
     * Flattens documents into pages, because both tasks take pages rather than documents: beans
     * with 3 and 2 pages give a list of 5. An empty collection gives an empty list.
     */
    private List<PSPage> getTrashPageList(List<PSTrashDocumentInfoBean> collection) {
        List<PSPage> pPageList = new ArrayList<>();
        for (PSTrashDocumentInfoBean trashBean : collection) {
            pPageList.addAll(trashBean.pageList);
        }
        return pPageList;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    // layout methods
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    private void setLayoutSpanCountByLayoutType(PSGlobal.PSLayoutType type) {
        // The defaults describe a fade from the grid colour to the list colour; the grid branch
        // swaps them so the background fades from the list colour to the grid colour instead.
        int from = ContextCompat.getColor(this, R.color.backgroundColorGrid);
        int to = ContextCompat.getColor(this, R.color.backgroundColorList);
        if (type == PSGlobal.PSLayoutType.kGridView) {
            gridLayoutManager.setSpanCount(ItemAdapter.SPAN_COUNT_THREE);
            from = ContextCompat.getColor(this, R.color.backgroundColorList);
            to = ContextCompat.getColor(this, R.color.backgroundColorGrid);
        } else {
            gridLayoutManager.setSpanCount(ItemAdapter.SPAN_COUNT_ONE);
        }
        // ArgbEvaluator interpolates each colour channel separately, so every frame is a valid
        // colour, and that colour is applied to the window's decor view for 600 ms.
        final ValueAnimator backgroundColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        backgroundColorAnimator.setDuration(600);
        backgroundColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                getWindow().getDecorView().setBackgroundColor((Integer) animator.getAnimatedValue());
            }

        });
        backgroundColorAnimator.start();
    }

    private void reloadModel() {
        // Rows come back sorted by deletion date, newest first. This does not notify the adapter,
        // so callers follow it with reloadRecyclerView or setToMode.
        List<PSTrashDocumentInfoBean> pMainInfoList = PSStorage.defaultStorage().dbService().selectAllTrashDocumentOrderBy(PSGlobal.PSTrashDocumentSortBy.kPSTrasdDocumentSortByDateDeleteDESC);
        this.trashBeanList.clear();
        trashBeanList.addAll(pMainInfoList);
    }

    private void reloadRecyclerView() {
        PSGlobal.PSLog("reloadRecyclerView()");
        // A full rebind is needed after mode or bulk selection changes, because every row's
        // checkbox visibility or checked state may change.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Full reload in the required order: data, then rows, then the empty-state text.
     */
    private void refresh() {
        reloadModel();
        reloadRecyclerView();
        updatePresentState(false);
    }

    /**
     * An inner class, so binding can read the activity's editMode, selectedTrashBeanList and
     * layout manager directly.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
        public static final int SPAN_COUNT_ONE = 1;
        public static final int SPAN_COUNT_THREE = 3;
        private static final int VIEW_TYPE_GRID = 1;
        private static final int VIEW_TYPE_LIST = 2;

        private List<PSTrashDocumentInfoBean> trashBeanList;

        public ItemAdapter(List<PSTrashDocumentInfoBean> trashBeanList) {
            this.trashBeanList = trashBeanList;
        }

        @Override
        public int getItemViewType(int position) {

            // The view type follows the current span count rather than the item: one column gives
            // list rows, and any other count gives grid cells.
            if (MainTrashActivity.this.gridLayoutManager.getSpanCount() == SPAN_COUNT_ONE) {
                return VIEW_TYPE_LIST;
            } else {
                return VIEW_TYPE_GRID;
            }
        }

        @Override
        public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            if (viewType == VIEW_TYPE_LIST) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_list_item, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_grid_item, parent, false);
            }
            // The viewType is passed through, but the holder looks up the same view ids for both
            // layouts.
            ViewHolder vh = new ViewHolder(v, viewType);
            vh.btnMore.setVisibility(View.GONE);
            return vh;
        }

        /**
         * Removes the entry from the shared list, so the activity's trashBeanList loses it too;
         * notifyItemRemoved lets the row animate out without a full rebind.
         */
        public void removeItem(int position) {
            trashBeanList.remove(position);
            notifyItemRemoved(position);
        }

        public List<PSTrashDocumentInfoBean> getData(){
            return trashBeanList;
        }

        @Override
        public void onBindViewHolder(ItemAdapter.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // The grid height is worked out during binding because it depends on the
            // RecyclerView's measured height, which is only known after layout.
            calculateGridHeight(holder.itemView);
            if (viewType == VIEW_TYPE_GRID) {
                setHeight(holder.itemView);

            }


            PSTrashDocumentInfoBean trashBean = trashBeanList.get(position);
            if (trashBean.getFirstPage() != null) {
                // Shows the first page's thumbnail through a file URI. A document with no first
                // page hides the image but keeps its space.
                holder.imageViewDocument.setImageURI(Uri.parse("file://" + trashBean.getFirstPage().absoluteThumbnailImagePath().getAbsolutePath()));
                holder.imageViewDocument.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewDocument.setVisibility(View.INVISIBLE);
            }
            holder.title.setText(trashBean.document.documentTitle);


            // In edit mode the checkbox shows in both layouts, and its checked state is set both
            // ways on every bind, because a recycled holder keeps the state of its previous item.
            // In view mode list rows keep the checkbox's space (INVISIBLE), while grid cells drop
            // it (GONE).
            if (editMode != PSMainViewControllerMode.PSMainViewControllerModeView) {
                if (viewType == VIEW_TYPE_LIST) {
                    holder.checkbox.setVisibility(View.VISIBLE);
                } else {
                    holder.checkbox.setVisibility(View.VISIBLE);
                }

                if (selectedTrashBeanList.contains(trashBean))
                    holder.checkbox.setChecked(true);
                else
                    holder.checkbox.setChecked(false);
            } else {
                if (viewType == VIEW_TYPE_LIST) {
                    holder.checkbox.setVisibility(View.INVISIBLE);
                } else {
                    holder.checkbox.setVisibility(View.GONE);
                }
            }
            // A missing trash date shows as empty text rather than a formatted date.
            holder.dateTime.setText(trashBean.getDateTrash() == null ? "" : FormatUtil.formatDateTime(trashBean.getDateTrash()));
            // The page count comes from the bean's page list, prefixed with an empty string to
            // make it text.
            holder.textViewPageCount.setText("" + trashBean.pageList.size());
            holder.size.setText(FormatUtil.formatPageSize(trashBean.getDocumentSize()));
        }

        @Override
        public int getItemCount() {
            // Guards against a null list so the RecyclerView sees zero items.
            if (trashBeanList == null) return 0;
            return trashBeanList.size();
        }

        public PSTrashDocumentInfoBean getItem(int position) {
            return trashBeanList.get(position);
        }

        /**
         * One holder class serves both the list and grid layouts. Both layouts therefore need
         * every id that this constructor or onBindViewHolder dereferences, or a
         * NullPointerException follows. The folder, warning, more and document-count views are
         * hidden in both layouts.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public View container;
            public SimpleDraweeView imageViewDocument;
            public ImageView imageViewFolder;
            public ImageView iconWarning;
            public TextView title;
            public View viewDocDate;
            public TextView dateTime;
            public TextView textViewPageCount;
            public TextView textViewDocCount;
            public AppCompatCheckBox checkbox;
            public ImageButton btnMore;
            public TextView size;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                container = itemView.findViewById(R.id.container);
                imageViewDocument = itemView.findViewById(R.id.imageViewDocument);
                imageViewFolder = itemView.findViewById(R.id.imageViewFolder);
                iconWarning = itemView.findViewById(R.id.iconWarning);
                title = itemView.findViewById(R.id.textViewTitle);
                viewDocDate = itemView.findViewById(R.id.viewDocDate);
                dateTime = itemView.findViewById(R.id.textViewDateTime);
                textViewPageCount = itemView.findViewById(R.id.textViewPageCount);
                textViewDocCount = itemView.findViewById(R.id.textViewDocCount);
                size = itemView.findViewById(R.id.textViewSize);
                checkbox = itemView.findViewById(R.id.checkbox);
                btnMore = itemView.findViewById(R.id.btn_more);

                imageViewFolder.setVisibility(View.GONE);
                iconWarning.setVisibility(View.GONE);
                btnMore.setVisibility(View.GONE);
                textViewDocCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the cell height once and then keeps it: while gridHeight is below 100, it becomes a
     * third of the RecyclerView's measured height (integer division) minus one. For example, 1200
     * px gives 400 - 1 = 399. Before measurement the height is 0, giving -1, so the value is
     * computed again on the next bind. Heights of 300 px or less give values under 100 and are
     * recomputed on every bind.
     */
    public void calculateGridHeight(View view) {
        if (gridHeight < 100) {
            int spacing = (int) (getResources().getDimension(R.dimen.document_grid_padding));
            int padding = (int) (getResources().getDimension(R.dimen.document_grid_padding));

            gridHeight = mRecyclerView.getMeasuredHeight() / ItemAdapter.SPAN_COUNT_THREE;
            gridHeight = gridHeight - 1;
        }
    }

    /**
     * Each swiped row reveals one Delete underlay button. Tapping it adds that row's bean to the
     * selection, at most once, and opens the same confirmation as the menu delete. If the dialog
     * is cancelled in view mode, that selection is cleared again.
     */
    private void enableSwipeToDelete() {

        Log.e("swipeDelete", "enableSwipeToDelete: SWipe Delete ===> "+ trashBeanList.size());

        SwipeToDeleteCallback swipeToDeleteCallback = new SwipeToDeleteCallback(this) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                underlayButtons.add(new SwipeToDeleteCallback.UnderlayButton(
                        "Delete",
                        R.color.colorPrimary,
                        new UnderlayButtonClickListener() {
                            @Override
                            public void onClick(int pos) {
                                // The button reports the swiped adapter position, which is used to
                                // look the bean up in the shared list.
                                PSTrashDocumentInfoBean trashBean = mAdapter.getItem(pos);
                                if (!selectedTrashBeanList.contains(trashBean)) {
                                    selectedTrashBeanList.add(trashBean);
                                }
                                Log.e("delete", "onClick: selected trash bean Size ==> "+ selectedTrashBeanList.size() );

                                for (int i=0;i<selectedTrashBeanList.size();i++){
                                    Log.e("delete", "onClick: selected trash bean data ==> "+ selectedTrashBeanList.get(i) );
                                }

                                deleteClicked(null);
                            }
                        }
                ));
            }
        };

        swipeToDeleteCallback.attachToRecyclerView(mRecyclerView);


    }

    /**
     * Writes gridHeight, truncated to an int, into the item's existing layout params. Those params
     * exist because onCreateViewHolder inflates with the parent supplied.
     */
    public void setHeight(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = (int) gridHeight;


    }






}
