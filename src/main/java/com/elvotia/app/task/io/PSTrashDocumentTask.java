/*
 * Moves a list of documents or folders to the trash on a background thread and reports success or
 * failure to an optional listener on the main thread. Each item is trashed recursively with one
 * shared modification time, then the first item's directory record is stamped with that time.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.util.PSException;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSTrashDocumentTask {
    private List<PSDocument> documentList;
    private PSTrashDocumentTaskListenner listener;

    public PSTrashDocumentTask(List<PSDocument> collection, PSTrashDocumentTaskListenner listener) {
        this.documentList = collection;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    boolean success = true;
                    // One Date stamps every trashed item and the parent directory so they share a
                    // modification time.
                    Date dateModify = new Date();
                    // A false result does not stop the loop, so every item is still tried; an
                    // exception does stop it and skips the directory update.
                    for (PSDocument doc : documentList) {
                        boolean ret = PSPersistenceService.sharedInstance().recursiveTrashDocumentOrFolder(doc, dateModify);
                        if (!ret && success)
                            success = false;
                    }
                    // Only the first document's directoryId is stamped, so the list is expected to
                    // share one parent; an empty list does nothing and succeeds.
                    if (documentList.size() > 0)
                        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(documentList.get(0).directoryId, dateModify);
                    // The directory has already been stamped when some items failed, before the
                    // failure is reported.
                    if (!success)
                        throw new PSException("Trash failed");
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
                        // Failures that are not PSException, including database errors, are
                        // wrapped before reaching onFailed.
                        if (listener != null)
                            listener.onFailed((e instanceof PSException) ? (PSException) e : new PSException(e));

                    }

                    @Override
                    public void onNext(Void a) {
                    }
                });
    }

    public interface PSTrashDocumentTaskListenner {
        void onSucceed();

        void onFailed(PSException exception);
    }
}
