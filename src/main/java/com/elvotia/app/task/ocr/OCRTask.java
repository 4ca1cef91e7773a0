/*
 * Runs text recognition over a list of pages one after another, saving each page's recognized text
 * and recognition time, then reports overall success or the first failure to a listener.
 * goWithScheduler builds an Observable whose subscribe step creates a single on-device recognizer
 * and hands the first page to recognizeText. Each success callback saves that page and calls
 * recognizeText for the next one, so the sequence advances through callbacks rather than a loop.
 * The shared recognizer is closed when the last page finishes or when any step fails. getText
 * orders the recognized lines from top to bottom and inserts a blank line where a large vertical
 * gap marks a new paragraph.
 */
package com.elvotia.app.task.ocr;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Runs on-device OCR on the pages one by one.
 */

public class OCRTask {
    /**
     * Receives the final outcome on the Android main thread, because goWithScheduler applies
     * observeOn(mainThread) before subscribing.
     */
    public interface OCRTaskListenner {
        void onFailed(PSException e);
        void onSucceed();
    }

    /**
     * Pairs one recognized line's bounding box with its text, so getText can sort lines by
     * position and measure the gaps between them.
     */
    public static class DLine {
        public Rect r;
        public String t;

        private DLine() {
        }
    }

    private List<PSPage> pageList;
    private OCRTaskListenner listener;

    public OCRTask(List<PSPage> pageList, OCRTaskListenner _listener) {
        this.pageList = pageList;
        listener = _listener;
    }

