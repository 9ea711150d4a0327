// Stand-in for Google Play Services' com.google.android.gms.gcm.GcmNetworkManager (play-services-gcm):
// keeps the tasks the app schedules, by tag. It does not run them itself: the host side reads them
// (getScheduledTasks) and runs one by starting its service with GcmTaskService.SERVICE_ACTION_EXECUTE_TASK.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static final String TAG = "GcmStandIn";
    private static GcmNetworkManager instance;

    private final Map<String, Task> tasks = new LinkedHashMap<>();

    private GcmNetworkManager() {
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager();
        }
        return instance;
    }

    /**
     * A task with the tag and service of a scheduled one replaces it only if isUpdateCurrent();
     * otherwise the scheduled one stays.
     */
    public synchronized void schedule(Task task) {
        String key = key(task.getTag(), task.getServiceName());
        if (tasks.containsKey(key) && !task.isUpdateCurrent()) {
            Log.d(TAG, "kept scheduled task " + task.getTag());
            return;
        }
        tasks.put(key, task);
        Log.d(TAG, "scheduled " + task);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> gcmTaskService) {
        if (tasks.remove(key(tag, gcmTaskService.getName())) != null) {
            Log.d(TAG, "cancelled task " + tag);
        }
    }

    /** Host side: the scheduled task with this tag, or null. */
    public synchronized Task getScheduledTask(String tag) {
        for (Task task : tasks.values()) {
            if (task.getTag().equals(tag)) {
                return task;
            }
        }
        return null;
    }

    /** Host side: the scheduled tasks, in the order they were first scheduled. */
    public synchronized List<Task> getScheduledTasks() {
        return new ArrayList<>(tasks.values());
    }

    private static String key(String tag, String serviceName) {
        return serviceName + "/" + tag;
    }
}
