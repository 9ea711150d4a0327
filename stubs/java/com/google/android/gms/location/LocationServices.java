// Stand-in for Google Play Services' com.google.android.gms.location.LocationServices (play-services-location):
// the location API to add to a GoogleApiClient and its fused-location and geofencing entry points.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();

    private LocationServices() {
    }
}
