/*
 * Switch that controls proximity through the given ProximityManager, forwarding start, stop and
 * the running state to it; the default enabled state comes from MOCAConfig.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.proximity.ProximityManager;

public class ProximitySwitch extends Switch {

    private ProximityManager _manager;

    protected ProximitySwitch(ProximityManager manager) {
        super("proximity", "com.moca.switch.PROXIMITY_ENABLED");
        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isProximityEnabled();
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
        return ProximityManager.isProximityAvailable(MOCA.getApplicationContext());
    }

    @Override
    public boolean isPermitted() {
        // Needs the Bluetooth and Bluetooth admin permissions, plus fine location from API 23;
        // without them Switch.start logs a warning and does not start the manager.
        return isBluetoothAndLocationPermitted();
    }
}
