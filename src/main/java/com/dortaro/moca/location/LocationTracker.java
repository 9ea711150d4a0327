/*
 * Tracks device location with the fused location provider by plugging two operations into the
 * GpssClient state machine: after a start it registers for location updates, and after a stop from
 * Started it removes them. Both requests use one PendingIntent that broadcasts the updates to
 * MOCACoreReceiver. Their Status results come back through onResult, and failures are retried on
 * one-minute ticks. locationForIntent turns a received broadcast into a fix, filtering out fixes
 * that are invalid, out of order or stale, and remembers the last one it accepts.
 */
package com.dortaro.moca.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCACoreReceiver;
import com.dortaro.moca.utils.logger.MLog;

/**
 * Tracks location and notifies listener.
 */
public class LocationTracker extends GpssClient {
    /**
     * Called by requestLastLocation with the provider's cached fix; locationForIntent returns its
     * fixes to the caller instead.
     */
    public interface LocationTrackerListener {
        void onLocation(Location location, GeoSource source);
    }

    private static final int TIMER_PERIOD_MS = 60 * 1000;
    private static final long EXPIRATION_DURATION_IN_MS = 31536000000L;   // 365 days
    private static final long MAX_LOCATION_UPDATE_FREQUENCY_MS = 30 * 1000;   // ms
    // fastest interval at which location updates are accepted:
    private static final long _maxFreqMs = MAX_LOCATION_UPDATE_FREQUENCY_MS;
    // locations older than this are discarded
    private static final long _maxLocationAgeMillis = 3 * 60 * 1000;

    // default smallest displacement (meters) between location updates
    private static final Float DEFAULT_SMALLEST_DISPLACEMENT = 100F;
    // default location update interval when none is configured
    private static final long DEFAULT_MAX_LOCATION_FIX_AGE_MS = 3 * 60 * 1000;

    /**
     * Created once and reused, so the removal targets the same intent that registration used.
     */
    private PendingIntent _pendingIntent;
    /**
     * Holds the latest outstanding result, from registration or from removal.
     */
    private PendingResult<Status> _pendingResult;
    private LocationTrackerListener _listener;
    /**
     * Last accepted fix; later fixes with an earlier timestamp are rejected against it.
     */
    private Location _lastLocation;

    /* @returns LocationTracker instance. The instance must be properly closed
       before releasing all references.
    */
    public static LocationTracker getInstance(MOCA.LibContext context) {
        // Each call builds a separate tracker with its own API client.
        return new LocationTracker(context);
    }

