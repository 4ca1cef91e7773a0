/*
 * Activity base class holding shared dialogs, progress indicators and the export flows: share,
 * email to self, save to disk, save to gallery, print and OCR. Each export entry point builds its
 * data with createShareObject and has PSVerifyShareDocumentTask check it; a non-empty verification
 * message stops the flow with an alert. Share, email and save open ShareActivity, and
 * onActivityResult then calls doShare, doSaveToDocumentTree or doSaveToStorage according to
 * shareType. Print and gallery skip ShareActivity and write files directly. Background tasks are
 * paired with the indeterminate progress dialog, and their success and failure callbacks dismiss
 * it.
 */
package com.elvotia.app.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.InputType;
import android.view.View;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.task.io.PSVerifyShareDocumentTask;
import com.elvotia.app.task.io.PSWriteToDocumentTreeTask;
import com.elvotia.app.task.io.PSWriteToStorageTask;
import com.elvotia.app.task.ocr.OCRTask;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSMimeType;
import com.elvotia.app.util.PSNotEnoughStorageSpaceException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.VersionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.codechimp.apprater.AppRater;

public class BaseActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult. REQUEST_SHARE_ACTIVITY marks the return from
     * ShareActivity. onActivityResult treats the other five as share results that may trigger the
     * rating prompt. In this class doShare launches every file share with REQUEST_SHARE_PDF and
     * text shares with REQUEST_SHARE_TEXT.
     */
    public static final int REQUEST_SHARE_ACTIVITY = 599;
    public static final int REQUEST_SHARE_PDF = 600;
    public static final int REQUEST_SHARE_JPG = 601;
    public static final int REQUEST_SHARE_TXT = 602;
    public static final int REQUEST_SHARE_TEXT = 603;
    public static final int REQUEST_SEND_EMAIL = 604;
    /**
     * Built on the first showProgress call and reused after that. Only the title and content
     * change between uses, so there is never more than one spinner dialog per activity.
     */
    private MaterialDialog indeterminateProgressDialog;
    /**
     * Built on the first showDeterMinateProgress call and reused after that. The builder sets the
     * title only once, so a later titleText is ignored while this instance lives.
     */
    private MaterialDialog determinateProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Dialogs still showing when the activity is destroyed would leak their window, so both
        // progress dialogs are dismissed before super.onDestroy runs.
        dismissProgress();
        dismissDeterMinateProgress();
        super.onDestroy();
    }

    /**
     * Prints an existing PDF through the platform PrintManager. The adapter passes the file
     * through unchanged and does no page rendering of its own. pdfPrint calls this only on KitKat
     * and later.
     */
    private void printAPI19(final File file) {
        PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

   // The print job name is the app name plus the localized "document" string, for example "Scanner
   // Document" if those resources hold "Scanner" and "Document".
   printManager.print(this.getString(R.string.app_name) + " " + PSGlobal.PSLocalizedString(R.string.DOCUMENT), new PrintDocumentAdapter() {

       @Override
       public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
           // Both streams start as null so the finally block can close whichever ones were opened,
           // even if opening the file or the descriptor throws.
           InputStream in = null;
           OutputStream out = null;
           try {
               in = new FileInputStream(file);
               out = new FileOutputStream(destination.getFileDescriptor());
               // Copies the file in 1 KB chunks until read returns -1. A 2,500-byte PDF goes out
               // as writes of 1024, 1024 and 452 bytes.
               byte[] buf = new byte[1024];
               int len;
               while ((len = in.read(buf)) > 0) {
                   out.write(buf, 0, len);
               }
               // The PDF is already complete, so the callback reports ALL_PAGES whatever page
               // ranges the framework asked for.
               callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
           } catch (Exception ex) {
               // Failure is reported to the print framework first, so the job ends, and then shown
               // to the user through PSGlobal's exception dialog.
               callback.onWriteFailed(ex.getMessage());
               PSGlobal.PSExceptionDialog(BaseActivity.this, new PSException(ex));
           }
            finally {
               try {
                   if (in != null)
                       in.close();
                   if (out != null)
                       out.close();
               } catch (IOException ex) {
                   ex.printStackTrace();
               }
           }
       }

       @Override
       public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
           // Layout does no work of its own. It only reports document info, or a cancellation if
           // the signal was already raised.
           if (cancellationSignal.isCanceled()) {
               callback.onLayoutCancelled();
           } else {
               // The document name is the file name without its extension, and the layout is
               // always reported as changed (true), so the framework always asks for a fresh
               // write.
               callback.onLayoutFinished((new PrintDocumentInfo.Builder(StringUtil.getFileNameWithOutExtention(file))).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
           }
       }
   }, null);
    }

    /**
     * Returns true when at least one installed activity answers ACTION_VIEW for the PDF MIME type
     * under MATCH_DEFAULT_ONLY, and false when the query list is empty.
     */
    public boolean canDisplayPdf() {
        PackageManager packageManager = getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType(PSMimeType.PDF);
        List list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The rating check runs on any result code, including a cancelled share. AppRater is
        // invoked only while PSSettings.bugCount is 0.
        super.onActivityResult(requestCode, resultCode, data);

        //rate
        if (requestCode == REQUEST_SHARE_PDF ||
                requestCode == REQUEST_SHARE_JPG ||
                requestCode == REQUEST_SHARE_TXT ||
                requestCode == REQUEST_SHARE_TEXT ||
                requestCode == REQUEST_SEND_EMAIL) {
            if (PSSettings.sharedInstance().bugCount == 0) {
                AppRater.app_launched(this);
            }
        }

        // Only a successful return from ShareActivity goes on. The result extras must carry the
        // share object and the chosen intent under "shareObject" and "shareIntent".
        if (requestCode == REQUEST_SHARE_ACTIVITY && resultCode == RESULT_OK) {
            PSShareObject shareObject = data.getParcelableExtra("shareObject");
            // The intent arrives as a separate extra and is attached to the unparcelled object
            // here, because doShare and the write tasks read it from shareObject.shareIntent.
            shareObject.shareIntent = data.getParcelableExtra("shareIntent");
            if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent ||
                    shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
                doShare(shareObject);
            } else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk) {
                // Save to disk goes to a document tree when VersionUtil reports
                // ACTION_OPEN_DOCUMENT_TREE support, and to a plain folder path otherwise.
                if (VersionUtil.isSupportActionOpenDocumentTree()) {
                    doSaveToDocumentTree(shareObject);
                } else {
                    doSaveToStorage(shareObject);
                }
            }
        }
    }

    /**
     * Shows the shared non-cancelable spinner dialog. Repeated calls reuse one instance and
     * replace its title and content, so a second call before dismissProgress updates the text and
     * does not stack dialogs.
     */
    public void showProgress(String titleText, String contentText) {
        if (indeterminateProgressDialog == null) {
            indeterminateProgressDialog = new MaterialDialog.Builder(this)
                    .progress(true, 0)
                    .build();

            // The user cannot cancel, by back or by an outside tap, so the dialog stays up until a
            // task callback calls dismissProgress.
            indeterminateProgressDialog.setCancelable(false);
            indeterminateProgressDialog.setCanceledOnTouchOutside(false);
        }

        indeterminateProgressDialog.setTitle(titleText);
        indeterminateProgressDialog.setContent(contentText);
        indeterminateProgressDialog.show();
    }

    /**
     * Safe to call when nothing was shown: it does nothing if the dialog was never built or is
     * already hidden. The task callbacks depend on this.
     */
    public void dismissProgress() {
        if (indeterminateProgressDialog != null && indeterminateProgressDialog.isShowing()) {
            indeterminateProgressDialog.dismiss();
        }
    }

    /**
     * Shows the shared determinate dialog with percentage display. On every call it sets content,
     * progress and max, so one instance can be reused for a new job with a different total.
     */
    public void showDeterMinateProgress(String titleText, String contentText, int progress, int maxProgress) {
        if (determinateProgressDialog == null) {
            determinateProgressDialog = new MaterialDialog.Builder(this).progress(false, maxProgress, true)
                    .title(titleText)
                    .build();
            determinateProgressDialog.setCancelable(false);
            determinateProgressDialog.setCanceledOnTouchOutside(false);
        }

        determinateProgressDialog.setContent(contentText);
        determinateProgressDialog.setProgress(progress);
        determinateProgressDialog.setMaxProgress(maxProgress);
        determinateProgressDialog.show();
    }

    /**
     * Does nothing unless the determinate dialog is currently visible, so updates that arrive
     * after dismissal are dropped.
     */
    public void updateDeterMinateProgress(String contentText, int progress) {
        if (determinateProgressDialog != null && determinateProgressDialog.isShowing()) {
            determinateProgressDialog.setContent(contentText);
            determinateProgressDialog.setProgress(progress);
        }
    }

    /**
     * A delay of 0 dismisses at once. Any other value posts the dismissal through a Handler bound
     * to the calling thread's Looper, so it must be called from a thread that has one, normally
     * the main thread.
     */
    public void dismissDeterMinateProgress(int millisecond) {
        if (millisecond == 0) {
            dismissDeterMinateProgress();
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDeterMinateProgress();
                }
            }, millisecond);
        }
    }

    public void dismissDeterMinateProgress() {
        if (determinateProgressDialog != null && determinateProgressDialog.isShowing()) {
            determinateProgressDialog.dismiss();
        }
    }

    /**
     * Two-button callback used by messageDialog and confirmDialog. Either method accepts a null
     * listener, in which case button presses only close the dialog.
     */
    public interface PSDialogListener {
        void onPositive();

        void onNegative();
    }

    /**
     * Single-choice callback. The choice dialogs call onPositive with the selected item index and
     * never check the listener for null.
     */
    public interface PSChoiceDialogListener {
        void onPositive(int which);

        void onNegative();
    }

    /**
     * Completion callback with an untyped result. ExportUtil.addImagesGallery calls it once the
     * gallery images have been added.
     */
    public interface PSBaseDoneListener {
        void onDone(Object object);
    }

    /**
     * Result callback for asynchronous actions. renameDocument and changePageTitle pass the new
     * title String to onSuccess, and doOCR passes back the page list it was given. Nothing in this
     * class calls onCancel.
     */
    public interface PSBaseListener<T> {

        void onSuccess(T object);

        void onError(PSException exception);

        void onCancel();
    }

    /**
     * Dialog with an icon, a title, content and one positive button whose label is a string
     * resource. The handler also covers NEGATIVE, but this builder sets no negative button.
     */
    public void messageDialog(int icon, String title, String content, int stringId, final PSDialogListener listener) {
        new MaterialDialog.Builder(this).iconRes(icon)
                .title(title)
                .content(content)
                .positiveText(stringId)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        if (which == DialogAction.POSITIVE) {
                            if (listener != null) {
                                listener.onPositive();
                            }
                        } else if (which == DialogAction.NEGATIVE) {
                            if (listener != null) {
                                listener.onNegative();
                            }
                        }
                    }

                })
                .show();
    }

    /**
     * Shows the message of the exception's cause when there is one, otherwise the exception's own
     * message. For example, an exception wrapping an IOException with message "disk full" shows
     * "Caused by :disk full". The dialog is built inside runOnUiThread, so this method can be
     * called from a worker thread.
     */
    public void errorDialog(final String title, Exception ex, final PSDialogListener listener) {
        Throwable cause = ex.getCause();
        String message = "";
        if (cause != null) {
            message = cause.getMessage();
            cause.printStackTrace();
        } else {
            message = ex.getMessage();
            ex.printStackTrace();
        }
        final String finalContentText = "Caused by :" + message;

        BaseActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(BaseActivity.this).iconRes(android.R.drawable.ic_dialog_alert)
                        .title(title)
                        .content(finalContentText)
                        .positiveText(PSGlobal.PSLocalizedString(R.string.action_submit_report))
                        .negativeText(PSGlobal.PSLocalizedString(R.string.action_close))
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                if (which == DialogAction.POSITIVE) {
                                    // The positive button posts a success toast 500 ms later
                                    // through a Handler on the main thread, where this click
                                    // callback runs. The negative branch adds nothing to the
                                    // dialog's own dismissal.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            PSGlobal.toastSuccess(BaseActivity.this, PSGlobal.PSLocalizedString(R.string.message_send_success));
                                        }
                                    }, 500);
                                } else if (which == DialogAction.NEGATIVE) {

                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The three overloads that take resource ids turn them into localized strings and hand off to
     * the String, String version, which builds the dialog.
     */
    public void confirmDialog(int icon, String title, String content, int positive, String negative, final PSDialogListener listener) {
        confirmDialog(icon, title, content, PSGlobal.PSLocalizedString(positive), negative, listener);
    }

    public void confirmDialog(int icon, String title, String content, String positive, int negative, final PSDialogListener listener) {
        confirmDialog(icon, title, content, positive, PSGlobal.PSLocalizedString(negative), listener);
    }

    public void confirmDialog(int icon, String title, String content, int positive, int negative, final PSDialogListener listener) {
        confirmDialog(icon, title, content, PSGlobal.PSLocalizedString(positive), PSGlobal.PSLocalizedString(negative), listener);
    }

    /**
     * Two-button confirmation. The listener may be null, and a dismissal that is neither positive
     * nor negative calls nothing.
     */
    public void confirmDialog(int icon, String title, String content, String positive, String negative, final PSDialogListener listener) {
        new MaterialDialog.Builder(this).iconRes(icon)
                .title(title)
                .content(content)
                .positiveText(positive)
                .negativeText(negative)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        if (which == DialogAction.POSITIVE) {
                            if (listener != null) {
                                listener.onPositive();
                            }
                        } else if (which == DialogAction.NEGATIVE) {
                            if (listener != null) {
                                listener.onNegative();
                            }
                        }
                    }

                })
                .show();
    }

    /**
     * Single-choice list dialog with the item at selectIndex preselected and a positive button
     * labelled by stringId. Returning true from onSelection accepts the choice, and
     * listener.onPositive receives its index.
     */
    public void choiceDialog(String title, final String[] strings, int selectIndex, final int stringId, final PSChoiceDialogListener listener) {
        new MaterialDialog.Builder(this)
                .title(title)
                .items(strings)
                .itemsCallbackSingleChoice(selectIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        listener.onPositive(which);
                        return true;
                    }
                })
                .positiveText(stringId)
                .show();
    }

    /**
     * Same single-choice list, but with autoDismiss enabled and stringId used as the negative
     * button's label, so the only button present is a negative one.
     */
    public void autoDismissChoiceDialog(String title, final String[] strings, int selectIndex, final int stringId, final PSChoiceDialogListener listener) {
        new MaterialDialog.Builder(this)
                .title(title)
                .items(strings)
                .autoDismiss(true)
                .itemsCallbackSingleChoice(selectIndex, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog materialDialog, View view, int which, CharSequence charSequence) {
                        listener.onPositive(which);
                        return true;
                    }
                })
                .negativeText(stringId)
                .show();
    }


    /**
     * Asks for a new document title with the current one prefilled and selected. The input refuses
     * empty text, and the listener fires only when the trimmed text is non-empty and differs from
     * the old title. With old title "Scan 1", the input "  Scan 1 " trims to "Scan 1" and does not
     * fire the listener.
     */
    public void renameDocument(final PSDocument document, final PSBaseListener listener) {
        final String oldTitle = document.documentTitle;
        new MaterialDialog.Builder(this).title(PSGlobal.PSLocalizedString(R.string.RENAME_DOCUMENT))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, oldTitle, false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                        String newTitle = charSequence.toString().trim();
                        if (newTitle.length() > 0 && !newTitle.equals(oldTitle)) {
                            listener.onSuccess(newTitle);
                        }
                    }
                }).show().getInputEditText().setSelectAllOnFocus(true);
    }

    /**
     * Like renameDocument, but empty input is allowed, so a title can be cleared. With old title
     * "Receipt", clearing the field calls onSuccess(""). If page.title is null, equals is always
     * false and any input fires the listener.
     */
    public void changePageTitle(PSPage page, final PSBaseListener listener) {
        final String oldTitle = page.title;
        new MaterialDialog.Builder(this).title(PSGlobal.PSLocalizedString(R.string.PAGE_TITLE))
                .inputType(InputType.TYPE_CLASS_TEXT)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .input(null, oldTitle, true, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog materialDialog, CharSequence charSequence) {
                        String newTitle = charSequence.toString().trim();
                        if (!newTitle.equals(oldTitle)) {
                            listener.onSuccess(newTitle);
                        }
                    }
                }).show().getInputEditText().setSelectAllOnFocus(true);
    }

    /**
     * The share, email and save entry points differ only in the shareType set on a fresh share
     * object. onActivityResult later dispatches on that field.
     */
    public void shareClicked() {
        PSShareObject shareObject = createShareObject();
        shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeIntent;
        startShareActivity(shareObject);
    }

    public void sendEmailClicked() {
        PSShareObject shareObject = createShareObject();
        shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeEmailToMySelf;
        startShareActivity(shareObject);
    }

    public void saveToStorageClicked() {
        PSShareObject shareObject = createShareObject();
        shareObject.shareType = PSGlobal.PSShareType.kPSShareTypeSaveToDisk;
        startShareActivity(shareObject);
    }

    /**
     * Asks for confirmation first, and builds and verifies the share object only on "yes". No
     * progress dialog is shown here; the dismissProgress calls in the callbacks do nothing when
     * the spinner is hidden.
     */
    public void saveToGalleryClicked() {
        confirmDialog(android.R.drawable.ic_dialog_info, null, PSGlobal.PSLocalizedString(R.string.SAVE_TO_GALLERY), android.R.string.yes, android.R.string.no, new PSDialogListener() {
            @Override
            public void onPositive() {
                final PSShareObject shareObject = createShareObject();
                // Gallery saves use the actual-size setting. doShareToGallery sets this again
                // together with the JPG type.
                shareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
                new PSVerifyShareDocumentTask(shareObject, new PSVerifyShareDocumentTask.PSVerifyShareDocumentTaskListenner() {

                    @Override
                    public void onSucceed(String message) {
                        dismissProgress();
                        if (!StringUtil.isEmpty(message)) {
                            messageDialog(android.R.drawable.ic_dialog_alert,
                                    PSGlobal.PSLocalizedString(R.string.export_failed), message, android.R.string.ok, null);
                        } else {
                            doShareToGallery(shareObject);
                        }
                    }

                    @Override
                    public void onFailed(PSException e) {
                        dismissProgress();
                        errorDialog(PSGlobal.PSLocalizedString(R.string.export_failed), e, null);
                    }
                }).go();
            }

            @Override
            public void onNegative() {
            }
        });
    }

    /**
     * Verifies the document at actual size, then prints it. doPrint declares PSException, so an
     * exception it throws surfaces as a toast and not as a dialog.
     */
    public void printClicked() {
        final PSShareObject shareObject = createShareObject();
        shareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
        showProgress(null, PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));

        new PSVerifyShareDocumentTask(shareObject, new PSVerifyShareDocumentTask.PSVerifyShareDocumentTaskListenner() {

            @Override
            public void onSucceed(String message) {
                dismissProgress();
                if (!StringUtil.isEmpty(message)) {
                    messageDialog(android.R.drawable.ic_dialog_alert,
                            PSGlobal.PSLocalizedString(R.string.export_failed), message, android.R.string.ok, null);
                } else {
                    try {
                        doPrint(shareObject);
                    } catch (PSException exception) {
                        PSGlobal.toastError(BaseActivity.this, exception.getMessage());
                    }
                }
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.toastError(BaseActivity.this, e.getMessage());
            }
        }).go();
    }

    /**
     * Runs verification under the spinner. An empty message means the document passed, and the
     * share object is then sent to ShareActivity inside a Bundle stored under the key "bundle".
     * Its result comes back through onActivityResult with REQUEST_SHARE_ACTIVITY.
     */
    public void startShareActivity(final PSShareObject shareObject) {
        showProgress(null, PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        new PSVerifyShareDocumentTask(shareObject, new PSVerifyShareDocumentTask.PSVerifyShareDocumentTaskListenner() {

            @Override
            public void onSucceed(String message) {
                dismissProgress();
                if (!StringUtil.isEmpty(message)) {
                    messageDialog(android.R.drawable.ic_dialog_alert,
                            PSGlobal.PSLocalizedString(R.string.export_failed), message, android.R.string.ok, null);
                } else {
                    Intent intent = new Intent(BaseActivity.this, ShareActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putParcelable("shareObject", shareObject);
                    intent.putExtra("bundle", mBundle);
                    startActivityForResult(intent, REQUEST_SHARE_ACTIVITY);
                }
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                errorDialog(PSGlobal.PSLocalizedString(R.string.export_failed), e, null);
            }
        }).go();
    }

    /**
     * Carries out the share that ShareActivity chose. The intent is adjusted for email first. PDF,
     * JPG and TXT are then written to a new temporary folder and attached as streams, while the
     * text type sends all OCR text inline without writing any file.
     */
    public void doShare(final PSShareObject shareObject) {

        if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent) {
            ExportUtil.checkForePrepareIntentForEmail(shareObject.shareIntent);
        } else if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
            ExportUtil.fixIntentForEmail(shareObject.shareIntent);
            ExportUtil.prepareIntentForEmail(shareObject.shareIntent);
        }

        if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypePDF ||
                shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeJPG ||
                shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
            // The temp folder is named after the current time in milliseconds, for example
            // "1700000000000", which keeps share runs in separate folders.
            shareObject.tempShareFolder = FileUtil.createTempShareFolder(new Date().getTime() + "");

            showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
            PSAnalytics.putEventParam("share", "file_size", shareObject.shareFileSize.toString());
            new PSWriteToStorageTask(shareObject, shareObject.tempShareFolder, new PSWriteToStorageTask.PSWriteToStorageTaskListenner() {

                @Override
                public void onSucceed(ArrayList<File> files) {
                    dismissProgress();

                    // A single URI goes in as one EXTRA_STREAM value. Any other count, including
                    // an empty result, goes in as a parcelable list under the same key.
                    ArrayList<Uri> uriList = FileUtil.toShareUriList(files, shareObject.shareIntent);
                    if (uriList.size() == 1) {
                        shareObject.shareIntent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
                    } else {
                        shareObject.shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    }

                    // The first file's name is offered as the subject only for a plain intent
                    // share and only when a file was written. The email path was already prepared
                    // above.
                    if (files.size() > 0) {
                        String fileName = files.get(0).getName();
                        if (shareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent) {
                            ExportUtil.checkForeForAppNeedShareSubject(shareObject.shareIntent, fileName);
                        }
                    }
                    startActivityForResult(shareObject.shareIntent, REQUEST_SHARE_PDF);
                    PSAnalytics.logEventParam("share", "write", "succeed_" + shareObject.shareFileType.toString());
                }

                @Override
                public void onFailed(PSException exception) {
                    dismissProgress();
                    if (exception instanceof PSNotEnoughStorageSpaceException) {
                        messageDialog(android.R.drawable.ic_dialog_alert, PSGlobal.PSLocalizedString(R.string.message_save_error),
                                PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error), android.R.string.ok, null);
                    } else {
                        PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
                    }
                    PSAnalytics.logEventParam("share", "write", "failed_" + shareObject.shareFileType.toString());
                }
            }).go();

        } else if (shareObject.shareFileType == PSGlobal.PSShareFileType.kPSShareTypeTEXT) {
            // The text share skips the progress dialog and the write task. It puts the combined
            // OCR text straight into EXTRA_TEXT and launches with REQUEST_SHARE_TEXT.
            shareObject.shareIntent.putExtra(Intent.EXTRA_TEXT, shareObject.getAllOCRText());
            startActivityForResult(shareObject.shareIntent, REQUEST_SHARE_TEXT);
            PSAnalytics.logEventParam("share_text", "what", "ocr_all");
        }
    }

    /**
     * Writes the export into the folder path stored in PSSettings, creating the folder first. The
     * mkdirs result is not checked, so a folder that cannot be created shows up as a write-task
     * failure.
     */
    public void doSaveToStorage(final PSShareObject pShareObject) {

        File saveToStorageFolder = new File(PSSettings.sharedInstance().pathForSaveToStorageFolder);
        if (!saveToStorageFolder.exists()) {
            saveToStorageFolder.mkdirs();
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
        PSAnalytics.putEventParam("save_to_storage", "file_size", pShareObject.shareFileSize.toString());
        new PSWriteToStorageTask(pShareObject, saveToStorageFolder, new PSWriteToStorageTask.PSWriteToStorageTaskListenner() {

            @Override
            public void onSucceed(ArrayList<File> files) {
                dismissProgress();
                PSGlobal.toastSuccess(BaseActivity.this, PSGlobal.PSLocalizedString(R.string.message_save_success));
                if (PSSettings.sharedInstance().bugCount == 0) {
                    AppRater.app_launched(BaseActivity.this);
                }
                PSAnalytics.logEventParam("save_to_storage", "write", "succeed_" + pShareObject.shareFileType.toString());
            }

            @Override
            public void onFailed(PSException exception) {
                dismissProgress();
                // Low storage gets its own message. Every other failure goes to PSGlobal's
                // exception dialog. The same split appears in each write-task callback in this
                // class.
                if (exception instanceof PSNotEnoughStorageSpaceException) {
                    messageDialog(android.R.drawable.ic_dialog_alert, PSGlobal.PSLocalizedString(R.string.message_save_error),
                            PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error), android.R.string.ok, null);
                } else {
                    PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
                }
                PSAnalytics.logEventParam("save_to_storage", "write", "failed_" + pShareObject.shareFileType.toString());
            }
        }).go();
    }

    public void doSaveToDocumentTree(final PSShareObject shareObject) {
        String fileUrlOrTreeUrl = PSSettings.sharedInstance().fileUrlOrTreeUrlForSaveToStorage;
        Uri fileUrlOrTreeUri = Uri.parse(fileUrlOrTreeUrl);
        DocumentFile document = null;
        if (URLUtil.isFileUrl(fileUrlOrTreeUrl)) {
            File f = new File(fileUrlOrTreeUri.getPath());
            document = DocumentFile.fromFile(f);
        } else {
            document = DocumentFile.fromTreeUri(this, fileUrlOrTreeUri);
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
        PSAnalytics.putEventParam("save_to_document_tree", "file_size", shareObject.shareFileSize.toString());
        new PSWriteToDocumentTreeTask(shareObject, document, new PSWriteToDocumentTreeTask.PSWriteToDocumentTreeTaskListenner() {

            @Override
            public void onSucceed() {
                dismissProgress();
                PSGlobal.toastSuccess(BaseActivity.this, PSGlobal.PSLocalizedString(R.string.message_save_success));
                if (PSSettings.sharedInstance().bugCount == 0) {
                    AppRater.app_launched(BaseActivity.this);
                }
                PSAnalytics.logEventParam("save_to_document_tree", "write", "succeed_" + shareObject.shareFileType.toString());
            }

            @Override
            public void onFailed(PSException exception) {
                dismissProgress();
                if (exception instanceof PSNotEnoughStorageSpaceException) {
                    messageDialog(android.R.drawable.ic_dialog_alert, PSGlobal.PSLocalizedString(R.string.message_save_error),
                            PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error), android.R.string.ok, null);
                } else {
                    PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
                }
                PSAnalytics.logEventParam("save_to_document_tree", "write", "failed_" + shareObject.shareFileType.toString());
            }
        }).go();
    }

    /**
     * Returns early with a toast and no files written when NetworkUtil reports no connection.
     * Otherwise it forces PDF output into a new temp folder and prints the first file the task
     * returns.
     */
    public void doPrint(PSShareObject printObject) throws PSException {

        if (!NetworkUtil.isNetworkAvailable()) {
            PSGlobal.toastError(BaseActivity.this, PSGlobal.PSLocalizedString(R.string.NO_INTERNET_CONNECTION));
            return;
        }

        printObject.tempShareFolder = FileUtil.createTempShareFolder(new Date().getTime() + "");
        // The file type is overwritten with PDF, because pdfPrint and the print adapter pass bytes
        // through unchanged and need a PDF.
        printObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
        new PSWriteToStorageTask(printObject, printObject.tempShareFolder, new PSWriteToStorageTask.PSWriteToStorageTaskListenner() {

            @Override
            public void onSucceed(final ArrayList<File> files) {
                dismissProgress();
                // Only files.get(0) is printed, since a PDF export is sent to print as a single
                // file.
                pdfPrint(files.get(0));
                PSAnalytics.logEventParam("print", "write", "succeed");
            }

            @Override
            public void onFailed(PSException exception) {
                dismissProgress();
                if (exception instanceof PSNotEnoughStorageSpaceException) {
                    messageDialog(android.R.drawable.ic_dialog_alert, PSGlobal.PSLocalizedString(R.string.message_save_error),
                            PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error), android.R.string.ok, null);
                } else {
                    PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
                }
                PSAnalytics.logEventParam("print", "write", "failed");
            }
        }).go();
    }

    /**
     * From KitKat (API 19) on, printing uses PrintManager. On older versions it opens
     * PrintDialogActivity with the file URI. setDataAndType replaces the type set on the line
     * before.
     */
    public void pdfPrint(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            printAPI19(file);
        } else {
            Intent printIntent = new Intent(BaseActivity.this, PrintDialogActivity.class);
            printIntent.setType(PSMimeType.PDF);
            printIntent.putExtra("title", PSGlobal.PS_APP_DISPLAY_NAME);
            printIntent.setDataAndType(Uri.fromFile(file), PSMimeType.PDF);
            startActivity(printIntent);
        }
    }

    /**
     * Forces JPG at actual size and turns off overwriting, then writes into the gallery folder.
     * Once the files are written, ExportUtil adds them to the gallery before the success toast.
     */
    public void doShareToGallery(final PSShareObject pShareObject) {
        File saveToGallery = FileUtil.pathForSaveToGallery();
        if (!saveToGallery.exists()) {
            saveToGallery.mkdirs();
        }

        pShareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypeJPG;
        pShareObject.shareFileSize = PSGlobal.PSShareFileSize.kPSShareFileSizeActual;
        pShareObject.overwriteExistingFile = false;// make sure didn't overwrite existing file
        showProgress("", PSGlobal.PSLocalizedString(R.string.SAVE_TO_GALLERY));
        new PSWriteToStorageTask(pShareObject, saveToGallery, new PSWriteToStorageTask.PSWriteToStorageTaskListenner() {

            @Override
            public void onSucceed(final ArrayList<File> files) {
                dismissProgress();
                ExportUtil.addImagesGallery(BaseActivity.this, files, new PSBaseDoneListener() {
                    @Override
                    public void onDone(Object object) {
                        // The toast and the analytics event run through runOnUiThread, so they
                        // happen on the main thread whatever thread calls onDone.
                        BaseActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The message depends on the page count: one page gets the
                                // singular message, and any other count gets the plural one.
                                if (pShareObject.allPageCount() == 1) {
                                    PSGlobal.toastSuccess(BaseActivity.this, PSGlobal.PSLocalizedString(R.string.PAGE_SAVE_TO_GALLERY));
                                } else {
                                    PSGlobal.toastSuccess(BaseActivity.this, String.format(PSGlobal.PSLocalizedString(R.string.PAGES_SAVE_TO_GALLERY)));
                                }
                                PSAnalytics.logEventParam("save_to_gallery", "write", "succeed");
                            }

                        });
                    }
                });
            }

            @Override
            public void onFailed(PSException exception) {
                dismissProgress();
                if (exception instanceof PSNotEnoughStorageSpaceException) {
                    messageDialog(android.R.drawable.ic_dialog_alert, PSGlobal.PSLocalizedString(R.string.message_save_error),
                            PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error), android.R.string.ok, null);
                } else {
                    PSGlobal.PSExceptionDialog(BaseActivity.this, exception);
                }
                PSAnalytics.logEventParam("save_to_gallery", "write", "failed");
            }
        }).go();
    }

    /**
     * Shows a spinner that names the OCR language, runs OCRTask on the pages, and passes the same
     * list back to onSuccess. The language label comes from two parallel resource arrays: if
     * ocrLanguage is the third code in latinlangcode, the third entry of latinlangtitle is shown.
     */
    public void doOCR(final List<PSPage> pages, final PSBaseListener listener) {
        String latinlangtitle[] = this.getResources().getStringArray(R.array.latinlangtitle);
        List<String> latinLangCodes = Arrays.asList(this.getResources().getStringArray(R.array.latinlangcode));
        int index = latinLangCodes.indexOf(PSSettings.sharedInstance().ocrLanguage);
        String howOCR = "";
        // A language missing from the code list gives index -1, and the label then stays empty
        // instead of reading out of bounds.
        if (index >= 0) {
            howOCR = latinlangtitle[index];
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + " " + howOCR + "...");
        new OCRTask(pages, new OCRTask.OCRTaskListenner() {
            @Override
            public void onSucceed() {
                dismissProgress();
                listener.onSuccess(pages);
            }

            @Override
            public void onFailed(PSException exception) {
                dismissProgress();
                listener.onError(exception);
            }
        }).go();
    }

    /**
     * Every entry point in this class sets fields on the returned object right away, so they need
     * a non-null PSShareObject from here to go on.
     */
    public PSShareObject createShareObject() {
        return null;
    }

}
