/*
 * Rotates a page's stored result image by 90 degrees on a background scheduler and saves it again
 * as the page's final image. After saving, it removes the cache entries for the thumbnail and
 * result image file Uris. When the page has process info, the task adds the same 90 degrees to its
 * stored user rotation and writes it back. The outcome reaches the listener on the main thread.
 */
package com.elvotia.app.task.io;

import android.graphics.Bitmap;
import android.net.Uri;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSRotateResultImageTask {
    public static enum Rotate {
        LEFT,
        RIGHT
    }

    /**
     * Every run turns the image by this step, and the same step is added to the stored rotation,
     * so the two stay in agreement.
     */
    private final int rotateDegree = 90;

    private PSPage page;

    private PSRotateImageResultTaskListenner listener;

    public interface PSRotateImageResultTaskListenner {
        public abstract void onSucceed();

        public abstract void onFailed(PSException e);
    }

    /**
     * Constructor
     *
     * @param page
     */
    public PSRotateResultImageTask(final PSPage page, final PSRotateImageResultTaskListenner listener) {
        this.page = page;
        this.listener = listener;
    }

    public Subscription go() {
        // Defaults to the io scheduler, since the task reads and writes image files.
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    final Bitmap resultImageBitmap = PSImageUtil.decodeBitmapFile(page.absoluteResultImagePath().getAbsolutePath(), 100000);
                    final Bitmap cwRotatedBitmap = PSImageUtil.rotateImage(resultImageBitmap, rotateDegree);
                    // The rotated bitmap replaces the page's final image through the persistence
                    // service.
                    PSPersistenceService.sharedInstance().persistFinalImage(cwRotatedBitmap, page);

                    // Runs after the new image is written, so the cache removal follows the write
                    // rather than preceding it.
                    PSGlobal.removeCache(Uri.parse("file://" + page.absoluteThumbnailImagePath().getAbsolutePath()));
                    PSGlobal.removeCache(Uri.parse("file://" + page.absoluteResultImagePath().getAbsolutePath()));

                    // Pages without process info still get the rotated image; only the stored
                    // rotation is skipped.
                    if(page.getDocumentProcessInfo() != null)
                    {
                        // Kept within 0 to 359 by the modulo. Example: a stored 270 plus 90 gives
                        // 360, which wraps to 0.
                        page.getDocumentProcessInfo().userRotateDegree = (((int) page.getDocumentProcessInfo().userRotateDegree + rotateDegree) % 360);
                        page.writeDocumentProcessInfo();
                    }

                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null)
                            listener.onSucceed();
                    }
                    @Override
                    public void onError(Throwable e) {
                        // Non-PSException errors are wrapped before onFailed; with no listener
                        // they are dropped.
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
                    public void onNext(Void unused) {}
                });
    }
}
