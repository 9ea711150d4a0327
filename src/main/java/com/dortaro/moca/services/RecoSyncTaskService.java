/*
 * Runs a recommendation client sync when GcmNetworkManager fires the task and returns its outcome
 * as a task result. onRunTask resets the latch and the result, starts SyncRecosTask with the
 * service as the callback, and waits up to 160 seconds. The RecoManager sync reports through
 * success or failure, which set a GcmNetworkManager code and release the latch. The ErrorCode
 * mapping is the same as in the proximity sync service.
 */
package com.dortaro.moca.services;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.reco.core.RecoManager;
import com.dortaro.moca.utils.logger.MLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RecoSyncTaskService extends GcmTaskService implements MOCACallback<Void>
{
    /**
     * Made anew by each run and counted down once by success or failure to release onRunTask.
     */
    private CountDownLatch doneSignal;
    /**
     * Read by onRunTask after the latch opens or the 160-second wait ends; it stays RESULT_FAILURE
     * if neither callback runs.
     */
    private int taskResult = GcmNetworkManager.RESULT_FAILURE;

    //////////////////////////////////////////////////////////////////////////
    // Public Methods
    //////////////////////////////////////////////////////////////////////////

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
            SyncRecosTask syncTask = new SyncRecosTask();
            syncTask.execute(this);

            doneSignal.await(160, TimeUnit.SECONDS);

            // A timed-out wait is not told apart from a callback result: the value held at that
            // moment is returned.
            return taskResult;
        }
        catch (InterruptedException e)
        {
            MLog.e("No response received from Reco Manager Sync");
            return GcmNetworkManager.RESULT_RESCHEDULE;
        }
        catch (Exception e)
        {
            MLog.e("Failed synchronizing recommendations " + e.getMessage());
            return GcmNetworkManager.RESULT_FAILURE;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // MOCACallback Methods
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void success(Void value)
    {
        taskResult = GcmNetworkManager.RESULT_SUCCESS;
        doneSignal.countDown();
    }

    @Override
    public void failure(@Nullable MOCAException e)
    {
        // Also reached from SyncRecosTask when the SDK is not initialized, which ends the wait at
        // once with RESULT_FAILURE.
        if (e == null)
        {
            taskResult = GcmNetworkManager.RESULT_FAILURE;
            doneSignal.countDown();
            return;
        }

        MOCAException.ErrorCode errorCode = e.getErrorCode();

        // HTTPClientError gives RESULT_FAILURE; every other code, named or not, gives
        // RESULT_RESCHEDULE.
        switch (errorCode)
        {
            case HTTPServerError:
            case HTTPError:
            case NoInternetConnection:
            case Unknown:
                taskResult = GcmNetworkManager.RESULT_RESCHEDULE;
                break;
            case HTTPClientError:
                taskResult = GcmNetworkManager.RESULT_FAILURE;
                break;
            default:
                taskResult = GcmNetworkManager.RESULT_RESCHEDULE;
        }

        doneSignal.countDown();
    }

    private static class SyncRecosTask extends AsyncTask<RecoSyncTaskService, Void, Void>
    {
        @Override
        protected Void doInBackground(@NonNull RecoSyncTaskService... syncServices) {

            RecoSyncTaskService syncService = syncServices[0];

            if (syncService == null)
            {
                return null;
            }

            // Calling failure(null) here releases onRunTask right away instead of leaving it
            // waiting for the full timeout.
            if (!MOCA.initialized())
            {
                MLog.e("MOCA SDK is not initialized. Cancelling Reco sync task...");
                syncService.failure(null);
                return null;
            }

            // The service is handed to the RecoManager as its completion callback; with no
            // RecoManager, no callback runs.
            RecoManager recoManager = MOCA.getLibContext().getRecoManager();

            if (recoManager != null)
            {
                recoManager.syncRecoClientsNow(syncService);
            }

            return null;
        }
    }
}
