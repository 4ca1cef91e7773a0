/*
 * Exports the documents of a share object into a DocumentFile tree, writing each document bean as
 * PDF, JPG or TXT according to shareFileType. Before writing, it deletes expired share folders,
 * compares available internal memory with the share's actual size, and assigns unique output names
 * to all beans. An IOException whose message contains "ENOSPC" is reported as
 * PSNotEnoughStorageSpaceException. This applies whether it is thrown directly or is the cause of
 * a PSException. Other errors pass through and are wrapped as PSException by the observer. The
 * listener is called on the main thread.
 */
package com.elvotia.app.task.io;

import androidx.documentfile.provider.DocumentFile;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSNotEnoughStorageSpaceException;
import com.elvotia.app.util.SystemUtil;

import java.io.IOException;
import java.util.ArrayList;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSWriteToDocumentTreeTask {
	//input
	private PSShareObject shareObject;
	/**
	 * The tree each bean's write method receives as its target.
	 */
	private DocumentFile documentDir;
	//listenner
	private PSWriteToDocumentTreeTaskListenner listener;

	public PSWriteToDocumentTreeTask(PSShareObject shareObject, DocumentFile documentDir, PSWriteToDocumentTreeTaskListenner listener) {
		this.shareObject=shareObject;
		this.documentDir=documentDir;
		this.listener=listener;
	}

	public Subscription go() {
		// Defaults to RxJava's computation scheduler.
		return goWithScheduler(Schedulers.computation());
	}
	
	public Subscription goWithScheduler(Scheduler scheduler) {
		return Observable.create(new Observable.OnSubscribe<Void>() {
			@Override
			public void call(Subscriber<? super Void> subscriber) {
				try {
					// delete expired share folder
					FileUtil.deleteExpiredShareFolder(60, null);
					
					//verify free space
					int freeSpaceStatus=0;
					
					long freeSpace=SystemUtil.getAvailableInternalMemorySize();
					long actualFileSize=shareObject.getActualFileSize();
					// Three-way comparison: for example, 100 bytes free against 150 needed gives
					// -1, equal sizes give 0, and more space gives 1.
					freeSpaceStatus=freeSpace<actualFileSize? -1: freeSpace==actualFileSize? 0: 1;
					
					//prepare file name
					ArrayList<PSShareDocumentBean> shareDocumentBeanList=shareObject.shareDocumentBeanList;
					// Names are assigned for the whole list in one pass before any write starts.
					FileUtil.createUniqueDocumentOutputFileNameWithOutExtention(shareDocumentBeanList);
	
					for(PSShareDocumentBean shareDocumentBean:shareDocumentBeanList) {
						// Any other shareFileType writes nothing, and the task still completes
						// successfully.
						if(shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypePDF) {
							shareDocumentBean.writePdfToDocumentTree(documentDir,shareObject.shareFileSize,shareObject.overwriteExistingFile);
						} else if(shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {
							shareDocumentBean.writeJpgToDocumentTree(documentDir,shareObject.shareFileSize,shareObject.overwriteExistingFile);
						} else if(shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
							// TXT output takes no shareFileSize argument, unlike PDF and JPG.
							shareDocumentBean.writeTxtToDocumentTree(documentDir,shareObject.overwriteExistingFile);
						}
					}			
					
					subscriber.onCompleted();
				} catch(Exception e) {
					if(e instanceof PSException) {
						// When a PSException has no IOException cause, it is forwarded unchanged.
						Throwable cause=e.getCause();
						if(cause!=null && cause instanceof IOException) {
							String errorMessage=cause.getMessage();
							if(errorMessage==null) {
								// A null message is treated as empty, so the contains check cannot
								// throw.
								errorMessage="";
							}
							// ENOSPC is the POSIX "no space left on device" error code; it is
							// matched as a substring of the message text.
							if(errorMessage.contains("ENOSPC")) {
								//report PSNotEnoughStorageSpaceException
								subscriber.onError(new PSNotEnoughStorageSpaceException(cause));
							} else {
								subscriber.onError(e);
							}
						} else {
							subscriber.onError(e);	
						}
					} else if(e instanceof IOException) {
						// A plain IOException is checked the same way against its own message, and
						// the new exception wraps it directly.
						String errorMessage=e.getMessage();
						if(errorMessage==null) {
							errorMessage="";
						}				
						if(errorMessage.contains("ENOSPC")) {
							//report PSNotEnoughStorageSpaceException
							subscriber.onError(new PSNotEnoughStorageSpaceException(e));
						} else {
							subscriber.onError(e);
						}					
					} else {
						// Everything else is forwarded as is; onError below converts it to
						// PSException.
						subscriber.onError(e);
					}
				}
			}	
		})
		.subscribeOn(scheduler)
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<Void>() {
			@Override
			public void onCompleted() {
				if(listener!=null) {
					listener.onSucceed();
				}				
			}
	
			@Override
			public void onError(Throwable e) {
				if(listener!=null) {
					// Preserves an existing PSException, including
					// PSNotEnoughStorageSpaceException if that is a subtype, and wraps other
					// throwables.
					PSException exception=e instanceof PSException? (PSException)e:new PSException(e);
					listener.onFailed(exception);
				}					
			}
			
			@Override
			public void onNext(Void anything) {
				// not used
			}
		});
	}
	
	/**
	 * Both callbacks run on the main thread because of observeOn.
	 */
	public interface PSWriteToDocumentTreeTaskListenner {
		public void onSucceed();
		public void onFailed(PSException error);
	}
}
