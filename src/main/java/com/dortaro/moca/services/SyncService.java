/*
 * Schedules the SDK's recurring background jobs with GcmNetworkManager: the proximity fetch, the
 * event upload and, when recommendations are enabled, the recommendation sync, each under its own
 * tag and service class. Each public schedule method derives a period in seconds from the MOCA
 * config, reads the last interval stored in shared preferences, and passes both to scheduleTask.
 * scheduleTask builds a persisted, network-requiring PeriodicTask only when the two values differ,
 * and scheduling an existing tag replaces that task. Cancellation is handed to an AsyncTask.
 */
package com.dortaro.moca.services;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.utils.AndroidUtils;
import com.dortaro.moca.utils.logger.MLog;

public class SyncService
{
    private static final String MOCA_PROXIMITY_SYNC_TAG = "com.elnoro.sync.proximity";
    private static final String MOCA_UPLOAD_EVENTS_TAG = "com.elnoro.sync.upload";
    private static final String MOCA_RECO_SYNC_TAG = "com.elnoro.sync.reco";

    private static final String LAST_SCHEDULED_PROX_SYNC_INTERVAL = "com.elnoro.lastSyncInterval";
    private static final String LAST_SCHEDULED_UPLOAD_INTERVAL = "com.elnoro.lastUploadInterval";
    private static final String LAST_SCHEDULED_RECO_INTERVAL = "com.elnoro.lastRecoInterval";

    /**
     * Minimum fetch interval in milliseconds: 15 * 60 * 1000 = 900000, which is 15 minutes.
     */
    private static final long MIN_MS_BETWEEN_SYNC = 15 * 60 * 1000;

    private final MOCA.LibContext libContext;

    /**
     * Period in seconds used when the SDK is not initialized: 3600 * 24 = 86400, which is one day.
     */
    private static final long INTERVAL_SECONDS_MOCA_DISABLED = 3600 * 24;

    public SyncService(@NonNull MOCA.LibContext libContext)
    {
        this.libContext = libContext;
    }

