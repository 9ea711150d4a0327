package com.dortaro.moca.history;

import com.dortaro.moca.core.Dimension;
import com.dortaro.moca.core.PropertyContainer;

/**
 * What the device has seen of one beacon: visits (sightings, i.e. the beacon came Near or
 * Immediate), passers-by (the beacon came in range and left without a sighting), the summed dwell
 * time of sightings in seconds, and the actions fired for it.
 */
public class BeaconHistory {
    private static final String LAST_VISIT_T = "bh.lastVisitT";
    private static final String LAST_ACTION_T = "bh.lastActionT";

    private final String _id;
    private long _visits;
    private long _passersBy;
    private long _dwellTimeSec;
    private long _actionsSent;
    private Long _lastVisitT;
    private Long _lastActionT;

    // runtime state, not stored
    private boolean _inRange = false;
    private boolean _sighted = false;
    private boolean _changed = false;

    BeaconHistory(String beaconId) {
        _id = beaconId;
    }

    /**
     * Restores a history from its stored container (see serialize).
     */
    public BeaconHistory(PropertyContainer pc) {
        _id = pc.getStringProperty(Dimension.ENTITY_ID.getName());
        _visits = pc.getLongProperty(Dimension.BEACONS_VISIT, 0L);
        _passersBy = pc.getLongProperty(Dimension.BEACONS_PASSERSBY, 0L);
        _dwellTimeSec = pc.getLongProperty(Dimension.VISIT_DWELL_TIME, 0L);
        _actionsSent = pc.getLongProperty(Dimension.BEACONS_ACTIONS_SENT, 0L);
        _lastVisitT = pc.getLongProperty(LAST_VISIT_T);
        _lastActionT = pc.getLongProperty(LAST_ACTION_T);
    }

    public String getId() {
        return _id;
    }

    /**
     * The beacon came in range. Changes nothing stored.
     */
    public synchronized void enterRange() {
        _inRange = true;
        _changed = false;
    }

    /**
     * The beacon went out of range; without a sighting since the last exit this counts as a
     * passer-by.
     */
    public synchronized void exitRange() {
        _changed = false;
        if (_inRange && !_sighted) {
            _passersBy++;
            _changed = true;
        }
        _inRange = false;
        _sighted = false;
    }

    /**
     * True when the last enterRange/exitRange changed the stored history.
     */
    public synchronized boolean shouldSave() {
        return _changed;
    }

    public synchronized void beginSighting() {
        _sighted = true;
        _visits++;
        _lastVisitT = System.currentTimeMillis();
    }

    public synchronized void endSighting(long dwellTimeSec) {
        if (dwellTimeSec > 0) {
            _dwellTimeSec += dwellTimeSec;
        }
    }

    public synchronized void actionFired() {
        _actionsSent++;
        _lastActionT = System.currentTimeMillis();
    }

    public synchronized PropertyContainer serialize() {
        final PropertyContainer pc = new PropertyContainer(7);
        pc.setProperty(Dimension.ENTITY_ID, _id);
        pc.setProperty(Dimension.BEACONS_VISIT, _visits);
        pc.setProperty(Dimension.BEACONS_PASSERSBY, _passersBy);
        pc.setProperty(Dimension.VISIT_DWELL_TIME, _dwellTimeSec);
        pc.setProperty(Dimension.BEACONS_ACTIONS_SENT, _actionsSent);
        pc.setProperty(LAST_VISIT_T, _lastVisitT);
        pc.setProperty(LAST_ACTION_T, _lastActionT);
        return pc;
    }
}