    /**
     * Same as goWithScheduler, but starts the chain on the RxJava computation scheduler.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    /**
     * Finds the next page with pageList.indexOf(page), so pages are handled in list order. The
     * subscriber never receives onNext, only onCompleted after the last page or onError at the
     * first failure.
     */
    private void recognizeText(final PSPage page, final FirebaseVisionTextRecognizer detector, final Subscriber subscriber) {
        try {
            final Bitmap bitmap = PSImageUtil.decodeBitmapFile(page.absoluteResultImagePath().toString(), 4096);
            FirebaseVisionImage image = FirebaseVisionImage.fromBitmap(bitmap);

            detector.processImage(image).addOnSuccessListener(new OnSuccessListener<FirebaseVisionText>() {
                @Override
                public void onSuccess(FirebaseVisionText textBlocks) {
                    // Once recognition has returned, the decoded bitmap is no longer needed, so it
                    // is recycled before the results are processed.
                    PSImageUtil.safeRecycledBitmap(bitmap);
                    page.ocr = getText(textBlocks.getTextBlocks());
                    page.dateOCR = new Date();
                    // Each page is saved as soon as its text is ready, so pages finished before a
                    // later failure keep their OCR text.
                    PSStorage.defaultStorage().dbService().updatePSPage(page, true);
                    int index = pageList.indexOf(page);
                    // With three pages, index 2 equals size - 1, so the recognizer is closed and
                    // the stream completes instead of recursing.
                    if (index == pageList.size() - 1) {
                        try {
                            detector.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        subscriber.onCompleted();
                    } else {
                        recognizeText(pageList.get(index + 1), detector, subscriber);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    // A failure ends the whole chain, and no later page is attempted.
                    PSImageUtil.safeRecycledBitmap(bitmap);
                    try {
                        detector.close();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    subscriber.onError(e);
                }
            });

        } catch (Exception e) {
            // Exceptions thrown synchronously, for example while decoding the bitmap or submitting
            // it to the recognizer, are routed the same way as asynchronous failures.
            try {
                detector.close();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
            subscriber.onError(e);
        }
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber subscriber) {
                // Creates one recognizer per subscription, and every page in the chain reuses it.
                final FirebaseVisionTextRecognizer detector = FirebaseVision.getInstance().getOnDeviceTextRecognizer();
                // The list must hold at least one page, because the chain always starts from
                // get(0).
                recognizeText(pageList.get(0), detector, subscriber);
            }
        }).subscribeOn(scheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (listener != null)
                    listener.onSucceed();
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    PSException ee;
                    // Non-PSException errors are wrapped, so the listener always receives a
                    // PSException.
                    if (e instanceof PSException)
                        ee = (PSException) e;
                    else
                        ee = new PSException(e);

                    listener.onFailed(ee);
                }
            }

            @Override
            public void onNext(Void aVoid) {
            }
        });
    }

    /**
     * Flattens all lines from all blocks, sorts them by top edge, and emits each line's text
     * followed by a newline. An extra newline is added when a line starts more than one average
     * line height below the bottom of the previous line.
     */
    private String getText(List<FirebaseVisionText.TextBlock> blocks) {
        if (blocks == null || blocks.size() == 0)
            return "";

        // collect all lines with their bounding boxes
        ArrayList<DLine> lines = new ArrayList<>();
        for (FirebaseVisionText.TextBlock block : blocks) {
            List<FirebaseVisionText.Line> ls = block.getLines();
            for (FirebaseVisionText.Line l : ls) {
                DLine dl = new DLine();
                dl.r = l.getBoundingBox();
                dl.t = l.getText();
                lines.add(dl);
            }
        }

        // calculate average lineHeights
        float lineHeight = 0;
        for (DLine line : lines) {
            Rect r = line.r;
            lineHeight += r.bottom - r.top;
        }
        // Example: line heights of 20, 30 and 40 give an average of 30, which also becomes
        // apartingHeight.
        lineHeight = lineHeight / lines.size();

        // define distance that two lines apart each other must exceed to be a paragraph
        float apartingHeight = lineHeight * 1.0f;

        System.out.println("xxx:" + lineHeight);

        Comparator<DLine> comparatorTop = new Comparator<DLine>() {
            @Override
            public int compare(DLine o1, DLine o2) {
                // Subtracting the tops sorts lines in ascending order of top edge, so higher lines
                // come first.
                return o1.r.top - o2.r.top;
            }
        };
        Comparator<DLine> comparatorLeft = new Comparator<DLine>() {
            @Override
            public int compare(DLine o1, DLine o2) {
                return o1.r.left - o2.r.left;
            }
        };
        // sort by top
        Collections.sort(lines, comparatorTop);

        ArrayList<List<DLine>> lineGroups = new ArrayList<>();
        int lineCount = lines.size();
        // Every line becomes its own one-element group, so lineGroups keeps the sorted line order.
        for (int i = 0; i < lineCount; i++) {
            // each line forms its own group
            List<DLine> newLineGroup = new ArrayList<>();
            newLineGroup.add(lines.get(i));
            lineGroups.add(newLineGroup);
            if ((i + 1) < lineCount) {
                // checks horizontal overlap with the next line; the result is not used
                Rect nextBox = lines.get(i+1).r;
                boolean failed = false;
                for (DLine l : newLineGroup) {
                    Rect groupBox = l.r;
                    if (nextBox.left < groupBox.left) {
                        if (nextBox.right > groupBox.left) {
                            failed = true;
                            break;
                        }
                    } else {
                        if (groupBox.right > nextBox.left) {
                            failed = true;
                            break;
                        }
                    }
                }
            }
        }

        // loop and add all line groups together
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lineGroups.size(); i++) {
            List<DLine> group = lineGroups.get(i);

            // before add, we determine if the line is a paragraph
            if (i > 0) {
                Rect previousBox = lineGroups.get(i-1).get(0).r;
                Rect box = group.get(0).r;
                // Example: if the previous bottom is 100 and apartingHeight is 30, a top of 131
                // adds a blank line, while a top of 130 does not.
                if (box.top > previousBox.bottom + apartingHeight)
                    sb.append("\n");
            }

            String line = "";
            // Texts in a group are joined with spaces, and the joined text is stripped and ends
            // with a newline.
            for (int j = 0; j < group.size(); j++) {
                line += group.get(j).t;
                if (j == group.size() - 1) {
                    line = stripThorns(line);
                    line += "\n";
                } else {
                    line += " ";
                }
            }
            sb.append(line);
        }
        return sb.toString();
    }

    // removes a leading and a trailing thorn character
    private String stripThorns(String s) {
        if (s.indexOf("\u00de") == 0)
            s = s.substring(1);
        if (s != null && s.length() > 0 && s.lastIndexOf("\u00de") == s.length() - 1)
            return s.substring(0, s.length() - 1);
        return s;
    }
}
