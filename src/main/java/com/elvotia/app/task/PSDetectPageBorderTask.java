/*
 * Finds the page border of a scanned page and stores it as the page's document process info.
 * syncGo decodes the original image unless a bitmap is supplied, and shrinks it. It passes the
 * small copy as an OpenCV Mat to the native PSOpenCV.detectPageBorder, then turns the returned
 * float arrays into a corner rectangle and four lists of candidate edge lines, and writes the info
 * to storage. goWithScheduler runs syncGo on a background scheduler and reports the resulting
 * info, or the error, to the listener on the main thread.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSOpenCV;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSLine;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPoint;
import com.elvotia.app.model.PSRect;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.util.ArrayList;

import org.opencv.core.Mat;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSDetectPageBorderTask {
    public interface PSDetectPageBorderOperationListenner {
        public void onSucceed(PSDocumentProcessInfo processInfo);

        public void onFailed(PSException ex);
    }

    private PSDetectPageBorderOperationListenner listener;

    private PSPage page;
    /**
     * Supplied by the caller and never recycled here. When it is null, syncGo decodes and recycles
     * its own copy.
     */
    private Bitmap optionalOriginalBitmap;

    public PSDetectPageBorderTask(PSPage page, Bitmap optionalOriginalBitmap, PSDetectPageBorderOperationListenner listenner) {
        this.page = page;
        this.optionalOriginalBitmap = optionalOriginalBitmap;

        this.listener = listenner;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    /**
     * Emits no items; on completion the listener receives the process info that syncGo just stored
     * on the page.
     */
    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber<? super Bitmap> subscriber) {
                try {
                    PSDetectPageBorderTask.syncGo(page, optionalOriginalBitmap);
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Bitmap>() {
            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onSucceed(page.getDocumentProcessInfo());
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
            public void onNext(Bitmap bitmap) {
            }
        });
    }

    /**
     * Raw output of detectPageBorder. jAutoDetectRects holds eight floats as x,y pairs for
     * top-left, top-right, bottom-left and bottom-right. Each line array holds groups of four
     * floats, x1, y1, x2, y2, one group per line.
     */
    public static class TransformDetectBorderInfo {
        public float[] jAutoDetectRects;
        public float[] jTopPSLines;
        public float[] jLeftPSLines;
        public float[] jBottomPSLines;
        public float[] jRightPSLines;
    }


    /**
     * Replaces any existing process info on the page; BatchProcessTask calls it only when none is
     * set.
     */
    public static void syncGo(PSPage page, Bitmap optionalOriginalBitmap) throws Exception {
        Bitmap originalImage = null;
        boolean needRecycle = false;
        if (optionalOriginalBitmap == null) {
            originalImage = PSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), 100000);
            needRecycle = true;
        } else {
            originalImage = optionalOriginalBitmap;
        }

        Bitmap smallImage = PSImageUtil.resizeImage(originalImage,640,640);

        int originalWidth = originalImage.getWidth();
        int originalHeight = originalImage.getHeight();

        int smallImageWidth = smallImage.getWidth();
        int smallImageHeight = smallImage.getHeight();
        // Only the small copy is needed from here on, so a self-decoded original is freed once its
        // size has been read. A supplied bitmap is left to its owner.
        if (needRecycle) {
            PSImageUtil.safeRecycledBitmap(originalImage);
        }
        // Ratio of the small image to the original along the longer side. For example, a 3000x2000
        // original shrunk to 640x427 gives 640/3000 ≈ 0.213. The native call receives this ratio
        // together with the original size.
        float scaleRatio = 1.0f;
        if (originalWidth > originalHeight) {
            scaleRatio = (float)smallImageWidth / (float)originalWidth;
        } else {
            scaleRatio = (float)smallImageHeight / (float)originalHeight;
        }

        // The native side receives only the Mat's address, so the Mat must stay alive until the
        // call returns; it is released right after.
        Mat sourceMat = new Mat();
        PSImageUtil.bitmapToMat(smallImage, sourceMat);
        TransformDetectBorderInfo info = PSOpenCV.detectPageBorder(PSApplication.getAppContext(), sourceMat.getNativeObjAddr(), originalWidth, originalHeight, scaleRatio);
        sourceMat.release();
        PSDocumentProcessInfo processInfo = new PSDocumentProcessInfo();
        page.setDocumentProcessInfo(processInfo);

        processInfo.fixToFitImage = false;
        processInfo.width = originalWidth;
        processInfo.height = originalHeight;
        // Color comes from the default setting; the enhance type is not assigned here.
        processInfo.colorType = PSSettings.sharedInstance().defaultColorMode;

        PSRect rect = new PSRect();
        rect.topLeft = new PSPoint(info.jAutoDetectRects[0], info.jAutoDetectRects[1]);
        rect.topRight = new PSPoint(info.jAutoDetectRects[2], info.jAutoDetectRects[3]);
        rect.bottomLeft = new PSPoint(info.jAutoDetectRects[4], info.jAutoDetectRects[5]);
        rect.bottomRight = new PSPoint(info.jAutoDetectRects[6], info.jAutoDetectRects[7]);

        processInfo.autoDetectRect = rect;

        // Built from fresh PSRect and PSPoint objects, so changing the user selection's points
        // does not change autoDetectRect.
        PSRect rectUserSelectRect = new PSRect();
        rectUserSelectRect.topLeft = new PSPoint(info.jAutoDetectRects[0], info.jAutoDetectRects[1]);
        rectUserSelectRect.topRight = new PSPoint(info.jAutoDetectRects[2], info.jAutoDetectRects[3]);
        rectUserSelectRect.bottomLeft = new PSPoint(info.jAutoDetectRects[4], info.jAutoDetectRects[5]);
        rectUserSelectRect.bottomRight = new PSPoint(info.jAutoDetectRects[6], info.jAutoDetectRects[7]);
        // The user selection starts out the same as the detected rect.
        processInfo.userSelectRect = rectUserSelectRect;

        processInfo.topLines = new ArrayList<PSLine>();
        // Every four floats become one line. For example, a 12-float array yields three lines, and
        // an empty array leaves the list empty.
        for (int i = 0; i < info.jTopPSLines.length; i += 4) {
            PSLine line = new PSLine(new PSPoint(info.jTopPSLines[0 + i], info.jTopPSLines[1 + i]), new PSPoint(info.jTopPSLines[2 + i], info.jTopPSLines[3 + i]));
            processInfo.topLines.add(line);
        }

        processInfo.leftLines = new ArrayList<PSLine>();
        for (int i = 0; i < info.jLeftPSLines.length; i += 4) {
            PSLine line = new PSLine(new PSPoint(info.jLeftPSLines[0 + i], info.jLeftPSLines[1 + i]), new PSPoint(info.jLeftPSLines[2 + i], info.jLeftPSLines[3 + i]));
            processInfo.leftLines.add(line);

        }

        processInfo.bottomLines = new ArrayList<PSLine>();
        for (int i = 0; i < info.jBottomPSLines.length; i += 4) {
            PSLine line = new PSLine(new PSPoint(info.jBottomPSLines[0 + i], info.jBottomPSLines[1 + i]), new PSPoint(info.jBottomPSLines[2 + i], info.jBottomPSLines[3 + i]));
            processInfo.bottomLines.add(line);

        }

        processInfo.rightLines = new ArrayList<PSLine>();
        for (int i = 0; i < info.jRightPSLines.length; i += 4) {
            PSLine line = new PSLine(new PSPoint(info.jRightPSLines[0 + i], info.jRightPSLines[1 + i]), new PSPoint(info.jRightPSLines[2 + i], info.jRightPSLines[3 + i]));
            processInfo.rightLines.add(line);
        }

        // Written only after the rectangles and all four line lists are filled, so the stored info
        // is complete.
        page.writeDocumentProcessInfo();
    }
}
