/*
 * Adapts the indoor location manager to the Switch contract. Whether the switch should be on comes
 * from the indoor location tracking flag in the config. Starting, stopping and the running check
 * go straight to the manager, and the permission check uses the shared Bluetooth-and-location
 * check.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.indoor.IndoorManager;

public class IndoorAnalyticsSwitch extends Switch {
    private IndoorManager _manager;

    protected IndoorAnalyticsSwitch(IndoorManager manager) {
        super("indoorAnalytics", "com.moca.switch.INDOOR_LOCATION_TRACKING_ENABLED");

        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isIndoorLocationTrackingEnabled();
    }

    @Override
    protected void startService() {
        _manager.start();
    }

    @Override
    protected void stopService() {
        _manager.stop();
    }

    @Override
    public boolean isRunning() {
        return _manager.isRunning();
    }

    @Override
    public boolean isAvailable() {
        // Availability is decided by a static check against MOCA's application context, not by the
        // manager this switch holds.
        return IndoorManager.isIndoorLocationAvailable(MOCA.getApplicationContext());
    }

    @Override
    public boolean isPermitted() {
        return isBluetoothAndLocationPermitted();
    }

}
