// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOServicesConfig: access to
// the SDK's shared NaoContext.
package com.polestar.naosdk.api.external;

import com.polestar.naosdk.managers.NaoContext;

public final class NAOServicesConfig {
    private static NaoContext naoContext;

    private NAOServicesConfig() {
    }

    /** The real SDK throws when its services are not set up; the stand-in's always are. */
    public static synchronized NaoContext getNaoContextOrThrow() throws NAOException {
        if (naoContext == null) {
            naoContext = new NaoContext();
        }
        return naoContext;
    }
}
