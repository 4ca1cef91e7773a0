/*
 * Copies a list of pages into a target document on a computation scheduler and reports to an
 * optional listener on the main thread. Each page is cloned and given a new random ID before
 * PSPersistenceService copies it. Afterwards the target document's modification date is set to now
 * in the default storage. A null copy result stops further copies but not the run, so onSucceed is
 * still reported.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.SystemUtil;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSCopyPageTask {
    private List<PSPage> pageList;
    private PSDocument targetDocument;
    private PSCopyPageTaskListenner listener;
    public PSCopyPageTask(List<PSPage> pageList, PSDocument targetDocument, PSCopyPageTaskListenner listener) {
        this.pageList = pageList;
        this.targetDocument = targetDocument;
        this.listener = listener;
    }
    public Subscription go(){
        return goWithScheduler(Schedulers.computation());
    }
    public Subscription goWithScheduler(Scheduler scheduler){
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    boolean savePageFailed = false;
                    for(PSPage page:pageList){
                        // Cloning leaves the source page untouched; only the clone receives the
                        // new ID.
                        PSPage copyPage = page.clone();
                        // The ID comes from SystemUtil.getRandomIntId, and no check against
                        // existing IDs happens here.
                        copyPage.pageID = SystemUtil.getRandomIntId();
                        // After the first null result, later pages are still cloned and given IDs
                        // but not copied. With pages A, B and C and a null for B, A and B are
                        // attempted and C is skipped.
                        if(!savePageFailed){
                            PSPage tmpPage = PSPersistenceService.sharedInstance().copyPSPage(copyPage,targetDocument);
                            if(tmpPage==null){
                                savePageFailed = true;
                            }
                        }
                    }
                    // Runs whether or not every copy succeeded, always against the default
                    // storage. An exception from a copy skips this update and goes to onFailed,
                    // leaving earlier copies in place.
                    PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(targetDocument.documentID,new Date());
                    subscriber.onCompleted();
                }catch (Exception e){
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(scheduler).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if(listener!=null){
                            listener.onSucceed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if(listener!=null){
                            PSException exception = (e instanceof PSException)?(PSException)e:new PSException(e);
                            // Non-PSException throwables are wrapped so the listener always gets a
                            // PSException.
                            listener.onFailed(exception);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }
    public interface PSCopyPageTaskListenner{
        void onSucceed();
        void onFailed(PSException exception);
    }
}
