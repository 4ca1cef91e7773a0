/*
 * Runs the native document-enhancement filter on an already transformed page bitmap.
 * goWithScheduler calls the static syncGo on the given scheduler and stores the bitmap in result.
 * On the main thread it then passes that bitmap to the listener's onSucceed, or wraps any failure
 * in a PSException for onFailed. The enhance type and colour mode are reduced to small integer
 * codes for the native call.
 */
package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSOpenCV;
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

public class PSEnhanceDocumentOperation extends PSBaseFilterOperation {
	
	private Bitmap transformBitmap;
	private PSGlobal.PSEnhanceType enhanceType;
	private PSGlobal.PSColorType colorMode;
	/**
	 * Hand-off from the worker thread to onCompleted on the main thread, which reads it only after
	 * call has assigned it.
	 */
	private Bitmap result;
	
	public PSEnhanceDocumentOperation(Bitmap aTransformBitmap, PSGlobal.PSEnhanceType aEnhanceType, PSGlobal.PSColorType aColorMode, PSFilterListenner aListener) {
		transformBitmap = aTransformBitmap;
		enhanceType = aEnhanceType;
		colorMode = aColorMode;
		listener = aListener;
	}

	@Override
	public Subscription goWithScheduler(Scheduler aScheduler) {
		return Observable.create(new Observable.OnSubscribe<Void> () {
			@Override
			public void call(Subscriber aSubscriber) {
				try {
					result = PSEnhanceDocumentOperation.syncGo(transformBitmap, enhanceType, colorMode);
					aSubscriber.onCompleted();
					
				} catch (Exception e) {
					aSubscriber.onError(e);
				}
			}
		})
		.subscribeOn(aScheduler)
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
	
	/**
	 * Returns a new ARGB_8888 bitmap built from destMat. Level 2 enhancement maps to code 2 and
	 * every other type to 1; grayscale maps to 2 and every other colour mode to 1, so level 2 in
	 * colour sends (2, 1).
	 */
	public static Bitmap syncGo(Bitmap transformBitmap, PSGlobal.PSEnhanceType aEnhanceType, PSGlobal.PSColorType aColorMode) throws Exception {
		Mat originalMat = new Mat();
		Mat destMat = new Mat();
		PSImageUtil.bitmapToMat(transformBitmap, originalMat);
		PSOpenCV.enhanceDocument(PSApplication.getAppContext(), originalMat.getNativeObjAddr(), destMat.getNativeObjAddr(), 
				aEnhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2?2:1, 
				aColorMode == PSGlobal.PSColorType.kPSColorTypeGrayScale?2:1);
		
		
		// destMat is sized by the native routine, so the bitmap dimensions are read from it
		// afterwards.
		Bitmap resultBitmap = Bitmap.createBitmap(destMat.cols(), destMat.rows(), Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(destMat, resultBitmap);
		
		return resultBitmap;
	}

}
