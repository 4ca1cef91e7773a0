/*
 * Writes the documents of a share object as files into a directory, as PDF, JPG or TXT depending
 * on shareFileType. It collects the written files and hands them to the listener on success.
 * Before writing, it deletes expired share folders, compares available internal memory with the
 * share's actual size, and assigns unique output names to all beans. An IOException whose message
 * contains "ENOSPC" becomes PSNotEnoughStorageSpaceException, whether it is thrown directly or is
 * the cause of a PSException. Other errors reach the listener as PSException. All callbacks run on
 * the main thread.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSNotEnoughStorageSpaceException;
import com.elvotia.app.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSWriteToStorageTask {
	//input
	private PSShareObject shareObject;
	/**
	 * Target directory for every bean's write and for the expired-folder cleanup.
	 */
	private File dir;
	//listenner
	private PSWriteToStorageTaskListenner listener;
	//result
	private ArrayList<File> fileList;

	public PSWriteToStorageTask(PSShareObject shareObject, File dir, PSWriteToStorageTaskListenner listener) {
		this.shareObject=shareObject;
		this.dir=dir;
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
				FileUtil.deleteExpiredShareFolder(60,dir);
				
				//verify free space
				int freeSpaceStatus=0;
				
				long freeSpace=SystemUtil.getAvailableInternalMemorySize();
				long actualFileSize=shareObject.getActualFileSize();
				// Three-way comparison: for example, 100 bytes free against 150 needed gives -1,
				// equal sizes give 0, and more space gives 1.
				freeSpaceStatus=freeSpace<actualFileSize? -1: freeSpace==actualFileSize? 0: 1;
				
				//prepare file name
				ArrayList<PSShareDocumentBean> shareDocumentBeanList=shareObject.shareDocumentBeanList;
				// Names are assigned for the whole list in one pass before any file is written.
				FileUtil.createUniqueDocumentOutputFileNameWithOutExtention(shareDocumentBeanList);

				// A fresh list on each run, so running the task again replaces the previous
				// result.
				fileList = new ArrayList<File>();
				for(PSShareDocumentBean shareDocumentBean:shareDocumentBeanList) {
					if(shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypePDF) {
						shareDocumentBean.writePdfToDir(dir,shareObject.shareFileSize,shareObject.overwriteExistingFile);
						// Records the path the bean holds after writePdfToDir returns: one file
						// per document.
						fileList.add(shareDocumentBean.pdfFilePath);
					} else if(shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypeJPG) {
						shareDocumentBean.writeJpgToDir(dir,shareObject.shareFileSize,shareObject.overwriteExistingFile);
						// JPG output can add several files per document, one for each entry in
						// jpgFilePathList.
						fileList.addAll(shareDocumentBean.jpgFilePathList);
					} else if(shareObject.shareFileType==PSGlobal.PSShareFileType.kPSShareFileTypeTXT) {
						// TXT output takes no shareFileSize argument, unlike PDF and JPG.
						shareDocumentBean.writeTxtToDir(dir,shareObject.overwriteExistingFile);
						fileList.add(shareDocumentBean.txtFilePath);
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
						// ENOSPC is the POSIX "no space left on device" error code; it is matched
						// as a substring of the message text.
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
					// A plain IOException is checked the same way against its own message, and the
					// new exception wraps it directly.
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
				// fileList was filled on the background thread; observeOn delivers this call on
				// the main thread after the work has finished.
				listener.onSucceed(fileList);
			}				
		}

		@Override
		public void onError(Throwable e) {
			if(listener!=null) {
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
	 * onSucceed receives every file written in this run, in document order.
	 */
	public interface PSWriteToStorageTaskListenner {
		public void onSucceed(ArrayList<File> fileList);
		public void onFailed(PSException error);
	}
}
