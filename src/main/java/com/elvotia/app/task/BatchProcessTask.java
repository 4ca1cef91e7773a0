/*
 * Applies one filter and color mode to a list of scanned pages and saves each page's result image.
 * go and goWithScheduler run the static syncGo on a background scheduler and pass its per-page
 * progress, completion or error to a BatchProcessTaskListener on the Android main thread. For each
 * page, syncGo detects borders when the page has none, stores the chosen settings, transforms the
 * image, estimates black and white points, runs the matching filter and saves the result.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.filter.PSEnhanceDocumentOperation;
import com.elvotia.app.task.filter.PSLightenFilterOperation;
import com.elvotia.app.task.filter.PSOriginalFilterOperation;
import com.elvotia.app.task.io.PSSaveResultImageTask;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BatchProcessTask {
    /**
     * Callbacks arrive on the main thread; onProgress fires once for each page saved.
     */
    public interface BatchProcessTaskListener {
        public void onProgress(PSPage page);
        public void onSucceed();
        public void onFailed(PSException ex);
    }
    /**
     * Called by syncGo on whatever thread runs it, right after a page's result is saved.
     */
    public interface ProgressTaskListener {
        public void onProgress(PSPage page);
    }

    private BatchProcessTaskListener listener;

    private List<PSPage> pages;

    /**
     * These defaults apply until the setters change them: undefined filter, color output and
     * cropping on.
     */
    private PSGlobal.PSEnhanceType filterType = PSGlobal.PSEnhanceType.kPSEnhanceTypeUndefined;
    private PSGlobal.PSColorType colorMode = PSGlobal.PSColorType.kPSColorTypeColor;
    private Boolean crop = true;

    /**
     * Set to true while the background work of goWithScheduler is inside syncGo. It is set back to
     * false when that work ends, whether it succeeds or fails.
     */
    private boolean running = false;

    private static BatchProcessTask instance = null;

    /**
     * Creates one instance lazily under a class lock. The public constructor still allows separate
     * instances.
     */
    public static BatchProcessTask sharedInstance() {
        synchronized (BatchProcessTask.class) {
            if (instance == null) {
                instance = new BatchProcessTask();
            }

            return instance;
        }
    }

    public BatchProcessTask(){
        this.pages = new ArrayList<PSPage>();
        this.running = false;
    }

    public void setPages(List<PSPage> pages) {
        this.pages = pages;
    }

    public void setListener(BatchProcessTaskListener listenner) {
        this.listener = listenner;
    }

    public void setCrop(Boolean crop) {
        this.crop = crop;
    }

    public void setFilterType(PSGlobal.PSEnhanceType filterType) {
        this.filterType = filterType;
    }

    public void setColorMode(PSGlobal.PSColorType colorMode) {
        this.colorMode = colorMode;
    }

    public boolean isRunning() {
        return running;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    /**
     * Subscribes at once and returns the Subscription. The pages, crop, filter and color fields
     * are read on the scheduler thread when the work starts, not when this method is called.
     */
    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<PSPage>() {
            @Override
            public void call(Subscriber<? super PSPage> subscriber) {
                try {
                    running = true;
                    BatchProcessTask.syncGo(pages, crop, filterType, colorMode, new ProgressTaskListener() {
                        @Override
                        public void onProgress(PSPage page) {
                            subscriber.onNext(page);
                        }
                    });
                    running = false;
                    subscriber.onCompleted();
                } catch (Exception e) {
                    running = false;
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<PSPage>() {
            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onSucceed();
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    // Errors that are not PSException are wrapped, so the listener always receives
                    // a PSException.
                    PSException ex = (e instanceof  PSException) ? (PSException)e : new PSException(e);
                    listener.onFailed(ex);
                }
            }

            @Override
            public void onNext(PSPage page) {
                if (listener != null) {
                    listener.onProgress(page);
                }
            }
        });
    }

    /**
     * Processes pages in list order, one at a time. A failure inside one page is dropped and the
     * loop moves on to the next page. That page gets no progress callback, and the method does not
     * throw for it.
     */
    public static void syncGo(List<PSPage> pages, Boolean crop, PSGlobal.PSEnhanceType filterType, PSGlobal.PSColorType colorMode, ProgressTaskListener listenner) throws PSException {
        for (PSPage page : pages) {
            try {
                // A page whose original file is gone is never processed. It is also deleted from
                // persistence when its result file is gone too.
                if (!page.isOriginalImageExist()) {
                    if (!page.isResultImageExist()) {
                        PSPersistenceService.sharedInstance().deletePage(page);
                    }

                    continue;
                } else {
                    // Borders are detected only for pages that have no process info yet, and only
                    // then does the crop flag set fixToFitImage. Existing info keeps its own
                    // value.
                    if (page.getDocumentProcessInfo() == null) {
                        PSDetectPageBorderTask.syncGo(page, null);
                        page.getDocumentProcessInfo().fixToFitImage = !crop;
                    }

                    // The batch filter and color mode overwrite whatever the page stored before,
                    // and are written back before rendering.
                    page.getDocumentProcessInfo().enhanceType = filterType;
                    page.getDocumentProcessInfo().colorType = colorMode;

                    page.writeDocumentProcessInfo();

                    Bitmap transformedImage = null;
                    Bitmap resultImage = null;
                    PSImageEstimationInfoBean estimationInfo = null;
                    transformedImage = PSTransformPageTask.syncGo(page, null);
                    estimationInfo = PSEstimateImageTask.syncGo(transformedImage);

                    // The filter follows the enhance type just written, which equals filterType.
                    // Both document levels share one operation that receives filterType itself.
                    if (page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeOriginal) {
                        resultImage = PSOriginalFilterOperation.syncGo(transformedImage, colorMode);
                    } else if (page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeLighten) {
                        resultImage = PSLightenFilterOperation.syncGo(transformedImage, estimationInfo.whitePoint, estimationInfo.blackPoint, colorMode);
                    } else if (page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel1 || page.getDocumentProcessInfo().enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
                        resultImage = PSEnhanceDocumentOperation.syncGo(transformedImage, filterType, colorMode);
                    }

                    // A filter may return the bitmap it was given. Recycling only distinct bitmaps
                    // keeps the one about to be saved intact.
                    if(transformedImage != resultImage) {
                        PSImageUtil.safeRecycledBitmap(transformedImage);
                    }

                    // Whether the result is also saved to the gallery comes from PSSettings, not
                    // from this batch.
                    PSSaveResultImageTask.syncGo(page, resultImage, PSSettings.sharedInstance().autoSaveScanToGallery);

                    PSImageUtil.safeRecycledBitmap(resultImage);

                    if (listenner != null) {
                        listenner.onProgress(page);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
}
