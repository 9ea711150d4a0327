// Stand-in for Google Play Services' com.google.android.gms.location.GeofencingEvent (play-services-location):
// reads back a geofence transition from the Intent that GeofencingApi sent to the PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_LIST = "com.google.android.location.intent.extra.geofence_list";

    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /**
     * Null for a null intent. An intent that is no geofence event gives an event with transition -1
     * and no geofences.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        intent.setExtrasClassLoader(GeofencingEvent.class.getClassLoader());
        ArrayList<ParcelableGeofence> fences = intent.getParcelableArrayListExtra(EXTRA_GEOFENCE_LIST);
        List<Geofence> geofences = new ArrayList<Geofence>();
        if (fences != null) {
            geofences.addAll(fences);
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    /** The stand-in computes transitions itself and reports no errors. */
    public boolean hasError() {
        return false;
    }

    /** Geofence.GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT; -1 when none. */
    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
