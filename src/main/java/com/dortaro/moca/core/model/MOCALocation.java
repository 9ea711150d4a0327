package com.dortaro.moca.core.model;

import android.location.Location;

import ch.hsr.geohash.GeoHash;

/**
 * A location as kept in the local location store, with its geohash.
 */
public class MOCALocation extends Location {

    /**
     * Characters of the stored geohash. The hash is recomputed from latitude and longitude when a
     * row is read back, so the precision must stay fixed.
     */
    public static final int GEOHASH_PRECISION = 12;

    public MOCALocation(String provider) {
        super(provider);
    }

    /**
     * The geohash of this location's latitude and longitude at GEOHASH_PRECISION characters.
     */
    public GeoHash getGeoHash() {
        return GeoHash.withCharacterPrecision(getLatitude(), getLongitude(), GEOHASH_PRECISION);
    }
}
