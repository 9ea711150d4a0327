// Stand-in for Google Play Services' com.google.android.gms.location.Geofence (play-services-location):
// a circular area whose enter and exit transitions GeofencingApi reports; built with Geofence.Builder.
package com.google.android.gms.location;

import android.os.SystemClock;

public interface Geofence {
    /**
     * This stub defines only enter and exit transitions; Play Services also has
     * GEOFENCE_TRANSITION_DWELL (4), with the loitering delay set through
     * Builder.setLoiteringDelay, which this Builder lacks.
     */
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private int transitionTypes;
        private long expirationTime = Long.MIN_VALUE; // elapsedRealtime() ms; MIN_VALUE = not set
        private boolean regionSet;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        /** A bit mask of GEOFENCE_TRANSITION_ENTER and GEOFENCE_TRANSITION_EXIT. */
        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** Milliseconds from now, or NEVER_EXPIRE (any negative value). */
        public Builder setExpirationDuration(long durationMillis) {
            if (durationMillis < 0) {
                expirationTime = Long.MAX_VALUE;
            } else {
                long now = SystemClock.elapsedRealtime();
                expirationTime = (durationMillis > Long.MAX_VALUE - now) ? Long.MAX_VALUE : now + durationMillis;
            }
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180 || radius <= 0) {
                throw new IllegalArgumentException("invalid circular region: " + latitude + ", " + longitude + ", " + radius);
            }
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            regionSet = true;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("Transitions types not set.");
            }
            if (expirationTime == Long.MIN_VALUE) {
                throw new IllegalArgumentException("Expiration not set.");
            }
            if (!regionSet) {
                throw new IllegalArgumentException("Geofence region not set.");
            }
            return new ParcelableGeofence(requestId, latitude, longitude, radius, transitionTypes, expirationTime);
        }
    }
}
