package com.dortaro.moca.switches;

import android.Manifest;
import android.os.Build;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.permissions.PermissionManager;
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
        String [] blePerm = new String[] {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
        };

        boolean bluetoothPermission = PermissionManager.isPermitted(blePerm);

        // From API 23 (runtime permissions) fine location must also be granted.
        if (Build.VERSION.SDK_INT >= 23) {
            boolean fineLocationPermitted = PermissionManager.isPermitted(Manifest.permission.ACCESS_FINE_LOCATION);
            return (bluetoothPermission && fineLocationPermitted);
        }
        else {
            return bluetoothPermission;
        }
    }
}
