package com.dortaro.moca.location;

import android.location.Location;
import android.support.annotation.NonNull;

import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.utils.geo.GeoUtils;

/**
 * A circular geo fence: a center and a radius in meters.
 */
public class GeoFence implements MOCAGeoFence {
    private final Location _center;
    private final double _radius;

    public GeoFence(Location center, double radius) {
        _center = center;
        _radius = radius;
    }

    @Override
    public Location getCenter() {
        return _center;
    }

    @Override
    public double getRadius() {
        return _radius;
    }

    /**
     * Distance in meters from the fence center to the given position.
     */
    @Override
    public double distanceTo(@NonNull Location position) {
        return GeoUtils.distanceFromLocationToLocation(_center, position);
    }
}
