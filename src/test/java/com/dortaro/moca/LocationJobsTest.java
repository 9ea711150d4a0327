/*
 * Drives the SDK's location features under Robolectric by playing the device: GPS fixes are
 * simulated through the shadow LocationManager, or broadcast to MOCACoreReceiver as Play Services
 * location results. A recording proxy turns listener callbacks into strings in the static calls
 * list, which the first test clears before use. Assertions read the last known location, place
 * enter and exit callbacks, and the "_geo" events the cloud server received. Every fix built by
 * walk first advances the main looper by four minutes, so consecutive fixes are spaced wider than
 * the tracker's update interval.
 */
package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.dortaro.moca.location.GeoManager;
import com.google.android.gms.location.LocationResult;

import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Geo tracking and place geofences. */
public class LocationJobsTest extends MocaTestCase {
    /** Records every call as "method arg" (the region id, enum or latitude first) and answers true. */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Builds a dynamic proxy of the interface that appends each call to calls; equals answers by
     * identity and hashCode by the identity hash code, so the proxy can sit in the SDK's listener
     * collections.
     */
    @SuppressWarnings("unchecked")
    static <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0] : System.identityHashCode(proxy);
                }
                // The recorded argument defaults to the last one, or null for a no-argument
                // method; for onLocationChanged(instance, fix) that is the Location, recorded
                // below as its latitude, giving "onLocationChanged 40.4203".
                Object arg = args == null ? null : args[args.length - 1];
                // A region as first argument is recorded by id, so didEnterPlace(place) becomes
                // "didEnterPlace p-store".
                if (args != null && args[0] instanceof MOCARegion) {
                    arg = ((MOCARegion) args[0]).getId();
                } else if (args != null && args[0] instanceof Enum) {
                    arg = args[0];
                } else if (arg instanceof Location) {
                    arg = ((Location) arg).getLatitude();
                }
                calls.add(method.getName() + " " + arg);
                // Every boolean-returning callback answers true; void methods get null.
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            }
        });
    }

    /**
     * Grants the location and Bluetooth permissions and the BLE feature that geo tracking and
     * proximity check before they start.
     */
    static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** A GPS fix after the user walked a few minutes (more than the tracker's update interval). */
    static Location walk(double lat, double lon, long ageMs) {
        // The looper clock moves first, and the elapsed realtime below is read afterwards; ageMs
        // only pulls back the wall-clock time, so 120000 stamps the fix two minutes before now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis() - ageMs);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Plays the device's location service: reports a fix until the condition holds. */
    static void moveTo(double lat, double lon, long ageMs, String what, final Callable<Boolean> until) {
        // The fix is built once, so every poll reports the same fix with the same timestamps.
        final Location fix = walk(lat, lon, ageMs);
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The fix is reported again on each poll because the SDK may only start listening
                // after background work that waitFor lets run between polls.
                shadowOf(locationManager()).simulateLocation(fix);
                return until.call();
            }
        });
    }

    /**
     * Matches a recorded call string exactly, such as "didEnterPlace p-store".
     */
    static Callable<Boolean> called(final String call) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.contains(call);
            }
        };
    }

    /**
     * Filters the cloud server's events by their "type" key, keeping the server's order;
     * cloudEvents filters by "verb" instead.
     */
    static List<Map<String, Object>> typed(String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> e : cloud.getEvents()) {
            if (type.equals(e.get("type"))) {
                found.add(e);
            }
        }
        return found;
    }

    @Test
    public void locationsReachLastLocationGeoEventsListenersAndPlaceGeofencesRunCampaigns() {
        // calls is static and shared by every recorder, so entries left from earlier work are
        // dropped here.
        calls.clear();
        MOCA.getInstance().addListener(recorder(MOCAInstance.Listener.class));
        // a mistake: geo tracking switched on before the user granted the location permission
        MOCA.setGeoTrackingEnabled(true);
        // Without the location permission the geo manager does not start, so the simulated fix
        // below reaches nobody.
        assertFalse(MOCA.getLibContext().getGeoManager().isRunning());
        shadowOf(locationManager()).simulateLocation(walk(40.0, -3.0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MOCA.getLastKnownLocation());

        grantAll();
        MOCA.getProximityService().setEventListener(recorder(MOCAProximityService.EventListener.class));
        MOCA.getProximityService().setActionListener(recorder(MOCAProximityService.ActionListener.class));
        MOCA.setProximityEnabled(true);
        MOCA.setGeoTrackingEnabled(true);
        // Place geofences come from the synced proximity data, so the walk waits until at least
        // two places have arrived.
        waitFor("proximity data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MOCA.getProximityService().getPlaces().size() >= 2;
            }
        });
        // A fix two minutes old is still accepted; the other test shows one four minutes old is
        // not.
        moveTo(40.4203, -3.7058, 120000, "store entered", called("didEnterPlace p-store"));
        waitFor("welcome", called("displayNotificationAlert Welcome to the RedGol Store!"));
        assertEquals(40.4203, MOCA.getLastKnownLocation().getLatitude(), 1e-9);
        moveTo(40.4531, -3.6883, 60000, "stadium entered", called("didEnterPlace p-stadium"));
        // one exit: settling the store's zones to Outside does not report the place again
        assertEquals(1, java.util.Collections.frequency(calls, "didExitPlace p-store"));
        assertEquals(40.4531, MOCA.getLastKnownLocation().getLatitude(), 1e-9);
        // The recorder logs the latitude of each location callback, so both fixes must have
        // reached the instance listener.
        assertTrue(calls.toString(), calls.contains("onLocationChanged 40.4203") && calls.contains("onLocationChanged 40.4531"));
        final MOCA.LibContext ctx = (MOCA.LibContext) MOCA.getLibContext();
        waitFor("geo events", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Uploads are requested on every poll, because the geo events may be queued only
                // after the wait has started.
                ctx.getStorageManager().uploadAsync();
                return typed("_geo").size() >= 2;
            }
        });
        List<Object> geo = new ArrayList<>();
        for (Map<String, Object> e : typed("_geo")) {
            geo.add(e.get("geo.lat") + " " + e.get("geo.source"));
        }
        // Both fixes fed through the LocationManager arrive with source "os", in the order they
        // were reported.
        assertEquals(Arrays.asList("40.4203 os", "40.4531 os"), geo);
    }

    /** A location update as Play Services sends it to the SDK's PendingIntent. */
    static void deliver(String action, double lat, float accuracy, long ageMs) {
        Location fix = new Location("fused");
        fix.setLatitude(lat);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - ageMs);
        // An explicit broadcast to the receiver, with the LocationResult in the extra key Play
        // Services uses; idling afterwards lets the receiver run before the caller asserts.
        app().sendBroadcast(new Intent(app(), MOCACoreReceiver.class).setAction(action).putExtra(
                "com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(fix))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trackerKeepsValidFreshFixesInOrderAndStopsWithTheSwitch() {
        grantAll();
        MOCA.setGeoTrackingEnabled(true);
        String update = GeoManager.ACTION_LOCATION;
        deliver(update, 40.3, 10, 4 * 60000);      // older than three minutes
        assertNull(MOCA.getLastKnownLocation());
        // The stale fix was rejected, so the first accepted fix comes from the device's location
        // service.
        moveTo(40.1, 0, 60000, "first fix", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MOCA.getLastKnownLocation() != null;
            }
        });
        deliver(update, 40.2, -1, 0);              // no valid accuracy
        // Its time is earlier than that of the fix already accepted.
        deliver(update, 40.4, 10, 120000);         // older than the last accepted fix
        deliver("com.dortaro.moca.UNKNOWN", 40.5, 10, 0);
        // None of the three previous deliveries replaced the accepted fix.
        assertEquals(40.1, MOCA.getLastKnownLocation().getLatitude(), 1e-9);
        deliver(update, 40.6, 10, 0);
        assertEquals(40.6, MOCA.getLastKnownLocation().getLatitude(), 1e-9);
        // switched off, the tracker no longer asks for the device's fixes
        MOCA.setGeoTrackingEnabled(false);
        assertFalse(MOCA.getLibContext().getGeoManager().isRunning());
        shadowOf(locationManager()).simulateLocation(walk(41, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The device fix reported after switching off leaves the last location at 40.6.
        assertEquals(40.6, MOCA.getLastKnownLocation().getLatitude(), 1e-9);
    }
}
