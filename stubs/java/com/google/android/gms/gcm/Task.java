// Stand-in for Google Play Services' com.google.android.gms.gcm.Task (play-services-gcm):
// a task for GcmNetworkManager to run in a GcmTaskService, identified by its tag and service.
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    private final String serviceName;
    private final String tag;
    private final int requiredNetwork;
    private final boolean persisted;
    private final boolean updateCurrent;

    Task(String serviceName, String tag, int requiredNetwork, boolean persisted, boolean updateCurrent) {
        if (serviceName == null) {
            throw new IllegalArgumentException("Must provide an endpoint for this task by calling setService(Class).");
        }
        if (tag == null || tag.length() > 100) {
            throw new IllegalArgumentException("Must provide a tag of at most 100 characters with setTag(String).");
        }
        this.serviceName = serviceName;
        this.tag = tag;
        this.requiredNetwork = requiredNetwork;
        this.persisted = persisted;
        this.updateCurrent = updateCurrent;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    public boolean isPersisted() {
        return persisted;
    }

    /** True: replaces a scheduled task with the same tag and service; false: keeps that one. */
    public boolean isUpdateCurrent() {
        return updateCurrent;
    }
}
