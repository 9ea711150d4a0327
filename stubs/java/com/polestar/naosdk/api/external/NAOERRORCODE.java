// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOERRORCODE: the error codes NAO reports to its error and sync listeners.
package com.polestar.naosdk.api.external;

public enum NAOERRORCODE {
    GENERIC_ERROR,
    INVALID_API_KEY,
    UNSUPPORTED_OS,
    DATA_SYNCHRO,      // no positioning data for the site yet: synchronize, then start again
    SERVICE_LIFECYCLE,
    INTERNAL_ERROR
}
