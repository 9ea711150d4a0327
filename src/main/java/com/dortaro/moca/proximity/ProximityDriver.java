/*
 * Contract for a proximity engine that is initialized, started and stopped, receives new
 * ProximityData through update, and reports events to a listener.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCA;

public interface ProximityDriver {
    void initialize(MOCA.LibContext context, String deviceId);
    boolean isRunning();
    void start();
    void stop();
    void setEventsListener(ProximityEventListener listener);
    void update(ProximityData data);
    ProximityEventListener getEventsListener();
}
