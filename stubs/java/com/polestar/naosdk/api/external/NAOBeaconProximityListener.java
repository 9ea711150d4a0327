// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOBeaconProximityListener: beacon proximity changes and ranging (by beacon label) of a NAOBeaconProximityHandle.
package com.polestar.naosdk.api.external;

public interface NAOBeaconProximityListener extends NAOErrorListener {
    void onProximityChange(TBEACONSTATE state, String beaconLabel);
    void onBeaconRange(int rssi, String beaconLabel);
}
