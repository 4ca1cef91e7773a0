/*
 * Lets the user pick a document's PDF page size, page orientation and image scale from three
 * spinners, and writes the choices back when the screen closes. onCreate reads the document from
 * the "bundle" extra, loads the shown paper sizes from storage, and sets each spinner to the
 * document's current value. Back, the home item and the back image all go through onBackPressed.
 * It calls save to copy the spinner positions into the document and store it, and returns the
 * document to the caller only if something changed. The modified flag survives recreation through
 * the saved instance state.
 */
package com.elvotia.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSGlobal.PSDocumentPageContentMode;
import com.elvotia.app.PSGlobal.PSDocumentPageOrientation;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPaperSize;
import com.elvotia.app.model.bean.PSPaperSizeInfoBean;

import java.util.ArrayList;
import java.util.List;

public class PdfSettingsActivity extends BaseActivity {

    /**
     * Received as a Parcelable from the caller; save edits its fields in place, and onBackPressed
     * returns this same object.
     */
    private PSDocument document;

    /**
     * Set by save when any setting differs from the document and never cleared, so once true it
     * stays true for the rest of the activity, including across recreation.
     */
    private boolean modified;
    private Spinner spinnerPageSize;
    private Spinner spinnerPageOrientation;
    private Spinner spinnerImageScale;
    private ImageView imgBack;
    /**
     * Parallel to the page size spinner: spinner position i is entry i here, which is how save
     * maps the selection back to a paper size ID.
     */
    private List<PSPaperSize> showPaperSizeList;
    /**
     * The order must follow the PSDocumentPageOrientation declaration order, because onCreate
     * selects by ordinal() and save reads back with values()[position].
     */
    private List<String> orientationList;
    /**
     * Position 0 means aspect fit and position 1 means scale to fill; this mapping is written out
     * separately in onCreate and in save.
     */
    private List<String> imageScaleList;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getWindow().setStatusBarColor(Color.WHITE);
        super.onCreate(savedInstanceState);
        final Bundle bundleExtras = getIntent().getBundleExtra("bundle");
        document = bundleExtras.getParcelable("document");
        setContentView(R.layout.activity_pdf_settings);

        spinnerPageSize = (Spinner) findViewById(R.id.spin_pdf_page_size);
        spinnerPageOrientation = (Spinner) findViewById(R.id.spin_pdf_page_orient);
        spinnerImageScale = (Spinner) findViewById(R.id.spin_pdf_img_scale);
        imgBack = (ImageView) findViewById(R.id.img_pdf_back);
        // This button closes the screen the way Back does: it saves and sets the result.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Restores the flag so that a change saved before recreation is still reported when the
        // screen closes.
        if (savedInstanceState != null) {
            modified = savedInstanceState.getBoolean("modified");
        }

        List<PSPaperSizeInfoBean> paperSizes = PSStorage.defaultStorage().dbService().selectShowPaperSize();
        showPaperSizeList = new ArrayList<PSPaperSize>();
        for (int i=0; i<paperSizes.size(); i++) {
            PSPaperSizeInfoBean bean = paperSizes.get(i);
            // Entries whose paperSizeID is 999 are not offered in the spinner.
            if (bean.paperSize.paperSizeID != 999) {
                showPaperSizeList.add(bean.paperSize);
            }
        }
        orientationList = new ArrayList<String>();
        orientationList.add(PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_PORTRAIT));
        orientationList.add(PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_LANSCAPE));
        orientationList.add(PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_ORIENTATION_AUTOMATIC));

        imageScaleList = new ArrayList<String>();
        imageScaleList.add(PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_ASPECT_FIT));
        imageScaleList.add(PSGlobal.PSLocalizedString(R.string.DOCUMENT_SETTINGS_PDF_IMAGE_SCALE_SCALE_TO_FILL));

        int selectedPageSizeID = document.paperSizeID;
        // Stays 0 when the document's paperSizeID is not among the shown sizes. The first shown
        // size is then preselected, and on close save writes that size to the document.
        int selectedPageSizeIndex = 0;
        int selectedPageOrientationIndex = 0;
        int selectedImageScaleIndex = 0;

        List<String> paperSizeList = new ArrayList<String>();
        for (int i=0; i<showPaperSizeList.size(); i++) {
            PSPaperSize size = showPaperSizeList.get(i);
            paperSizeList.add(size.paperSizeName);
            if (size.paperSizeID == selectedPageSizeID) {
                selectedPageSizeIndex = i;
            }
        }
        // Example: a landscape document has ordinal 1, which selects the second string, the
        // landscape label.
        selectedPageOrientationIndex = document.pageOrientation.ordinal();
        // Any content mode other than aspect fit is shown as scale to fill.
        selectedImageScaleIndex = (document.pageContentMode == PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit) ? 0 : 1;

        ArrayAdapter<String> paperSizeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, paperSizeList.toArray(new String[paperSizeList.size()]));
        paperSizeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPageSize.setAdapter(paperSizeAdapter);
        spinnerPageSize.setSelection(selectedPageSizeIndex);

        ArrayAdapter<String> orientationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, orientationList.toArray(new String[orientationList.size()]));
        orientationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPageOrientation.setAdapter(orientationAdapter);
        spinnerPageOrientation.setSelection(selectedPageOrientationIndex);

        ArrayAdapter<String> imageScaleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, imageScaleList.toArray(new String[imageScaleList.size()]));
        imageScaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerImageScale.setAdapter(imageScaleAdapter);
        spinnerImageScale.setSelection(selectedImageScaleIndex);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("modified", modified);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(outState);
    }

    /**
     * Each of the three settings is compared with the document. A changed one is written into it,
     * sets modified and logs an analytics event naming the new value. The document is then written
     * to the database every time, changed or not.
     */
    private void save() {
        int paperSizeID = showPaperSizeList.get(spinnerPageSize.getSelectedItemPosition()).paperSizeID;
        // Example: position 2 gives the third enum constant, matching the third label in
        // orientationList.
        PSDocumentPageOrientation pageOrientation = PSDocumentPageOrientation.values()[spinnerPageOrientation.getSelectedItemPosition()];
        PSDocumentPageContentMode pageContentMode = (spinnerImageScale.getSelectedItemPosition() == 0) ? PSDocumentPageContentMode.kPSDocumentPageContentModeAspectFit
                : PSDocumentPageContentMode.kPSDocumentPageContentModeScaleToFill;

        if (document.paperSizeID != paperSizeID) {
            document.paperSizeID = paperSizeID;
            modified = true;
            PSAnalytics.logEventParam("pdf_settings", "action", "size_id_" +  paperSizeID);
        }
        if (document.pageOrientation != pageOrientation) {
            document.pageOrientation = pageOrientation;
            modified = true;
            PSAnalytics.logEventParam("pdf_settings", "action", "orientation_" +  pageOrientation.toString());
        }
        if (document.pageContentMode != pageContentMode) {
            document.pageContentMode = pageContentMode;
            modified = true;
            PSAnalytics.logEventParam("pdf_settings", "action", "mode_" +  pageContentMode.toString());
        }

        PSStorage.defaultStorage().dbService().updatePSDocumentPdfSettings(document);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button closes the screen the same way, saving first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        save();
        Intent resultIntent = new Intent();
        // The caller always gets RESULT_OK. The updated document is attached under
        // "updated_document" only when a setting changed, so a missing bundle means nothing
        // changed.
        if (modified) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("updated_document", document);
            resultIntent.putExtra("bundle", bundle);
        }
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

}
