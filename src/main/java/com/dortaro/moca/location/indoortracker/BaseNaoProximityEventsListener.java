package com.dortaro.moca.location.indoortracker;

import com.polestar.naosdk.api.external.NAOBeaconProximityListener;
import com.polestar.naosdk.api.external.NAOGeofenceListener;
import com.polestar.naosdk.api.external.NAOSensorsListener;
import com.polestar.naosdk.api.external.NAOSyncListener;

/**
 * Listener of a NaoProximityWrapper: the events of its NAO geofencing and beacon proximity
 * handles, their sensor requirements and data syncs, and the stop of each handle.
 */
public interface BaseNaoProximityEventsListener extends NAOGeofenceListener, NAOBeaconProximityListener,
        NAOSensorsListener, NAOSyncListener {

    /**
     * The geofencing handle stopped: indoor zones are no longer watched.
     */
    void onGeofencingHandleStopped();

    /**
     * The beacon proximity handle stopped: NAO beacons are no longer ranged.
     */
    void onBeaconProximityStopped();
}