    /**
     * Schedules all three tasks in turn; it is synchronized on this SyncService, so two calls
     * cannot interleave their scheduling.
     */
    private synchronized void scheduleAlarms()
    {
        scheduleProximitySyncTask();
        scheduleUploadSyncTask();
        scheduleRecoSyncTask();

        MLog.d("Sync Tasks scheduled");
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void scheduleProximitySyncTask()
    {
        long proximitySyncInterval = getProximitySyncIntervalSecondsFromConfig();
        long lastSyncInterval = lastScheduledSyncInterval();

        scheduleTask(MOCA_PROXIMITY_SYNC_TAG, proximitySyncInterval, lastSyncInterval, ProximitySyncTaskService.class);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void scheduleUploadSyncTask()
    {
        long uploadInterval = getUploadIntervalSecondsFromConfig();
        long lastSyncInterval = lastScheduledUploadInterval();

        scheduleTask(MOCA_UPLOAD_EVENTS_TAG, uploadInterval, lastSyncInterval, UploadSyncTaskService.class);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void scheduleRecoSyncTask()
    {
        // When recommendations are not enabled nothing is scheduled, and an already scheduled reco
        // task is left as it is.
        if (!isRecommendationsEnabled()) return;

        long recoInterval = getProximitySyncIntervalSecondsFromConfig(); // reco interval same as proximity interval
        long lastRecoInterval = lastScheduledRecoInterval();

        scheduleTask(MOCA_RECO_SYNC_TAG, recoInterval, lastRecoInterval, RecoSyncTaskService.class);
    }

    /**
     * Recommendations count as enabled only with an initialized SDK and a non-null config that
     * enables the reco service.
     */
    private boolean isRecommendationsEnabled()
    {
        if (MOCA.initialized())
        {
            MOCAConfig config = MOCA.getConfig();
            return config != null && config.isRecoServiceEnabled();
        }
        else
        {
            return false;
        }
    }

    ////////////////////////////////////////////////////////
    // Helper methods
    ////////////////////////////////////////////////////////
    private long lastScheduledSyncInterval()
    {
        // Long.MAX_VALUE is the default when nothing is stored. Computed periods are at most
        // Long.MAX_VALUE / 1000 after the ms-to-seconds division, or 86400, so with no stored
        // value the task is always scheduled.
        return AndroidUtils.getSharedLongPreference(libContext.getApplication(), LAST_SCHEDULED_PROX_SYNC_INTERVAL, Long.MAX_VALUE);
    }

    private long lastScheduledUploadInterval()
    {
        return AndroidUtils.getSharedLongPreference(libContext.getApplication(), LAST_SCHEDULED_UPLOAD_INTERVAL, Long.MAX_VALUE);
    }

    private long lastScheduledRecoInterval()
    {
        return AndroidUtils.getSharedLongPreference(libContext.getApplication(), LAST_SCHEDULED_RECO_INTERVAL, Long.MAX_VALUE);
    }

    private void scheduleTask(String taskTag, long interval, long lastRequestedInterval, Class<? extends GcmTaskService> taskService)
    {
        MLog.st();

        // Skips scheduling when the period equals the last one requested; for example, a stored
        // 3600 and a computed 3600 schedule nothing.
        if (interval == lastRequestedInterval)
        {
            MLog.d("Periodic task " + taskTag + " already scheduled with time interval " + interval);
            return;
        }

        // A persisted task survives reboots, and the task runs only with a connected network;
        // setPeriod takes seconds.
        PeriodicTask periodicTask = new PeriodicTask.Builder()
                .setPeriod(interval)
                .setPersisted(true)
                .setTag(taskTag)
                .setRequiredNetwork(PeriodicTask.NETWORK_STATE_CONNECTED)
                .setUpdateCurrent(true)
                .setService(taskService)
                .build();

        GcmNetworkManager gcmNetManager = GcmNetworkManager.getInstance(libContext.getApplication());

        // if there is a task with the same tag, current task always replace the old one
        gcmNetManager.schedule(periodicTask);
    }

    /**
     * The GcmNetworkManager is looked up from the application before the AsyncTask starts, so the
     * background step only has to call cancelTask.
     */
    private void cancelTask(String tag, Class<? extends GcmTaskService> taskService)
    {
        GcmNetworkManager gcmNetManager = GcmNetworkManager.getInstance(libContext.getApplication());

        // Cancellation runs off the calling thread
        cancelTasksAsyncTask asyncCancelTask = new cancelTasksAsyncTask(gcmNetManager, tag, taskService);
        asyncCancelTask.execute();
    }

    /**
     * For example, a config of 600000 ms is under 900000 and becomes 3600000, returned as 3600 s;
     * 1800000 ms is kept and returned as 1800 s; without an initialized SDK the result is 86400 s.
     */
    private long getProximitySyncIntervalSecondsFromConfig()
    {
        long fetchInterval;

        if (!MOCA.initialized())
        {
            fetchInterval = INTERVAL_SECONDS_MOCA_DISABLED;
        }
        else
        {
            // The config value is in milliseconds. Anything under 900000 ms falls back to 3600000
            // ms; the result is converted to seconds, the unit PeriodicTask.setPeriod takes.
            fetchInterval = MOCA.getConfig().getDataFetchIntervalMs();

            if (fetchInterval < MIN_MS_BETWEEN_SYNC)
            {
                long defaultIntervalMs = 3600000; // 1 hour

                MLog.e("Fetch interval %d is invalid. Using default (1 hour)", fetchInterval);
                fetchInterval = defaultIntervalMs;
            }
            fetchInterval = fetchInterval / 1000;
        }

        return fetchInterval;
    }

    /**
     * For example, 30000 ms gives 30 s and 0 gives 0; an uninitialized SDK gives 86400 s.
     */
    private long getUploadIntervalSecondsFromConfig()
    {
         if (!MOCA.initialized())
         {
            return INTERVAL_SECONDS_MOCA_DISABLED;
         }
         else
         {
            // Converted from ms to seconds, without the 15-minute minimum that the fetch interval
            // gets.
            return MOCA.getConfig().getEventUploadIntervalMs() / 1000;
         }
    }

    /**
     * Holds everything cancelTask needs, so that doInBackground touches no SyncService state.
     */
    private static class cancelTasksAsyncTask extends AsyncTask<Void, Void, Void>
    {
        @NonNull private final GcmNetworkManager netManager;
        @NonNull private final String tag;
        @NonNull private final Class<? extends GcmTaskService> taskService;

        cancelTasksAsyncTask(@NonNull GcmNetworkManager netManager, @NonNull String tag, @NonNull Class<? extends GcmTaskService> taskService)
        {
            this.netManager = netManager;
            this.tag = tag;
            this.taskService = taskService;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            netManager.cancelTask(tag, taskService);
            return null;
        }
    }
}
