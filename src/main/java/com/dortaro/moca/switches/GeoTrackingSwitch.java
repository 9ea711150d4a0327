/*
 * Switch that controls geo tracking through the given GeoManager, forwarding start, stop and the
 * running state to it; the default enabled state comes from MOCAConfig.
 */
package com.dortaro.moca.switches;

import android.Manifest;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.permissions.PermissionManager;

public class GeoTrackingSwitch extends Switch {

    private GeoManager _manager;

    protected GeoTrackingSwitch(GeoManager manager) {
        // The second argument is the shared-preference key that holds any setEnabled override of
        // the configured state.
        super("geoTracking", "com.moca.switch.GEO_TRACKING_ENABLED");
        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isGeoTrackingEnabled();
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
        // Availability depends on Google location services on the device; when they are absent,
        // Switch.start logs a warning and leaves the manager stopped.
        return GeoManager.isGoogleLocationServicesAvailable(MOCA.getApplicationContext());
    }

    /**
     * Either fine or coarse location is enough.
     */
    @Override
    public boolean isPermitted() {
        return PermissionManager.isPermitted(Manifest.permission.ACCESS_FINE_LOCATION)
                || PermissionManager.isPermitted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
