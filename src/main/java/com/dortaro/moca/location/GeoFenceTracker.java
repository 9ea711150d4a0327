/*
 * Keeps the geofences of places registered with the Google geofencing API and turns their
 * transition broadcasts into listener calls. setGeofences builds the fences and a set of keys,
 * compares the keys with the stored ones, and stores the new list when they differ, re-registering
 * only while the tracker is started. After start connects, a RemoveGeofencesState clears what was
 * registered under the shared PendingIntent, then an AddGeofencesState registers the current list,
 * then StartedState follows; stopping only removes and then goes to StoppedState. Both operations
 * keep their GMS call in _pendingResult so it can be cancelled, and report their Status to the
 * tracker itself.
 */
package com.dortaro.moca.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.core.Permissions;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.utils.logger.MLog;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Monitors the geofences of the places through the GMS geofencing API. Every geofence is
 * registered with its place id as request id; transitions arrive as broadcasts to
 * MOCACoreReceiver and are handed to the listeners.
 */
public class GeoFenceTracker extends GpssClient {
    /**
     * Called from handleTransitionIntent, once per triggering geofence; the fence's request id is
     * the place id it was built from.
     */
    public interface Listener {
        void onEnterGeofence(Geofence fence);

        void onExitGeofence(Geofence fence);
    }

    /**
     * Set on the geofence PendingIntent; GeoManager compares incoming broadcast actions with it to
     * route them back to this tracker.
     */
    static final String ACTION_GEOFENCE = "com.dortaro.moca.GEOFENCE";

    /**
     * 60 * 1000 = 60,000 ms, handed to the base class through getTimerPeriodMs.
     */
    private static final int TIMER_PERIOD_MS = 60 * 1000;
    /**
     * The system matches PendingIntents by request code and intent, so a new tracker instance gets
     * one that matches an earlier registration, and removeGeofences can clear fences registered
     * before it existed.
     */
    private static final int REQUEST_CODE = 1;

    /**
     * Copy-on-write, so a listener can be added or removed while handleTransitionIntent is
     * iterating without breaking the loop.
     */
    private final List<Listener> _listeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced as a whole by setGeofences; AddGeofencesState reads it when it registers.
     */
    private List<Geofence> _geofences = new ArrayList<>();
    /**
     * One key per geofence (id, center, radius), to tell whether new data changes the fences.
     */
    private Set<String> _geofenceKeys = new HashSet<>();
    /**
     * Created once and reused, so the remove and add operations target the same registration.
     */
    private PendingIntent _pendingIntent;
    /**
     * The GMS call in flight, if any; kept so cancelOperation can cancel it.
     */
    private PendingResult<Status> _pendingResult;
    /**
     * Mirrors start and stop; setGeofences re-registers only while this is true.
     */
    private boolean _started;

    public GeoFenceTracker(MOCA.LibContext context) {
        super(context);
    }

