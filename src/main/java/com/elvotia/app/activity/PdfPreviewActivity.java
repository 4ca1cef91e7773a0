/*
 * Shows a PDF generated from a scanned document, lets the user pick an output size, change PDF
 * settings, and share, email, print or save the file, and uploads each newly shown file to a
 * server while Share.dataPSObject is set. Generation runs makePdf → createShareObjectFromDocument
 * → PSVerifyShareDocumentTask → doPdfPreview → PSWriteToStorageTask → loadPdfFile, which hands the
 * file to the PDFView whose load and error callbacks drain a one-slot queue of pending files. The
 * first bean of pdfShareObject is the shared source of the document, its pages and the generated
 * file path, and tempShareFolder tracks the folder to delete. Share, email and save actions first
 * open ShareActivity, and its result drives the actual share in onActivityResult.
 */
package com.elvotia.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSSettings;
import com.elvotia.app.api.APIService;
import com.elvotia.app.api.SuccessModel;
import com.elvotia.app.model.PDFSize;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.task.io.PSCopyFileTask;
import com.elvotia.app.task.io.PSCopyFileToDocumentTreeTask;
import com.elvotia.app.task.io.PSVerifyShareDocumentTask;
import com.elvotia.app.task.io.PSWriteToStorageTask;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.FormatUtil;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSMimeType;
import com.elvotia.app.util.PSNotEnoughStorageSpaceException;
import com.elvotia.app.util.StringUtil;
import com.elvotia.app.util.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.codechimp.apprater.AppRater;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements the PDFView listeners so the view reports page changes, scrolling, load completion
 * and errors back here, and PDFSizeAdapter.positionClick so taps on the size row arrive in
 * sizeClick.
 */
