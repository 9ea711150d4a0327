package com.dortaro.moca.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;

/**
 * Advertising identifier of the device. No advertising id service (Play Services ads identifier)
 * is part of this build, so every request reports the identifier as not available.
 */
public final class AdSupport {

    // prevent instantiations
    private AdSupport() {
    }

    /**
     * Answers asynchronously on the main thread, as a service lookup would.
     */
    public static void getAdvertisingIdentifier(Context context, final MOCACallback<String> callback) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.failure(new MOCAException(MOCAException.ErrorCode.AdIdentififerNotAvailable,
                        "Advertising identifier service is not available"));
            }
        });
    }
}