    static boolean isLocationTrackingAvailable(Context ctx) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int errorResult = googleApiAvailability.isGooglePlayServicesAvailable(ctx);
        // Any code other than SUCCESS, such as services missing or needing an update, counts as
        // unavailable.
        return errorResult == ConnectionResult.SUCCESS;
    }

    @Nullable Location getLastKnownLocation() {return _lastLocation; }

    public LocationTracker(MOCA.LibContext context) {
        super(context);
        this._context = context;
    }

    public LocationTrackerListener getListener() {
        return _listener;
    }

    public void setTrackerListener(LocationTrackerListener listener) {
        _listener = listener;
    }

    @Override
    public void close() {
        super.close();
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
    }

    /**
     * Checks run in order, and the first failing check returns null: no result, no fix, negative
     * accuracy, older than the last fix, or too old.
     */
    @Nullable
    Location locationForIntent(@Nullable Intent intent) {
        if (intent == null) {
            return null;
        }

        if (!LocationResult.hasResult(intent)) {
            return null;
        }

        LocationResult locationResult = LocationResult.extractResult(intent);
        Location location = locationResult.getLastLocation();
        if (location == null) {
            return null;
        }

        if (location.getAccuracy() < 0) {
            MLog.d("Location has invalid accuracy. Discard and continue.");
            return null;
        }

        // discard locations older than the last accepted one
        if (_lastLocation != null && (_lastLocation.getTime() > location.getTime())) {
            return null;
        }

        // check if we're not returning older location:
        if (System.currentTimeMillis() - location.getTime() > _maxLocationAgeMillis) {
            MLog.d("Location too old. Discard and continue.");
            return null;
        }

        _lastLocation = location;
        MLog.v("Location received -> " + location.getLatitude()
                + ", " + location.getLongitude() + ", "
                + location.getAccuracy());

        return location;
    }

    void requestLastLocation() {
        // The cached fix goes to the listener without the filters above and is not stored in
        // _lastLocation; a listener must have been set.
        Location lastLoc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (lastLoc != null) {
            _listener.onLocation(lastLoc, GeoSource.MOBILE_OS_LOCATION_SERVICE);
        }
    }

    private Float getValidDistanceFilterMeters() {
        MOCAConfig cfg = _context.getConfig();
        Float distanceFilterMeters = cfg.getLocationTrackingDistanceFilter();
        // A configured 0 or negative value falls back to 100 m, while 250 stays 250.
        return (distanceFilterMeters > 0) ? distanceFilterMeters : DEFAULT_SMALLEST_DISPLACEMENT;
    }

    private Long getValidUpdateFrequencyMs() {
        MOCAConfig cfg = _context.getConfig();
        Long updateFrequencyMs = cfg.getLocationTrackingFrequencyMs();
        // A configured 0 or negative value falls back to 180000 ms.
        return (updateFrequencyMs > 0) ? updateFrequencyMs : DEFAULT_MAX_LOCATION_FIX_AGE_MS;
    }

    private PendingIntent getOrCreateRequestPendingIntent() {
        if (_pendingIntent == null) {
            Context ctx = _context.getApplication();
            Intent intent = new Intent(ctx, MOCACoreReceiver.class);
            intent.setAction("com.dortaro.moca.LOCATION");
            // FLAG_UPDATE_CURRENT keeps any matching PendingIntent and updates its extras.
            _pendingIntent = PendingIntent.getBroadcast(ctx, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return _pendingIntent;
    }

    /**
     * For example, a frequency of 300000 ms asks for a fix about every 5 min, accepts them at most
     * every 30 s, and only after a move of at least the distance filter.
     */
    private LocationRequest prepareRequest() {
        Float distanceFilterMeters = getValidDistanceFilterMeters();
        Long updateFrequencyMs = getValidUpdateFrequencyMs();
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        request.setInterval(updateFrequencyMs);
        request.setFastestInterval(_maxFreqMs);
        request.setSmallestDisplacement(distanceFilterMeters);
        request.setExpirationDuration(EXPIRATION_DURATION_IN_MS);
        return request;
    }

    private void requestLocationTracking() {
        LocationRequest request = prepareRequest();
        PendingIntent pi = getOrCreateRequestPendingIntent();
        _pendingResult = LocationServices.FusedLocationApi
                .requestLocationUpdates(googleApiClient, request, pi);
        // The Status arrives in onResult and decides whether RegisterTrackingState completes or
        // retries.
        _pendingResult.setResultCallback(this);
    }

    private void cancelPendingRequest() {
        if (_pendingResult != null) {
            // The reference is cleared, so a second cancel does nothing.
            _pendingResult.cancel();
            _pendingResult = null;
        }
    }

    private void stopLocationTracking() {
        // If tracking was never requested, no removal is sent and _pendingResult is not replaced.
        if (_pendingIntent != null) { // i.e. was ever started
            _pendingResult = LocationServices.FusedLocationApi.
                removeLocationUpdates(googleApiClient, _pendingIntent);
            _pendingResult.setResultCallback(this);
        }
    }

    @Override
    protected int getTimerPeriodMs() {
        return TIMER_PERIOD_MS;
    }

    @Override
    protected boolean isApiAvailable(Context ctx) {
        return isLocationTrackingAvailable(ctx);
    }

    @Override
    protected StateHandler getAfterStartingConnectState() {
        return new RegisterTrackingState();
    }

    @Override
    protected StateHandler getAfterStoppingConnectState() {
        return new UnRegisterTrackingState();
    }

    /**
     * Reports Starting while it registers, and moves to Started on success.
     */
    private class RegisterTrackingState extends OperationState {
        public RegisterTrackingState() {
            super(State.Starting, new StartedState());
        }

        @Override
        public boolean beginOperation() {
            requestLocationTracking();
            // Always true, so the handler waits for the Status.
            return true;
        }

        @Override
        public void cancelOperation() {
            cancelPendingRequest();
        }
    }

    /**
     * Reports Stopping while it removes updates, and ends in Stopped without restarting.
     */
    private class UnRegisterTrackingState extends OperationState {
        public UnRegisterTrackingState() {
            super(State.Stopping, new StoppedState());
        }

        @Override
        public boolean beginOperation() {
            stopLocationTracking();
            return true;
        }

        @Override
        public void cancelOperation() {
            cancelPendingRequest();
        }
    }
}