    public void addListener(Listener listener) {
        // Duplicates are ignored, so each listener gets one call per fence and event.
        if (!_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        _listeners.remove(listener);
    }

    @Override
    public void start() {
        _started = true;
        super.start();
    }

    @Override
    public void stop() {
        _started = false;
        super.stop();
    }

    /**
     * Builds one geofence per place that has one. When the set differs from the monitored one
     * and the tracker is started, the geofences are registered again.
     */
    public void setGeofences(Collection<Place> places) {
        // Built aside from the stored state, so nothing changes when the new data turns out to be
        // the same.
        List<Geofence> geofences = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (Place place : places) {
            MOCAGeoFence fence = place.getGeoFence();
            // A place without a fence is not monitored, and one without an id is skipped because
            // the id becomes the request id.
            if (fence == null || place.getId() == null) {
                continue;
            }
            Location center = fence.getCenter();
            try {
                geofences.add(new Geofence.Builder()
                        .setRequestId(place.getId())
                        .setCircularRegion(center.getLatitude(), center.getLongitude(), (float) fence.getRadius())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            } catch (IllegalArgumentException e) {
                // e.g. a radius of 0 or coordinates out of range
                MLog.e("Invalid geofence of place " + place.getName() + ": " + e.getMessage());
                // The rejected fence adds no key either, so the keys describe only the fences that
                // were built.
                continue;
            }
            // Id, latitude, longitude and radius all go into the key, so moving or resizing a
            // fence changes it and forces re-registration.
            keys.add(place.getId() + ";" + center.getLatitude() + ";" + center.getLongitude() + ";" + fence.getRadius());
        }
        // Set equality ignores order, so the same places in another order cause no restart; an
        // empty input while nothing is monitored also returns here.
        if (keys.equals(_geofenceKeys)) {
            return;
        }
        MLog.d("Monitoring " + geofences.size() + " place geofence(s)");
        _geofences = geofences;
        _geofenceKeys = keys;
        // While stopped the new list is only stored; AddGeofencesState registers it at the next
        // start.
        if (_started) {
            restart();
        }
    }

    /**
     * Reads a geofence transition broadcast and tells every listener about each triggering
     * geofence.
     */
    void handleTransitionIntent(@Nullable Intent intent) {
        // A null intent or one that holds no geofencing event is ignored.
        GeofencingEvent event = intent != null ? GeofencingEvent.fromIntent(intent) : null;
        if (event == null) {
            return;
        }
        if (event.hasError()) {
            MLog.e("Geofence transition error");
            return;
        }
        // Only enter and exit are dispatched; any other transition value matches neither branch
        // and reaches no listener.
        int transition = event.getGeofenceTransition();
        List<Geofence> fences = event.getTriggeringGeofences();
        if (fences == null) {
            return;
        }
        // Fences outer, listeners inner: two fences and two listeners give four calls, both
        // listeners hearing the first fence before the second.
        for (Geofence fence : fences) {
            for (Listener listener : _listeners) {
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    listener.onEnterGeofence(fence);
                } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    listener.onExitGeofence(fence);
                }
            }
        }
    }

    private PendingIntent getOrCreatePendingIntent() {
        if (_pendingIntent == null) {
            Context ctx = _context.getApplication();
            Intent intent = new Intent(ctx, MOCACoreReceiver.class);
            intent.setAction(ACTION_GEOFENCE);
            _pendingIntent = PendingIntent.getBroadcast(ctx, REQUEST_CODE,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return _pendingIntent;
    }

    private void cancelPendingRequest() {
        if (_pendingResult != null) {
            _pendingResult.cancel();
            _pendingResult = null;
        }
    }

    @Override
    protected int getTimerPeriodMs() {
        return TIMER_PERIOD_MS;
    }

    /**
     * Geofencing needs Google location services and the fine location permission.
     */
    @Override
    protected boolean isApiAvailable(Context ctx) {
        // Both the location services check of LocationTracker and the fine location permission
        // must pass.
        return LocationTracker.isLocationTrackingAvailable(ctx) && Permissions.hasFineLocationPermission(ctx);
    }

    @Override
    protected StateHandler getAfterStartingConnectState() {
        // The previous registration is removed first, so fences of removed places go away.
        return new RemoveGeofencesState(State.Starting, new AddGeofencesState());
    }

    @Override
    protected StateHandler getAfterStoppingConnectState() {
        // Stopping removes every fence registered under the PendingIntent before the stopped
        // state.
        return new RemoveGeofencesState(State.Stopping, new StoppedState());
    }

    private class RemoveGeofencesState extends OperationState {
        RemoveGeofencesState(State state, StateHandler nextState) {
            super(state, nextState);
        }

        @Override
        public boolean beginOperation() {
            // Removal by PendingIntent drops every fence registered with it, whatever _geofences
            // holds now.
            _pendingResult = LocationServices.GeofencingApi
                    .removeGeofences(googleApiClient, getOrCreatePendingIntent());
            // The tracker itself receives the resulting Status.
            _pendingResult.setResultCallback(GeoFenceTracker.this);
            return true;
        }

        @Override
        public void cancelOperation() {
            cancelPendingRequest();
        }
    }

    private class AddGeofencesState extends OperationState {
        AddGeofencesState() {
            // Runs while Starting and hands over to StartedState.
            super(State.Starting, new StartedState());
        }

        @Override
        public boolean beginOperation() {
            // An empty request is not accepted by the API; with no fences there is nothing to add.
            if (_geofences.isEmpty()) {
                return false;
            }
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(_geofences)
                    .build();
            _pendingResult = LocationServices.GeofencingApi
                    .addGeofences(googleApiClient, request, getOrCreatePendingIntent());
            _pendingResult.setResultCallback(GeoFenceTracker.this);
            return true;
        }

        @Override
        public void cancelOperation() {
            cancelPendingRequest();
        }
    }
}
