// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOLocationHandle:
// the handle of NAO indoor positioning: it reports positions and site events to its
// NAOLocationListener. The host drives that listener (through getLocationListener); see NAOServiceHandle.
package com.polestar.naosdk.api.external;

import android.content.Context;

import com.polestar.naosdk.managers.NaoServiceManager;

public class NAOLocationHandle extends NAOServiceHandle {
    private final NAOLocationListener locationListener;

    public NAOLocationHandle(Context context, Class<? extends NaoServiceManager> serviceClass, String apiKey,
            NAOLocationListener locationListener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, apiKey, sensorsListener);
        this.locationListener = locationListener;
    }

    public NAOLocationListener getLocationListener() {
        return locationListener;
    }
}
