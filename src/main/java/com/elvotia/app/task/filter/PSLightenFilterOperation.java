/*
 * Applies the native photo enhancement, driven by black and white points and a colour mode, to a
 * cropped bitmap. As in the other filter operations, goWithScheduler runs the static syncGo on the
 * supplied scheduler and keeps the output in result. It then reports success, or a failure wrapped
 * as PSException, to the listener on the main thread.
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

public class PSLightenFilterOperation extends PSBaseFilterOperation {

	private Bitmap croppedBitmap;
	private float blackPoint;
	private float whitePoint;
	private PSGlobal.PSColorType colorMode;
	private Bitmap result;
	
	/**
	 * Takes the white point before the black point, the reverse of the native call's order; each
	 * field keeps its value under its own name.
	 */
	public PSLightenFilterOperation(Bitmap aCroppedBitmap, float aWhitePoint, float aBlackPoint, PSGlobal.PSColorType aColorMode, PSFilterListenner aListener) {
		croppedBitmap = aCroppedBitmap;
		blackPoint = aBlackPoint;
		whitePoint = aWhitePoint;
		colorMode = aColorMode;
		listener = aListener;
	}

	@Override
	public Subscription goWithScheduler(Scheduler aScheduler) {
		return Observable.create(new Observable.OnSubscribe<Void> () {
			@Override
			public void call(Subscriber aSubscriber) {
				try {
					result = PSLightenFilterOperation.syncGo(croppedBitmap, whitePoint, blackPoint, colorMode);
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
	
	public static Bitmap syncGo(Bitmap aCroppedBitmap, float aWhitePoint, float aBlackPoint, PSGlobal.PSColorType aColorMode) throws Exception {
		Mat originalBitmapMat = new Mat();
		PSImageUtil.bitmapToMat(aCroppedBitmap, originalBitmapMat);
		
		// destMat is preallocated with the same rows, columns and type as the source.
		Mat destMat = new Mat(originalBitmapMat.rows(), originalBitmapMat.cols(), originalBitmapMat.type());
		
		// Points are truncated to int, so 12.9 becomes 12. Black goes before white here, and
		// grayscale maps to code 2 while any other colour mode maps to 1.
		PSOpenCV.enhancePhoto(PSApplication.getAppContext(), originalBitmapMat.getNativeObjAddr(), destMat.getNativeObjAddr(), 
				(int)aBlackPoint, (int)aWhitePoint, aColorMode == PSGlobal.PSColorType.kPSColorTypeGrayScale?2:1);
		
		Bitmap resultBitmap = Bitmap.createBitmap(destMat.cols(), destMat.rows(), Bitmap.Config.ARGB_8888); 
		Utils.matToBitmap(destMat, resultBitmap);
		
		return resultBitmap;
	}

}
