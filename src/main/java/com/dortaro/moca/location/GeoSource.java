package com.dortaro.moca.location;

/**
 * Where a tracked location comes from. The value is sent with each geo event as the
 * geo.source dimension.
 */
public enum GeoSource {
    /**
     * A fix delivered by the operating system's location service (fused location updates).
     */
    MOBILE_OS_LOCATION_SERVICE("os");

    private final String _value;

    GeoSource(String value) {
        _value = value;
    }

    public String getValue() {
        return _value;
    }
}
