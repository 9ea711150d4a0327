package com.dortaro.moca.utils;

import android.app.Application;

import java.util.UUID;

/**
 * Identity of this app installation. The instance id is a random UUID created on first use and
 * kept in the shared preferences, so it stays the same until the app data is cleared.
 */
public final class AppIdentity {

    private static final String INSTANCE_ID_KEY = "com.moca.instance.ID";

    // prevent instantiations
    private AppIdentity() {
    }

    public static synchronized String getOrCreateInstanceID(Application application) {
        String iid = AndroidUtils.getSharedStringPreference(application, INSTANCE_ID_KEY, null);
        if (iid == null || iid.length() == 0) {
            iid = UUID.randomUUID().toString();
            AndroidUtils.putSharedPreference(application, INSTANCE_ID_KEY, iid);
        }
        return iid;
    }
}
