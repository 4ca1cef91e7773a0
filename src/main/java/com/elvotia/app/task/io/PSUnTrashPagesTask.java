/*
 * Restores a list of pages from the trash on a background scheduler and reports the outcome to a
 * listener on the Android main thread. The persistence service untrashes the whole list first.
 * Then, for each distinct document those pages belong to, the page index is updated and a single
 * shared modification date is stored. Any failure reaches the listener as a PSException.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSUnTrashPagesTask {
	//input
	private List<PSPage> pageList;
	//listener
	private PSUnTrashPagesTaskListener listener;
	
	/**
	 * The list is kept by reference and only read when the background work runs.
	 */
	public PSUnTrashPagesTask(List<PSPage> pageList, PSUnTrashPagesTaskListener listener) {
		this.pageList=pageList;
		this.listener=listener;
	}
	
	public Subscription go() {
		// Defaults to RxJava's computation scheduler.
		return goWithScheduler(Schedulers.computation());
	}
	
	/**
	 * Subscribing here starts the work at once; the returned Subscription is the caller's handle
	 * to unsubscribe.
	 */
	public Subscription goWithScheduler(Scheduler scheduler) {
	return Observable.create(new Observable.OnSubscribe<Void>() {
		@Override
		public void call(Subscriber<? super Void> subcriber) {
			try {
				PSPersistenceService.sharedInstance().untrashPageList(pageList);		
					
				// Taken once, before the loop, so every affected document gets exactly the same
				// modified date.
				Date dateModified=new Date();
				// collect the distinct document ids of the restored pages
				ArrayList<Integer> docIds=new ArrayList<Integer>();			
				for(PSPage page:pageList) {
					int docId=page.documentID;
					// Deduplication uses a linear contains, so pages from documents 3, 3, 5 yield
					// [3, 5] and each document is updated once.
					if(!docIds.contains(docId)) {
						docIds.add(docId);
					}
				}
				
				//update page index and set date modified
				for(int docId:docIds) {
					// Runs only after untrashPageList has returned, and once per document id
					// however many of its pages were restored.
					PSStorage.defaultStorage().dbService().updatePSPagesIndex(docId);
					
					PSStorage.defaultStorage().dbService().updatePSDocumentDateModify(docId, dateModified);
				}
				
				subcriber.onCompleted();
			} catch(Exception e) {
				// A PSException is forwarded as is; anything else is wrapped so the error type
				// seen downstream stays PSException.
				if(e instanceof PSException) {
					subcriber.onError(e);
				} else {
					subcriber.onError(new PSException(e));
				}	
			}
		}		
	})
	.subscribeOn(scheduler)
	.observeOn(AndroidSchedulers.mainThread())
	.subscribe(new Observer<Void>() {
		@Override
		public void onCompleted() {
			// With a null listener the result is silently dropped.
			if(listener!=null) {
				listener.onSucceed();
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
	 * Both callbacks arrive on the main thread because of observeOn.
	 */
	public interface PSUnTrashPagesTaskListener {
		public void onSucceed();
		public void onFailed(PSException error);
	}
}
