/*
 * A filter operation that applies no change. It hands the source bitmap, as the same instance, to
 * the listener's onSucceed on the Android main thread after passing through the given scheduler.
 */
package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.util.PSException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class PSEmptyFilterOperation extends PSBaseFilterOperation {

	private Bitmap source;

	public PSEmptyFilterOperation(Bitmap aSource, PSBaseFilterOperation.PSFilterListenner aListener) {
		super();
		
		source = aSource;
		listener = aListener;
	}

	@Override
	public Subscription goWithScheduler(Scheduler aScheduler) {
		return Observable.create(new Observable.OnSubscribe<Bitmap> () {
			@Override
			public void call(Subscriber aSubscriber) {
				// Only onNext is emitted, so success is reported from onNext here rather than from
				// onCompleted, as in the operations that compute a new bitmap.
				aSubscriber.onNext(source);
			}
		})
		.subscribeOn(aScheduler)
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<Bitmap>() {

			@Override
			public void onCompleted() {
				//do nothing	
			}

			@Override
			public void onError(Throwable aE) {
				if (listener != null) {
					
					PSException e = aE instanceof PSException?(PSException)aE:new PSException(aE);
					listener.onFailed(e);
				}
			}

			@Override
			public void onNext(Bitmap aResult) {
				if (listener != null) {
					listener.onSucceed(aResult);
				}
			}
			
		});
	}

}
