/*
 * Moves a list of pages into a target document, appending each one after the target's current
 * highest page index and writing it back one by one. When the list is not empty, it then reindexes
 * both the target and the source document and stamps both with one modification date. The source
 * is taken from the first page, so the list is handled as coming from one document. The result
 * reaches the listener on the main thread.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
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

public class PSMovePageTask {
    private List<PSPage> pageList;

    /**
     * Destination; its documentID is written into every moved page.
     */
    private PSDocument targetDocument;

    private PSMovePageTaskListenner listener;

    public interface PSMovePageTaskListenner {
        public abstract void onSucceed();

        public abstract void onFailed(PSException e);
    }

    /**
     * Constructor
     *
     * @param pageList
     * @param targetDocument
     * @param listener
     */
    public PSMovePageTask(final List<PSPage> pageList,
                          final PSDocument targetDocument,
                          final PSMovePageTaskListenner listener) {
        this.pageList           = pageList;
        this.targetDocument     = targetDocument;
        this.listener           = listener;
    }

    public Subscription go() {
        // Defaults to the computation scheduler; goWithScheduler accepts any other.
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    final DBService dbService = PSStorage.defaultStorage().dbService();
                    // Source document, read before the pages are reassigned
                    final int sourceDocumentId = pageList.size() > 0 ? pageList.get(0).documentID : 0;
                    for (PSPage page : pageList) {
                        page.documentID = targetDocument.documentID;
                        // The maximum is queried again for every page, after the previous page has
                        // been written with updatePSPage. Example: target max 3 gives the first
                        // moved page index 4, and the second gets one more than the maximum read
                        // after that write.
                        page.pageIndex  = dbService.selectMaxPageIndexInDocument(targetDocument) + 1;
                        dbService.updatePSPage(page, false);
                    }
                    // An empty list skips reindexing and date updates, so source id 0 is never
                    // passed on.
                    if (pageList.size() > 0) {
                        final Date d = new Date();
                        // Both documents are reindexed because each one's page set has changed:
                        // the target gained pages and the source lost them.
                        dbService.updatePSPagesIndex(targetDocument.documentID);
                        dbService.updatePSPagesIndex(sourceDocumentId);
                        dbService.updatePSDocumentDateModify(targetDocument.documentID, d);
                        dbService.updatePSDocumentDateModify(sourceDocumentId, d);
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
