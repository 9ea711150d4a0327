// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOGeofenceListener: indoor geofence enter/exit (by region id and name) and alerts of a NAOGeofencingHandle.
package com.polestar.naosdk.api.external;

public interface NAOGeofenceListener extends NAOErrorListener {
    void onEnterGeofence(int regionId, String regionName);
    void onExitGeofence(int regionId, String regionName);
    void onFireNaoAlert(NaoAlert alert);
}
