/*
 * Moves the normal-status pages of several documents into one target document, appending them
 * after the target's highest page index. It then reindexes the target and stamps both the target
 * and its directoryId with one shared modification date. All database work goes through the
 * DBService from default storage on the chosen scheduler. The listener hears onSucceed or onFailed
 * on the main thread, and an exception at any step ends the merge at that point.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSGlobal;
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

public class PSMergeDocumentTask {
    /**
     * Documents whose pages are merged; the list may include the target itself, which is skipped.
     */
    private List<PSDocument> documentList;

    /**
     * Receives the pages; its highest page index is the starting point for the appended ones.
     */
    private PSDocument targetDocument;

    private PSMergeDocumentTaskListenner listener;

    public interface PSMergeDocumentTaskListenner {
        public abstract void onSucceed();

        public abstract void onFailed(PSException e);
    }

    /**
     * Constructor
     *
     * @param documentList
     * @param targetDocument
     * @param listener
     */
    public PSMergeDocumentTask(final List<PSDocument> documentList,
                               final PSDocument targetDocument,
                               final PSMergeDocumentTaskListenner listener) {
        this.documentList       = documentList;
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
                    final int targetDocumentId = targetDocument.documentID;
                    // Read once, then incremented per page across all documents. Example: target
                    // max 4, merging documents with 2 and 3 pages gives them indices 5, 6 and then
                    // 7, 8, 9.
                    int startIndex = dbService.selectMaxPageIndexInDocument(targetDocument);
                    for (PSDocument mergingDocument : documentList) {
                        // Without this skip the target's own pages would be renumbered after its
                        // maximum and rewritten onto itself.
                        if (mergingDocument.equals(targetDocument)) {
                            continue;
                        }
                        // Only pages with kStatusNormal are moved; pages in any other status stay
                        // with their original document.
                        final List<PSPage> mergingPages = dbService.selectAllPageInDocument(mergingDocument.documentID, PSGlobal.PSItemStatus.kStatusNormal);
                        for (PSPage mergingPage : mergingPages) {
                            mergingPage.documentID = targetDocumentId;
                            ++startIndex;
                            mergingPage.pageIndex = startIndex;
                        }
                        // The page list of each document is rewritten in one call, after its pages
                        // have been given the new document id and indices in memory.
                        dbService.updatePSPagesForMerge(mergingPages);
                    }
                    final Date d = new Date();
                    // Reindexing runs after every document has been merged, so it covers the
                    // target's full page set.
                    dbService.updatePSPagesIndex(targetDocumentId);
                    dbService.updatePSDocumentDateModify(targetDocumentId, d);
                    // The same Date is used for the directory as for the target, so both carry the
                    // identical modification time.
                    dbService.updatePSDocumentDateModify(targetDocument.directoryId, d);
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
                        // Non-PSException errors are wrapped before onFailed; with no listener the
                        // error is dropped.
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
