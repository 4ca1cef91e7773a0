// Stand-in for AndroidPdfViewer's OnPageScrollListener: told the current page and the position offset
// (0 top .. 1 bottom) on every move.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageScrollListener {
    void onPageScrolled(int page, float positionOffset);
}
