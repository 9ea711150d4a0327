package com.dortaro.moca.switches;

import com.dortaro.moca.MOCAConfig;

/**
 * This switch uses scheme that is slightly different then in other
 * switches. It defines available and permitted as true regardless
 * the reality.
 */

public class WiFiOnlySwitch extends Switch {

    protected WiFiOnlySwitch() {
        super("wifi-only", "com.moca.switch.WIFI_ONLY_ENABLED");
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isWiFiOnlyEnabled();
    }

    /**
     * This switch is only a setting, so start and stop have nothing to do.
     */
    @Override
    protected void startService() {

    }

    @Override
    protected void stopService() {

    }

    /**
     * Always reports running, because nothing ever needs starting.
     */
    @Override
    public boolean isRunning() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        return true;
    }

}
