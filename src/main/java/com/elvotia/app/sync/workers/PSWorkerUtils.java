/*
 * Schedules, cancels and inspects the background sync job that runs PSSyncWorker. Every method
 * addresses the work by the same string, SYNC_WORKER, used both as the unique-work name and as the
 * tag, so the status queries see the jobs that startSync enqueues.
 */
package com.elvotia.app.sync.workers;

import android.Manifest;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.elvotia.app.PSApplication;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

public class PSWorkerUtils {
    public static void startSync(long delay, boolean forced){
        // Without write access to external storage nothing is enqueued and the call returns
        // silently.
        if(EasyPermissions.hasPermissions(PSApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            WorkManager instance = WorkManager.getInstance(PSApplication.getAppContext());
            // An empty constraint set, so the job may run in any network or power state once its
            // delay passes.
            Constraints constraints = new Constraints.Builder().build();
            Data.Builder builder = new Data.Builder();
            builder.putBoolean("forceSync", forced);
            // The delay is in seconds. A retry result from the worker is rescheduled with
            // exponential backoff starting at 30 seconds.
            OneTimeWorkRequest timeWorkerRequest = new OneTimeWorkRequest
                    .Builder(PSSyncWorker.class)
                    .setConstraints(constraints)
                    .addTag("SYNC_WORKER")
                    .setInputData(builder.build())
                    .setInitialDelay(delay, TimeUnit.SECONDS)

                    .setBackoffCriteria(
                            BackoffPolicy.EXPONENTIAL,
                            30,
                            TimeUnit.SECONDS
                    ).build();
            // REPLACE cancels any pending or running job of this name and starts the delay over.
            // For example, calls with delay 10 at t=0 and t=5 leave one job due around t=15.
            instance.enqueueUniqueWork("SYNC_WORKER", ExistingWorkPolicy.REPLACE, timeWorkerRequest);
        }

    }

    public static void cancelSyncWorker(){
        WorkManager workManager = WorkManager.getInstance(PSApplication.getAppContext());
        workManager.cancelUniqueWork("SYNC_WORKER");
    }

    public static boolean isSyncRunning(){
        boolean isWorkerRunning = false;
        try {
            // get() blocks the calling thread until WorkManager answers the query.
            List<WorkInfo> workInfos = WorkManager.getInstance(PSApplication.getAppContext()).getWorkInfosByTag("SYNC_WORKER").get();
            for (WorkInfo workInfo : workInfos) {
                // True if any tagged job is RUNNING; a failed or interrupted query yields false.
                if(workInfo.getState() == WorkInfo.State.RUNNING)
                    isWorkerRunning = true;
            }
            return isWorkerRunning;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isSyncWorkerEnQueued(){
        boolean isEnqeued = false;
        try {
            // Same blocking query as isSyncRunning, but it looks for a job still waiting in
            // ENQUEUED state, such as one inside its initial delay or backoff.
            List<WorkInfo> workInfos = WorkManager.getInstance(PSApplication.getAppContext()).getWorkInfosByTag("SYNC_WORKER").get();
            for (WorkInfo workInfo : workInfos) {
                if(workInfo.getState() == WorkInfo.State.ENQUEUED)
                    isEnqeued = true;
            }
            return isEnqeued;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }
}
