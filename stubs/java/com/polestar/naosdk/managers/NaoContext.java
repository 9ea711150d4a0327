// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.managers.NaoContext: the SDK's shared
// state, which synchronizes a site's data. The stand-in has no NAO cloud: a sync answers its listener
// on the main thread, a success for any non-empty key.
package com.polestar.naosdk.managers;

import android.os.Handler;
import android.os.Looper;

import com.polestar.naosdk.api.external.NAOERRORCODE;
import com.polestar.naosdk.api.external.NAOSyncListener;

public class NaoContext {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public NaoContext() {
    }

    public void synchronizeData(final String apiKey, final NAOSyncListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (apiKey == null || apiKey.length() == 0) {
                    listener.onSynchronizationFailure(NAOERRORCODE.INVALID_API_KEY, "No API key to synchronize");
                } else {
                    listener.onSynchronizationSuccess();
                }
            }
        });
    }
}
