/*
 * Restores an archive read from a content Uri into a destination folder on a background scheduler,
 * and reports byte progress to a weakly held listener on the Android main thread. One shared
 * instance holds the Uri, folder, listener and progress object, so setUri and setDestinationFolder
 * must be called before go or goWithScheduler. ArchiveStreamFactory detects the archive format
 * from the stream's leading bytes. Entries whose resolved target falls outside the destination are
 * skipped; folders are created and files copied one entry at a time. A cancel is checked before
 * reading and after each entry, and in both cases the run ends through onCompleted, not onError.
 */
package com.elvotia.app.task.io;

import android.net.Uri;
import android.os.Build;

import com.elvotia.app.PSApplication;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.WaitingHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Date;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSBackupExtractTask {

    /**
     * Volatile so the double-checked locking in sharedInstance never hands out a partly
     * constructed object.
     */
    private static volatile PSBackupExtractTask sharedInstance = null;

    private Uri uri;
    private File destinationFolder;

    private PSBackupExtractProgress backupExtrackProgress = new PSBackupExtractProgress();
    /**
     * Held weakly so the task does not keep the listener alive; once it is collected, callbacks
     * are skipped.
     */
    private WeakReference<PSBackupExtractTaskListener> wListener;
    private WaitingHandler waitingHandler;

    private PSBackupExtractTask() {}

    public static PSBackupExtractTask sharedInstance() {

        //force dubble lock
        if (sharedInstance == null) {
            synchronized (PSBackupExtractTask.class) {

                // double check
                if (sharedInstance == null)
                    sharedInstance = new PSBackupExtractTask();
            }
        }

        return sharedInstance;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setDestinationFolder(File destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public void setListener(PSBackupExtractTaskListener listener) {

        this.wListener = new WeakReference<>(listener);

    }

    /**
     * True from goWithScheduler until onCompleted or onError has been delivered on the main
     * thread.
     */
    private boolean inProgress;

    public boolean isInprogress() {
        return this.inProgress;
    }


    /**
     * Has no effect before the first run because no handler exists yet.
     */
    public void cancelExtractBackup() {
        if (this.waitingHandler != null) {
            this.waitingHandler.runCanceled = true;
        }
    }

    /**
     * Returns true before any run has started.
     */
    public boolean isCancel() {
        if (this.waitingHandler != null) {
            return this.waitingHandler.runCanceled;
        }

        return true;
    }








    public Subscription go() {
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        this.inProgress = true;

        // A fresh WaitingHandler per run means a cancel from an earlier run does not carry over.
        waitingHandler = new WaitingHandler();

        this.backupExtrackProgress.progress = 0;
        this.backupExtrackProgress.total = 0;

        return Observable.create(new Observable.OnSubscribe<PSBackupExtractProgress>() {
            @Override
            public void call(Subscriber<? super PSBackupExtractProgress> subscriber) {

                // One buffer is reused for every entry, since entries are copied one after
                // another.
                byte[] buffer = new byte[2048];

                try {
                    //clear the folder
                    if (destinationFolder.exists() && Build.VERSION.SDK_INT >= 26) {
                        // The old contents are deleted only on API level 26 or higher; on lower
                        // levels entries are written over whatever is already there.
                        FileUtils.deleteDirectory(destinationFolder);
                    }

                    InputStream is = PSApplication.getAppContext().getContentResolver().openInputStream(uri);

                    // A cancel at this point closes the stream and ends through onCompleted, as a
                    // cancel after an entry does.
                    if (waitingHandler != null && waitingHandler.isRunCanceled()) {
                        is.close();
                        subscriber.onCompleted();
                        return;
                    }



                    // Called without a format name, the factory reads the stream's first bytes to
                    // pick the format, which needs the mark support the BufferedInputStream gives.
                    ArchiveInputStream zis =  new ArchiveStreamFactory()
                            .createArchiveInputStream(new BufferedInputStream(is, 2048));


                    ArchiveEntry ze;

                    // available() only estimates the bytes readable without blocking and may be
                    // zero for a content stream. In that case total becomes Integer.MAX_VALUE, so
                    // progress stays far below total.
                    long total = is.available();
                    if (total <= 0) {
                        total = Integer.MAX_VALUE;
                    }

                    backupExtrackProgress.total = total;

                    // The trailing separator stops a sibling such as "/dest2" from passing a
                    // prefix check against "/dest".
                    String destinationPath = destinationFolder.getCanonicalPath() + File.separator;

                    while ((ze = zis.getNextEntry()) != null) {

                        String filename = ze.getName();

                        File fileCheck = new File(filename);
                        // The target is the entry's parent folder under the destination plus the
                        // entry's last name part. For example, "app_data/p1/result.jpg" becomes
                        // destination/app_data/p1/result.jpg.
                        File parentDir = new File(destinationFolder, filename).getParentFile();

                        File newFile = new File(parentDir, fileCheck.getName());

                        // skip entries that would be written outside of the destination folder
                        if (!newFile.getCanonicalPath().startsWith(destinationPath)) {
                            continue;
                        }

                        if (ze.isDirectory()) {
                            newFile.mkdirs();
                        } else {

                            if (!parentDir.exists()) {
                                boolean madeDirs = parentDir.mkdirs();
                                if (!madeDirs) {
                                    throw new IOException("Folder " + destinationFolder.getAbsolutePath() + " does not exist and could not be created. Verify that you have the write acccess in this directory.");
                                }
                            }

                            // create all non exists folders
                            // else you will hit FileNotFoundException for compressed folder

                            FileOutputStream fos = new FileOutputStream(newFile);

                            BufferedOutputStream bos = new BufferedOutputStream(fos);

                            int len;

                            // read returns -1 at the end of the current entry, not the whole
                            // archive, so this copies exactly one entry. The file is closed
                            // whether or not the copy fails.
                            try {
                                while ((len = zis.read(buffer,0,  2048)) != -1) {
                                    bos.write(buffer, 0, len);
                                }
                            } finally {
                                bos.close();
                                fos.close();
                            }

                            //update progress
                            backupExtrackProgress.progress = zis.getBytesRead();
                            callbackSubScriberOnNext(subscriber);
                        }



                        // Checked after each entry, including directories and skipped entries, so
                        // a cancel stops before the next entry is read.
                        if (waitingHandler != null && waitingHandler.isRunCanceled()) {
                            zis.close();
                            subscriber.onCompleted();
                            return;
                        }

                    }


                    zis.close();

                    subscriber.onCompleted();
                }catch (Exception e) {
                    subscriber.onError(e);
                }


            }
        }).subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PSBackupExtractProgress>() {
            @Override
            public void onCompleted() {
                inProgress = false;
                if (wListener != null && wListener.get() != null) {
                    wListener.get().onBackupExtractSucceed(destinationFolder);
                }
            }

            @Override
            public void onError(Throwable e) {
                inProgress = false;
                if (wListener != null && wListener.get() != null) {
                    PSException exception = e instanceof PSException ?
                            (PSException)e : new PSException(e);
                    wListener.get().onBackupExtractFailed(exception);
                }
            }

            @Override
            public void onNext(PSBackupExtractProgress progress) {
                if (wListener != null && wListener.get() != null) {
                    wListener.get().onBackupExtractProgress(progress);
                }
            }
        });
    }

    /**
     * Time of the last emitted progress in milliseconds; starting at zero means the first call
     * always emits.
     */
    private long lastTimeCallProgress;

    /**
     * Throttles progress to at most one emission per 100 ms. For example, an entry finishing 60 ms
     * after the last emission sends nothing, so the final byte count may never reach the listener.
     */
    private void callbackSubScriberOnNext(Subscriber subscriber) {

        long now = (new Date()).getTime();
        long delta = now - lastTimeCallProgress;
        if ( delta > 100) {
            lastTimeCallProgress = now;
            subscriber.onNext(backupExtrackProgress);
        }
    }


    public interface PSBackupExtractTaskListener {
        void onBackupExtractProgress(PSBackupExtractProgress progress);
        void onBackupExtractSucceed(File destinationFolder);
        void onBackupExtractFailed(PSException e);
    }

    /**
     * Both values are byte counts, taken from the archive stream and from available().
     */
    public static class PSBackupExtractProgress {
        public long progress;
        public long total;
    }


}
