// Stand-in for Google Play Services' com.google.android.gms.location.GeofencingApi (play-services-location),
// reached as LocationServices.GeofencingApi: circular geofences whose enter/exit transitions are
// computed from LocationManager locations and sent to the PendingIntent (see LocationEngine).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GeofencingApi {
    private static final int GEOFENCE_NOT_AVAILABLE = 1000; // GeofenceStatusCodes

    GeofencingApi() {
    }

    /**
     * Transitions reach pendingIntent as Intents that GeofencingEvent.fromIntent reads. The status
     * fails when no location provider could be used (e.g. no location permission).
     */
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request,
                                              PendingIntent pendingIntent) {
        FusedLocationProviderApi.checkConnected(client);
        boolean added = LocationEngine.get(client.getContext()).addFences(request, pendingIntent);
        return new PendingResult<>(added ? Status.RESULT_SUCCESS
                : new Status(GEOFENCE_NOT_AVAILABLE, "GEOFENCE_NOT_AVAILABLE"));
    }

    /** Removes every geofence added with this PendingIntent. */
    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        FusedLocationProviderApi.checkConnected(client);
        LocationEngine.get(client.getContext()).removeFences(pendingIntent);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
