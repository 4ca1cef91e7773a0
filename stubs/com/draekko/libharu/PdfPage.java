// Replacement for libharu's PdfPage handing on to PDFBox: a page whose size is set from a named paper
// size and direction; sizes are in points (1/72 inch).
package com.draekko.libharu;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PdfPage {
    /**
     * Paper sizes, width x height in points as the paper is named (portrait, but for LEDGER,
     * 17 x 11 in, and BUSINESS_CARD, 3.5 x 2 in).
     */
    public enum PageSize {
        LETTER(612, 792),
        LEGAL(612, 1008),
        A3(841.89f, 1190.551f),
        A4(595.276f, 841.89f),
        A5(419.528f, 595.276f),
        B4(708.661f, 1000.63f),
        B5(498.898f, 708.661f),
        EXECUTIVE(522, 756),
        LEDGER(1224, 792),
        TABLIOD(792, 1224),
        ANSI_C(1224, 1584),
        ANSI_D(1584, 2448),
        ANSI_E(2448, 3168),
        BUSINESS_CARD(252, 144);

        final float width;
        final float height;

        PageSize(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * LANDSCAPE swaps the paper's width and height.
     */
    public enum PageDirection {
        PORTRAIT,
        LANDSCAPE
    }

    final PDPage page;

    PdfPage(PdfDocument document) {
        // A4 portrait until setSize, as in libharu.
        page = new PDPage(new PDRectangle(PageSize.A4.width, PageSize.A4.height));
        document.document.addPage(page);
    }

    public void setSize(PageSize size, PageDirection direction) {
        if (direction == PageDirection.LANDSCAPE)
            page.setMediaBox(new PDRectangle(size.height, size.width));
        else
            page.setMediaBox(new PDRectangle(size.width, size.height));
    }

    public float getWidth() {
        return page.getMediaBox().getWidth();
    }

    public float getHeight() {
        return page.getMediaBox().getHeight();
    }
}
