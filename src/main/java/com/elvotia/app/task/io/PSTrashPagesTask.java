/*
 * Moves a list of pages to the trash on a background thread and reports success or failure to an
 * optional listener on the main thread. After the pages are trashed with one shared modification
 * time, the document of the first page has its page indexes updated and its modification time set
 * to that same time.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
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

public class PSTrashPagesTask {
    private List<PSPage> pageList;
    private PSTrashPagesTaskListener listener;

    public PSTrashPagesTask(List<PSPage> collection, PSTrashPagesTaskListener listener) {
        this.pageList = collection;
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
                    Date dateModify = new Date();
                    // The whole list goes to the persistence service in one call, even when it is
                    // empty.
                    PSPersistenceService.sharedInstance().trashPageList(pageList, dateModify);
                    if (pageList.size() > 0) {
                        // Pages are expected to belong to one document, since only the first
                        // page's documentID is reindexed and stamped.
                        int documentID = pageList.get(0).documentID;
                        // Runs after trashing so the index update sees the document's pages as
                        // they are once the trash step is done.
                        PSStorage.defaultStorage().dbService().updatePSPagesIndex(documentID);
                        PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(documentID, dateModify);
                    }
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
                        // Any failure, from trashing or the database updates, reaches onFailed as
                        // a PSException; with no listener it is dropped.
                        if (listener != null)
                            listener.onFailed((e instanceof PSException) ? (PSException) e : new PSException(e));
                    }

                    @Override
                    public void onNext(Void a) {
                    }
                });
    }

    public interface PSTrashPagesTaskListener {
        void onSucceed();

        void onFailed(PSException exception);
    }
}
