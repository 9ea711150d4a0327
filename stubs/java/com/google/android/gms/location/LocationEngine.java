// Stand-in for the Play Services location service behind FusedLocationApi and GeofencingApi
// (play-services-location): locations come from Android's LocationManager; each accepted update is
// sent to the requester's PendingIntent as a LocationResult, and geofence transitions are computed
// from the same locations against each circle and sent to the geofence's PendingIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LocationEngine {
    private static final String TAG = "GmsLocationStandIn";
    private static LocationEngine instance;

    private final Context context;
    private final LocationManager locationManager;
    /** Keyed by PendingIntent: a new request with an equal PendingIntent replaces the old one. */
    private final Map<PendingIntent, Request> requests = new HashMap<>();
    private final List<Fence> fences = new ArrayList<>();
    private final LocationListener fenceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            checkFences(location);
        }
    };
    private boolean fenceListenerRegistered = false;

    private LocationEngine(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** One engine per application (a new one when a test runs another application). */
    static synchronized LocationEngine get(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new LocationEngine(app);
        }
        return instance;
    }

    /** False when no provider could be registered (e.g. no location permission). */
    synchronized boolean addRequest(LocationRequest locationRequest, PendingIntent pendingIntent) {
        removeRequest(pendingIntent);
        Request request = new Request(locationRequest, pendingIntent);
        // The request's priority is never read: every non-passive provider is registered whatever
        // the priority, while Play Services chooses its location sources by priority.
        if (!register(request, locationRequest.getInterval(), locationRequest.getSmallestDisplacement())) {
            return false;
        }
        // Requests live only in this process, in this engine and its LocationManager listeners, so
        // they end when the process dies; Play Services keeps a PendingIntent request running
        // after the app's process is gone.
        requests.put(pendingIntent, request);
        return true;
    }

    synchronized void removeRequest(PendingIntent pendingIntent) {
        Request request = requests.remove(pendingIntent);
        if (request != null) {
            locationManager.removeUpdates(request);
        }
    }

    /** The newest location any provider knows, or null. */
    synchronized Location getLastLocation() {
        Location newest = null;
        for (String provider : providers()) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "no last location from " + provider + ": " + e.getMessage());
            }
        }
        return newest;
    }

    /**
     * A geofence replaces one with the same request id. The initial trigger is applied at once to
     * the last known location, if there is one.
     */
    synchronized boolean addFences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (!fenceListenerRegistered) {
            fenceListenerRegistered = register(fenceListener, 0, 0);
            if (!fenceListenerRegistered) {
                return false;
            }
        }
        for (Geofence geofence : request.getGeofences()) {
            dropFence(geofence.getRequestId());
            // No limit applies to the number of fences, unlike Play Services, which refuses more
            // than 100 active geofences per app with GEOFENCE_TOO_MANY_GEOFENCES.
            fences.add(new Fence((ParcelableGeofence) geofence, pendingIntent, request.getInitialTrigger()));
        }
        Location last = getLastLocation();
        if (last != null) {
            checkFences(last);
        }
        return true;
    }

    synchronized void removeFences(PendingIntent pendingIntent) {
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
        unregisterFenceListenerIfIdle();
    }

    private void dropFence(String requestId) {
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            if (it.next().geofence.getRequestId().equals(requestId)) {
                it.remove();
            }
        }
    }

    private void unregisterFenceListenerIfIdle() {
        if (fences.isEmpty() && fenceListenerRegistered) {
            locationManager.removeUpdates(fenceListener);
            fenceListenerRegistered = false;
        }
    }

    /** Every provider but the passive one, which would only repeat the others' locations. */
    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        if (locationManager != null) {
            for (String provider : locationManager.getAllProviders()) {
                if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    providers.add(provider);
                }
            }
        }
        return providers;
    }

    /** Updates come on the main thread. True if at least one provider took the listener. */
    private boolean register(LocationListener listener, long minTimeMs, float minDistanceM) {
        boolean registered = false;
        for (String provider : providers()) {
            try {
                locationManager.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener, Looper.getMainLooper());
                registered = true;
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "cannot listen to " + provider + ": " + e.getMessage());
            }
        }
        return registered;
    }

    private void send(PendingIntent pendingIntent, Intent fillIn) throws PendingIntent.CanceledException {
        pendingIntent.send(context, 0, fillIn);
    }

    private synchronized void checkFences(Location location) {
        // Transitions are grouped per PendingIntent, one Intent per transition kind.
        Map<PendingIntent, ArrayList<ParcelableGeofence>> enters = new LinkedHashMap<>();
        Map<PendingIntent, ArrayList<ParcelableGeofence>> exits = new LinkedHashMap<>();
        for (Iterator<Fence> it = fences.iterator(); it.hasNext(); ) {
            Fence fence = it.next();
            if (fence.geofence.hasExpired()) {
                it.remove();
                continue;
            }
            boolean inside = fence.geofence.contains(location);
            boolean report;
            if (fence.inside == null) {
                int trigger = inside ? GeofencingRequest.INITIAL_TRIGGER_ENTER : GeofencingRequest.INITIAL_TRIGGER_EXIT;
                report = (fence.initialTrigger & trigger) != 0;
            } else {
                report = fence.inside != inside;
            }
            fence.inside = inside;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (report && fence.geofence.reports(transition)) {
                Map<PendingIntent, ArrayList<ParcelableGeofence>> target = inside ? enters : exits;
                if (!target.containsKey(fence.pendingIntent)) {
                    target.put(fence.pendingIntent, new ArrayList<ParcelableGeofence>());
                }
                target.get(fence.pendingIntent).add(fence.geofence);
            }
        }
        unregisterFenceListenerIfIdle();
        sendTransitions(Geofence.GEOFENCE_TRANSITION_ENTER, enters);
        sendTransitions(Geofence.GEOFENCE_TRANSITION_EXIT, exits);
    }

    private void sendTransitions(int transition, Map<PendingIntent, ArrayList<ParcelableGeofence>> triggered) {
        for (Map.Entry<PendingIntent, ArrayList<ParcelableGeofence>> entry : triggered.entrySet()) {
            Intent fillIn = new Intent();
            fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
            fillIn.putParcelableArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_LIST, entry.getValue());
            try {
                send(entry.getKey(), fillIn);
            } catch (PendingIntent.CanceledException e) {
                removeFences(entry.getKey());
            }
        }
    }

    private static final class Fence {
        final ParcelableGeofence geofence;
        final PendingIntent pendingIntent;
        final int initialTrigger;
        Boolean inside; // null until the first location

        Fence(ParcelableGeofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    /**
     * One location request. Providers are merged: an update closer in time than the fastest
     * interval, or nearer than the smallest displacement, to the last one sent is dropped.
     */
    private final class Request implements LocationListener {
        private final LocationRequest request;
        private final PendingIntent pendingIntent;
        private Location lastSent;

        Request(LocationRequest request, PendingIntent pendingIntent) {
            this.request = request;
            this.pendingIntent = pendingIntent;
        }

        @Override
        public void onLocationChanged(Location location) {
            synchronized (LocationEngine.this) {
                if (SystemClock.elapsedRealtime() > request.getExpirationTime()) {
                    removeRequest(pendingIntent);
                    return;
                }
                if (lastSent != null
                        && (location.getTime() - lastSent.getTime() < request.getFastestInterval()
                        || location.distanceTo(lastSent) < request.getSmallestDisplacement())) {
                    return;
                }
                lastSent = location;
                Intent fillIn = new Intent();
                fillIn.putExtra(LocationResult.EXTRA_LOCATION_RESULT,
                        LocationResult.create(Collections.singletonList(location)));
                try {
                    send(pendingIntent, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    removeRequest(pendingIntent);
                }
            }
        }
    }
}
