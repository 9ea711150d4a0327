package com.dortaro.moca.history;

import com.dortaro.moca.core.Dimension;
import com.dortaro.moca.core.PropertyContainer;

/**
 * What the device has seen of one place: the number of visits (entries), the time of the last
 * entry and exit, and the summed time spent inside in seconds.
 */
public class PlaceHistory {
    private static final String VISITS = "ph.visits";
    private static final String LAST_ENTER_T = "ph.lastEnterT";
    private static final String LAST_EXIT_T = "ph.lastExitT";

    private final String _id;
    private long _visits;
    private long _dwellTimeSec;
    private Long _lastEnterT;
    private Long _lastExitT;

    PlaceHistory(String placeId) {
        _id = placeId;
    }

    /**
     * Restores a history from its stored container (see serialize).
     */
    public PlaceHistory(PropertyContainer pc) {
        _id = pc.getStringProperty(Dimension.ENTITY_ID.getName());
        final Long visits = pc.getLongProperty(VISITS);
        _visits = visits != null ? visits : 0L;
        _dwellTimeSec = pc.getLongProperty(Dimension.VISIT_DWELL_TIME, 0L);
        _lastEnterT = pc.getLongProperty(LAST_ENTER_T);
        _lastExitT = pc.getLongProperty(LAST_EXIT_T);
    }

    public String getId() {
        return _id;
    }

    public synchronized void enterRange() {
        _visits++;
        _lastEnterT = System.currentTimeMillis();
    }

    /**
     * Adds the time since the last entry to the dwell time, unless the place was already left.
     */
    public synchronized void exitRange() {
        final long now = System.currentTimeMillis();
        if (_lastEnterT != null && (_lastExitT == null || _lastExitT < _lastEnterT)) {
            _dwellTimeSec += (now - _lastEnterT) / 1000;
        }
        _lastExitT = now;
    }

    public synchronized PropertyContainer serialize() {
        final PropertyContainer pc = new PropertyContainer(5);
        pc.setProperty(Dimension.ENTITY_ID, _id);
        pc.setProperty(VISITS, _visits);
        pc.setProperty(Dimension.VISIT_DWELL_TIME, _dwellTimeSec);
        pc.setProperty(LAST_ENTER_T, _lastEnterT);
        pc.setProperty(LAST_EXIT_T, _lastExitT);
        return pc;
    }
}
