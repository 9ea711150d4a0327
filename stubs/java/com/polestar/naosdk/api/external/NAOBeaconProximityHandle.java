// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOBeaconProximityHandle:
// the handle of NAO beacon proximity: it reports beacon proximity changes to its
// NAOBeaconProximityListener. The host drives that listener (through getBeaconProximityListener); see NAOServiceHandle.
package com.polestar.naosdk.api.external;

import android.content.Context;

import com.polestar.naosdk.managers.NaoServiceManager;

public class NAOBeaconProximityHandle extends NAOServiceHandle {
    private final NAOBeaconProximityListener beaconProximityListener;

    public NAOBeaconProximityHandle(Context context, Class<? extends NaoServiceManager> serviceClass, String apiKey,
            NAOBeaconProximityListener beaconProximityListener, NAOSensorsListener sensorsListener) {
        super(context, serviceClass, apiKey, sensorsListener);
        this.beaconProximityListener = beaconProximityListener;
    }

    public NAOBeaconProximityListener getBeaconProximityListener() {
        return beaconProximityListener;
    }
}