public class PdfPreviewActivity extends BaseActivity implements View.OnClickListener, OnPageChangeListener,
        OnPageScrollListener, OnLoadCompleteListener, OnErrorListener, OnPageErrorListener, PDFSizeAdapter.positionClick {
    /**
     * Request code for PdfSettingsActivity; a RESULT_OK reply carrying "updated_document" marks
     * the settings as modified and regenerates the PDF from that document.
     */
    public static final int REQUEST_PDF_SETTINGS = 1001;
    /**
     * Indexed by PSShareFileSize ordinal in createAdapterFileSizes, so it needs one title per enum
     * constant, in enum order.
     */
    private static final int[] fileSizeTitleIds = new int[]{R.string.LARGE, R.string.MEDIUM, R.string.SMALL, R.string.SMALLEST};
    private PDFView pdfView;
    private TextView btnShare;
    private TextView btnMore;
    private Spinner spinFileSize;
    private PSShareObject pdfShareObject;
    /**
     * Last scroll offset reported while no load is running; restored after each load completes and
     * carried across recreation.
     */
    private float pdfPositionOffset;
    /**
     * Becomes true once the settings screen returns a changed document; onBackPressed then hands
     * that document back to the caller.
     */
    private boolean isPdfSettingsModified;
    /**
     * One slot per PSShareFileSize ordinal, filled lazily by createAdapterFileSizes and saved in
     * the instance state so measured sizes survive recreation.
     */
    private long[] fileSizes;
    /**
     * Folder holding the generated PDF; deleteTempFolder removes it before regenerating and when
     * leaving, and clearing this field keeps that folder from being deleted.
     */
    private File tempShareFolder;
    /**
     * Starts from the stored default; sizeClick updates this field and the stored default
     * together.
     */
    private PSGlobal.PSShareFileSize shareFileSize = PSSettings.sharedInstance().defaultShareFileSize;
    /**
     * Absolute path of the file last handed to the PDF view, used to skip reloading the same file.
     */
    private String currentPdfFilePath;
    /**
     * Holds at most one queued path; a newer request made during a load overwrites an older queued
     * one.
     */
    private String nextPdfFilePath;
    /**
     * True from the start of a PDF load until loadComplete or onError finds nothing queued.
     */
    private boolean pdfLoading;
    private RecyclerView recyclerView;
    private TextView txtFileTitle;
    private ImageView imgBack;
    private ImageView imgSetting;
    private ImageView imgEmail;
    private ImageView imgPrint;
    private ImageView imgShare;
    private ImageView imgStorage;
    /**
     * Bearer token sent with every upload request; stays null when reading it from
     * Share.dataPSObject throws.
     */
    String authToken;
    ProgressDialog progressDialog;

    /**
     * Row labels for the horizontal size list; position i maps to PSShareFileSize.values()[i] in
     * sizeClick.
     */
    ArrayList<PDFSize> pdfSizeArrayList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setStatusBarColor(Color.WHITE);
        super.onCreate(savedInstanceState);
        // The caller must pass a "bundle" extra containing "shareObject"; on first creation
        // makePdf(null) takes its document and page list and then replaces it with a freshly built
        // share object.
        Bundle bundle = getIntent().getBundleExtra("bundle");
        pdfShareObject = bundle.getParcelable("shareObject");

        setContentView(R.layout.activity_pdf_preview);

        Log.e("check", "onCreate: PDF converter");
        pdfView = (PDFView) findViewById(R.id.pdfView);
        btnShare = (TextView) findViewById(R.id.btn_share);
        btnMore = (TextView) findViewById(R.id.btn_more);
        spinFileSize = (Spinner) findViewById(R.id.spinFileSize);

        imgBack = findViewById(R.id.img_pdf_back);
        imgSetting = findViewById(R.id.btn_pdf_setting);
        imgEmail = findViewById(R.id.send_emil_pdf);
        imgPrint = findViewById(R.id.send_print_pdf);
        imgShare = findViewById(R.id.send_share_pdf);
        imgStorage = findViewById(R.id.send_storage_pdf);
        txtFileTitle = findViewById(R.id.txtPdfTitle);

        imgBack.setOnClickListener(this);
        imgSetting.setOnClickListener(this);
        imgStorage.setOnClickListener(this);
        imgShare.setOnClickListener(this);
        imgEmail.setOnClickListener(this);
        imgPrint.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_pdf_size);
        // Fills the label list before the adapter is created, so the adapter shows all four
        // entries.
        setSizeIntoRecycle();
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(new PDFSizeAdapter(this, pdfSizeArrayList, this));

        // When Share.dataPSObject is null this call throws; the catch keeps onCreate going with
        // authToken left null.
        try {
            authToken = Share.dataPSObject.getAuthorization();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // A fresh start regenerates the PDF; a recreated activity restores its state and reloads
        // the file already written, without regenerating.
        if (savedInstanceState == null) {
            Log.e("WHERE", "onCreate: 1");
            makePdf(null);
        } else {
            Log.e("WHERE", "onCreate: 2");
            PSShareObject _shareObject = savedInstanceState.getParcelable("shareObject");
            this.pdfPositionOffset = savedInstanceState.getFloat("pdfPositionOffset");
            this.isPdfSettingsModified = savedInstanceState.getBoolean("pdfModified");
            this.fileSizes = savedInstanceState.getLongArray("fileSizes");
            this.tempShareFolder = (File) savedInstanceState.getSerializable("tempShareFolder");

            // A saved share object carries its own size, which replaces the default taken from
            // settings.
            if (_shareObject != null) {
                this.pdfShareObject = _shareObject;
                this.shareFileSize = _shareObject.shareFileSize;
            }
            // The restored file is shown directly; loadPdfFile hides the view when the file no
            // longer exists.
            File file = getPdfFile();
            loadPdfFile(file);
        }
    }

    /**
     * Builds spinner labels, one per size, from the first document's pages: page sizes are summed
     * separately for jpgQuality 100 and for all other qualities. For example, lossy 800,000 and
     * lossless 200,000 bytes give 1,000,000 for the first slot, then -(600,000 + 52,000) =
     * -652,000, -(464,000 + 40,000) = -504,000 and -(368,000 + 30,000) = -398,000. Returns null
     * when there is no share object or no document.
     */
    private SpinnerAdapter createAdapterFileSizes() {
        if (pdfShareObject == null || pdfShareObject.shareDocumentBeanList.isEmpty()) {
            return null;
        }
        if (fileSizes == null) {
            long lossyFileSize = 0;
            long losslessFileSize = 0;
            for (PSPage psPage : pdfShareObject.shareDocumentBeanList.get(0).pageList) {
                if (psPage.jpgQuality == 100) {
                    losslessFileSize += psPage.resultFileSize;
                } else {
                    lossyFileSize += psPage.resultFileSize;
                }
            }
            // Negative values mark estimated sizes
            fileSizes = new long[]{
                    lossyFileSize + losslessFileSize,
                    -(lossyFileSize * 75 / 100 + losslessFileSize * 26 / 100),
                    -(lossyFileSize * 58 / 100 + losslessFileSize * 20 / 100),
                    -(lossyFileSize * 46 / 100 + losslessFileSize * 15 / 100),
            };
        }
        // A non-positive slot for the currently selected size is replaced by the real length of
        // the generated file when it exists; for example, with the third size selected, -504,000
        // becomes the measured byte count.
        if (fileSizes[pdfShareObject.shareFileSize.ordinal()] <= 0) {
            File pdfFile = getPdfFile();
            if (pdfFile != null && pdfFile.exists()) {
                fileSizes[pdfShareObject.shareFileSize.ordinal()] = pdfFile.length();
            }
        }
        Vector<String> spinnerItems = new Vector<>();
        for (PSGlobal.PSShareFileSize size : PSGlobal.PSShareFileSize.values()) {
            String title = PSGlobal.PSLocalizedString(fileSizeTitleIds[size.ordinal()]);
            long fileSize = fileSizes[size.ordinal()];
            // Positive values print as exact; zero or negative values print with "~" and their
            // absolute value, so an empty page list shows "~" with zero.
            if (fileSize > 0)
                spinnerItems.add(title + " (" + FormatUtil.formatPageSize(fileSize) + ")");
            else
                spinnerItems.add(title + " (~" + FormatUtil.formatPageSize(Math.abs(fileSize)) + ")");
        }
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, R.layout.while_spinner_layout, spinnerItems);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return spinnerArrayAdapter;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Spinner Event
    ///////////////////////////////////////////////////////////////////////////

    private void updateSpinFileSize() {
        // A null adapter clears the spinner; the saved size is selected only when its ordinal is a
        // valid position in the adapter.
        SpinnerAdapter spinnerAdapter = createAdapterFileSizes();
        spinFileSize.setAdapter(spinnerAdapter);
        if (spinnerAdapter != null) {
            int selected = shareFileSize.ordinal();
            if (selected < spinnerAdapter.getCount()) {
                spinFileSize.setSelection(selected);
            }
        }
    }

    public void setSizeIntoRecycle(){
        // Fixed labels listed in PSShareFileSize order; sizeClick logs the label text in
        // analytics, and these labels are not derived from fileSizes.
        pdfSizeArrayList.add(new PDFSize("Actual (796 KB)"));
        pdfSizeArrayList.add(new PDFSize("Medium (~597 KB)"));
        pdfSizeArrayList.add(new PDFSize("Small (~462 KB)"));
        pdfSizeArrayList.add(new PDFSize("Smallest (~366 KB)"));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The keys written here match those read back in onCreate; a null fileSizes is stored as
        // null, read back as null, and then recomputed lazily.
        if (pdfShareObject != null) {
            outState.putParcelable("shareObject", pdfShareObject);
        }
        outState.putFloat("pdfPositionOffset", pdfPositionOffset);
        outState.putBoolean("pdfModified", isPdfSettingsModified);
        outState.putLongArray("fileSizes", fileSizes);

        // Saving the folder lets the recreated activity still delete it on back or before
        // regenerating.
        outState.putSerializable("tempShareFolder", tempShareFolder);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Removes the generated files before leaving; the result is always RESULT_OK, carrying
        // "updated_document" only when the settings changed the document.
        deleteTempFolder();

        Intent intent = new Intent();
        if (isPdfSettingsModified) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("updated_document", getPdfDocument());
            intent.putExtra("bundle", bundle);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Sanitizes the base name with FileUtil and appends the PDF extension from PSMimeType, so
     * "Scan 1" becomes the sanitized name plus ".pdf".
     */
    private String makePdfFileName(String baseName) {
        String ext = PSMimeType.getExtension(PSMimeType.PDF);
        return FileUtil._sanitizeFileNameString(baseName) + "." + ext;
    }

    private File makePdfFilePath(File dir, String baseName) {
        return new File(dir, makePdfFileName(baseName));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_PDF_SETTINGS:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // Reading the bundle assumes the settings screen returned a result intent with
                    // RESULT_OK.
                    Bundle bundle = data.getBundleExtra("bundle");
                    if (bundle != null) {
                        PSDocument document = bundle.getParcelable("updated_document");
                        if (document != null) {
                            // makePdf first deletes the previous temp folder, then rebuilds and
                            // rewrites the PDF for the returned document.
                            isPdfSettingsModified = true;
                            makePdf(document);
                        }
                    }
                }
                break;

            // Result of ShareActivity, started by startShareActivity with REQUEST_SHARE_ACTIVITY. The
            // returned share object is used only to detect a changed title; the share itself uses
            // pdfShareObject.
            case REQUEST_SHARE_ACTIVITY:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    PSShareObject newShareObject = data.getParcelableExtra("shareObject");
                    if (newShareObject == null) {
                        PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
                        break;
                    }
                    // The returned intent replaces the stored one only when present; otherwise the
                    // earlier intent is kept.
                    Intent shareIntent = data.getParcelableExtra("shareIntent");
                    if (shareIntent != null) {
                        pdfShareObject.shareIntent = shareIntent;
                    }

                    // Only the first document bean is compared; for example, an original title
                    // "Scan 1" and a returned "Invoice" set newDocumentTitle to "Invoice", while
                    // equal titles skip renaming and go straight to actionShare.
                    File originalPdfFile = pdfShareObject.shareDocumentBeanList.get(0).pdfFilePath;
                    String newDocumentTitle = null;

                    PSShareDocumentBean originalDocBean = pdfShareObject.shareDocumentBeanList.get(0);
                    PSShareDocumentBean newDocBean = newShareObject.shareDocumentBeanList.get(0);

                    File originalFile = originalDocBean.pdfFilePath;
                    String originalTitle = originalDocBean.document.documentTitle;
                    String newTitle = newDocBean.document.documentTitle;

                    if (!originalTitle.equals(newTitle)) {
                        newDocumentTitle = newTitle;
                    }

                    if (newDocumentTitle != null) {
                        // With no tracked temp folder, the PDF is copied under the new name into a
                        // new timestamp-named temp folder instead of being renamed in place, and
                        // that folder becomes the tracked one.
                        if (tempShareFolder == null) {
                            final File tempDir = FileUtil.createTempShareFolder("" + (new Date().getTime()));
                            final File newPdfFile = makePdfFilePath(tempDir, newDocumentTitle);
                            final String finalDocumentTitle = newDocumentTitle;
                            showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
                            new PSCopyFileTask(originalPdfFile, newPdfFile, new PSCopyFileTask.PSCopyFileTaskListener() {
                                @Override
                                public void onSucceed() {
                                    dismissProgress();
                                    pdfShareObject.tempShareFolder = tempDir;
                                    tempShareFolder = tempDir;
                                    updateRenameDocumentTitle(finalDocumentTitle, newPdfFile);
                                    actionShare();
                                }

                                @Override
                                public void onFailed(PSException e) {
                                    dismissProgress();
                                    PSGlobal.toastError(PdfPreviewActivity.this, e.getMessage());
                                }
                            }).go();
                            // Returns so that actionShare runs only from onSucceed, after the copy
                            // has finished.
                            return;
                        }

                        // Otherwise the file is renamed inside its current folder; a false result
                        // or an exception stops with an error toast and no share.
                        File newPdfFile = makePdfFilePath(originalFile.getParentFile(), newDocumentTitle);

                        boolean renamed = false;
                        try {
                            renamed = originalFile.renameTo(newPdfFile);
                        } catch (Exception ignore) {
                        }
                        if (!renamed) {
                            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
                            return;
                        }

                        // Points the bean at the renamed file and reloads the preview before
                        // sharing.
                        updateRenameDocumentTitle(newDocumentTitle, newPdfFile);
                    }

                    actionShare();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Updates the first bean's path, its file name without extension and its document title; the
     * new path differs from currentPdfFilePath, so loadPdfFile really reloads.
     */
    public void updateRenameDocumentTitle(String newDocumentTitle, File newPdfFile) {
        PSShareDocumentBean docBean = pdfShareObject.shareDocumentBeanList.get(0);
        docBean.pdfFilePath = newPdfFile;
        docBean.outputFileNameWithOutExtention = StringUtil.getFileNameWithOutExtention(newPdfFile);
        docBean.document.documentTitle = newDocumentTitle;
        loadPdfFile(newPdfFile);
    }

    /**
     * Dispatches on the share type set by the clicked button; any other share type does nothing
     * here.
     */
    private void actionShare() {
        File pdfFile = getPdfFile();
        if (pdfShareObject.shareType == PSGlobal.PSShareType.kPSShareTypeIntent ||
                pdfShareObject.shareType == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
            // Dropping the reference means deleteTempFolder will not remove the file handed to the
            // receiving app.
            tempShareFolder = null;
            doSharePdf(pdfShareObject.shareType,
                    pdfShareObject.shareIntent,
                    pdfFile);
        } else if (pdfShareObject.shareType == PSGlobal.PSShareType.kPSShareTypeSaveToDisk) {
            PSShareDocumentBean docBean = pdfShareObject.shareDocumentBeanList.get(0);
            // Uses the document-tree copy when VersionUtil reports support, otherwise a plain file
            // copy; both name the result after the document title.
            if (VersionUtil.isSupportActionOpenDocumentTree()) {
                doCopyFileToDocumentTree(docBean.document.documentTitle, pdfFile, pdfShareObject.overwriteExistingFile);
            } else {
                doCopyFileToStorage(docBean.document.documentTitle, pdfFile, pdfShareObject.overwriteExistingFile);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PDF Preview
    ///////////////////////////////////////////////////////////////////////////

    private void doSharePdf(PSGlobal.PSShareType type, Intent shareIntent, File shareFile) {
        // Prepares the intent according to its type, then attaches the file through
        // FileUtil.toShareUri and waits for the result under REQUEST_SHARE_PDF, which
        // onActivityResult passes on to the superclass.
        if (type == PSGlobal.PSShareType.kPSShareTypeIntent) {
            ExportUtil.checkForePrepareIntentForEmail(shareIntent);
        } else if (type == PSGlobal.PSShareType.kPSShareTypeEmailToMySelf) {
            ExportUtil.fixIntentForEmail(shareIntent);
            ExportUtil.prepareIntentForEmail(shareIntent);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, FileUtil.toShareUri(shareFile, shareIntent));
        startActivityForResult(shareIntent, REQUEST_SHARE_PDF);
    }

    private void doCopyFileToDocumentTree(String baseName, File srcPdfFile, boolean isOverwrite) {
        // The stored location may be a file URL or a tree URI: file URLs are wrapped with
        // DocumentFile.fromFile, and anything else with DocumentFile.fromTreeUri.
        String pathForSaveToStorageFolder = PSSettings.sharedInstance().fileUrlOrTreeUrlForSaveToStorage;

        Uri rootTreeUri = Uri.parse(pathForSaveToStorageFolder);

        DocumentFile rootDir;
        if (URLUtil.isFileUrl(pathForSaveToStorageFolder)) {
            rootDir = DocumentFile.fromFile(new File(rootTreeUri.getPath()));
        } else {
            rootDir = DocumentFile.fromTreeUri(this, rootTreeUri);
        }

        String newFileTitle = makePdfFileName(baseName);
        // Overwrite deletes an existing file of the same name; otherwise a counter suffix is added
        // until the name is free, so with "Scan.pdf" and "Scan_1.pdf" taken the result is
        // "Scan_2.pdf".
        if (isOverwrite) {
            DocumentFile destFile = rootDir.findFile(newFileTitle);
            if (destFile != null) {
                destFile.delete();
            }
        } else {
            int i = 1;
            while (rootDir.findFile(newFileTitle) != null) {
                newFileTitle = makePdfFileName(baseName + "_" + i);
                i += 1;
            }
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

        new PSCopyFileToDocumentTreeTask(srcPdfFile, rootDir,
                newFileTitle,
                PSMimeType.PDF,
                new PSCopyFileToDocumentTreeTask.PSCopyFileToDocumentTreeTaskListener() {
                    @Override
                    public void onSucceed() {
                        dismissProgress();
                        PSGlobal.toastSuccess(PdfPreviewActivity.this, PSGlobal.PSLocalizedString(R.string.message_save_success));


                        // The rating prompt is offered only when the stored bugCount is zero.
                        if (PSSettings.sharedInstance().bugCount == 0) {
                            AppRater.app_launched(PdfPreviewActivity.this);
                        }
                    }

                    @Override
                    public void onFailed(PSException e) {
                        dismissProgress();
                        PSGlobal.PSExceptionDialog(PdfPreviewActivity.this, e);
                    }
                }).go();
    }

    private void doCopyFileToStorage(String baseName, File srcPdfFile, boolean isOverwrite) {
        // Creates the target folder if needed; with overwrite the base-name path is used as is,
        // otherwise the same "_1", "_2" suffix search as the tree copy runs against existing
        // files.
        File pdfFolder = new File(PSSettings.sharedInstance().pathForSaveToStorageFolder);
        if (!pdfFolder.exists()) {
            pdfFolder.mkdirs();
        }

        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");

        File destPdfFile = makePdfFilePath(pdfFolder, baseName);
        if (!isOverwrite) {
            int i = 1;
            while (destPdfFile.exists()) {
                destPdfFile = makePdfFilePath(pdfFolder, baseName + "_" + i);
                i += 1;
            }
        }

        new PSCopyFileTask(srcPdfFile, destPdfFile, new PSCopyFileTask.PSCopyFileTaskListener() {
            @Override
            public void onSucceed() {
                dismissProgress();
                PSGlobal.toastSuccess(PdfPreviewActivity.this, PSGlobal.PSLocalizedString(R.string.message_save_success));


                if (PSSettings.sharedInstance().bugCount == 0) {
                    AppRater.app_launched(PdfPreviewActivity.this);
                }
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.toastError(PdfPreviewActivity.this, e.getMessage());
            }
        }).go();
    }

    @Override
    public void onClick(View view) {
        // Routes each toolbar icon to its action; the share, email and storage icons all go
        // through ShareActivity first.
        if (view == imgShare) {
            pdfShareClick();
        } else if (view == imgBack) {
            onBackPressed();
        } else if (view == imgSetting) {
            pdfSettingsClicked();
        } else if (view == imgEmail) {
            pdfSendEmailClick();
        } else if (view == imgPrint) {
            pdfPrintClick();
        } else if (view == imgStorage) {
            pdfSaveToStorageClicked();
        }
    }

    private void pdfSettingsClicked() {
        // Sends the current document to the settings screen; a null document means no share object
        // or no beans, and shows an error toast instead.
        PSDocument document = getPdfDocument();
        if (document == null) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
            return;
        }
        Intent intent = new Intent(this, PdfSettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("document", document);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, REQUEST_PDF_SETTINGS);
    }

    /**
     * ShareActivity receives pdfShareObject with shareType already set by the caller, and its
     * result is handled under REQUEST_SHARE_ACTIVITY.
     */
    private void startShareActivity() {
        Intent intent = new Intent(this, ShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("shareObject", pdfShareObject);
        intent.putExtra("bundle", bundle);
        startActivityForResult(intent, REQUEST_SHARE_ACTIVITY);
    }

    private void pdfShareClick() {
        if (pdfShareObject == null) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
            return;
        }
        // The intent share type later leads actionShare to doSharePdf.
        pdfShareObject.shareType = PSGlobal.PSShareType.kPSShareTypeIntent;
        startShareActivity();
    }

    private void pdfSendEmailClick() {
        if (pdfShareObject == null) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
            return;
        }
        // The email type makes doSharePdf apply the email intent fix-ups.
        pdfShareObject.shareType = PSGlobal.PSShareType.kPSShareTypeEmailToMySelf;
        startShareActivity();
    }

    private void pdfSaveToStorageClicked() {
        if (pdfShareObject == null) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
            return;
        }
        // The save type makes actionShare copy the file into the chosen storage location.
        pdfShareObject.shareType = PSGlobal.PSShareType.kPSShareTypeSaveToDisk;
        startShareActivity();
    }

    private void pdfPrintClick() {
        // Printing requires a network connection and a generated file; pdfPrint comes from the
        // base activity.
        if (!NetworkUtil.isNetworkAvailable()) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.NO_INTERNET_CONNECTION));
            return;
        }
        File pdfFile = getPdfFile();
        if (pdfFile == null) {
            PSGlobal.toastError(this, PSGlobal.PSLocalizedString(R.string.export_failed));
            return;
        }
        pdfPrint(pdfFile);
    }

    @Override
    public void onPageChanged(int page, int pageCount) {
    }

    ///////////////////////////////////////////////////////////////////////////
    // Page and Position
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onPageScrolled(int page, float position) {
        // Scroll reports during a load are ignored so they cannot overwrite the offset that
        // loadComplete restores.
        if (!pdfLoading) {
            pdfPositionOffset = position;
        }
    }

    @Override
    public void loadComplete(int nbPages) {
        // Posted to the view's queue so it runs after the load callback returns; a queued file is
        // loaded instead of restoring the offset, and pdfLoading stays set until that file
        // finishes.
        pdfView.post(new Runnable() {
            @Override
            public void run() {
                if (!loadNextPdfFile()) {
                    pdfView.setPositionOffset(pdfPositionOffset);
                    pdfLoading = false;
                }
            }
        });
    }

    @Override
    public void onError(final Throwable t) {
        // Like loadComplete: a queued file takes over, and the error toast and flag reset happen
        // only when nothing is queued.
        pdfView.post(new Runnable() {
            @Override
            public void run() {
                if (!loadNextPdfFile()) {
                    PSGlobal.toastError(PdfPreviewActivity.this, t.getMessage());
                    pdfLoading = false;
                }
            }
        });
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // A single page failing only shows a toast and leaves the load state unchanged.
        PSGlobal.toastError(this, t.getMessage());
    }

    private PSShareObject createShareObjectFromDocument(PSDocument newDocument) {

        // A null argument falls back to the current document; the page list always comes from the
        // current share object, so this must run before pdfShareObject is replaced.
        if (newDocument == null) {
            newDocument = getPdfDocument();
        }
        List<PSPage> pageList = getPageList();

        // Returns null when the document or its pages are missing, and makePdf then hides the
        // preview.
        if (newDocument == null || pageList == null || pageList.isEmpty()) return null;

        // The new object holds a single PDF document bean using the currently selected size.
        PSShareObject newShareObject = new PSShareObject();

        ArrayList<PSShareDocumentBean> shareDocumentBeanList = new ArrayList<>();
        PSShareDocumentBean shareDocumentBean = new PSShareDocumentBean();
        shareDocumentBean.document = newDocument;
        shareDocumentBean.pageList = pageList;
        shareDocumentBeanList.add(shareDocumentBean);

        newShareObject.shareDocumentBeanList = shareDocumentBeanList;
        newShareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
        newShareObject.shareFileSize = shareFileSize;
        newShareObject.justFileName = true;

        return newShareObject;
    }

    private PSDocument getPdfDocument() {
        // Each of these three accessors reads only the first bean and returns null when there is
        // no share object or the bean list is empty.
        if (pdfShareObject == null || pdfShareObject.shareDocumentBeanList.isEmpty()) return null;
        return pdfShareObject.shareDocumentBeanList.get(0).document;
    }

    private List<PSPage> getPageList() {
        if (pdfShareObject == null || pdfShareObject.shareDocumentBeanList.isEmpty()) return null;
        return pdfShareObject.shareDocumentBeanList.get(0).pageList;
    }

    private File getPdfFile() {
        if (pdfShareObject == null || pdfShareObject.shareDocumentBeanList.isEmpty()) return null;
        return pdfShareObject.shareDocumentBeanList.get(0).pdfFilePath;
    }

    private void loadPdfFile(File file) {
        Log.e("PDFPLACE", "loadPdfFile: 1");
        // The localized default title stays on screen when the file is missing.
        String title = PSGlobal.PSLocalizedString(R.string.OPEN_PDF);
        if (pdfLoading) {
            // Queue the file until the current load finishes
            nextPdfFilePath = file.getAbsolutePath();
            return;
        }

        if (file != null && file.exists()) {
            // Loading the same path again returns early, leaving the view and title unchanged.
            if (currentPdfFilePath != null && currentPdfFilePath.equals(file.getAbsolutePath())) return;

            pdfView.setVisibility(View.VISIBLE);

            // Set before the load starts so later requests get queued until loadComplete or
            // onError.
            pdfLoading = true;
            currentPdfFilePath = file.getAbsolutePath();

            // Recorded for uploadFile, which sends this file.
            pdffile = file;
            pdfView.fromUri(Uri.fromFile(file))
                    .onPageChange(this)
                    .onPageScroll(this)
                    .enableAnnotationRendering(true)
                    .onLoad(this)
                    .onError(this)
                    .scrollHandle(new DefaultScrollHandle(this))
                    .spacing(20)
                    .onPageError(this)
                    .load();
            title = file.getName();

            // Each newly loaded file is uploaded while Share.dataPSObject is set; a successful
            // upload sets it to null, which stops further uploads.
            if (Share.dataPSObject != null) {
                uploadFile();

            }
        } else {
            pdfView.setVisibility(View.INVISIBLE);
        }
        txtFileTitle.setText(title);
    }

    /**
     * The file most recently handed to the PDF view; uploadFile reads it.
     */
    File pdffile;

    private void uploadFile() {
        // Shows a modal progress dialog that the user cannot cancel; every response and failure
        // branch below dismisses it.
        progressDialog = ProgressDialog.show(PdfPreviewActivity.this, "", "Loading...", true, false);
        progressDialog.show();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/pdf"), pdffile);
        // Spaces in the file name are replaced with "%20" before it is used as the multipart file
        // name; for example "Scan 1.pdf" becomes "Scan%201.pdf".
        String path = pdffile.getName().replace(" ", "%20");
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", path, requestBody);
        // Each form field is the string form of a Share.dataPSObject value, so a null value is
        // sent as "null".
        RequestBody company = RequestBody.create(MultipartBody.FORM, "" + Share.dataPSObject.getCompany());
        RequestBody driver_name = RequestBody.create(MultipartBody.FORM, "" + Share.dataPSObject.getDriver_name());
        RequestBody document_date = RequestBody.create(MultipartBody.FORM, "" + Share.dataPSObject.getTrip_id());
        RequestBody path_real = RequestBody.create(MultipartBody.FORM, "" + Share.dataPSObject.getPath());

        Log.e("DATA", "uploadFile: " + Share.dataPSObject.getCompany());
        Log.e("DATA", "uploadFile: " + Share.dataPSObject.getDriver_name());
        Log.e("DATA", "uploadFile: " + Share.dataPSObject.getTrip_id());
        Log.e("DATA", "uploadFile: " + Share.dataPSObject.getPath());
        Log.e("DATA", "uploadFile: " + pdffile.getAbsolutePath());


        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        // Adds the bearer Authorization header and a multipart Content-Type to every request sent
        // by this client.
        httpClient.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // Request customization: add request headers
                Request.Builder requestBuilder = original.newBuilder()
                        .addHeader("Authorization", "Bearer " + authToken)
                        .addHeader("Content-Type", "multipart/form-data");
                Request request = requestBuilder.build();
                return chain.proceed(request);
            }
        });

        // The lenient Gson parses the SuccessModel response.
        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        // The base URL comes from the system property "upload.baseUrl", with a built-in default
        // when that property is not set.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("upload.baseUrl", "https://upload.example/api/scan-docs/"))
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();


        final APIService apiService = retrofit.create(APIService.class);
        Call<SuccessModel> call = apiService.uploadDocument(company, driver_name, document_date, path_real, body);
        // Enqueued asynchronously; on Android, Retrofit delivers these callbacks on the main
        // thread, so dialogs and toasts can be used directly.
        call.enqueue(new Callback<SuccessModel>() {
            @Override
            public void onResponse(@NonNull Call<SuccessModel> call, @NonNull retrofit2.Response<SuccessModel> response) {
                SuccessModel model = response.body();
                if (model != null) {
                    Log.e("TAG", "onResponse " + new Gson().toJson(response.body()));
                    // Success requires the status "success" and a message id whose string form is
                    // "200", both compared ignoring case; it then clears Share.dataPSObject and
                    // closes this task's activities with finishAffinity.
                    if (response.body().getStatus().equalsIgnoreCase("success") && response.body().getMessageId().toString().equalsIgnoreCase("200")) {
                        progressDialog.dismiss();
                        Log.e("UPLOAD", "onResponse " + response.body().getMessage());
                        Share.dataPSObject = null;
                        Toast.makeText(getApplicationContext(), response.body().getMessage(), Toast.LENGTH_LONG).show();
                        finishAffinity();
                    } else {
                        // Any other status shows the server's message and keeps the screen open.
                        progressDialog.dismiss();
                        Log.e("UPLOAD", "onResponse " + response.body().getMessage());
                        Toast.makeText(getApplicationContext(), response.body().getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A null body, such as from an error response, only dismisses the dialog and
                    // logs the code and message.
                    progressDialog.dismiss();
                    Log.e("MainActivity", "Response null" + response.code());
                    Log.e("MainActivity", "Response null" + response.message());
                }
            }

            @Override
            public void onFailure(@NonNull Call<SuccessModel> call, @NonNull Throwable t) {
                // Network or parsing failures show the exception message.
                progressDialog.dismiss();
                Log.e("UPLOAD", "onResponse " + t.getMessage());
                Toast.makeText(getApplicationContext(), t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }


    private boolean loadNextPdfFile() {
        // Returns false when nothing is queued, so the caller finishes the current load itself.
        if (nextPdfFilePath == null) return false;
        // Clears the flag first so loadPdfFile starts the queued file instead of queueing it
        // again; the queue is cleared only afterwards.
        pdfLoading = false;
        loadPdfFile(new File(nextPdfFilePath));
        nextPdfFilePath = null;
        return true;
    }

    private void deleteTempFolder() {
        // The field is cleared only after a successful delete, so after a failure a later call
        // tries again.
        if (tempShareFolder != null) {
            try {
                FileUtil.deleteFolder(tempShareFolder);
                tempShareFolder = null;
            } catch (PSException ignore) {
            }
        }
    }

    public void makePdf(PSDocument newDocument) {
        // Deletes the previous generated files before building a new share object, which also
        // drops the old file path.
        deleteTempFolder();

        pdfShareObject = createShareObjectFromDocument(newDocument);
        if (pdfShareObject == null) {
            // With no share object, loadPdfFile(null) hides the view and shows the default title.
            loadPdfFile(null);
            return;
        }

        showProgress(null,
                PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING));
        // A non-empty verification message explains why the document cannot be exported; it is
        // shown in a dialog and stops generation.
        new PSVerifyShareDocumentTask(pdfShareObject, new PSVerifyShareDocumentTask.PSVerifyShareDocumentTaskListenner() {
            @Override
            public void onSucceed(String message) {
                dismissProgress();

                if (!StringUtil.isEmpty(message)) {
                    messageDialog(android.R.drawable.ic_dialog_alert,
                            PSGlobal.PSLocalizedString(R.string.export_failed),
                            message,
                            android.R.string.ok, null);
                    return;
                }

                try {
                    // doPdfPreview shows its own progress dialog, since the one above was already
                    // dismissed.
                    doPdfPreview(pdfShareObject);
                } catch (PSException e) {
                    errorDialog(PSGlobal.PSLocalizedString(R.string.export_failed), e, null);
                }
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                PSGlobal.toastError(PdfPreviewActivity.this, e.getMessage());
            }
        }).go();
    }

    public void doPdfPreview(final PSShareObject shareObject) throws PSException {
        // Each generation writes into a new timestamp-named temp folder, which is stored on the
        // share object before writing.
        File tempDir = FileUtil.createTempShareFolder("" + (new Date().getTime()));
        shareObject.tempShareFolder = tempDir;
        shareObject.shareFileType = PSGlobal.PSShareFileType.kPSShareFileTypePDF;
        showProgress("", PSGlobal.PSLocalizedString(R.string.HUD_PROCESSING) + "...");
        new PSWriteToStorageTask(shareObject, tempDir, new PSWriteToStorageTask.PSWriteToStorageTaskListenner() {
            @Override
            public void onSucceed(ArrayList<File> resultFiles) {
                Log.e("PDFPLACE", "DOPdfFile: 2");
                dismissProgress();
                // Adopts the folder and loads the path stored in the first bean of pdfShareObject
                // rather than resultFiles; when called from makePdf, pdfShareObject is the same
                // object as shareObject.
                tempShareFolder = pdfShareObject.tempShareFolder;
                loadPdfFile(getPdfFile());
            }

            @Override
            public void onFailed(PSException e) {
                dismissProgress();
                // Low storage gets a dedicated dialog; any other failure goes to the generic
                // exception dialog.
                if (e instanceof PSNotEnoughStorageSpaceException) {
                    messageDialog(android.R.drawable.ic_dialog_alert,
                            PSGlobal.PSLocalizedString(R.string.message_save_error),
                            PSGlobal.PSLocalizedString(R.string.message_save_low_storage_space_error),
                            android.R.string.ok, null);
                } else {
                    PSGlobal.PSExceptionDialog(PdfPreviewActivity.this, e);
                }
            }
        }).go();
    }

    @Override
    public void sizeClick(int position) {
        // Stores the tapped size as the default and regenerates the PDF from the current document
        // via makePdf(null), which builds the share object with shareFileSize.
        shareFileSize = PSGlobal.PSShareFileSize.values()[position];
        // Persisted so the next preview opens with this size.
        PSSettings.sharedInstance().defaultShareFileSize = shareFileSize;
        PSSettings.sharedInstance().save();

        // Logs the row label itself, for example "file_size_Medium (~597 KB)".
        PSAnalytics.logEventParam("pdf_preview", "action", "file_size_" + pdfSizeArrayList.get(position).getSize());

        // Regenerating with null keeps the current document but rebuilds the share object with the
        // new size.
        makePdf(null);
    }
}
