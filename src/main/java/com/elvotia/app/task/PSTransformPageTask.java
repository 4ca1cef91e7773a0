/*
 * Produces the page bitmap that later filters work on. By default it is a perspective-corrected
 * crop of the user-selected quadrilateral; when the document is marked fix-to-fit, it is the whole
 * image, downscaled only if oversized. go and goWithScheduler run the static syncGo on a
 * background scheduler, store its output in result and report to the listener on the Android main
 * thread. syncGo can also be called directly, and then it blocks the calling thread.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSOpenCV;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSRect;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSTransformPageTask {
	/**
	 * Per run, one of the two callbacks fires on the main thread, unless the listener is null.
	 */
	public interface PSTransformPageTaskListenner {
	 
		void onSucceed(Bitmap transformedBitmapImage);
		void onFailed(PSException e);
	}
	
	private PSPage page;
	/**
	 * When null, syncGo decodes the image from the page's original file instead and owns that
	 * decoded copy.
	 */
	private Bitmap optionalOriginalBitmap;
	private PSTransformPageTaskListenner listener;
	/**
	 * Written on the worker thread inside call and read in onCompleted on the main thread;
	 * observeOn delivers onCompleted only after call has set it.
	 */
	private Bitmap result;
	
	public PSTransformPageTask(PSPage page, Bitmap optionalOriginalBitmap, PSTransformPageTaskListenner listener) {
		this.page = page;
		this.optionalOriginalBitmap = optionalOriginalBitmap;
		this.listener = listener;
	}
	
	public Subscription go() {
		return goWithScheduler(Schedulers.computation());
	}
	
	public Subscription goWithScheduler(Scheduler scheduler) {
		return Observable.create(new Observable.OnSubscribe<Void> () {

			@Override
			public void call(Subscriber aSubscriber) {
				try {
					result = syncGo(page, optionalOriginalBitmap);
					aSubscriber.onCompleted();
					
				} catch (Exception e) {
					aSubscriber.onError(e);
				}
			}
		})
		.subscribeOn(scheduler)
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe(new Observer<Void>() {

			@Override
			public void onCompleted() {
				if (listener != null) {
					listener.onSucceed(result);
				}
				
			}

			@Override
			public void onError(Throwable aE) {
				if (listener != null) {
					
					// Non-PSException failures, such as a decode or OpenCV error, are wrapped so
					// listeners always receive a single exception type.
					PSException e = aE instanceof PSException?(PSException)aE:new PSException(aE);
					listener.onFailed(e);
				}
			}

			@Override
			public void onNext(Void aArg0) {
				//do nothing	
			}
			
		});
	}
	
	public static Bitmap syncGo(PSPage aPage, Bitmap aOriginalImage) throws Exception {

		// True only when the bitmap was decoded here; a caller-supplied bitmap is never recycled
		// by this method.
		boolean needRelease = false;
		
		Bitmap originalBitmap = null;
		if (aOriginalImage == null) {
			originalBitmap = PSImageUtil.decodeBitmapFile(aPage.absoluteOriginalImagePath().getAbsolutePath(), 100000);
			needRelease = true;
		} else {
			originalBitmap = aOriginalImage;
		}
		
		PSDocumentProcessInfo processInfo = aPage.getDocumentProcessInfo();
		
		//Unless fixToFit is set, perspective-correct the user-selected quad; otherwise only downscale if too large
		Bitmap transformedBitmap = null;
		
		if (processInfo.fixToFitImage == false) {
			Mat originalMat = new Mat();
			Mat destMat = new Mat();
			PSImageUtil.bitmapToMat(originalBitmap, originalMat);
			
			// OpenCV method
			PSRect userSelectRect = processInfo.userSelectRect;
			// Corners are passed in the order top-left, top-right, bottom-left, bottom-right, and
			// the native call fills destMat, so it decides the output size.
			PSOpenCV.perspectiveTransformRect(PSApplication.getAppContext(), originalMat.getNativeObjAddr(), destMat.getNativeObjAddr(), 
					userSelectRect.topLeft.x,
					userSelectRect.topLeft.y,
					userSelectRect.topRight.x,
					userSelectRect.topRight.y,
					userSelectRect.bottomLeft.x,
					userSelectRect.bottomLeft.y,
					userSelectRect.bottomRight.x,
					userSelectRect.bottomRight.y,
					100000.0F);
			
			// The bitmap is sized from destMat because those dimensions are known only after the
			// native transform.
			transformedBitmap = Bitmap.createBitmap(destMat.cols(), destMat.rows(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(destMat, transformedBitmap);
			originalMat.release();
			destMat.release();
		} else if (originalBitmap.getWidth() <= 100000 && originalBitmap.getHeight() <= 100000) {
			// With fix-to-fit, an image no larger than 100000 on either side is returned as the
			// same instance rather than a copy.
			transformedBitmap = originalBitmap;
		} else {
			transformedBitmap = PSImageUtil.resizeImage(originalBitmap, 100000, 100000);
		}
		
		//Recycle if needed
		if (needRelease) {
			// In the fix-to-fit pass-through case, transformedBitmap is the decoded bitmap itself,
			// and this check keeps the returned bitmap from being recycled.
			if(transformedBitmap != originalBitmap) {
				PSImageUtil.safeRecycledBitmap(originalBitmap);
			}
		}
		
		return transformedBitmap;
	}
}
