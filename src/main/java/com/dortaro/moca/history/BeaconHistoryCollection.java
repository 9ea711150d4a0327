package com.dortaro.moca.history;

import java.util.HashMap;
import java.util.Map;

/**
 * Beacon histories by beacon id.
 */
public class BeaconHistoryCollection {
    private final Map<String, BeaconHistory> _histories = new HashMap<String, BeaconHistory>();

    public static BeaconHistoryCollection newCollection() {
        return new BeaconHistoryCollection();
    }

    /**
     * Adds a history, replacing any history of the same beacon. Histories without id are ignored.
     */
    public synchronized void add(BeaconHistory history) {
        if (history.getId() != null) {
            _histories.put(history.getId(), history);
        }
    }

    public synchronized BeaconHistory getOrCreateHistoryById(String beaconId) {
        BeaconHistory h = _histories.get(beaconId);
        if (h == null) {
            h = new BeaconHistory(beaconId);
            _histories.put(beaconId, h);
        }
        return h;
    }

    public synchronized int size() {
        return _histories.size();
    }
}
