// Replacement for libharu's PdfImage handing on to PDFBox: a JPEG (or PNG) file placed on the
// document's last added page.
package com.draekko.libharu;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class PdfImage {
    private final PdfDocument document;
    private final PDImageXObject image;

    /**
     * The file is read now; isPng tells a PNG from a JPEG, which is embedded as it is.
     */
    public PdfImage(PdfDocument document, String path, boolean isPng) throws IOException {
        this.document = document;
        if (isPng) {
            image = LosslessFactory.createFromImage(document.document, ImageIO.read(new File(path)));
        } else {
            try (InputStream in = new FileInputStream(path)) {
                image = JPEGFactory.createFromStream(document.document, in);
            }
        }
    }

    /**
     * Draws the image into the box whose lower left corner is (x, y), in points from the page's
     * lower left corner.
     */
    public void drawImage(float x, float y, float width, float height) throws IOException {
        boolean compress = document.compressionMode == PdfDocument.CompressionMode.COMP_ALL;
        try (PDPageContentStream content = new PDPageContentStream(document.document, document.currentPage.page,
                PDPageContentStream.AppendMode.APPEND, compress)) {
            content.drawImage(image, x, y, width, height);
        }
    }
}
