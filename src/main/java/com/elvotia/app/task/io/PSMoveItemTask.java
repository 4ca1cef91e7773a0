/*
 * Reassigns a list of documents to a target directory in the database, writing one update per
 * document. It then stamps both the destination and the source directory with the same
 * modification date. The work runs on a background scheduler and the result reaches the listener
 * on the main thread. The source directory is read from the first document, so the list is handled
 * as coming from a single folder.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.util.FileUtil;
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

public class PSMoveItemTask {
    private List<PSDocument> documentList;

    /**
     * Destination; its id comes from FileUtil.getDirectoryId rather than being read from a field
     * directly.
     */
    private PSDocument targetDir;

    private PSMoveItemTaskListenner listener;

    public interface PSMoveItemTaskListenner {
        public abstract void onSucceed();

        public abstract void onFailed(PSException e);
    }

    /**
     * Constructor
     *
     * @param documentList
     * @param targetDir
     * @param listener
     */
    public PSMoveItemTask(final List<PSDocument> documentList,
                          final PSDocument targetDir,
                          final PSMoveItemTaskListenner listener) {
        this.documentList   = documentList;
        this.targetDir      = targetDir;
        this.listener       = listener;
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
                    final int toDirectoryId = FileUtil.getDirectoryId(targetDir);
                    // Read before the loop because the loop overwrites directoryId on every
                    // document. An empty list gives 0, and that value is still passed to the date
                    // update below.
                    final int fromDirectoryId = documentList.size() > 0 ? documentList.get(0).directoryId : 0;
                    for (PSDocument document : documentList) {
                        document.directoryId = toDirectoryId;
                        // Each document is written on its own; an exception partway through ends
                        // the task after earlier documents have already been passed to
                        // updatePSDocument.
                        dbService.updatePSDocument(document);
                    }
                    final Date dateModify = new Date();
                    // Both directories get the same Date, so their modification times match
                    // exactly.
                    dbService.updatePSDocumentDateModify(toDirectoryId, dateModify);
                    dbService.updatePSDocumentDateModify(fromDirectoryId, dateModify);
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
                        // Errors that are not PSException are wrapped so onFailed always gets a
                        // PSException; with no listener they are dropped.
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
