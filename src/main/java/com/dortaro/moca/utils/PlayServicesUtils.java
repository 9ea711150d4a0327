package com.dortaro.moca.utils;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.dortaro.moca.utils.reflection.ClassUtils;

/**
 * Google Play services checks.
 */
public final class PlayServicesUtils {

    private static final String GCM_NETWORK_MANAGER_CLASS = "com.google.android.gms.gcm.GcmNetworkManager";
    private static final String INSTANCE_ID_CLASS = "com.google.android.gms.iid.InstanceID";

    // prevent instantiations
    private PlayServicesUtils() {
    }

    /**
     * True when the GCM and instance id client libraries are packaged with the app. Whether the
     * Play services app on the device is recent enough is checked separately.
     */
    public static boolean isGCMDependencyAvailable(Context context) {
        return ClassUtils.existsClass(GCM_NETWORK_MANAGER_CLASS)
                && ClassUtils.existsClass(INSTANCE_ID_CLASS);
    }

    /**
     * The ConnectionResult code of GoogleApiAvailability: 0 (SUCCESS) when Play services are
     * usable, 2 (SERVICE_VERSION_UPDATE_REQUIRED) when they need an update, other codes otherwise.
     */
    public static int getPlayServicesStatus(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
