// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOErrorListener: receives the errors of a NAO service handle.
package com.polestar.naosdk.api.external;

public interface NAOErrorListener {
    void onError(NAOERRORCODE errorCode, String message);
}
