package com.dortaro.moca.utils.geo;

import android.location.Location;

import ch.hsr.geohash.GeoHash;

/**
 * Base32 geohash strings of coordinates. One more character narrows the cell about 4 to 8 times:
 * 10 characters is about 1.2 m x 0.6 m, 12 (the default, and the most geohash allows) a few
 * centimetres.
 */
public final class GeoHashUtils {

    public static final int DEFAULT_PRECISION = 12;

    // prevent instantiations
    private GeoHashUtils() {
    }

    public static String encode(double latitude, double longitude, int characters) {
        return GeoHash.geoHashStringWithCharacterPrecision(latitude, longitude, characters);
    }

    public static String encode(double latitude, double longitude) {
        return encode(latitude, longitude, DEFAULT_PRECISION);
    }

    public static String encode(Location location) {
        return encode(location.getLatitude(), location.getLongitude());
    }
}
