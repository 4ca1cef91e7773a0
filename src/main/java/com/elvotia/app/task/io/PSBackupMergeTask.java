/*
 * Merges every document and its normal-status pages from a backup storage into a library storage
 * on a background scheduler. It reports throttled progress, success or failure to a weakly held
 * listener on the Android main thread. Callers take the shared instance, set both storages and, if
 * they want callbacks, a listener, then call go(). Each run connects and upgrades both storages
 * before reading them. Document rows are overwritten only when the backup copy is strictly newer,
 * while page rows, page folders and original images follow one of three branches chosen per page.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.WaitingHandler;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSBackupMergeTask {
    private static volatile PSBackupMergeTask sharedInstance;
    /**
     * Held weakly so the task does not keep a screen alive; once the listener is collected,
     * callbacks are silently skipped.
     */
    private WeakReference<PSBackupMergeTaskListener> wListener;
    private PSStorage srcStorage, destStorage;
    private boolean inProgress;
    private WaitingHandler waitingHandler;
    /**
     * One object serves every run and every progress event, so listeners receive the same instance
     * each time, and its counters can move on the worker thread after an event has been delivered.
     */
    private BackupMergeProgress mergeProgress = new BackupMergeProgress();
    /**
     * Time in milliseconds of the last emitted progress event; it is never reset, so it carries
     * over between runs.
     */
    private long lastTimeCallProgress;

    /**
     * Double-checked locking on the volatile field yields one instance even when several threads
     * ask at once, so every caller shares its storages, listener and progress.
     */
    public static PSBackupMergeTask sharedInstance() {
        if (sharedInstance == null) {
            synchronized (PSBackupMergeTask.class) {
                if (sharedInstance == null) {
                    sharedInstance = new PSBackupMergeTask();
                }
            }
        }
        return sharedInstance;
    }

    public void setListener(PSBackupMergeTaskListener listener) {
        wListener = new WeakReference<>(listener);
    }

    public void setSrcStorage(PSStorage storage) {
        this.srcStorage = storage;
    }

    public PSStorage getSrcStorage() {
        return this.srcStorage;
    }

    public void setDestStorage(PSStorage storage) {
        this.destStorage = storage;
    }

    public boolean isInprogress() {
        return inProgress;
    }

    /**
     * Only marks the current run's handler; before any run has started there is no handler and the
     * call does nothing.
     */
    public void cancelMergeBackup() {
        if (waitingHandler != null) {
            waitingHandler.runCanceled = true;
        }
    }

    /**
     * Reports true when no run has been started yet, since there is no handler to ask.
     */
    public boolean isCancel() {
        if (waitingHandler != null) {
            return waitingHandler.runCanceled;
        }
        return true;
    }

    public BackupMergeProgress getBackupMergeProgresss() {
        return mergeProgress;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.io());
    }

    /**
     * Both storages must be set before subscribing, because the worker reads the fields directly.
     * Counters are zeroed on the calling thread, so a poller sees 0 of 0 until the worker computes
     * the total.
     */
    public Subscription goWithScheduler(Scheduler scheduler) {
        inProgress = true;
        // A fresh handler per run means a cancel set on an earlier run's handler does not stop
        // this one.
        waitingHandler = new WaitingHandler();
        mergeProgress.progress = 0;
        mergeProgress.total = 0;

        return Observable.create(new Observable.OnSubscribe<BackupMergeProgress>() {
            @Override
            public void call(Subscriber<? super BackupMergeProgress> subscriber) {
                try {
                    if (!srcStorage.isConnect()) {
                        srcStorage.connect();
                    }
                    if (!destStorage.isConnect()) {
                        destStorage.connect();
                    }

                    if (srcStorage.needUpdate()) {
                        srcStorage.updateStorageToCurrentVersion();
                    }
                    if (destStorage.needUpdate()) {
                        destStorage.updateStorageToCurrentVersion();
                    }

                    // The destination's documents, page IDs and page folder paths are read once
                    // before the loop, so rows inserted during the merge do not change which
                    // branch later pages take.
                    List<PSDocument> srcDocumentList = srcStorage.dbService().selectAllDocumentForBackupMerge();
                    List<PSDocument> destDocumentList = destStorage.dbService().selectAllDocumentForBackupMerge();
                    List<Integer> destPageIDs = destStorage.dbService().selectAllAppDataPageIDForBackupMerge();
                    // One step per document plus one per page, matching the two increments in the
                    // loops; for example, 2 documents with 3 pages each give a total of 8.
                    mergeProgress.total = srcDocumentList.size() + srcStorage.dbService().selectAllPageCountforBackupMerge();
                    List<String> destPageDirs = destStorage.dbService().selectAllPageStorageDirForBackupMerge();

                    for (PSDocument srcDoc : srcDocumentList) {
                        // A cancel ends the merge through onCompleted; what is merged so far stays.
                        if (waitingHandler.isRunCanceled()) {
                            subscriber.onCompleted();
                            return;
                        }
                        // Matching relies on PSDocument equality. The matched destination entry
                        // supplies the date to compare, and equal or missing dates leave the
                        // destination row unchanged.
                        if (destDocumentList.contains(srcDoc)) {
                            PSDocument destDoc = destDocumentList.get(destDocumentList.indexOf(srcDoc));
                            if (srcDoc.dateModify != null && destDoc.dateModify != null) {
                                if (srcDoc.dateModify.compareTo(destDoc.dateModify) > 0) {
                                    destStorage.dbService().updatePSDocument(srcDoc);
                                }
                            }
                        } else {
                            // A document not matched in the list but present by ID is overwritten
                            // with the backup's row without any date comparison.
                            if (destStorage.dbService().selectPSDocument(srcDoc.documentID) == null) {
                                destStorage.dbService().insertPSDocument(srcDoc);
                            } else {
                                destStorage.dbService().updatePSDocument(srcDoc);
                            }
                        }

                        mergeProgress.progress++;
                        callbackSubScriberOnNext(subscriber);

                        // Only pages in normal status are read, so backup pages in any other
                        // status are neither merged nor counted by the loop.
                        List<PSPage> srcPageList = srcStorage.dbService().selectAllPageInDocument(srcDoc.documentID, PSGlobal.PSItemStatus.kStatusNormal);

                        for (PSPage srcPage : srcPageList) {
                            if (waitingHandler.isRunCanceled()) {
                                subscriber.onCompleted();
                                return;
                            }
                            // A page known by ID follows the same strictly-newer rule as
                            // documents, and a newer page brings its folder along with its row.
                            if (destPageIDs.contains(srcPage.pageID)) {
                                PSPage destPage = destStorage.dbService().selectPageByID(srcPage.pageID);
                                boolean newer = false;
                                if (srcPage.dateModify != null && destPage.dateModify != null) {
                                    if (srcPage.dateModify.compareTo(destPage.dateModify) > 0) {
                                        destStorage.dbService().updatePSPage(srcPage, false);
                                        newer = true;
                                    }
                                }

                                File srcPageFolder = new File(srcStorage.getAppStorageDir(), srcPage.storagePath);
                                File destPageFolder = new File(destStorage.getAppStorageDir(), srcPage.storagePath);
                                // the folder is copied below, once the old one is gone
                                if (newer && srcPageFolder.exists()) {
                                    FileUtils.deleteDirectory(destPageFolder);
                                }
                            } else if (destPageDirs.contains(srcPage.storagePath)) {

                                File srcPageFolder = new File(srcStorage.getAppStorageDir(), srcPage.storagePath);
                                File destPageFolder = new File(destStorage.getAppStorageDir(), srcPage.storagePath);

                                if (srcPageFolder.exists()) {
                                    if (destPageFolder.exists()) {
                                        FileUtils.deleteDirectory(destPageFolder);
                                    }
                                    FileUtils.copyDirectory(srcPageFolder, destPageFolder);
                                    // The original image is copied only when the destination has
                                    // none under the same file name, so an existing destination
                                    // image is never overwritten.
                                    if (srcPage.isPrivateKeepOriginalImage()) {
                                        File srcOriginalImage = new File(srcStorage.getOriginalImageDir(), srcPage.originalFileName);
                                        File destOriginalImage = new File(destStorage.getOriginalImageDir(), srcPage.originalFileName);
                                        if (srcOriginalImage.exists() && !destOriginalImage.exists()) {
                                            FileUtils.copyFile(srcOriginalImage, destOriginalImage);
                                        }
                                    }
                                    callbackSubScriberOnNext(subscriber);
                                }
                            } else {
                                // A page matched neither by ID nor by folder path is inserted, or
                                // updated when a row with its ID exists anyway.
                                if (destStorage.dbService().selectPageByID(srcPage.pageID) == null) {
                                    destStorage.dbService().insertPSPage(srcPage);
                                } else {
                                    destStorage.dbService().updatePSPage(srcPage, false);
                                }
                            }
                            // Each page counts one step of the total, whichever branch took it.
                            mergeProgress.progress++;

                            // Every merged page gets its folder: one the library lacks (or whose
                            // old copy a branch above removed or replaced) is copied from the backup.
                            File srcPageFolder = new File(srcStorage.getAppStorageDir(), srcPage.storagePath);
                            File destPageFolder = new File(destStorage.getAppStorageDir(), srcPage.storagePath);
                            // Copying only into a missing folder keeps the destination's folder
                            // for pages that were not newer; a newer page in the first branch had
                            // its folder deleted above, so it is copied fresh here.
                            if (srcPageFolder.exists() && !destPageFolder.exists()) {
                                FileUtils.copyDirectory(srcPageFolder, destPageFolder);
                            }
                        }//end for each srcPageList
                    }
                    // Listeners cannot tell this from a cancelled run, since both end in
                    // onBackupMergeSucceed.
                    subscriber.onCompleted();
                } catch (Exception e) {
                    subscriber.onError(e);
                }
            }
        }).subscribeOn(scheduler).
                observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BackupMergeProgress>() {
                    @Override
                    public void onCompleted() {
                        inProgress = false;

                        if (wListener != null && wListener.get() != null) {
                            wListener.get().onBackupMergeSucceed();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        inProgress = false;

                        if (wListener != null && wListener.get() != null) {
                            // Any other throwable is wrapped so listeners always receive a
                            // PSException.
                            PSException exception = (e instanceof PSException) ? (PSException) e : new PSException(e);
                            wListener.get().onBackupMergeFailed(exception);
                        }
                    }

                    @Override
                    public void onNext(BackupMergeProgress mergeProgress) {
                        // The parameter shadows the field but is the same shared object.
                        if (wListener != null && wListener.get() != null) {
                            wListener.get().onBackupMergeProgress(mergeProgress);
                        }
                    }
                });
    }

    /**
     * Allows at most one progress event per 100 ms: calls at 1000, 1050 and 1120 ms emit at 1000
     * and 1120 and drop 1050. The final counter values may therefore never be emitted before
     * completion.
     */
    private void callbackSubScriberOnNext(final Subscriber<? super BackupMergeProgress> subscriber) {
        long currentTime = new Date().getTime();
        if (currentTime - lastTimeCallProgress > 100) {
            lastTimeCallProgress = currentTime;
            subscriber.onNext(mergeProgress);
        }
    }

    /**
     * Mutable counters: progress counts documents and pages processed so far, and total is set
     * once per run after the source is read.
     */
    public static class BackupMergeProgress {
        public int progress;
        public int total;
    }

    public interface PSBackupMergeTaskListener {
        void onBackupMergeSucceed();

        void onBackupMergeFailed(PSException exception);

        void onBackupMergeProgress(BackupMergeProgress mergeProgress);
    }
}
