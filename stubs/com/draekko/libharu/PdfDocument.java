// Replacement for libharu's PdfDocument (native PDF writer) handing on to PDFBox: pages are added in
// order, images are drawn on the last added page, and the document is written with saveToFile.
package com.draekko.libharu;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.IOException;
import java.io.UncheckedIOException;

public class PdfDocument {
    public enum CompressionMode {
        COMP_ALL
    }

    final PDDocument document = new PDDocument();
    /**
     * Null (libharu's default) leaves the page content uncompressed.
     */
    CompressionMode compressionMode;
    PdfPage currentPage;

    public void setCompressionMode(CompressionMode mode) {
        compressionMode = mode;
    }

    public PdfPage addPage() {
        currentPage = new PdfPage(this);
        return currentPage;
    }

    public void saveToFile(String path) throws IOException {
        document.save(path);
    }

    public void destructAll() {
        try {
            document.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
