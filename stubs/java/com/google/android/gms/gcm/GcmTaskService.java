// Stand-in for Google Play Services' com.google.android.gms.gcm.GcmTaskService (play-services-gcm):
// the Android Service that runs the app's scheduled tasks. Started with SERVICE_ACTION_EXECUTE_TASK and
// the task's tag (extra "tag") it runs onRunTask on a worker thread; with SERVICE_ACTION_INITIALIZE it
// calls onInitializeTasks.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";
    public static final String EXTRA_TAG = "tag";

    private static final String TAG = "GcmStandIn";

    /** Runs on a worker thread; returns a GcmNetworkManager.RESULT_* code. */
    public abstract int onRunTask(TaskParams params);

    /** Called when the scheduled tasks were lost (e.g. app update) and must be scheduled again. */
    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (SERVICE_ACTION_EXECUTE_TASK.equals(action)) {
            final TaskParams params = new TaskParams(intent.getStringExtra(EXTRA_TAG));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int result = onRunTask(params);
                    Log.d(TAG, "task " + params.getTag() + " finished with result " + result);
                    stopSelf(startId);
                }
            }, "GcmTask-" + params.getTag()).start();
        } else {
            if (SERVICE_ACTION_INITIALIZE.equals(action)) {
                onInitializeTasks();
            }
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
