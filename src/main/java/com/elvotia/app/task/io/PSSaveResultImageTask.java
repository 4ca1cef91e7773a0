/*
 * Saves an edited page result on a background thread and reports the outcome to an optional
 * listener on the Android main thread. goWithScheduler wraps the static syncGo in an Observable
 * that emits no items, only completion or an error. syncGo renders the final image from the page
 * and the result bitmap, persists it, stamps the page and its document with one shared
 * modification time, and can copy the stored result image into the gallery folder.
 */
package com.elvotia.app.task.io;

import android.graphics.Bitmap;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;
import com.elvotia.app.util.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSSaveResultImageTask {
    private PSPage page;
    private Bitmap result;
    private boolean saveToGallery;
    private PSSaveResultImageTaskListenner listener;

    public PSSaveResultImageTask(PSPage page, Bitmap result, boolean saveToGallery, PSSaveResultImageTaskListenner listener) {
        this.page = page;
        this.result = result;
        this.saveToGallery = saveToGallery;
        this.listener = listener;
    }

    /**
     * Runs the save on the RxJava computation scheduler; unsubscribing the returned Subscription
     * stops the listener from being called.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    syncGo(page, result, saveToGallery);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    subscriber.onError(ex);
                }
            }
        }).
                subscribeOn(scheduler).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null)
                            listener.onSucceed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors that are not PSException are wrapped, so onFailed always receives
                        // a PSException; with no listener the error is dropped.
                        if (listener != null)
                            listener.onFailed((e instanceof PSException) ? (PSException) e : new PSException(e));
                    }

                    @Override
                    public void onNext(Void a) {
                    }
                });
    }

    //[Caution]: Should call inside background Worker Thread
    public static void syncGo(PSPage page, Bitmap result, boolean saveToGallery) throws Exception {
        Bitmap finalImage;
        page.writeDocumentProcessInfo();
        finalImage = UIUtil.createFinalImageWithPage(page, result);
        PSPersistenceService.sharedInstance().persistFinalImage(finalImage, page);

        // One Date is used for both rows so the page and its document report the same modification
        // time.
        Date dateModify = new Date();
        PSStorage.defaultStorage().dbService().updatePSPageDateModify(page.pageID, dateModify);
        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(page.documentID, dateModify);

        // The result bitmap is passed in by the caller, so only a separately created final image
        // is recycled; when createFinalImageWithPage returns result itself, nothing is recycled
        // and the caller can keep using it.
        if (finalImage != result) //destroy image
            PSImageUtil.safeRecycledBitmap(finalImage);

        if (saveToGallery) {
            // Gallery errors are only printed, so a failed copy does not fail a save that has
            // already been persisted and stamped.
            try {
                File dir = FileUtil.pathForAutoSaveToGallery();
                if (!dir.exists())
                    dir.mkdirs();
                // The copy is named after the page ID, so saving the same page again overwrites
                // the earlier gallery file.
                File outputFile = new File(dir, page.pageID + ".jpg");
                File inputFile = page.absoluteResultImagePath();
                FileUtils.copyFile(inputFile, outputFile, false);
                ArrayList<File> imageList = new ArrayList<>();
                imageList.add(outputFile);
                ExportUtil.addImagesGallery(PSApplication.getAppContext(), imageList, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface PSSaveResultImageTaskListenner {
        void onSucceed();

        void onFailed(PSException exception);
    }
}
