// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOGeofencingHandle:
// the handle of NAO indoor geofencing: it reports region enter/exit and alerts to its
// NAOGeofenceListener. The host drives that listener (through getGeofenceListener); see NAOServiceHandle.
package com.polestar.naosdk.api.external;

import android.content.Context;

import com.polestar.naosdk.managers.NaoServiceManager;

public class NAOGeofencingHandle extends NAOServiceHandle {
    private final NAOGeofenceListener geofenceListener;

    public NAOGeofencingHandle(Context context, Class<? extends NaoServiceManager> serviceClass, String apiKey,
            NAOGeofenceListener geofenceListener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, apiKey, sensorsListener);
        this.geofenceListener = geofenceListener;
    }

    public NAOGeofenceListener getGeofenceListener() {
        return geofenceListener;
    }
}
