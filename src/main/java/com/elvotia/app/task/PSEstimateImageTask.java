/*
 * Estimates tone statistics of a transformed page image: the gray levels that mark its darkest and
 * brightest 2 percent, and whether it looks like a document or a photo. syncGo samples a 100x100
 * copy, counts white-board and blue-tone pixels and builds a gray histogram. goWithScheduler runs
 * it in the background and hands the result to the listener on the main thread.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSEstimateImageTask {
    public interface PSEstimateImageTaskListenner {
        public void onSucceed(PSImageEstimationInfoBean imageEstimationInfoBean);
        public void onFailed(PSException ex);
    }

    private PSEstimateImageTaskListenner listener;

    private Bitmap trasformImage;
    /**
     * Written by the background work and read in onCompleted, after syncGo has finished.
     */
    private PSImageEstimationInfoBean info;

    public PSEstimateImageTask(Bitmap trasformImage, PSEstimateImageTaskListenner listenner) {
        this.trasformImage = trasformImage;

        this.listener = listenner;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    info = PSEstimateImageTask.syncGo(trasformImage);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onSucceed(info);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    PSException ex = (e instanceof  PSException) ? (PSException)e : new PSException(e);
                    listener.onFailed(ex);
                }
            }

            @Override
            public void onNext(Void aVoid) {
            }
        });
    }

    public static PSImageEstimationInfoBean syncGo(Bitmap trasformImage) throws Exception{
        float total = 0;
        float totalWhiteBoard = 0;
        float totalBlueToneBoard = 0;
        float percentageWhiteBoard = 0;
        float percentageBlueToneBoard = 0;

        // A fixed 100x100 sample, so total always ends at 10000 whatever the input size. The input
        // bitmap itself is not recycled here.
        Bitmap tmp = Bitmap.createScaledBitmap(trasformImage, 100, 100, true);

        int[] hisRed = new int[256];
        int[] hisGreen = new int[256];
        int[] hisBlue = new int[256];
        int[] hisGray = new int[256];

        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                int c = tmp.getPixel(x, y);
                int red = Color.red(c);
                int blue = Color.blue(c);
                int green = Color.green(c);
                // A plain channel average with integer division, e.g. (200 + 100 + 30) / 3 = 110.
                int gray = (red + green + blue) / 3;

                // A white-board pixel has each channel at or above its PSGlobal minimum, red at
                // most 110 above blue, green no more than 20 below blue, and green no more than 20
                // above red.
                if (red >= PSGlobal.WHITE_BOARD_MIN_RED && green >= PSGlobal.WHITE_BOARD_MIN_GREEN && blue >= PSGlobal.WHITE_BOARD_MIN_BLUE &&  red - blue <= 110 && green >= blue - 20 && green <= red + 20) {
                    totalWhiteBoard += 1;
                }

                // A blue-tone pixel has each channel at or above its minimum and the ordering red
                // ≤ green ≤ blue. A pixel can count in both tallies.
                if (red >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_RED && green >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_GREEN && blue >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_BLUE && red <= green && green <= blue)
                {
                    totalBlueToneBoard += 1;
                }

                hisRed[red]++;
                hisGreen[green]++;
                hisBlue[blue]++;
                hisGray[gray]++;

                total += 1;
            }
        }

        PSImageUtil.safeRecycledBitmap(tmp);

        percentageWhiteBoard = (totalWhiteBoard * 100) / total;
        percentageBlueToneBoard = (totalBlueToneBoard * 100) / total;

        int sum = 0;
        int index = 0;
        int whitePoint = 0xFF;
        int blackPoint = 0x00;

        // Calculate the min pixel
        while (sum < 200 && index < 256) {
            sum += hisGray[index];

            index += 1;
        }

        // The loop stops after the bin that brings the count to 200, and blackPoint is the index
        // one past that bin. For example, bins 0-9 holding 150 and bin 10 holding 60 give sum 210
        // and blackPoint 11.
        blackPoint = index;

        sum = 0;
        index = 255;

        // Calculate the max pixel
        while (sum < 200 && index > 0) {
            sum += hisGray[index];

            index--;
        }

        // Mirrors the black scan, ending one index below the last bin counted. For example, 250
        // samples in bin 255 give whitePoint 254.
        whitePoint = index;


        // More than 60 percent of samples in either tally, that is over 6000 of 10000, marks a
        // document image.
        boolean isWhiteBoard = percentageWhiteBoard > 60 || percentageBlueToneBoard > 60;
        PSGlobal.PSImageType imageType = isWhiteBoard ? PSGlobal.PSImageType.PSImageTypeDocumentImage : PSGlobal.PSImageType.PSImageTypePhotoImage;

        PSImageEstimationInfoBean info = new PSImageEstimationInfoBean();
        info.blackPoint = blackPoint;
        info.whitePoint = whitePoint;
        info.imageType = imageType;

        return info;
    }
}
