// Stand-in for Google Play Services' com.google.android.gms.location.FusedLocationProviderApi
// (play-services-location), reached as LocationServices.FusedLocationApi: location updates backed by
// Android's LocationManager (see LocationEngine).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class FusedLocationProviderApi {
    private static final int STATUS_ERROR = 13; // CommonStatusCodes.ERROR

    FusedLocationProviderApi() {
    }

    /**
     * Each accepted update is sent to callbackIntent with a LocationResult in its extras. The
     * status fails when no location provider could be used (e.g. no location permission).
     */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                       PendingIntent callbackIntent) {
        checkConnected(client);
        boolean added = LocationEngine.get(client.getContext()).addRequest(request, callbackIntent);
        return new PendingResult<>(added ? Status.RESULT_SUCCESS
                : new Status(STATUS_ERROR, "no location provider available"));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        checkConnected(client);
        LocationEngine.get(client.getContext()).removeRequest(callbackIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** The newest location known to the device, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        return LocationEngine.get(client.getContext()).getLastLocation();
    }

    static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
