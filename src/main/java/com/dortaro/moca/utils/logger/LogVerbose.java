package com.dortaro.moca.utils.logger;

import android.util.Log;

/**
 * Emits i, d, v, w, e, ex and wtf under MOCA's simple class name; st is dropped.
 */
public class LogVerbose extends LogDebug {

    @Override
    public void v(String message, Object... args) {
        Log.v(TAG, String.format(message, args));
    }

    @Override
    public void v(String message) {
        Log.v(TAG, message);
    }
}
