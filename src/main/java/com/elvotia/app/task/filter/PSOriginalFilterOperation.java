/*
 * Returns the image without enhancement: unchanged in colour mode, otherwise converted to gray and
 * back to four channels. goWithScheduler runs syncGo on the given scheduler and emits its bitmap
 * through onNext, where the listener's onSucceed is called on the main thread.
 */
package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class PSOriginalFilterOperation extends PSBaseFilterOperation {

	public PSOriginalFilterOperation(Bitmap aSource, PSGlobal.PSColorType aColorMode, PSFilterListenner aListener) {
		super();
		source = aSource;
		colorMode = aColorMode;
		listener = aListener;
	}

	@Override
	public Subscription goWithScheduler(Scheduler aScheduler) {
		return Observable.create(new Observable.OnSubscribe<Bitmap> () {
			@Override
			public void call(Subscriber aSubscriber) {
				
				result = syncGo(source, colorMode);
				aSubscriber.onNext(result);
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

	public static Bitmap syncGo(Bitmap aBitmap, PSGlobal.PSColorType aColorMode) {
		// Colour mode returns the very input instance, so source and result are then one bitmap.
		if (aColorMode == PSGlobal.PSColorType.kPSColorTypeColor) {
			return aBitmap;
		} else {
			Mat originalMat = new Mat();
			PSImageUtil.bitmapToMat(aBitmap, originalMat);
			// Converting to gray drops the colour, and converting back to RGBA gives the
			// four-channel layout that matToBitmap needs for an ARGB_8888 bitmap, with R, G and B
			// all equal.
			Imgproc.cvtColor(originalMat, originalMat, Imgproc.COLOR_RGB2GRAY);
			Imgproc.cvtColor(originalMat, originalMat, Imgproc.COLOR_GRAY2RGBA, 4);
			
			Bitmap resultBitmap = Bitmap.createBitmap(originalMat.cols(), originalMat.rows(), Bitmap.Config.ARGB_8888);
			Utils.matToBitmap(originalMat, resultBitmap);
			
			return resultBitmap;
		}
	}
	
	private Bitmap source;
	private PSGlobal.PSColorType colorMode;
	private Bitmap result;
}
