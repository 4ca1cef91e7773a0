// Stand-in for AndroidPdfViewer's PDFView (a PDF renderer view): opens the PDF through the Pdfium
// replacement, draws the pages one below the other at the view's width, scrolls by vertical drags and
// setPositionOffset, and calls the listeners set on the Configurator (on the main looper after load).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

public class PDFView extends View {
    private final PdfiumCore pdfiumCore;
    private Configurator configurator;
    private PdfDocument document;
    private int[] pageWidths;
    private int[] pageHeights;
    /**
     * Rendered pages that are on screen, at the view's width.
     */
    private final SparseArray<Bitmap> pageBitmaps = new SparseArray<Bitmap>();
    /**
     * 0 shows the top of the document, 1 its bottom.
     */
    private float positionOffset;
    private int currentPage = -1;
    private float lastTouchY;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
        pdfiumCore = new PdfiumCore(context);
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    public void setPositionOffset(float progress) {
        positionOffset = Math.max(0f, Math.min(1f, progress));
        invalidate();
        if (document == null)
            return;
        int page = pageAtMiddle();
        if (page != currentPage) {
            currentPage = page;
            if (configurator.onPageChangeListener != null)
                configurator.onPageChangeListener.onPageChanged(page, pageWidths.length);
        }
        if (configurator.onPageScrollListener != null)
            configurator.onPageScrollListener.onPageScrolled(page, positionOffset);
    }

    private void load(final Configurator loading) {
        closeDocument();
        configurator = loading;
        positionOffset = 0;
        currentPage = -1;
        Handler handler = new Handler(Looper.getMainLooper());
        try {
            // The PDF is opened and every page measured right here, on the calling thread, unlike
            // AndroidPdfViewer, which decodes on a background task; only the listener calls are
            // posted to the main looper.
            document = pdfiumCore.newDocument(getContext().getContentResolver().openFileDescriptor(loading.uri, "r"), null);
        } catch (final IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (loading.onErrorListener != null)
                        loading.onErrorListener.onError(e);
                }
            });
            return;
        }
        final int pageCount = pdfiumCore.getPageCount(document);
        pageWidths = new int[pageCount];
        pageHeights = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            pageWidths[i] = pdfiumCore.getPageWidthPoint(document, i);
            pageHeights[i] = pdfiumCore.getPageHeightPoint(document, i);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A later load has replaced this one.
                if (configurator != loading || document == null)
                    return;
                if (loading.onLoadCompleteListener != null)
                    loading.onLoadCompleteListener.loadComplete(pageCount);
                setPositionOffset(0);
            }
        });
    }

    private void closeDocument() {
        for (int i = 0; i < pageBitmaps.size(); i++) {
            pageBitmaps.valueAt(i).recycle();
        }
        pageBitmaps.clear();
        if (document != null) {
            pdfiumCore.closeDocument(document);
            document = null;
        }
    }

    private float pageHeight(int page) {
        return getWidth() * (float) pageHeights[page] / pageWidths[page];
    }

    private float spacing() {
        return configurator.spacing * getResources().getDisplayMetrics().density;
    }

    private float documentLength() {
        float length = spacing() * (pageWidths.length - 1);
        for (int i = 0; i < pageWidths.length; i++) {
            length += pageHeight(i);
        }
        return length;
    }

    private float scrollTop() {
        return positionOffset * Math.max(0f, documentLength() - getHeight());
    }

    /**
     * The page at the middle of the view; 0 before layout.
     */
    private int pageAtMiddle() {
        if (getWidth() == 0)
            return 0;
        float middle = scrollTop() + getHeight() / 2f;
        float bottom = 0;
        for (int i = 0; i < pageWidths.length - 1; i++) {
            bottom += pageHeight(i) + spacing();
            if (middle < bottom)
                return i;
        }
        return pageWidths.length - 1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document == null || getWidth() == 0)
            return;
        float top = -scrollTop();
        for (int i = 0; i < pageWidths.length; i++) {
            float height = pageHeight(i);
            Bitmap bitmap = pageBitmaps.get(i);
            if (top + height > 0 && top < getHeight()) {
                if (bitmap == null) {
                    // A page is rendered whole, on the UI thread, while drawing, where
                    // AndroidPdfViewer renders parts of pages on a background thread; here the
                    // bitmap is kept until the page leaves the view or the view's size changes.
                    bitmap = renderPage(i, Math.max(1, Math.round(height)));
                    pageBitmaps.put(i, bitmap);
                }
                canvas.drawBitmap(bitmap, 0, top, null);
            } else if (bitmap != null) {
                bitmap.recycle();
                pageBitmaps.remove(i);
            }
            top += height + spacing();
        }
    }

    /**
     * A page that fails to render stays blank and is reported to the page error listener.
     */
    private Bitmap renderPage(int page, int height) {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), height, Bitmap.Config.ARGB_8888);
        try {
            pdfiumCore.renderPageBitmap(document, bitmap, page, 0, 0, getWidth(), height, configurator.annotationRendering);
        } catch (RuntimeException e) {
            if (configurator.onPageErrorListener != null)
                configurator.onPageErrorListener.onPageError(page, e);
        }
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < pageBitmaps.size(); i++) {
            pageBitmaps.valueAt(i).recycle();
        }
        pageBitmaps.clear();
    }

    /**
     * Only vertical drags scroll, one pixel of drag moving the content one pixel; there is no
     * fling, pinch zoom or double-tap zoom, which AndroidPdfViewer offers.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (document == null)
            return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float range = documentLength() - getHeight();
                if (range > 0)
                    setPositionOffset(positionOffset + (lastTouchY - event.getY()) / range);
                lastTouchY = event.getY();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        closeDocument();
        super.onDetachedFromWindow();
    }

    public class Configurator {
        private final Uri uri;
        private OnPageChangeListener onPageChangeListener;
        private OnPageScrollListener onPageScrollListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnErrorListener onErrorListener;
        private OnPageErrorListener onPageErrorListener;
        private boolean annotationRendering;
        private int spacing;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener listener) {
            onPageScrollListener = listener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            this.annotationRendering = annotationRendering;
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onErrorListener = listener;
            return this;
        }

        /**
         * The stand-in shows no scroll handle.
         */
        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            return this;
        }

        /**
         * Space between pages in dp.
         */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            onPageErrorListener = listener;
            return this;
        }

        public void load() {
            PDFView.this.load(this);
        }
    }
}
