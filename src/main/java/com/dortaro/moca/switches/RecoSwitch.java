/*
 * Wraps the recommendation manager as a Switch that always reports itself available and permitted,
 * so only the config flag limits it.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.reco.core.RecoManager;
import com.dortaro.moca.services.SyncService;

public class RecoSwitch extends Switch {

    private RecoManager _manager;

    protected RecoSwitch(RecoManager manager) {
        super("reco", "com.moca.switch.RECO_ENABLED");
        _manager = manager;
    }


    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isRecoServiceEnabled();
    }

    @Override
    protected void startService() {
        _manager.start();
        // The recommendation sync task is scheduled only after the manager has started;
        // stopService stops the manager but does not cancel this task.
        new SyncService((MOCA.LibContext) MOCA.getLibContext()).scheduleRecoSyncTask();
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
        return true;
    }

    @Override
    public boolean isPermitted() {
        return true;
    }
}
