// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.TPOWERMODE: the power mode a NAO service handle runs in.
package com.polestar.naosdk.api.external;

public enum TPOWERMODE {
    LOW,
    HIGH
}
