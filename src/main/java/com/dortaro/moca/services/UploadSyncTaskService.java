/*
 * Uploads stored events when GcmNetworkManager fires the task and returns the upload outcome as
 * the task result. onRunTask resets the latch and the result, starts UploadRecordsTask with the
 * service as the listener, and waits up to 160 seconds. StorageManager.submitEvents reports
 * through success or failure, which map the HTTP status to a GcmNetworkManager code and release
 * the latch.
 */
package com.dortaro.moca.services;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.dortaro.moca.AsyncTaskListener;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.cloud.HTTPs;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.utils.logger.MLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UploadSyncTaskService extends GcmTaskService implements AsyncTaskListener<Void, HTTPs.StatusCode>
{
    /**
     * Made anew by each run and counted down once by success or failure to release onRunTask.
     */
    private CountDownLatch doneSignal;
    /**
     * Stays RESULT_FAILURE when no callback arrives within the wait, and also when failure is
     * called with a success status.
     */
    private int taskResult = GcmNetworkManager.RESULT_FAILURE;

    @Override
    public int onRunTask(TaskParams taskParams)
    {
        MLog.st();

        // The same service instance may run the task again, so each run waits on its own latch
        // and starts from failure.
        doneSignal = new CountDownLatch(1);
        taskResult = GcmNetworkManager.RESULT_FAILURE;

        try
        {
            UploadRecordsTask task = new UploadRecordsTask();
            task.execute(this);

            // A timeout is not told apart from a callback: whatever taskResult holds at that
            // moment is returned.
            doneSignal.await(160, TimeUnit.SECONDS);

            return taskResult;
        }
        catch (InterruptedException e)
        {
            MLog.e("No response received from Reco Manager Sync");
            return GcmNetworkManager.RESULT_RESCHEDULE;
        }
        catch (Exception e)
        {
            MLog.e("Failed uploading events: " + e.getMessage());
            return GcmNetworkManager.RESULT_FAILURE;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // AsyncTaskListener Methods
    //////////////////////////////////////////////////////////////////////////
    @Override
    public void success(Void result)
    {
        taskResult = GcmNetworkManager.RESULT_SUCCESS;
        doneSignal.countDown();
    }

    @Override
    public void failure(@NonNull HTTPs.StatusCode error)
    {
        // ErrorAndRetry reschedules and ErrorAndNoRetry fails. Success and SuccessNotModified
        // leave the result as it is, which is RESULT_FAILURE unless it was set earlier in the run.
        // Any other status reschedules.
        switch (error)
        {
            case ErrorAndRetry: taskResult = GcmNetworkManager.RESULT_RESCHEDULE; break;
            case ErrorAndNoRetry: taskResult = GcmNetworkManager.RESULT_FAILURE; break;
            case Success:
            case SuccessNotModified: break; // Should not happen
            default: taskResult = GcmNetworkManager.RESULT_RESCHEDULE;
        }

        doneSignal.countDown();
    }

    static class UploadRecordsTask extends AsyncTask<UploadSyncTaskService, Void, Void>
    {
        @Override
        protected Void doInBackground(@NonNull UploadSyncTaskService... syncServices) {

            // Each early return below skips submitEvents, so no callback runs and onRunTask waits
            // until its 160-second timeout.
            if (!MOCA.initialized())
            {
                return null;
            }

            UploadSyncTaskService syncService = syncServices[0];

            if (syncService == null) return null; // ShouldNotHappenException

            StorageManager storeManager = StorageManager.getInstance();

            if (storeManager == null) return null; // ShouldNotHappenException

            // The service is passed as the listener that submitEvents reports to.
            storeManager.submitEvents(syncService);
            return null;
        }
    }
}
