package com.dortaro.moca;

import android.location.Location;
import android.support.annotation.NonNull;

/**
 * MOCAGeoFence represents a geo fence registered with MOCA
 * tracking services.
 */
public interface MOCAGeoFence {
    Location getCenter();

    double getRadius();

    /**
     * The position must not be null.
     */
    double distanceTo(@NonNull Location position);
}
