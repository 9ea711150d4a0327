/*
 * Switch that controls event tracking by starting and stopping the given EventTracker, with its
 * default enabled state read from MOCAConfig.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.trackers.EventTracker;

public class EventTrackingSwitch extends Switch {

    private EventTracker _tracker;

    protected EventTrackingSwitch(EventTracker tracker) {
        // The second argument is the shared-preference key that holds any setEnabled override of
        // the configured state.
        super("eventTracking", "com.moca.switch.EVENT_TRACKING_ENABLED");
        _tracker = tracker;
    }

    @Override
    public boolean getEnabledInConfig(MOCAConfig config) {
        return config.isEventTrackingEnabled();
    }

    @Override
    protected void startService() {
        _tracker.start();
    }

    @Override
    protected void stopService() {
        _tracker.stop();
    }

    @Override
    public boolean isRunning() {
        // Switch.start and stop check this first, so a tracker that is already running is not
        // started again.
        return _tracker.isRunning();
    }

    /**
     * Event tracking only stores events locally, so it has no device or permission
     * prerequisites.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isPermitted() {
        return true;
    }
}
