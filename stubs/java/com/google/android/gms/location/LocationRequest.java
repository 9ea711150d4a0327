// Stand-in for Google Play Services' com.google.android.gms.location.LocationRequest (play-services-location):
// the quality of service asked of FusedLocationApi.requestLocationUpdates. Defaults as in Play Services.
package com.google.android.gms.location;

import android.os.SystemClock;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = interval / 6;
    private boolean explicitFastestInterval = false;
    private float smallestDisplacement = 0;
    private long expirationTime = Long.MAX_VALUE; // elapsedRealtime() ms

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        // Any value is stored here, while Play Services throws IllegalArgumentException for a
        // priority it does not define.
        this.priority = priority;
        return this;
    }

    /** Unless set explicitly, the fastest interval follows as a sixth of the interval. */
    public LocationRequest setInterval(long millis) {
        checkNotNegative(millis, "interval");
        interval = millis;
        if (!explicitFastestInterval) {
            fastestInterval = interval / 6;
        }
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        checkNotNegative(millis, "fastest interval");
        explicitFastestInterval = true;
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        if (meters < 0) {
            throw new IllegalArgumentException("invalid smallest displacement: " + meters);
        }
        smallestDisplacement = meters;
        return this;
    }

    /** Counted from now; the request ends by itself when the time is up. */
    public LocationRequest setExpirationDuration(long millis) {
        long now = SystemClock.elapsedRealtime();
        expirationTime = (millis > Long.MAX_VALUE - now) ? Long.MAX_VALUE : Math.max(0, now + millis);
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }

    public long getExpirationTime() {
        return expirationTime;
    }

    private static void checkNotNegative(long value, String what) {
        if (value < 0) {
            throw new IllegalArgumentException("invalid " + what + ": " + value);
        }
    }
}
