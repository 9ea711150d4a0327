package com.dortaro.moca.indoor;

import com.dortaro.moca.MOCAIndoorClient;
import com.dortaro.moca.proximity.ProximityData;

import java.util.Map;

/**
 * An indoor positioning engine used by the IndoorManager. Clients can be created only between
 * start() and close().
 */
public interface IndoorLocationDriver {
    boolean isAvailable();

    void start();

    void close();

    /**
     * Hands the driver the current proximity data, where the places carry its access keys.
     */
    void update(ProximityData proximityData);

    MOCAIndoorClient createIndoorLocationClient(MOCAIndoorClient.Listener listener, Map<String, Object> args);
}
