// Replacement for Pdfium's PdfiumCore (native PDF rasterizer) handing on to PDFBox: opens a PDF from a
// file descriptor, reports page sizes in points and renders pages into Bitmaps with PDFRenderer.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class PdfiumCore {
    public PdfiumCore(Context context) {
    }

    /**
     * Reads the whole PDF and closes the descriptor. A missing or wrong password of an encrypted PDF
     * gives PdfPasswordException.
     */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        byte[] bytes;
        try {
            bytes = new FileInputStream(fd.getFileDescriptor()).readAllBytes();
        } finally {
            fd.close();
        }
        try {
            return new PdfDocument(Loader.loadPDF(bytes, password == null ? "" : password));
        } catch (InvalidPasswordException e) {
            throw new PdfPasswordException(e.getMessage());
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.document.getNumberOfPages();
    }

    public void openPage(PdfDocument doc, int pageIndex) {
        // Fails for a page index the document does not have; PDFBox reads the page when used.
        doc.document.getPage(pageIndex);
    }

    public int getPageWidthPoint(PdfDocument doc, int pageIndex) {
        return (int) pageSize(doc, pageIndex)[0];
    }

    public int getPageHeightPoint(PdfDocument doc, int pageIndex) {
        return (int) pageSize(doc, pageIndex)[1];
    }

    /**
     * Renders the page scaled to drawSizeX x drawSizeY on white, with its top left corner at
     * (startX, startY) of the bitmap; what falls outside the bitmap is cut off.
     */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, final boolean renderAnnot) {
        float[] size = pageSize(doc, pageIndex);
        BufferedImage image = new BufferedImage(drawSizeX, drawSizeY, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // PDFRenderer clears the page area with the background colour first.
        graphics.setBackground(java.awt.Color.WHITE);
        graphics.clearRect(0, 0, drawSizeX, drawSizeY);
        doc.renderer.setAnnotationsFilter(annotation -> renderAnnot);
        try {
            doc.renderer.renderPageToGraphics(pageIndex, graphics, drawSizeX / size[0], drawSizeY / size[1]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }

        int left = Math.max(startX, 0);
        int top = Math.max(startY, 0);
        int right = Math.min(startX + drawSizeX, bitmap.getWidth());
        int bottom = Math.min(startY + drawSizeY, bitmap.getHeight());
        if (right <= left || bottom <= top)
            return;
        int width = right - left;
        int height = bottom - top;
        int[] pixels = image.getRGB(left - startX, top - startY, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, left, top, width, height);
    }

    public void closeDocument(PdfDocument doc) {
        try {
            doc.document.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Width and height of the page's crop box in points, as shown (swapped for a page rotated by 90
     * or 270 degrees).
     */
    private static float[] pageSize(PdfDocument doc, int pageIndex) {
        PDPage page = doc.document.getPage(pageIndex);
        PDRectangle box = page.getCropBox();
        if (page.getRotation() % 180 != 0)
            return new float[]{box.getHeight(), box.getWidth()};
        return new float[]{box.getWidth(), box.getHeight()};
    }
}
