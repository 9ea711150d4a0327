package com.dortaro.moca.core.tables;

/**
 * Column names of the local location table ("Geo").
 */
public final class Geo {
    public static final String timestamp = "timestamp";
    public static final String latitude = "latitude";
    public static final String longitude = "longitude";
    public static final String altitude = "altitude";
    public static final String accuracy = "accuracy";
    public static final String speed = "speed";
    public static final String provider = "provider";
    public static final String bearing = "bearing";
    public static final String geohash = "geohash";

    private Geo() {
        throw new AssertionError();
    }

    /**
     * The data columns of the table, in creation order (the row id is left out).
     */
    public static String[] getAllColumnNames() {
        return new String[] {timestamp, latitude, longitude, altitude, accuracy, speed,
                provider, bearing, geohash};
    }
}
