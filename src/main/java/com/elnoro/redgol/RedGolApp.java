/*
 * Starts the MOCA SDK when the application object is created, before any activity runs.
 */
package com.elnoro.redgol;

import android.app.Application;

import com.dortaro.moca.MOCA;

public class RedGolApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MOCA.initializeSDK(this);
    }

}
