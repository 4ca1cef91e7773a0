/*
 * Writes every page that is due for backup to a file the user picks, and restores a backup by
 * extracting it into a cache folder and then merging it into the default storage. The work runs on
 * three shared singleton tasks (create, extract, merge) that keep running when the activity is
 * recreated. This activity registers itself as their listener and mirrors their progress in
 * dialogs. On recreation, onCreate reattaches to any task that is still running and not cancelled.
 * A restore runs in two stages: extraction fills the dialog from 0 to 50, and its success starts
 * the merge, which fills 50 to 100.
 */
package com.elvotia.app.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.task.io.PSBackupCreateTask;
import com.elvotia.app.task.io.PSBackupExtractTask;
import com.elvotia.app.task.io.PSBackupMergeTask;
import com.elvotia.app.task.io.PSDeleteFileTask;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.VersionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveException;

/**
 * Implements the listener interfaces of all three backup tasks, so each task calls back here for
 * progress, success or cancel, and failure.
 */
public class MyBackupActivity extends BaseActivity implements PSBackupCreateTask.PSBackupCreateTaskListenner, PSBackupExtractTask.PSBackupExtractTaskListener, PSBackupMergeTask.PSBackupMergeTaskListener {
    /**
     * Request codes sent to the system pickers and matched in onActivityResult: 1 is a backup
     * target chosen with ACTION_CREATE_DOCUMENT, and 2 and 3 are a restore source chosen with
     * ACTION_OPEN_DOCUMENT or ACTION_GET_CONTENT.
     */
    private static final int REQUEST_CODE_BACKUP_CREATE_DOCUMENT = 1;
    private static final int REQUEST_CODE_RESTORE_OPEN_DOCUMENT = 2;
    private static final int REQUEST_CODE_RESTORE_GET_CONTENT = 3;
    private RelativeLayout backupButton;
    private RelativeLayout restoreButton;
    /**
     * Set from the data of every activity result before the result code is checked. The create
     * listeners use it to delete the partly written document when a backup is cancelled or fails.
     */
    private Uri backupUri;
    /**
     * Set only on the path without ACTION_CREATE_DOCUMENT support, where the backup goes straight
     * to external storage. It is deleted on cancel or failure.
     */
    private File backupFile;
    /**
     * Temporary extraction target, in the app's private storage so no other app reads or changes
     * the backup's documents and database. It is deleted after every extract or merge outcome.
     */
    private File tempExtractBackupFolder = new File(PSApplication.getAppContext().getCacheDir(), "ClearScannerTemp");
    /**
     * One dialog per flow. The restore dialog is shared by the extract and merge stages, and its
     * listeners expect it to exist once a restore has started.
     */
    private MaterialDialog backupProgressDialog;
    private MaterialDialog restoreProgressDialog;
    private WebView webView;
    private PopupWindow mPopupWindow;
    private ImageView imgBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        this.getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_backup);
        setSupportActionBar(findViewById(R.id.backup_toolbar));

        backupButton = findViewById(R.id.buttonBackup);
        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backupClicked();
            }
        });
        restoreButton = findViewById(R.id.buttonRestore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreClicked();
            }
        });

        // Restores the target path and URI saved in onSaveInstanceState. A backup that finishes
        // after recreation still needs them to delete its partial output.
        if (savedInstanceState != null) {
            String backupFile = savedInstanceState.getString("backupFile");
            if (backupFile != null) {
                this.backupFile = new File(backupFile);
            }
            String backupUri = savedInstanceState.getString("backupUri");
            if (backupUri != null) {
                this.backupUri = Uri.parse(backupUri);
            }
        }

        PSBackupCreateTask backupCreateTask = PSBackupCreateTask.sharedInstance();
        PSBackupExtractTask backupExtractTask = PSBackupExtractTask.sharedInstance();
        PSBackupMergeTask backupMergeTask = PSBackupMergeTask.sharedInstance();

        // A task counts as running only if it is in progress and not cancelled. A cancelled task
        // that is still winding down gets no dialog and no new listener here.
        boolean backupCreateProgress = backupCreateTask.isInprogress() && (!backupCreateTask.isCancel());
        boolean backupExtractProgress = backupExtractTask.isInprogress() && (!backupExtractTask.isCancel());
        boolean backupMergeProgress = backupMergeTask.isInprogress() && (!backupMergeTask.isCancel());

        // Backup creation is checked first. Extract and merge share the restore dialog, and a
        // running merge also switches the dialog text and removes its Cancel button, just as
        // mergeBackup does.
        if (backupCreateProgress) {
            showBackupProgressDialog(backupCreateTask.getBackupCreateProgress());
            backupCreateTask.setListener(this);
        } else if (backupExtractProgress || backupMergeProgress) {
            showBackupRestoreDialog();
            if (backupExtractProgress) {
                backupExtractTask.setListener(this);
            }
            if (backupMergeProgress) {
                backupMergeTask.setListener(this);
                updateBackupRestoreDialogForBackupMerge();
            }
        }


        imgBack = findViewById(R.id.img_backup_back);
        imgBack.setOnClickListener(view -> finish());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored as strings under the keys that onCreate reads back, and only when they are set.
        if (backupFile != null) {
            outState.putString("backupFile", backupFile.getAbsolutePath());
        }
        if (backupUri != null) {
            outState.putString("backupUri", backupUri.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // the task will run in background, the activity will be recreated. in order to prevent leaked (activity) dialog window
        dismissBackupProgressDialog();
        // Both dialogs belong to this activity instance. Each dialog is dismissed only if it
        // exists and is showing. The tasks keep running and are picked up again by the next
        // onCreate.
        dismissRestoreProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the help popup, if it is open, and leaves the activity only when no
        // popup is showing.
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_backup, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.nav_backup_info) {
            onBackupInfoClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a new full-screen popup each time and replaces mPopupWindow. Its WebView loads an
     * HTML page from the app assets, and the page name comes from a string resource, so each
     * locale can name its own help file.
     */
    private void onBackupInfoClicked() {
        PSAnalytics.logEvent("backup_restore_info");
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.content_backup_tutorial, null);
        mPopupWindow = new PopupWindow(
                popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        // setElevation exists only from API level 21, so older devices show the popup without a
        // shadow.
        if (Build.VERSION.SDK_INT >= 21) {
            mPopupWindow.setElevation(5.0f);
        }
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        ImageButton closeButton = popupView.findViewById(R.id.ib_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });
        webView = popupView.findViewById(R.id.webView);
        String lang = getString(R.string.NAL_backup_help_file);
        String url = "file:///android_asset/backup/" + lang;
        webView.loadUrl(url);
        WebSettings settings = webView.getSettings();

        settings.setDefaultFontSize(16);

        mPopupWindow.showAtLocation((View) findViewById(R.id.content_panel), Gravity.CENTER, 0, 0);
    }

    /**
     * Does nothing while a backup task is in progress. If no pages are due for backup, it shows an
     * info dialog. Otherwise it either opens the create-document picker, whose result arrives in
     * onActivityResult, or writes directly to a fixed file name in the external storage root.
     */
    private void backupClicked() {
        if (!PSBackupCreateTask.sharedInstance().isInprogress()) {
            PSStorage storage = PSStorage.defaultStorage();
            List<?> pageIdsToBackup = storage.dbService().selectAllPageToBackup();
            if (pageIdsToBackup.size() == 0) {
                String title = null, message = PSGlobal.PSLocalizedString(R.string.backup_no_data);
                int icon = android.R.drawable.ic_dialog_info;
                messageDialog(icon, title, message, android.R.string.ok, null);
            } else {
                if (VersionUtil.isSupportActionCreateDocument()) {
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // The picker is only given a suggested dated file name, and the user may
                    // change it.
                    intent.putExtra(Intent.EXTRA_TITLE, ExportUtil.generateDatedExportFileName());
                    intent.setType("*/*");
                    intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                    startActivityForResult(intent, REQUEST_CODE_BACKUP_CREATE_DOCUMENT);
                } else {
                    // The name here is static, so a repeat backup on this path opens the same file
                    // again, and FileOutputStream truncates it.
                    backupFile = new File(Environment.getExternalStorageDirectory(), ExportUtil.generateStaticExportFileName());
                    try {
                        // If the file cannot be opened, the constructor throws before any task
                        // starts, and the failure dialog is shown instead.
                        backupToStream(new FileOutputStream(backupFile));
                    } catch (Exception e) {
                        e.printStackTrace();
                        showBackupFailedMessage(e);
                    }
                }
            }
        }
    }

    /**
     * Ignored while an extract or merge is in progress. The picker action is chosen by the same
     * version check as the backup, and both paths accept any MIME type.
     */
    public void restoreClicked() {
        if (!PSBackupExtractTask.sharedInstance().isInprogress() && !PSBackupMergeTask.sharedInstance().isInprogress()) {
            if (VersionUtil.isSupportActionCreateDocument()) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_CODE_RESTORE_OPEN_DOCUMENT);
            } else {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, REQUEST_CODE_RESTORE_GET_CONTENT);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The URI is read before the request code or result code is checked. When there is no
        // data, for example after a picker is dismissed, the method only logs and returns.
        backupUri = data != null ? data.getData() : null;
        if (backupUri == null) {
            PSGlobal.PSLog("missing URI?");
            return;
        }

        if (requestCode == REQUEST_CODE_BACKUP_CREATE_DOCUMENT) {
            if (resultCode != RESULT_OK) {
                return;
            }
            // A destination that FileUtil reports may lie inside the app's own folder is rejected
            // with a toast, and nothing is written.
            if (FileUtil.isPossibleInAppFolder(backupUri)) {
                PSGlobal.toastError(this, "Must not be in ClearScanner !");
                return;
            }
            try {
                // If the persistable grant is refused, this is only logged, and the write still
                // goes ahead with the access the picker result gave.
                getContentResolver().takePersistableUriPermission(backupUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                PSGlobal.PSLog("FAILED TO TAKE PERMISSION" + e.getMessage());
            }
            try {
                // openOutputStream may throw, and so may starting the task. Either way the user
                // sees the backup-failed dialog.
                backupToStream(getContentResolver().openOutputStream(backupUri));
            } catch (Exception e) {
                PSGlobal.PSLog("FAILED TO STORE BACKUP" + e.getMessage());
                showBackupFailedMessage(e);
            }
        } else if (requestCode == REQUEST_CODE_RESTORE_GET_CONTENT || requestCode == REQUEST_CODE_RESTORE_OPEN_DOCUMENT) {
            if (resultCode != RESULT_OK) {
                return;
            }
            try {
                getContentResolver().takePersistableUriPermission(backupUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException e) {
                PSGlobal.PSLog("FAILED TO TAKE READ PERMISSION" + e.getMessage());
            }
            try {
                // Only errors thrown while starting the restore are caught here. Later failures
                // arrive through onBackupExtractFailed or onBackupMergeFailed.
                restoreFromUri(backupUri);
            } catch (Exception e) {
                PSGlobal.PSLog("FAILED TO RESTORE BACKUP" + e.getMessage());
                PSGlobal.toastError(this, "restore failed.");
            }
        }
    }

    /**
     * The maximum is the task's current total. Cancel only asks the task to stop, and the outcome
     * comes back through onBackupCreateSucceed with its cancel flag set.
     */
    private void showBackupProgressDialog(PSBackupCreateTask.BackupCreateProgress progress) {
        backupProgressDialog = new MaterialDialog.Builder(this)
                .progress(false, progress.total, true)
                .progressIndeterminateStyle(true)
                .negativeText(android.R.string.cancel)
                .onAny(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (which == DialogAction.NEGATIVE) {
                            PSBackupCreateTask.sharedInstance().cancelCreateBackup();
                        }
                    }
                }).build();
        backupProgressDialog.setTitle("Please wait");
        backupProgressDialog.setContent(PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
        // Back presses and outside touches are ignored, so the Cancel button is the only way to
        // end the dialog early.
        backupProgressDialog.setCancelable(false);
        backupProgressDialog.setCanceledOnTouchOutside(false);
        backupProgressDialog.show();
    }

    /**
     * Uses a fixed 0–100 scale: the first half is extraction and the second half is the merge. Its
     * Cancel button cancels only the extract task.
     */
    private void showBackupRestoreDialog() {
        restoreProgressDialog = new MaterialDialog.Builder(this)
                .progress(false, 100, true)
                .negativeText(android.R.string.cancel)
                .onAny(new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (which == DialogAction.NEGATIVE) {
                            PSBackupExtractTask.sharedInstance().cancelExtractBackup();
                        }
                    }
                }).build();
        restoreProgressDialog.setTitle("Please wait");

        restoreProgressDialog.setContent(PSGlobal.PSLocalizedString(R.string.HUD_LOADING) + "...");
        restoreProgressDialog.setMaxProgress(100);
        restoreProgressDialog.setCancelable(false);
        restoreProgressDialog.setCanceledOnTouchOutside(false);
        restoreProgressDialog.show();
    }

    /**
     * Called when a merge starts and when a running merge is reattached. It requires
     * restoreProgressDialog to have been created already.
     */
    private void updateBackupRestoreDialogForBackupMerge() {
        restoreProgressDialog.setContent(PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
        // no cancel while merging
        restoreProgressDialog.setActionButton(DialogAction.NEGATIVE, (CharSequence) null);
    }

    private void dismissBackupProgressDialog() {
        if (backupProgressDialog != null && backupProgressDialog.isShowing()) {
            backupProgressDialog.dismiss();
        }
    }

    private void dismissRestoreProgressDialog() {
        if (restoreProgressDialog != null && restoreProgressDialog.isShowing()) {
            restoreProgressDialog.dismiss();
        }
    }

    /**
     * Points the shared create task at the default storage and the given stream, registers this
     * activity, and starts it. No dialog is shown yet; the first progress callback creates it.
     */
    private void backupToStream(OutputStream outputStream) {
        PSBackupCreateTask task = PSBackupCreateTask.sharedInstance();
        task.setStorage(PSStorage.defaultStorage());
        task.setOutputStream(outputStream);
        task.setListener(MyBackupActivity.this);
        task.go();
    }

    private void restoreFromUri(Uri uri) {
        PSBackupExtractTask task = PSBackupExtractTask.sharedInstance();
        // The dialog is shown before the task starts, because every extract callback uses
        // restoreProgressDialog without a null check.
        showBackupRestoreDialog();
        task.setUri(uri);
        task.setDestinationFolder(tempExtractBackupFolder);
        task.setListener(MyBackupActivity.this);
        task.go();
    }

    /**
     * Runs as the second restore stage, copying from the extracted storage into the destination.
     * It reuses the restore dialog, which must already exist.
     */
    private void mergeBackup(PSStorage srcStorage, PSStorage destStorage) {
        updateBackupRestoreDialogForBackupMerge();

        PSBackupMergeTask task = PSBackupMergeTask.sharedInstance();
        task.setSrcStorage(srcStorage);
        task.setDestStorage(destStorage);
        task.setListener(MyBackupActivity.this);
        task.go();
    }

    private void showBackupFailedMessage(Exception e) {
        String text = PSGlobal.PSLocalizedString(R.string.backup_failed);
        errorDialog(text, e, null);
    }

    private void showRestoreFailedMessage(Exception e) {
        String text = PSGlobal.PSLocalizedString(R.string.backup_restore_failed);
        errorDialog(text, e, null);
    }

    /**
     * Closes the database helper of the extracted source storage, and only prints an error if
     * closing fails. The merge listeners call it before the folder holding that database is
     * deleted.
     */
    private void closeStorage(PSStorage storage) {
        try {
            storage.dbService().getDbHelper().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the temporary folder in a background task. The optional listener receives null on
     * success or the PSException on failure.
     */
    private void cleanupTempExtractBackupFolder(final PSBaseDoneListener doneListener) {
        PSDeleteFileTask task = new PSDeleteFileTask(tempExtractBackupFolder, new PSDeleteFileTask.PSDeleteFileTaskListenner() {
            @Override
            public void onSucceed() {
                if (doneListener != null) {
                    doneListener.onDone(null);
                }
            }

            @Override
            public void onFailed(PSException e) {
                if (doneListener != null) {
                    doneListener.onDone(e);
                }
            }
        });
        task.go();
    }

    /************************************************ Backup create listener **************************************************************************/

    @Override
    public void onBackupCreateSucceed(boolean cancel) {
        // On cancel, the partial output is removed in the same way it was created: the document
        // through DocumentsContract, or the file through a delete task.
        if (cancel) {
            dismissBackupProgressDialog();
            if (VersionUtil.isSupportActionCreateDocument()) {
                try {
                    DocumentsContract.deleteDocument(getContentResolver(), backupUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                PSDeleteFileTask task = new PSDeleteFileTask(backupFile, null);
                task.go();
            }
            PSAnalytics.logEventParam("backup_restore_create", "result", "cancel");
        } else {
            // Fills the bar to the task's total, then waits 300 ms before replacing it with the
            // success message, so the completed bar is visible briefly.
            backupProgressDialog.setProgress(PSBackupCreateTask.sharedInstance().getBackupCreateProgress().total);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissBackupProgressDialog();
                    String title = null, message = PSGlobal.PSLocalizedString(R.string.backup_uploaded);
                    int icon = android.R.drawable.ic_dialog_info;
                    messageDialog(icon, title, message, android.R.string.ok, new PSDialogListener() {

                        @Override
                        public void onPositive() {
                            // Pressing OK reports RESULT_OK to the caller and closes the screen.
                            setResult(RESULT_OK, new Intent());
                            finish();
                        }

                        @Override
                        public void onNegative() {
                        }
                    });
                }
            }, 300);
            PSAnalytics.logEventParam("backup_restore_create", "result", "succeed");
        }
    }

    @Override
    public void onBackupCreateProgress(PSBackupCreateTask.BackupCreateProgress progress) {
        // Creates the dialog on the first progress report after backupToStream, or if the dialog
        // is not showing, for example after recreation.
        if (backupProgressDialog == null || !backupProgressDialog.isShowing()) {
            showBackupProgressDialog(progress);
        }
        backupProgressDialog.setProgress(progress.progress);
    }

    @Override
    public void onBackupCreateFailed(PSException exception) {
        exception.printStackTrace();
        dismissBackupProgressDialog();
        showBackupFailedMessage(exception);
        // A failed backup leaves partial output. It is deleted the same way as on cancel, after
        // the error dialog has been shown.
        if (VersionUtil.isSupportActionCreateDocument()) {
            try {
                DocumentsContract.deleteDocument(getContentResolver(), backupUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            PSDeleteFileTask task = new PSDeleteFileTask(backupFile, null);
            task.go();
        }
        PSAnalytics.logEventParam("backup_restore_create", "result", "failed");
    }

    /************************************************ Backup extract listener ********************************************************************/


    @Override
    public void onBackupExtractSucceed(File destinationFolder) {
        // Success is also reported after a cancelled extraction, so the task's cancel flag decides
        // whether to clean up or to go on to the merge.
        if (PSBackupExtractTask.sharedInstance().isCancel()) {
            restoreProgressDialog.dismiss();
            cleanupTempExtractBackupFolder(null);
            PSAnalytics.logEventParam("backup_restore_restore", "result", "extract_cancel");
        } else {
            restoreProgressDialog.setProgress(50);
            // The extracted data is expected in an app_data subfolder of the temporary folder. It
            // is opened as its own storage and merged into the default storage.
            PSStorage srcStorage = new PSStorage(new File(tempExtractBackupFolder, "app_data"));
            mergeBackup(srcStorage, PSStorage.defaultStorage());
        }
    }

    @Override
    public void onBackupExtractProgress(PSBackupExtractTask.PSBackupExtractProgress progress) {
        // Maps extraction progress onto 0–50. For example, 30 of 60 gives 30*100/60 = 50, halved
        // to 25. The 100L keeps the product in long arithmetic, and total must be non-zero.
        int value = (int) ((progress.progress * 100L / progress.total) / 2);
        if (value > 50) {
            value = 50;
        }
        restoreProgressDialog.setProgress(value);
    }

    @Override
    public void onBackupExtractFailed(PSException exception) {
        restoreProgressDialog.dismiss();
        // An ArchiveException as the cause means the chosen file could not be read as an archive,
        // so a format message is shown instead of the generic failure.
        if (exception.getCause() instanceof ArchiveException) {
            messageDialog(android.R.drawable.ic_dialog_info,
                    null,
                    PSGlobal.PSLocalizedString(R.string.backup_restore_invalid_file_format),
                    android.R.string.ok, null);
        } else {
            showRestoreFailedMessage(exception);
        }
        cleanupTempExtractBackupFolder(null);
        PSAnalytics.logEventParam("backup_restore_restore", "result", "extract_failed");
    }


    /************************************************ Backup merge listener **********************************************************************/


    @Override
    public void onBackupMergeSucceed() {
        // The source database is closed on every merge outcome, before its temporary folder is
        // removed.
        PSBackupMergeTask task = PSBackupMergeTask.sharedInstance();
        closeStorage(task.getSrcStorage());
        if (task.isCancel()) {
            restoreProgressDialog.dismiss();
            cleanupTempExtractBackupFolder(null);
            PSAnalytics.logEventParam("backup_restore_restore", "result", "merge_cancel");
        } else {
            restoreProgressDialog.setProgress(100);
            // The success message waits until the folder deletion finishes, and it appears even if
            // deletion failed, because the result passed to onDone is ignored.
            cleanupTempExtractBackupFolder(new PSBaseDoneListener() {
                @Override
                public void onDone(Object result) {
                    restoreProgressDialog.dismiss();
                    String title = null, message = PSGlobal.PSLocalizedString(R.string.backup_restored);
                    int icon = android.R.drawable.ic_dialog_info;
                    messageDialog(icon, title, message, android.R.string.ok, new PSDialogListener() {

                        @Override
                        public void onPositive() {
                            setResult(RESULT_OK, new Intent());
                            finish();
                        }

                        @Override
                        public void onNegative() {
                        }
                    });
                }
            });
            PSAnalytics.logEventParam("backup_restore_restore", "result", "succeed");
        }
    }

    @Override
    public void onBackupMergeProgress(PSBackupMergeTask.BackupMergeProgress progress) {
        // Maps merge progress onto 50–100. For example, 3 of 4 gives 300/4 = 75, halved to 37 and
        // shifted to 87. total must be non-zero.
        int value = (int) ((progress.progress * 100 / progress.total) / 2);
        value = value + 50;
        restoreProgressDialog.setProgress(value);
    }

    @Override
    public void onBackupMergeFailed(PSException exception) {
        closeStorage(PSBackupMergeTask.sharedInstance().getSrcStorage());
        restoreProgressDialog.dismiss();
        showRestoreFailedMessage(exception);
        cleanupTempExtractBackupFolder(null);
        PSAnalytics.logEventParam("backup_restore_restore", "result", "merge_failed");
    }
}
