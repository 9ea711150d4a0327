package com.dortaro.moca.utils.logger;

import android.util.Log;

/**
 * Emits i, d, w, e, ex and wtf under MOCA's simple class name; v and st are dropped.
 */
public class LogDebug extends LogInfo {

    @Override
    public void d(String message, Object... args) {
        Log.d(TAG, String.format(message, args));
    }

    @Override
    public void d(String message) {
        Log.d(TAG, message);
    }
}
