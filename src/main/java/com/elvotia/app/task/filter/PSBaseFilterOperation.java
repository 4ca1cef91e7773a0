package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.util.PSException;

import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * Common base of the filter operations: each subclass turns its source bitmap into a filtered one
 * on a worker scheduler and reports it to the listener on the main thread.
 */
public abstract class PSBaseFilterOperation {
	public interface PSFilterListenner {
		void onSucceed(Bitmap resultImage);
		void onFailed(PSException e);
	}

	protected PSFilterListenner listener;

	public Subscription go() {
		return goWithScheduler(Schedulers.computation());
	}

	public abstract Subscription goWithScheduler(Scheduler aScheduler);
}
