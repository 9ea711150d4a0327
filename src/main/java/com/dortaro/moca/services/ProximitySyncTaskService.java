/*
 * Runs a background proximity data sync when GcmNetworkManager fires the task, and turns its
 * asynchronous outcome into the synchronous result that onRunTask must return. onRunTask resets
 * its state, starts ProximitySyncAsyncTask with the service itself as the callback, then blocks on
 * the latch for up to 160 seconds. The background task first requests the MOCA fetch, whose
 * success or failure callback stores a GcmNetworkManager result code and releases the latch. It
 * then starts a NAO cloud sync, whose outcome is not reported back.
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
import com.dortaro.moca.drivers.nao.NaoUtils;
import com.dortaro.moca.location.indoortracker.NaoClient;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.utils.logger.MLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ProximitySyncTaskService extends GcmTaskService implements MOCACallback<ProximityData>
{
    /**
     * Made anew by each run and counted down once, by success or failure. onRunTask blocks on it
     * so that the asynchronous fetch can return a synchronous result.
     */
    private CountDownLatch doneSignal;
    /**
     * Read by onRunTask once the latch opens; a countDown happens-before the await it releases
     * returns, so the value a callback set on another thread is seen. It stays RESULT_FAILURE if
     * no callback arrives in time.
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
            ProximitySyncAsyncTask task = new ProximitySyncAsyncTask();
            // Passing this makes the service both the AsyncTask parameter and the MOCACallback
            // that the fetch reports to.
            task.execute(this);

            // Waits for the sync callback; on timeout the current result is returned
            doneSignal.await(160, TimeUnit.SECONDS);

            return taskResult;
        }
        catch (InterruptedException e)
        {
            // An interrupted wait asks for a retry rather than reporting a failure.
            MLog.e("No response received from Reco Manager Sync");
            return GcmNetworkManager.RESULT_RESCHEDULE;
        }
        catch (Exception e)
        {
            MLog.e("Failed performing proximity Sync " + e.getMessage());
            return GcmNetworkManager.RESULT_FAILURE;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // MOCACallback Methods
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void success(ProximityData value)
    {
        taskResult = GcmNetworkManager.RESULT_SUCCESS;
        doneSignal.countDown();
    }

    @Override
    public void failure(@Nullable MOCAException e)
    {
        // A null exception has no error code to classify, so it counts as a plain failure.
        if (e == null)
        {
            taskResult = GcmNetworkManager.RESULT_FAILURE;
            doneSignal.countDown();
            return;
        }

        MOCAException.ErrorCode errorCode = e.getErrorCode();

        // Only HTTPClientError ends in RESULT_FAILURE; server, network, unknown and any other
        // codes ask for a reschedule, so NoInternetConnection, for example, gives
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

    private static class ProximitySyncAsyncTask extends AsyncTask<ProximitySyncTaskService, Void, Void>
    {
        @Override
        protected Void doInBackground(@NonNull ProximitySyncTaskService... proximitySyncTaskServices) {
            // Without an initialized SDK nothing is started and no callback fires, so onRunTask
            // returns whatever taskResult holds when its wait ends.
            if (!MOCA.initialized()) {
                return null;
            }

            ProximitySyncTaskService syncService = proximitySyncTaskServices[0];

            if (syncService == null) return null; // ShouldNotHappenException

            // The MOCA fetch is requested first and reports to the service; the NAO sync that
            // follows has no callback, so it never changes taskResult.
            syncMocaSDK(syncService);
            syncNaoSDKIfActive();

            return null;
        }

        ///////////////////////////////////////////////////////
        // Helper Methods
        ///////////////////////////////////////////////////////
        private void syncNaoSDKIfActive()
        {
            // The NAO sync is skipped when NAO is unavailable or when the library context is
            // missing.
            if (!NaoUtils.isNaoAvailable()) return;

            MOCA.LibContext libContext = (MOCA.LibContext) MOCA.getLibContext();

            if (libContext == null)
            {
                return;
            }

            NaoClient naoClient = NaoClient.getOrCreateInstance(libContext);
            naoClient.syncFromNaoCloud(null);
        }

        private void syncMocaSDK(MOCACallback<ProximityData> syncService)
        {
            MLog.d("Requesting MOCA SDK Sync...");
            MOCA.performFetchWithCallback(syncService);
        }
    }
}
