// Stand-in for Google Play Services' com.google.android.gms.gcm.TaskParams (play-services-gcm):
// what GcmTaskService.onRunTask is told about the task to run.
package com.google.android.gms.gcm;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
