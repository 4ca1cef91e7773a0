/*
 * Checks, before sharing, that every page of every shared document has a result image that exists
 * and passes PSImageUtil.isBitmap. Failing pages are marked incomplete and saved. Their page
 * numbers are collected per document in a PSVerifyInfo. One localized line is built for each
 * document with failures, and the lines are concatenated into errorMessage. That message is handed
 * to the listener on the main thread, and an empty string means every page passed. Exceptions
 * reach the listener as PSException.
 */
package com.elvotia.app.task.io;

import com.mydocsscanner.document.scanner.R;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Verify share document before process share
 */
public class PSVerifyShareDocumentTask {
	//input
	private PSShareObject shareObject;
	//listenner
	private PSVerifyShareDocumentTaskListenner listener;
	//result
	private String errorMessage;
	
	public PSVerifyShareDocumentTask(PSShareObject shareObject, PSVerifyShareDocumentTaskListenner listener) {
		this.shareObject=shareObject;
		this.listener=listener;
	}
	
	public Subscription go() {
		// Defaults to RxJava's io scheduler.
		return goWithScheduler(Schedulers.io());
	}
	
	public Subscription goWithScheduler(Scheduler scheduler) {
		return Observable.create(new Observable.OnSubscribe<Void>() {
			@Override
			public void call(Subscriber<? super Void> subscriber) {
				try {
					List<PSVerifyInfo> psVerifyInfoList = new ArrayList<PSVerifyInfo>();

					for (PSShareDocumentBean shareDoc : shareObject.shareDocumentBeanList) {
						// An info entry is created for every document, even one whose pages all
						// pass; such entries add nothing to the message.
						PSVerifyInfo info = new PSVerifyInfo(shareDoc.document);
						psVerifyInfoList.add(info);

						for (PSPage page : shareDoc.pageList) {
							File imageFile = page.absoluteResultImagePath();
							// The existence test comes first, so isBitmap is only called on files
							// that are present.
							if (!imageFile.exists() || !PSImageUtil.isBitmap(imageFile)) {
								// The flag is cleared and then persisted, so the page stays marked
								// as not processed beyond this task.
								page.isProcessCompleted = false;
								
								PSStorage.defaultStorage().dbService().updatePSPage(page, false);								
								// Records pageIndex + 1; for example, index 0 is reported as page
								// 1.
								info.imageNotfoundPageList.add(page.pageIndex + 1);
							}
						}
					}

					StringBuilder builder = new StringBuilder();
					for (PSVerifyInfo info : psVerifyInfoList) {
						if (info.imageNotfoundPageList.size() > 0) {
							// The format string receives the joined numbers (e.g. "2,5") and then
							// the quoted title (e.g. "\"Invoice\""), in that argument order.
							builder.append(String.format(PSGlobal.PSLocalizedString(R.string.result_images_not_found), StringUtils.join(info.imageNotfoundPageList,","),"\"" + info.doc.documentTitle + "\""));
						}
					}
					// Written on the background thread and read in onCompleted, which observeOn
					// runs afterwards on the main thread.
					errorMessage = builder.toString();
					subscriber.onCompleted();
				} catch (Exception e) {
					// The exception is not wrapped here; the observer's onError does the
					// PSException conversion.
					subscriber.onError(e);
				}				
			}	
		})
		.subscribeOn(scheduler)
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<Void>() {
			@Override
			public void onCompleted() {
				if(listener!=null) {
					listener.onSucceed(errorMessage);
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
	
	public interface PSVerifyShareDocumentTaskListenner {
		public void onSucceed(String errorMessage);
		public void onFailed(PSException error);
	}

    /**
     * Non-static inner class, so each instance also holds a reference to the enclosing task.
     */
    public class PSVerifyInfo {
        PSDocument doc = null;
        List<Integer> imageNotfoundPageList = new ArrayList<Integer>();

        public PSVerifyInfo(PSDocument doc) {
            this.doc = doc;
        }
    }
}
