/*
 * Opens a one-page scan in the PDF preview, goes to the PDF settings screen, picks A5 in landscape
 * and goes back. It then checks two things: the document's database row holds the new paper size
 * and orientation, and the preview makes a new PDF with a landscape A5 page.
 */
package com.elvotia.app.activity;

import android.widget.Spinner;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.mydocsscanner.document.scanner.R;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;

public class PdfSettingsActivityTest extends OutputTestBase {

    @Test
    public void chosenPaperAndOrientationAreSavedAndThePreviewFollows() throws Exception {
        PSDocument document = scannedDocument("Lease", 1);
        PdfPreviewActivity preview = openPreview(openDocument(document));
        // Kept so the test can tell when the preview shows a new file.
        File before = shownPdf(preview);

        preview.findViewById(R.id.btn_pdf_setting).performClick();
        PdfSettingsActivity settings = launched(preview, PdfSettingsActivity.class);
        Spinner paper = settings.findViewById(R.id.spin_pdf_page_size);
        // The paper spinner lists the stored paper sizes marked for showing, leaving out any row
        // whose id is 999.
        assertEquals(PSStorage.defaultStorage().dbService().selectShowPaperSize().stream()
                .filter(size -> size.paperSize.paperSizeID != 999).count(), paper.getCount());
        // A new document starts on Letter.
        assertEquals("Letter", paper.getSelectedItem());
        // A5 is found by its label, because its position depends on the stored list.
        for (int i = 0; i < paper.getCount(); i++) {
            if (paper.getItemAtPosition(i).equals("A5")) paper.setSelection(i);
        }
        ((Spinner) settings.findViewById(R.id.spin_pdf_page_orient)).setSelection(1); // Landscape
        settings.findViewById(R.id.img_pdf_back).performClick();
        // The settings screen's result goes back to the preview, which saves the choice and
        // rebuilds the PDF.
        deliverResult(preview, settings);

        PSDocument saved = PSStorage.defaultStorage().dbService().selectPSDocument(document.documentID);
        // In the stored paper sizes, A5 has id 6.
        assertEquals(6, saved.paperSizeID);
        assertEquals(PSGlobal.PSDocumentPageOrientation.kPSDocumentPageOrientationLandscape, saved.pageOrientation);
        waitUntil(() -> shownPdf(preview) != null && !shownPdf(preview).equals(before));
        // A5 is 420x595 points in portrait, so a landscape page reads 595x420.
        assertEquals("1 pages, 595x420", pdfPages(shownPdf(preview)));
    }
}
