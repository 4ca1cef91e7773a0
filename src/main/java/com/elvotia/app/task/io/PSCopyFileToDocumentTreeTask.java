/*
 * Creates a new file inside a Storage Access Framework document tree and fills it with the
 * contents of a local file on a computation scheduler. It then reports success or failure to an
 * optional listener on the main thread. The name passed to the tree depends on whether the tree's
 * URI is a file URL. Creation and copy share one try block, so a failure in either ends in
 * onFailed.
 */
package com.elvotia.app.task.io;

import android.webkit.URLUtil;

import androidx.documentfile.provider.DocumentFile;

import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.PSException;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSCopyFileToDocumentTreeTask {
    private File srcFile;
    private DocumentFile documentDir;
    /**
     * Used only when the destination document is created; the MIME type is passed unchanged
     * whichever naming branch runs.
     */
    private String fileName,mimeType;
    private PSCopyFileToDocumentTreeTaskListener listener;


    public PSCopyFileToDocumentTreeTask(File srcFile, DocumentFile documentDir,String fileName,String mimeType, PSCopyFileToDocumentTreeTaskListener listener) {
        this.srcFile = srcFile;
        this.documentDir = documentDir;
        this.fileName = fileName;
        this.mimeType = mimeType;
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
                    DocumentFile dstFile;
                    // For a file URL the extension is stripped before createFile, so "scan.pdf" is
                    // passed as "scan"; for any other URI, such as a content URI, the full
                    // "scan.pdf" is passed.
                    if(URLUtil.isFileUrl(documentDir.getUri().toString())){
                        dstFile = documentDir.createFile(mimeType,FilenameUtils.removeExtension(fileName));
                    }else{
                        dstFile = documentDir.createFile(mimeType,fileName);
                    }
                    // DocumentFile.createFile returns null when the provider cannot create the
                    // document, and that value is handed straight to ExportUtil.
                    ExportUtil.copyFileToDocumentFile(srcFile,dstFile);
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
    public interface PSCopyFileToDocumentTreeTaskListener{
        void onSucceed();
        void onFailed(PSException exception);
    }
}
