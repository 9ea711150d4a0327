package com.dortaro.moca;

import java.util.List;

/**
 * MOCA Place instance represents a place registered with MOCA, made of one or more zones and
 * optionally delimited by a geofence.
 */
public interface MOCAPlace extends MOCARegion {
    /**
     * Current entry state into the place
     */
    MOCARegionState getCurrentState();

    /**
     * Previous entry state into the place
     */
    MOCARegionState getPreviousState();

    /**
     * Geofence of the place, or null if the place has none
     */
    MOCAGeoFence getGeoFence();

    /**
     * Zones of the place
     */
    List<MOCAZone> getZones();

    /**
     * True if the place has a valid and enabled indoor location provider
     */
    boolean hasIndoorLocation();
}
