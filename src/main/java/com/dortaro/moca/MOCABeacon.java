package com.dortaro.moca;

import android.location.Location;

import java.util.Date;
import java.util.UUID;

/**
 * MOCA Beacon instance represents an iBeacon region instance monitored by the MOCA service.
 */
public interface MOCABeacon extends MOCARegion {
    /**
     * Unique Bluetooth LE beacon ID
     */
    UUID getProximityUUID();

    /**
     * Minor distinguishes beacons that share the proximity UUID and major.
     */
    int getMinor();

    /**
     * Major, together with the proximity UUID and minor, identifies one iBeacon.
     */
    int getMajor();

    /**
     * If not null, the beacon is part of the zone
     */
    MOCAZone getZone();

    /**
     * Floor number
     */
    int getFloor();

    /**
     * Estimated distance between the beacon and the device
     */
    double getAccuracy();

    /**
     * Previously estimated distance between the beacon and the device
     */
    double getPreviousAccuracy();

    /**
     * Previously estimated proximity between the beacon and the device
     */
    MOCAProximity getPreviousProximity();

    /**
     * Current estimated proximity between the beacon and the device
     */
    MOCAProximity getProximity();

    /**
     * RSSI value computed for the beacon
     */
    int getRssi();

    /**
     * Date/Time the proximity tracker entered or exited the beacon
     */
    Date getCurrentStateTime();

    /**
     * Entered or exited the beacon
     */
    MOCARegionState getState();

    Location getLocation();
}
