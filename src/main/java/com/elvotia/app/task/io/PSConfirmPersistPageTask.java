/*
 * Confirms persistence of one page through PSPersistenceService on a computation scheduler and
 * reports the outcome to the listener on the Android main thread. The listener may be null, in
 * which case the work still runs but nobody is told. No values are emitted; only completion or
 * error matters.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSConfirmPersistPageTask {
    private PSPage page;
    /**
     * A strong reference, so the task and its running subscription keep the listener alive.
     */
    private PSConfirmPersistPageTaskListenner listener;

    public PSConfirmPersistPageTask(PSPage page, PSConfirmPersistPageTaskListenner listener) {
        this.page = page;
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
                    // Any exception thrown from the service is caught and routed to onError rather
                    // than escaping the worker thread.
                    PSPersistenceService.sharedInstance().confirmedToPersistPage(page);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(scheduler).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new Observer<Void>() {
                    @Override
                    public void onCompleted() {
                        if (listener != null) {
                            // The page passed back is the same object that was handed to the
                            // constructor.
                            listener.onSucceed(page);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            // Non-PSException throwables are wrapped so the listener always gets a
                            // PSException.
                            PSException exception = (e instanceof PSException) ? (PSException) e : new PSException(e);
                            listener.onFailed(exception);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {
                    }
                });
    }


    public interface PSConfirmPersistPageTaskListenner {
        void onSucceed(PSPage page);

        void onFailed(PSException exception);
    }
}
