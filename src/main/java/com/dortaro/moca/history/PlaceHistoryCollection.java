package com.dortaro.moca.history;

import java.util.HashMap;
import java.util.Map;

/**
 * Place histories by place id.
 */
public class PlaceHistoryCollection {
    private final Map<String, PlaceHistory> _histories = new HashMap<String, PlaceHistory>();

    public static PlaceHistoryCollection newCollection() {
        return new PlaceHistoryCollection();
    }

    /**
     * Adds a history, replacing any history of the same place. Histories without id are ignored.
     */
    public synchronized void add(PlaceHistory history) {
        if (history.getId() != null) {
            _histories.put(history.getId(), history);
        }
    }

    public synchronized PlaceHistory getOrCreateHistoryById(String placeId) {
        PlaceHistory h = _histories.get(placeId);
        if (h == null) {
            h = new PlaceHistory(placeId);
            _histories.put(placeId, h);
        }
        return h;
    }

    public synchronized int size() {
        return _histories.size();
    }
}
