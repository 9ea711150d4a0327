// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.TNAOFIXSTATUS: the state of the indoor position fix.
package com.polestar.naosdk.api.external;

public enum TNAOFIXSTATUS {
    NAO_FIX_UNAVAILABLE,
    NAO_FIX_AVAILABLE,
    NAO_TEMPORARY_UNAVAILABLE,
    NAO_OUT_OF_SERVICE
}
