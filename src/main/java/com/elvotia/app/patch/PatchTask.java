/*
 * Runs registered patches and remembers in a private preferences file, keyed by patch id, which
 * ones are done. sharedInstance creates the single instance, registers one patch and loads the
 * stored flags. go and goWithScheduler run the pending patches on a background scheduler and save
 * the flags whether the run ends well or not. They then report to the listener on the main thread.
 * A patch that fails with PSException stays undone and does not stop the patches after it.
 */
package com.elvotia.app.patch;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvotia.app.PSApplication;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PatchTask {

    /**
     * Reads and writes of this field go through the class lock in sharedInstance.
     */
    private static PatchTask instance = null;
    private static String patchsPrefName = "patchs_pref";

    public interface PatchTaskListener {
        void onSucceed();
        void onFailed(PSException e);
    }

    private PatchTaskListener listener = null;
    /**
     * Patches run in the order of this list.
     */
    private List<IPatch> patchs = new ArrayList<>();
    /**
     * Set and cleared on the worker thread around syncGo and save.
     */
    private boolean running = false;

    public static PatchTask sharedInstance() {
        synchronized (PatchTask.class) {
            if (instance == null) {
                instance = new PatchTask();
                // add patches
                instance.patchs.add(new PatchStorage());
                // load must follow registration, because it reads flags only for patches already
                // in the list.
                instance.load();
            }
            return instance;
        }
    }

    public PatchTask() {

    }

    public void setListener(PatchTaskListener listener) {
        this.listener = listener;
    }

    private void load() {
        SharedPreferences pref = PSApplication.getAppContext().getSharedPreferences(patchsPrefName, Context.MODE_PRIVATE);
        for (IPatch patch : this.patchs) {
            // A patch with no stored flag counts as not done.
            boolean done = pref.getBoolean(patch.getId(), false);
            patch.setDone(done);
        }
    }

    private void save() {
        SharedPreferences pref = PSApplication.getAppContext().getSharedPreferences(patchsPrefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        for (IPatch patch : this.patchs) {
            // Stores whatever isDone reports at save time, so a patch that computes its own state
            // has that result written.
            editor.putBoolean(patch.getId(), patch.isDone());
        }
        // commit writes synchronously; in goWithScheduler this happens on the worker thread.
        editor.commit();
    }

    /**
     * True only when every patch reports done; the loop stops at the first undone one, and an
     * empty list gives true.
     */
    public boolean allDone() {
        boolean allDone = true;
        for (IPatch patch : this.patchs) {
            if (allDone && patch.isDone()) {
                continue;
            }
            allDone = false;
            break;
        }
        return allDone;
    }

    public boolean isRunning() {
        return this.running;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    PatchTask.this.running = true;
                    PatchTask.syncGo(PatchTask.this.patchs);
                    PatchTask.this.save();
                    PatchTask.this.running = false;
                    // Flags are saved before completion is signalled, so a listener that reads the
                    // preferences sees the new state.
                    subscriber.onCompleted();
                } catch (Exception e) {
                    // A non-PSException escaping a patch ends the run; saving here keeps the flags
                    // of patches that finished before it.
                    PatchTask.this.save();
                    PatchTask.this.running = false;
                    subscriber.onError(e);
                }
            }
        })
        .subscribeOn(scheduler)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (PatchTask.this.listener != null) PatchTask.this.listener.onSucceed();
            }

            @Override
            public void onError(Throwable e) {
                if (PatchTask.this.listener != null) {
                    // A Throwable that is not a PSException is wrapped, so onFailed always
                    // receives a PSException.
                    PSException psException = (e instanceof PSException) ? (PSException)e : new PSException(e);
                    PatchTask.this.listener.onFailed(psException);
                }
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    /**
     * Runs on the caller's thread in list order, skips patches already done, and marks a patch
     * done only after main returns normally.
     */
    public static void syncGo(List<IPatch> patchs) throws PSException {
        for (IPatch patch : patchs) {
            if (!patch.isDone()) {
                // a failed patch stays undone so it is tried again later on
                try {
                    patch.main();
                    patch.setDone(true);
                } catch (PSException e) {
                    // ignore
                }
            }
        }
    }

}
