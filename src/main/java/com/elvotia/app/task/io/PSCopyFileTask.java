/*
 * Copies one file to another path on a computation scheduler, then tells an optional listener on
 * the main thread whether it worked. Before the copy it runs FileUtil's expired-share-folder
 * cleanup on the source file's parent directory. Both steps share one try block, nothing is
 * emitted, and the only outcomes are onSucceed or onFailed.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.util.FileUtil;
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

public class PSCopyFileTask {
    private File srcFile,dstFile;
    private PSCopyFileTaskListener listener;
    public PSCopyFileTask(File srcFile, File dstFile, PSCopyFileTaskListener listener) {
        this.srcFile = srcFile;
        this.dstFile = dstFile;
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
                    // Cleanup runs before the copy inside the same try, so if it throws, the copy
                    // is skipped and the listener gets onFailed.
                    FileUtil.deleteExpiredShareFolder(60, srcFile.getParentFile());
                    // Commons IO copyFile replaces an existing destination file rather than
                    // failing on it.
                    FileUtils.copyFile(srcFile,dstFile);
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
                            // Non-PSException throwables are wrapped so the listener always gets a
                            // PSException.
                            PSException exception = (e instanceof PSException)?(PSException)e:new PSException(e);
                            listener.onFailed(exception);
                        }
                    }

                    @Override
                    public void onNext(Void aVoid) {

                    }
                });
    }
    public interface PSCopyFileTaskListener{
        void onSucceed();
        void onFailed(PSException exception);
    }
}
