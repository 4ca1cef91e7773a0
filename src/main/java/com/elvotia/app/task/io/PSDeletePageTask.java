/*
 * Deletes a list of pages through the shared persistence service on a background scheduler and
 * reports success or failure to a listener on the main thread. When updateRelatedObject is set, it
 * then reindexes the pages of the owning document and stamps that document's modification date.
 * The owning document is taken from the first page in the list. The Observable emits no items, so
 * only completion or an error reaches the listener.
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

public class PSDeletePageTask {
    private List<PSPage> pageList;
    /**
     * When true, the owning document's page index and modification date are refreshed after the
     * deletions.
     */
    private boolean updateRelatedObject;
    private PSDeletePageTaskListenner listener;

    public interface PSDeletePageTaskListenner {
        public abstract void onSucceed();

        public abstract void onFailed(PSException e);
    }

    /**
     * Constructor
     *
     * @param listener
     */
    public PSDeletePageTask(final List<PSPage> pageList, final boolean updateRelatedObject,
                            final PSDeletePageTaskListenner listener) {
        this.pageList           = pageList;
        this.updateRelatedObject= updateRelatedObject;
        this.listener           = listener;
    }

    public Subscription go() {
        // Uses the computation scheduler unless goWithScheduler is called with another.
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    boolean allPageAreDone = true;
                    for (PSPage page : pageList) {
                        // A false result from deletePage neither stops the loop nor raises an
                        // error, so the remaining pages are still attempted and the task can still
                        // complete.
                        if (!PSPersistenceService.sharedInstance().deletePage(page)) {
                            allPageAreDone = false;
                        }
                    }
                    if (updateRelatedObject) {
                        final Date d = new Date();
                        // An empty list skips the database updates entirely. Otherwise only the
                        // first page's document is updated; for example, pages from documents 7
                        // and 9 would only reindex and restamp document 7.
                        if (pageList.size() > 0) {
                            int documentID = pageList.get(0).documentID;
                            // Runs once, after every deletion has been attempted, so it is applied
                            // to the document's remaining pages.
                            PSStorage.defaultStorage().dbService().updatePSPagesIndex(documentID);
                            PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(documentID, d);
                        }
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
                        // Without a listener the error is dropped; anything that is not a
                        // PSException is wrapped before onFailed.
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
