/*
 * Imports images from a list of content Uris into a document, one new page per Uri, on the RxJava
 * io scheduler. For each Uri, goWithScheduler reserves a page through PSPersistenceService, copies
 * the Uri's bytes into that page's original image file with syncGo, confirms the page and emits a
 * ProgressResult. On the main thread the listener gets onNext for each stored page in Uri order,
 * then either onSucceed or onFailed.
 */
package com.elvotia.app.task.io;

import android.net.Uri;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSStreamLoadingTask {
    private ArrayList<Uri> uriList;
    private PSDocument document;
    private PSStreamLoadingTaskListenner listener;

    public PSStreamLoadingTask(PSDocument document, ArrayList<Uri> uriList, PSStreamLoadingTaskListenner listener) {
        this.document = document;
        this.uriList = uriList;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<ProgressResult>() {
            @Override
            public void call(Subscriber<? super ProgressResult> subscriber) {
                PSPage page = null;
                int i = 0;
                // With an empty list the loop does not run and the listener gets onSucceed with no
                // onNext calls.
                for (; i < uriList.size(); i++) {
                    // A failure cleans up only this Uri's page, never one already stored.
                    page = null;
                    try {
                        page = PSPersistenceService.sharedInstance().prepareToPersistPage(document);
                        PSStreamLoadingTask.syncGo(uriList.get(i), page.absoluteOriginalImagePath());
                        //confirm image is saved
                        PSPersistenceService.sharedInstance().confirmedToPersistPage(page);
                        ProgressResult r = new ProgressResult();
                        // index is the position in uriList, so with three Uris the emitted indexes
                        // are 0, 1 and 2.
                        r.index = i;
                        r.page = page;
                        subscriber.onNext(r);
                    } catch (Exception ex) {
                        if (page != null) {
                            try {
                                // Removes the reserved page whose image failed to copy or confirm;
                                // an error while removing is only printed so the original error is
                                // still the one reported.
                                PSPersistenceService.sharedInstance().deletePage(page);
                            } catch (Exception ex2) {
                                ex2.printStackTrace();
                            }
                        }
                        // The import stops at the first failure; pages stored before it stay.
                        subscriber.onError(ex);
                        // Returning here keeps onCompleted from following onError.
                        return;
                    }
                }
                //All items are returned!
                subscriber.onCompleted();
            }
        }).
                subscribeOn(scheduler).
                // delayError: pages stored before a failure reach the listener before the error
                observeOn(AndroidSchedulers.mainThread(), true).
                subscribe(new Observer<ProgressResult>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null)
                            listener.onSucceed();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null)
                            listener.onFailed((e instanceof PSException) ? (PSException) e : new PSException(e));

                    }

                    @Override
                    public void onNext(ProgressResult result) {
                        if (listener != null)
                            listener.onNext(result);
                    }
                });
    }

    //[WARNING]: Call this function inside Worker Thread (Do not call in UI Thread)
    public static void syncGo(Uri input, File output) throws PSException {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            try {
                in = PSApplication.getAppContext().getContentResolver().openInputStream(input);
                // FileOutputStream creates or truncates the output file before the content is
                // known to be an image.
                out = new FileOutputStream(output);
                IOUtils.copy(in, out);
                // The type check reads the copied file, so a Uri whose bytes are not a bitmap
                // fails only after it has been fully copied.
                if (!PSImageUtil.isBitmap(output))
                    throw new PSException("Unsupported file type");
            } finally {
                // Both streams are closed whether or not copying failed; errors from closing are
                // ignored so they cannot replace the copy result.
                try {
                    if (in != null)
                        in.close();
                    if (out != null)
                        out.close();
                } catch (Exception closeException) {
                }
            }
        } catch (Exception e) {
            // A PSException such as the type check passes through unchanged; any other failure,
            // such as opening the Uri or writing the file, becomes a PSException with the
            // localized image-loading message and the cause attached.
            throw (e instanceof PSException) ? (PSException) e : new PSException(PSGlobal.PSLocalizedString(R.string.IMAGE_LOADING_FAILED), e);
        }
    }

    /**
     * One stored page together with its position in the source Uri list.
     */
    public static class ProgressResult {
        public int index;
        public PSPage page;
    }

    public interface PSStreamLoadingTaskListenner {
        void onNext(ProgressResult result);

        void onSucceed();

        void onFailed(PSException exception);
    }
}
