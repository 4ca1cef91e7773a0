/*
 * Imports a PDF into a document by rendering every page to a bitmap with PdfiumCore, storing it as
 * the page's final image and inserting a page row. It streams progress to the listener: first the
 * page count, then one result per stored page, and finally success or failure, all on the main
 * thread. If a page fails, that page is removed, the PDF is closed and the import stops with an
 * error. Pages stored before the failure stay in place.
 */
package com.elvotia.app.task.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSPdfToPageTask {
    private Context context;

    private PSDocument document;

    private Uri uri;

    /**
     * Handed to PdfiumCore.newDocument when the file is opened.
     */
    private String password;

    private Listener listener;

    /**
     * One progress step. Index is -1 with a null page for the initial count-only step; otherwise
     * it is the zero-based PDF page index of the page just stored.
     */
    public static class ProgressResult {
        public PSPage page;

        public int index;

        public int count;
    }

    /**
     * onNext may be called count + 1 times before onSucceed, or fewer times before onFailed.
     */
    public interface Listener {
        public abstract void onNext(ProgressResult result);

        public abstract void onSucceed();

        public abstract void onFailed(PSException e);
    }

    /**
     * Constructor
     *
     * @param context
     * @param document
     * @param uri
     * @param listener
     */
    public PSPdfToPageTask(final Context context, final PSDocument document, final Uri uri, String password,
            final Listener listener) {
        this.context    = context;
        this.document   = document;
        this.uri        = uri;
        this.password   = password;
        this.listener   = listener;
    }

    public Subscription go() {
        // Defaults to the io scheduler, since each page means file reads and image writes.
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<ProgressResult>() {
            @Override
            public void call(Subscriber<? super ProgressResult> subscriber) {
                try {
                    final PdfiumCore pdfCore = new PdfiumCore(context);
                    // The Uri is opened read-only through the content resolver, so content Uris as
                    // well as file Uris can be read.
                    final PdfDocument doc = pdfCore.newDocument(context.getContentResolver().openFileDescriptor(uri, "r"), password);
                    final int pageCount = pdfCore.getPageCount(doc);

                    // Sent before any rendering, so the listener can size its progress display
                    // from count before the first page arrives.
                    final ProgressResult progressResult = new ProgressResult();
                    progressResult.index  = -1;
                    progressResult.page   = null;
                    progressResult.count  = pageCount;
                    subscriber.onNext(progressResult);

                    for (int pageIndex=0; pageIndex<pageCount; pageIndex++) {
                        // Each page is rendered before a page record is prepared, so a rendering
                        // failure leaves no page to clean up.
                        final Bitmap pageBitmap = loadPageToBitmap(pdfCore, doc, pageIndex);
                        final PSPage page = PSPersistenceService.sharedInstance().prepareToPersistPage(document);
                        try {
                            page.originalFileName = "none.jpg";
                            PSPersistenceService.sharedInstance().persistFinalImage(pageBitmap, page);
                            // The row is inserted only after the image has been persisted, so a
                            // failed image write leaves no row pointing at a missing file.
                            PSStorage.defaultStorage().dbService().insertPSPage(page);
                            // A new object is built for each page because observeOn delivers on
                            // the main thread later; reusing one object would let later pages
                            // overwrite values the listener has not read yet.
                            final ProgressResult progressResult2 = new ProgressResult();
                            progressResult2.index  = pageIndex;
                            progressResult2.page   = page;
                            progressResult2.count  = pageCount;
                            subscriber.onNext(progressResult2);
                        } catch (Exception e) {
                            // Clean up resource if some errors happened
                            if(page != null) {
                                try {
                                    // Removes the partly stored page; a failure here is only
                                    // printed, so the original error below is still the one
                                    // reported.
                                    PSPersistenceService.sharedInstance().deletePage(page);
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                            }
                            // The import stops at the failed page; pages stored before it stay.
                            subscriber.onError(e);
                            // The PDF is closed before returning so the early exit does not leave
                            // it open.
                            pdfCore.closeDocument(doc);
                            return;
                        }
                    }
                    if(doc != null)
                        pdfCore.closeDocument(doc);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(scheduler)
                // delayError: pages stored before a failure reach the listener before the error
                .observeOn(AndroidSchedulers.mainThread(), true)
                .subscribe(new Observer<ProgressResult>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null)
                            listener.onSucceed();
                    }
                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            PSException psException = null;
                            if (e instanceof PSException)
                                psException = (PSException) e;
                            else
                                psException = new PSException(e);
                            listener.onFailed(psException);
                        }
                    }
                    @Override
                    public void onNext(ProgressResult result) {
                        if (listener != null)
                            listener.onNext(result);
                    }
                });
    }

    /**
     * Renders one page at twice its point size. Example: a 612 by 792 point page becomes a 1224 by
     * 1584 ARGB_8888 bitmap, which is 7,755,264 bytes.
     */
    private Bitmap loadPageToBitmap(PdfiumCore core, PdfDocument doc, final int pageIndex) {
        core.openPage(doc, pageIndex);
        final int width = core.getPageWidthPoint(doc, pageIndex) * 2;
        final int height = core.getPageHeightPoint(doc, pageIndex) * 2;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        core.renderPageBitmap(doc, bitmap, pageIndex, 0, 0, width, height, true);
        return bitmap;
    }
}
