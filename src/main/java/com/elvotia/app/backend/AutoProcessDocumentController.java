/*
 * Runs each page through a chain of background steps: border detection, a transform of the page
 * image, optional estimation and enhancement, and finally saving and announcing the result.
 * addPageToProcess wires the chain with nested listeners, so each step starts only from the
 * previous step's success callback. Every step is scheduled on RxJava's computation scheduler.
 * pageProcessCompleted is the single end point: it persists the final image and sends a local
 * broadcast carrying the page. A failure in any step ends that page's chain with no broadcast.
 */
package com.elvotia.app.backend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.PSEstimateImageTask;
import com.elvotia.app.task.PSTransformPageTask;
import com.elvotia.app.task.filter.PSBaseFilterOperation;
import com.elvotia.app.task.filter.PSEnhanceDocumentOperation;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UIUtil;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class AutoProcessDocumentController {

    /**
     * Intent action of the broadcast sent for each finished page; receivers find the page as the
     * Parcelable "page" inside the Bundle extra "bundle".
     */
    public static String AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED = "AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED";

    private static AutoProcessDocumentController sharedAutoProcessDocumentController;
    /**
     * Creates one shared controller on the first call and returns that same instance afterwards.
     */
    public static AutoProcessDocumentController sharedInstance(){
        if (sharedAutoProcessDocumentController == null) {
            sharedAutoProcessDocumentController = new AutoProcessDocumentController();
        }

        return sharedAutoProcessDocumentController;
    }


    /**
     * Every step of the chain is scheduled here, so all steps share RxJava's computation thread
     * pool.
     */
    private Scheduler sharedProcessOperationQueue() {
        return Schedulers.computation();
    }


    public AutoProcessDocumentController() {

    }


    /**
     * Builds the final image from the page and the processed bitmap, then persists it and
     * broadcasts; if building or persisting throws, the exception is printed and no broadcast goes
     * out.
     */
    private void pageProcessCompleted(PSPage page, Bitmap image) {
        try {
            PSPersistenceService.sharedInstance().persistFinalImage(UIUtil.createFinalImageWithPage(page, image), page);


            Intent broadcast = new Intent(AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED);


            Bundle bundle = new Bundle();
            bundle.putParcelable("page", page);
            broadcast.putExtra("bundle", bundle);
            LocalBroadcastManager.getInstance(PSApplication.getAppContext()).sendBroadcast(broadcast);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The transform task is created first but started only from the border task's success
     * callback. Starting the border task at the end is what sets the whole chain in motion.
     */
    public void addPageToProcess(final PSPage page) {
        final PSTransformPageTask transformTask = new PSTransformPageTask(page, null, new PSTransformPageTask.PSTransformPageTaskListenner() {
            @Override
            public void onSucceed(final Bitmap bitmap) {
                // With enhancement on, the transformed bitmap is estimated and then enhanced using
                // the default enhance type and color mode from settings. With it off, the
                // transformed bitmap itself becomes the final result.
                if (PSSettings.sharedInstance().enhanceInAutoProcessDocument) {
                    new PSEstimateImageTask(bitmap, new PSEstimateImageTask.PSEstimateImageTaskListenner() {
                        @Override
                        public void onSucceed(PSImageEstimationInfoBean imageEstimationInfoBean) {
                            new PSEnhanceDocumentOperation(bitmap,PSSettings.sharedInstance().defaultDocumentEnhanceType, PSSettings.sharedInstance().defaultColorMode,new PSBaseFilterOperation.PSFilterListenner() {
                                @Override
                                public void onSucceed(Bitmap result) {
                                    pageProcessCompleted(page, result);
                                }

                                @Override
                                public void onFailed(PSException filterException) {

                                }
                            }).goWithScheduler(sharedProcessOperationQueue());
                        }

                        @Override
                        public void onFailed(PSException exception) {

                        }
                    }).goWithScheduler(sharedProcessOperationQueue());
                } else {
                    pageProcessCompleted(page, bitmap);
                }

            }

            @Override
            public void onFailed(PSException transformException) {

            }
        });
        PSDetectPageBorderTask pageTask = new PSDetectPageBorderTask(page, null, new PSDetectPageBorderTask.PSDetectPageBorderOperationListenner() {
            @Override
            public void onSucceed(PSDocumentProcessInfo processInfo) {
                PSGlobal.PSLog("" + processInfo);
                // The transform starts once the border it crops to is found.
                transformTask.goWithScheduler(sharedProcessOperationQueue());
            }

            @Override
            public void onFailed(PSException exception) {
                exception.printStackTrace();
            }
        });
        pageTask.goWithScheduler(sharedProcessOperationQueue());
    }
}
