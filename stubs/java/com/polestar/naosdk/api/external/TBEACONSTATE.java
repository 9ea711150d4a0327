// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.TBEACONSTATE: the proximity change of a beacon reported by a NAOBeaconProximityHandle.
package com.polestar.naosdk.api.external;

public enum TBEACONSTATE {
    FIRST_UNKNOWN,
    FIRST_FAR,
    FIRST_NEAR,
    NO_CHANGE
}
