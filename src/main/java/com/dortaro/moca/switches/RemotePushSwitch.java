package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.push.PushManager;

public class RemotePushSwitch extends Switch {

    private PushManager _manager;

    protected RemotePushSwitch(PushManager manager) {
        super("remotePush", "com.moca.switch.REMOTE_PUSH_ENABLED");
        _manager = manager;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isRemotePushEnabled();
    }

    @Override
    protected void startService() {
        _manager.startGcm();
    }

    @Override
    protected void stopService() {
        _manager.stopGcm();
    }

    @Override
    public boolean isRunning() {
        return _manager.isGcmRunning();
    }

    /**
     * Needs the GCM libraries, the c2dm RECEIVE permission declared in the manifest and a sender
     * id in the configuration.
     */
    @Override
    public boolean isAvailable() {
        return PushManager.isGcmAvailable(MOCA.getApplicationContext());
    }

    /**
     * Push needs no runtime permission; its manifest permission is part of isAvailable.
     */
    @Override
    public boolean isPermitted() {
        return true;
    }
}
