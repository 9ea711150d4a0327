/*
 * Computes great-circle distances in meters with the haversine formula on a sphere, and reads the
 * network provider's last known location when a location permission is granted. The Location
 * overload only unpacks both points and delegates to the coordinate version.
 */
package com.dortaro.moca.utils.geo;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.Nullable;

import com.dortaro.moca.core.Permissions;

public class GeoUtils {

    private static final int EARTH_RADIUS = 6371; // Approx Earth radius in KM

    public static double distanceFromLocationToLocation(Location startCoords, Location end) {
        double lat1 = startCoords.getLatitude();
        double lon1 = startCoords.getLongitude();
        double lat2 = end.getLatitude();
        double lon2 = end.getLongitude();
        return distanceFromCoordToCoord(lat1, lon1, lat2, lon2);
    }

    /**
     * Calculate distance in meters
     */
    public static double distanceFromCoordToCoord(double startLat, double startLon, double endLat, double endLon) {

        double dLat = Math.toRadians((endLat - startLat));
        double dLon = Math.toRadians((endLon - startLon));

        // Only the latitudes need converting here beyond the deltas, because they feed the cosine
        // terms of the formula.
        startLat = Math.toRadians(startLat);
        endLat = Math.toRadians(endLat);

        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(startLat) * Math.cos(endLat);
        // Example: two equator points one degree of longitude apart give a ≈ 7.615e-5 and c ≈
        // 0.017453 rad, so 6371 × 0.017453 × 1000 ≈ 111195 m.
        double c = 2 * Math.asin(Math.sqrt(a));

        return EARTH_RADIUS * c * 1000;
    }

    /**
     * Get last known location via Android Network Location Provider
     */
    @Nullable
    public static Location getLastKnownLocationViaNetwork(Context context) {
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either permission is enough; with neither, null is returned without touching the
        // manager, which would otherwise throw a SecurityException.
        if (Permissions.hasCoarseLocationPermission(context) || Permissions.hasFineLocationPermission(context)) {
            return locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return null;
    }
}
