/*
 * Starts one storage sync pass when WorkManager runs this job. If the shared PSSyncStorageTask is
 * already in progress the job just succeeds. Otherwise PSFileSyncUtil.isMeetsSyncCriteria, given
 * the forceSync input, decides whether to start that task or to return retry so WorkManager runs
 * the job again later.
 */
package com.elvotia.app.sync.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.elvotia.app.sync.PSFileSyncUtil;
import com.elvotia.app.task.io.PSSyncStorageTask;

public class PSSyncWorker extends Worker {
    public PSSyncWorker(@NonNull Context context,
                        @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // Absent input means an unforced sync.
        boolean forceSync = getInputData().getBoolean("forceSync", false);
        PSSyncStorageTask psSyncStorageTask = PSSyncStorageTask.sharedInstance();
        if(psSyncStorageTask.isInprogress()){
            return ListenableWorker.Result.success();
        }else if(PSFileSyncUtil.isMeetsSyncCriteria(forceSync)){
            psSyncStorageTask.setForceSync(forceSync);
            psSyncStorageTask.go();
            return ListenableWorker.Result.success();
        }else{
            return ListenableWorker.Result.retry();
        }
    }

}
