/*
 * Deletes one file or folder on a background scheduler and reports the outcome to a listener on
 * the Android main thread. goWithScheduler wraps the deletion in an Observable that emits no items
 * and ends in either completion or an error, which the subscriber turns into onSucceed or
 * onFailed. A path that does not exist counts as success, because nothing is thrown for it.
 */
package com.elvotia.app.task.io;

import android.os.Build;

import com.elvotia.app.util.PSException;

import java.io.File;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSDeleteFileTask {
    private File                        fileOrFolder;

    /**
     * May be null, in which case the task still runs but its outcome is dropped.
     */
    private PSDeleteFileTaskListenner   listener;

    public interface PSDeleteFileTaskListenner {
        public abstract void onSucceed();

        public abstract void onFailed(PSException e);
    }

    /**
     * Constructor
     *
     * @param listener
     */
    public PSDeleteFileTask(final File fileOrFolder, final PSDeleteFileTaskListenner listener) {
        this.fileOrFolder   = fileOrFolder;
        this.listener       = listener;
    }

    /**
     * Defaults to the io scheduler; the returned Subscription can be unsubscribed so the listener
     * is no longer called.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // A missing path skips straight to completion, so deleting the same path twice
                    // succeeds both times. Below API 26 a folder also goes through File.delete,
                    // which only removes it when empty; otherwise the PSException is raised.
                    if (fileOrFolder.exists()) {
                        // From API 26, folders go through FileUtils so their contents are removed
                        // recursively, because File.delete fails on a non-empty folder; a delete
                        // that fails is reported as a failure.
                        if (fileOrFolder.isDirectory() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O))
                            FileUtils.deleteDirectory(fileOrFolder);
                        else if (!fileOrFolder.delete())
                            throw new PSException("Could not delete " + fileOrFolder.getName());
                    }
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // Exceptions from FileUtils and the PSException above both end up here rather
                    // than escaping the worker thread.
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
                        // Anything that is not already a PSException is wrapped, so onFailed
                        // always receives a PSException.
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
