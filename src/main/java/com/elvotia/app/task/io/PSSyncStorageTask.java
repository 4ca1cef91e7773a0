/*
 * Runs storage syncs through a process-wide singleton and turns the sync manager's callbacks into
 * listener calls on the Android main thread. Each run builds a PSSyncStorageManager over the local
 * app data storage and the configured syncableStorage, then forwards start, progress, success,
 * cancel and failure as Observable events. The Observer keeps a state field: the first event moves
 * it from idle to start, later events to progress, and completion or error returns it to idle.
 * cancelSync, isCancel and isInprogress read the manager and state that the running sync shares
 * with the main thread.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSAnalytics;
import com.elvotia.app.PSApplication;
import com.elvotia.app.backend.PSStorage;
import com.elvotia.app.notification.PSNotification;
import com.elvotia.app.sync.PSSyncStorageManager;
import com.elvotia.app.sync.storage.PSAppDataSyncableStorage;
import com.elvotia.app.sync.storage.PSSyncableStorage;
import com.elvotia.app.util.PSException;

import java.util.Date;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class PSSyncStorageTask {
    private static volatile PSSyncStorageTask sharedInstance;

    /**
     * Double-checked locking; the volatile field makes the instance built inside the lock visible
     * to threads that read it without locking.
     */
    public static PSSyncStorageTask sharedInstance() {
        if (sharedInstance == null) {
            synchronized (PSSyncStorageTask.class) {
                if (sharedInstance == null) {
                    sharedInstance = new PSSyncStorageTask();
                }
            }
        }
        return sharedInstance;
    }

    private Subscription subscription;
    private PSSyncStorageTaskListenner listener;
    private PSSyncStorageState state = PSSyncStorageState.StateIdle;
    /**
     * One progress object is reused for every event of every run, so a listener sees whatever
     * values it holds when it reads them rather than a snapshot taken at emission.
     */
    private PSSyncStorageTaskProgress syncProgress = new PSSyncStorageTaskProgress();
    private PSSyncableStorage syncableStorage;
    private PSSyncStorageManager manager;
    /**
     * Time in milliseconds of the last throttled progress event; it starts at 0 and is kept across
     * runs.
     */
    private long lastTimeCallProgress;
    /**
     * Passed to each sync call and kept until changed, so it applies to every later run as well.
     */
    private boolean forceSync;

    private PSSyncStorageTask() {
    }

    public void setListener(PSSyncStorageTaskListenner listener) {
        this.listener = listener;
    }

    public void setSyncableStorage(PSSyncableStorage syncableStorage) {
        this.syncableStorage = syncableStorage;
    }

    /**
     * True in every state except idle, so it stays true from the first event of a run until
     * completion or error.
     */
    public boolean isInprogress() {
        return state != PSSyncStorageState.StateIdle;
    }

    public PSSyncStorageState getState() {
        return state;
    }

    public void setForceSync(boolean forceSync) {
        this.forceSync = forceSync;
    }

    /**
     * A present manager is always asked to cancel; only in the retry state does this method also
     * end the subscription at once, return to idle, report a cancelled success itself, then detach
     * and drop the manager.
     */
    public void cancelSync() {
        if (this.manager != null)
            this.manager.cancelSync();
        if (state == PSSyncStorageState.StateRetry) {
            if (subscription != null && !subscription.isUnsubscribed())
                subscription.unsubscribe();
            state = PSSyncStorageState.StateIdle;
            if (this.listener != null)
                this.listener.onSyncSucceed(true);
            if (this.manager != null)
                this.manager.setListener(null);
            this.manager = null;
        }
    }

    public boolean isCancel() {
        if (this.manager != null) {
            // False when no manager has been created yet.
            return this.manager.isSyncCanceled();
        }
        return false;
    }

    public PSSyncStorageTaskProgress getSyncProgress() {
        return syncProgress;
    }

    public Subscription go() {
        // Only a run started here is stored, so cancelSync can unsubscribe it; a run started with
        // goWithScheduler directly is not stored.
        Subscription subscription = goWithScheduler(Schedulers.newThread());
        this.subscription = subscription;
        return subscription;
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        // Reset before subscribing so the first events of a new run do not carry the previous
        // run's counts.
        syncProgress.progress = 0;
        syncProgress.total = 0;
        return Observable.create(new Observable.OnSubscribe<PSSyncStorageTaskProgress>() {
            @Override
            public void call(Subscriber<? super PSSyncStorageTaskProgress> subscriber) {
                PSAppDataSyncableStorage storage = new PSAppDataSyncableStorage(PSStorage.defaultStorage());
                // A new manager is built for every run and written to the shared field, replacing
                // the previous run's manager.
                manager = new PSSyncStorageManager(storage, syncableStorage);
                try {
                    manager.sync(new PSSyncStorageManager.PSSyncStorageManagerListener() {
                        @Override
                        public void onSyncStart() {
                            // Emitted with the counts still at zero; the Observer treats the first
                            // event of a run as the start.
                            subscriber.onNext(syncProgress);
                        }

                        @Override
                        public void onSyncProgressStart(int total) {
                            syncProgress.progress = 0;
                            syncProgress.total = total;
                            subscriber.onNext(syncProgress);
                        }

                        @Override
                        public void onSyncProgressUpdate(int progress, int total) {
                            syncProgress.progress = progress;
                            syncProgress.total = total;
                            // Progress updates are throttled, while the start and progress-start
                            // events are always emitted.
                            callbackSubScriberOnNext(subscriber, syncProgress);

                        }

                        @Override
                        public void onSyncFailed(Exception exception) {
                            exception.printStackTrace();
                            PSAnalytics.logEventParam("sync", "result", "failed");
                            subscriber.onError(exception);
                        }

                        @Override
                        public void onSyncSucceed(boolean hasChanges) {
                            if (!hasChanges) {  //already synced previously
                                PSAnalytics.logEventParam("sync", "result", "nothing_todo");
                            } else {
                                PSAnalytics.logEventParam("sync", "result", "succeed");
                                // The success notification is posted only when there were changes
                                // and the app is not in the foreground.
                                if (!PSApplication.get().isAppOnForegrounded()) {
                                    PSNotification.sharedInstance().notifySyncSuccess();
                                }
                            }
                            subscriber.onCompleted();
                        }

                        @Override
                        public void onSyncCancel() {
                            // State is set before completion; onCompleted then reports success
                            // with isCancel(), which is true when the manager reports the sync as
                            // canceled.
                            state = PSSyncStorageState.StateIdle;
                            subscriber.onCompleted();
                        }
                    }, forceSync);
                } catch (Exception ex) {
                    // An exception thrown straight out of sync ends the run as a failure, so the
                    // task does not stay in progress.
                    ex.printStackTrace();
                    subscriber.onError(ex);
                }
            }
        }).
                subscribeOn(scheduler).
                observeOn(AndroidSchedulers.mainThread()).retryWhen(new Func1<Observable<? extends Throwable>, Observable<?>>() {
            private int retryCount;

            @Override
            public Observable<?> call(Observable<? extends Throwable> observable) {
                // Every error is turned straight back into an error, so retryWhen ends the stream
                // and the error reaches onError without resubscribing.
                return observable.flatMap(new Func1<Throwable, Observable<?>>() {
                    @Override
                    public Observable<?> call(Throwable throwable) {
                        return Observable.error(throwable);
                    }
                });
            }
        }, AndroidSchedulers.mainThread()).subscribe(new Observer<PSSyncStorageTaskProgress>() {
            @Override
            public void onCompleted() {
                state = PSSyncStorageState.StateIdle;
                if (listener != null)
                    listener.onSyncSucceed(isCancel());
            }

            @Override
            public void onError(Throwable e) {
                state = PSSyncStorageState.StateIdle;
                if (listener != null)
                    listener.onSyncFailed((e instanceof PSException) ? (PSException) e : new PSException(e));
            }

            @Override
            public void onNext(PSSyncStorageTaskProgress progress) {
                // Example: the events start, progress-start and one update give onSyncStart, then
                // onSyncProgress twice.
                if (state == PSSyncStorageState.StateIdle) {
                    state = PSSyncStorageState.StateStart;
                    if (listener != null) listener.onSyncStart();
                } else {
                    state = PSSyncStorageState.StateProgress;
                    if (listener != null) listener.onSyncProgress(progress);
                }
            }
        });
    }

    /**
     * Forwards at most one update per 100 ms: with the last event at 1000 ms, calls at 1080 and
     * 1100 are dropped and one at 1101 is sent; a final update that falls inside the window is
     * dropped too.
     */
    private void callbackSubScriberOnNext(Subscriber subscriber, PSSyncStorageTaskProgress syncProgress) {
        Date now = new Date();
        if ((now.getTime() - lastTimeCallProgress) > 100) {
            lastTimeCallProgress = now.getTime();
            subscriber.onNext(syncProgress);
        }
    }

    /**
     * isInprogress treats every value but StateIdle as busy, and cancelSync acts differently only
     * for StateRetry.
     */
    public enum PSSyncStorageState {
        StateIdle,
        StateStart,
        StateProgress,
        StateRetry,
    }

    public interface PSSyncStorageTaskListenner {
        void onSyncStart();

        void onSyncBackoffRetry();

        void onSyncProgress(PSSyncStorageTaskProgress progress);

        void onSyncSucceed(boolean isCancel);

        void onSyncFailed(PSException exception);
    }

    /**
     * Inner-class instance shared through syncProgress; progress and total are copied from the
     * manager's start and update callbacks.
     */
    public class PSSyncStorageTaskProgress {
        public int progress;
        public int total;
    }
}
