// Stand-in for Google Play Services' internal geofence implementation (play-services-location):
// what Geofence.Builder builds; parcelable so a GeofencingEvent can carry it in an Intent.
package com.google.android.gms.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

/**
 * A circular geofence with the checks a transition needs: contains compares the distance from its
 * centre with the radius, counting a point on the edge as inside; reports tests a transition bit
 * against the type mask; hasExpired compares elapsedRealtime with the expiry.
 */
final class ParcelableGeofence implements Geofence, Parcelable {
    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;
    private final long expirationTime; // elapsedRealtime() ms

    ParcelableGeofence(String requestId, double latitude, double longitude, float radius,
                       int transitionTypes, long expirationTime) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.expirationTime = expirationTime;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    boolean contains(Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(latitude, longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= radius;
    }

    boolean reports(int transition) {
        return (transitionTypes & transition) != 0;
    }

    boolean hasExpired() {
        return SystemClock.elapsedRealtime() > expirationTime;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + ", " + longitude + " r=" + radius + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(radius);
        dest.writeInt(transitionTypes);
        dest.writeLong(expirationTime);
    }

    public static final Creator<ParcelableGeofence> CREATOR = new Creator<ParcelableGeofence>() {
        @Override
        public ParcelableGeofence createFromParcel(Parcel in) {
            return new ParcelableGeofence(in.readString(), in.readDouble(), in.readDouble(), in.readFloat(),
                    in.readInt(), in.readLong());
        }

        @Override
        public ParcelableGeofence[] newArray(int size) {
            return new ParcelableGeofence[size];
        }
    };
}
