/*
 * Creates one persisted page per path in a target document on a computation scheduler. It then
 * hands the created pages and the first failure, if any, to an optional listener on the main
 * thread. A failing path does not stop the others, so the listener may receive a partial list
 * together with an exception.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSCreatePagesTask {
    private List<String> paths;
    private ArrayList<PSPage> newPageList;
    private PSDocument targetDocument;
    private PSCreatePagesTaskListenner listener;
    /**
     * Holds the first PSException of a run. Only newPageList is rebuilt in call, so this field
     * keeps any value from an earlier run of the same object.
     */
    private PSException firstException;

    public PSCreatePagesTask(PSDocument targetDocument, List<String> paths, final PSCreatePagesTaskListenner listener) {
        this.paths = paths;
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
                // Rebuilt on each subscription, and the listener receives this list itself.
                newPageList = new ArrayList<>();
                for (String path : paths) {
                    // With paths a, b and c where b fails, the list holds pages for a and c, and
                    // firstException is b's exception.
                    try{
                        PSPage newPage = PSPersistenceService.sharedInstance()._newPersistPage(targetDocument, path);
                        newPageList.add(newPage);
                    }catch (PSException e){
                        if(firstException==null){
                            firstException = e;
                        }
                    }
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(scheduler).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if(listener!=null){
                            listener.onDone(newPageList,firstException);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }

    public interface PSCreatePagesTaskListenner{
        void onDone(ArrayList<PSPage> pages,PSException firstException);
    }
}
