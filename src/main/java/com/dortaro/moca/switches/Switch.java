package com.dortaro.moca.switches;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.permissions.PermissionManager;
import com.dortaro.moca.utils.AndroidUtils;
import com.dortaro.moca.utils.logger.MLog;

/**
 * On/off switch of one SDK service. Its enabled state comes from the configuration until
 * setEnabled overrides it; the override is kept in the shared preferences under the switch's
 * key, so it survives restarts. A service starts only when it is enabled, available on the device
 * and permitted by the user.
 */
public abstract class Switch {

    private final String _name;

    private final String _configKey;

    protected Switch(String name, String configKey) {
        _name = name;
        _configKey = configKey;
    }

    /**
     * The enabled state the configuration gives, used until setEnabled is called.
     */
    public abstract boolean getEnabledInConfig(MOCAConfig config);

    protected abstract void startService();

    protected abstract void stopService();

    public abstract boolean isRunning();

    public abstract boolean isAvailable();

    public abstract boolean isPermitted();

    /**
     * The state set by setEnabled, or the configured one if it was never set. It does not tell
     * whether the service runs.
     */
    public boolean isEnabled() {
        Context ctx = MOCA.getApplication();
        return AndroidUtils.getSharedPreference(ctx, _configKey, getEnabledInConfig(MOCA.getConfig()));
    }

    /**
     * Stores the state, then starts the service when enabled (if available and permitted) or
     * stops it when disabled. Start and stop failures are logged, not thrown.
     */
    public void setEnabled(boolean enabled) {
        AndroidUtils.putSharedPreference(MOCA.getApplication(), _configKey, enabled);
        MLog.d("Switch %s %s", _name, enabled ? "enabled" : "disabled");
        if (enabled) {
            safeStart();
        } else {
            safeStop();
        }
    }

    /**
     * Starts the service unless it is already running, disabled, not available or not permitted.
     */
    public void start() {
        if (isRunning()) {
            return;
        }
        if (!isEnabled()) {
            MLog.d("Service %s is disabled, not started", _name);
            return;
        }
        if (!isAvailable()) {
            MLog.w("Service %s is not available, not started", _name);
            return;
        }
        if (!isPermitted()) {
            MLog.w("Service %s is not permitted, not started", _name);
            return;
        }
        startService();
        MLog.d("Service %s started", _name);
    }

    /**
     * Stops the service if it is running.
     */
    public void stop() {
        if (!isRunning()) {
            return;
        }
        stopService();
        MLog.d("Service %s stopped", _name);
    }

    public void safeStart() {
        try {
            start();
        } catch (Exception e) {
            MLog.ex("Start of service " + _name + " failed", e);
        }
    }

    public void safeStop() {
        try {
            stop();
        } catch (Exception e) {
            MLog.ex("Stop of service " + _name + " failed", e);
        }
    }

    /**
     * One of "running", "disabled", "not available", "not permitted" or "stopped".
     */
    public String getStatusString() {
        if (isRunning()) {
            return "running";
        } else if (!isEnabled()) {
            return "disabled";
        } else if (!isAvailable()) {
            return "not available";
        } else if (!isPermitted()) {
            return "not permitted";
        } else {
            return "stopped";
        }
    }

    /**
     * The Bluetooth permissions, and from API 23 (runtime permissions) fine location too; below
     * that the two Bluetooth permissions alone decide. Beacon ranging (proximity, indoor) needs them.
     */
    protected static boolean isBluetoothAndLocationPermitted() {
        String [] blePerm = new String[] {
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
        };

        boolean bluetoothPermission = PermissionManager.isPermitted(blePerm);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fineLocationPermitted = PermissionManager.isPermitted(Manifest.permission.ACCESS_FINE_LOCATION);
            return (bluetoothPermission && fineLocationPermitted);
        }
        else {
            return bluetoothPermission;
        }
    }
}
