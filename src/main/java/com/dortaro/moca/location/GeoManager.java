package com.dortaro.moca.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.logger.MLog;
import com.google.android.gms.location.Geofence;

import java.util.Set;

/**
 * Geo tracking service of one library context: it owns the location tracker and the geofence
 * tracker, starts and stops both for the geo tracking switch, and receives their broadcasts
 * through MOCACoreReceiver. Each accepted location becomes the instance's last location and a
 * tracked geo event.
 */
public class GeoManager implements LocationTracker.LocationTrackerListener, GeoFenceTracker.Listener {

    /**
     * Action of the location updates PendingIntent (see LocationTracker).
     */
    public static final String ACTION_LOCATION = "com.dortaro.moca.LOCATION";
    /**
     * Action of the geofence transitions PendingIntent (see GeoFenceTracker).
     */
    public static final String ACTION_GEOFENCE = GeoFenceTracker.ACTION_GEOFENCE;

    private final MOCA.LibContext _context;
    private final LocationTracker _locationTracker;
    private final GeoFenceTracker _geoFenceTracker;
    /**
     * Resolver of the proximity data the geofences were built from; used to name places in logs.
     */
    private Resolver _resolver;
    private boolean _running;

    public static GeoManager getInstance(MOCA.LibContext context) {
        return new GeoManager(context);
    }

    private GeoManager(MOCA.LibContext context) {
        _context = context;
        _locationTracker = LocationTracker.getInstance(context);
        _locationTracker.setTrackerListener(this);
        _geoFenceTracker = new GeoFenceTracker(context);
        _geoFenceTracker.addListener(this);
    }

    public static boolean isGoogleLocationServicesAvailable(Context ctx) {
        return LocationTracker.isLocationTrackingAvailable(ctx);
    }

    /**
     * Starts location updates and the geofence monitoring. Without Google location services both
     * trackers stay stopped and the manager does not count as running.
     */
    public void start() {
        _locationTracker.start();
        _geoFenceTracker.start();
        _running = isGoogleLocationServicesAvailable(_context.getApplication());
    }

    public void stop() {
        _locationTracker.stop();
        _geoFenceTracker.stop();
        _running = false;
    }

    public boolean isRunning() {
        return _running;
    }

    public void addListener(GeoFenceTracker.Listener listener) {
        _geoFenceTracker.addListener(listener);
    }

    public void removeListener(GeoFenceTracker.Listener listener) {
        _geoFenceTracker.removeListener(listener);
    }

    /**
     * Replaces the monitored geofences by those of the given places; each is registered with the
     * place id as request id.
     */
    public void updateGeofences(Set<Place> places, Resolver resolver) {
        _resolver = resolver;
        _geoFenceTracker.setGeofences(places);
    }

    /**
     * Handles a broadcast that reached MOCACoreReceiver. Returns false when the action is neither
     * a location update nor a geofence transition.
     */
    public boolean handleIntent(@Nullable Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_LOCATION.equals(action)) {
            Location location = _locationTracker.locationForIntent(intent);
            if (location != null) {
                onLocation(location, GeoSource.MOBILE_OS_LOCATION_SERVICE);
            }
            return true;
        }
        if (ACTION_GEOFENCE.equals(action)) {
            _geoFenceTracker.handleTransitionIntent(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onLocation(Location location, GeoSource source) {
        _context.getInstance().setLastLocation(location);
        _context.getTracker().trackGeoLocation(location, source);
    }

    @Override
    public void onEnterGeofence(Geofence fence) {
        MLog.d("Enter geofence of place " + getPlaceName(fence));
    }

    @Override
    public void onExitGeofence(Geofence fence) {
        MLog.d("Exit geofence of place " + getPlaceName(fence));
    }

    private String getPlaceName(Geofence fence) {
        String placeId = fence.getRequestId();
        MOCAPlace place = _resolver != null ? _resolver.getPlaceById(placeId) : null;
        return place != null ? place.getName() : placeId;
    }
}
