package com.dortaro.moca;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * MOCA Zone instance represents a MOCA service zone.
 */
public interface MOCAZone extends MOCARegion {
    /**
     * Current proximity/entry state into the zone
     */
    MOCARegionState getCurrentState();

    /**
     * Previous proximity/entry state into the zone
     */
    MOCARegionState getPreviousState();

    /**
     * Time of the last proximity state change
     */
    Date getCurrentStateTime();

    /**
     * A place associated with the zone
     */
    MOCAPlace getPlace();

    /**
     * Optional zone provider
     */
    String getProvider();

    /**
     * Optional zone category
     */
    String getCategory();

    /**
     * List of beacons for the zone
     */
    List<MOCABeacon> getBeacons();

    /**
     * Zone GeoFence coordinates in JSON format
     */
    JSONObject getShape();

    /**
     * Optional floor number
     */
    int getFloorNumber();
}
