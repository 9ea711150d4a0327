// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOSyncListener: the outcome of a site data synchronization (NaoContext.synchronizeData).
package com.polestar.naosdk.api.external;

public interface NAOSyncListener {
    void onSynchronizationSuccess();
    void onSynchronizationFailure(NAOERRORCODE errorCode, String message);
}
