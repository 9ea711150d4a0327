/*
 * Tests two SDK features: segment matching in the proximity service and the feature switches.
 * Segments are defined in proximity data that fetch() syncs through performFetchWithCallback, then
 * matched against the instance's session count and tags. The switches are read as Switchboard
 * status strings while the test grants device features and permissions and changes the network
 * type through Robolectric shadows. The last part restarts the SDK and checks which switch
 * settings were kept.
 */
package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.switches.Switchboard;
import com.elnoro.redgol.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/** Segments and feature switches. */
public class SegmentSwitchJobsTest extends MocaTestCase {

    @Test
    public void segmentsOfTheSyncedProximityDataMatchTheInstance() {
        MOCAProximityService prox = MOCA.getProximityService();
        // Before any sync the segment is unknown; after fetch() it exists, and "boot LOVERS"
        // matches the segment listed later as "Boot lovers".
        assertFalse(prox.existsSegment("Fans")); // no data synced yet
        assertTrue(fetch() instanceof ProximityData);
        assertTrue(prox.existsSegment("Fans"));
        assertTrue(prox.existsSegment("boot LOVERS"));
        // a harmless mistake: a segment the data does not hold
        assertFalse(prox.existsSegment("Hooligans"));
        // Neither method throws for an unknown segment; both just return false.
        assertFalse(prox.acceptSegment("Hooligans"));

        MOCAInstance instance = MOCA.getInstance();
        // No activity has run yet: session 0 and no segments.
        assertEquals(0, instance.getSessionNumber());
        assertEquals(Collections.emptyList(), instance.getSegments());
        // setup() creates, starts and resumes the activity, which counts session 1.
        ActivityController<WebViewActivity> activity = Robolectric.buildActivity(WebViewActivity.class).setup();
        // the first session makes a fan ("session" >= 1)
        assertEquals(Arrays.asList("Fans"), instance.getSegments());
        assertTrue(prox.acceptSegment("fans"));
        // The tag "boots" alone makes the instance a boot lover; removing it drops the segment
        // again.
        instance.addTag("boots");
        assertEquals(Arrays.asList("Fans", "Boot lovers"), instance.getSegments());
        instance.removeTag("boots");
        assertFalse(prox.acceptSegment("Boot lovers"));
        // a third session also makes a boot lover
        for (int session = 2; session <= 3; session++) {
            activity.pause().stop();
            activity.restart().resume(); // onRestart and onStart, as Android returns to a stopped activity
        }
        assertEquals(3, instance.getSessionNumber());
        assertTrue(prox.acceptSegment("Boot lovers"));
        // a logged-in user keeps the instance's segments
        instance.login("fan-7");
        // Both segments stay after login, as the instance's session count still qualifies.
        assertEquals(Arrays.asList("Fans", "Boot lovers"), instance.getSegments());
    }

    @Test
    public void featureSwitchesStartAndStopTheirServicesAndKeepTheirState() {
        Switchboard board = MOCA.getLibContext().switchboard();
        // MOCA.properties: geo tracking, proximity and event tracking on, remote push off
        assertTrue(MOCA.geoTrackingEnabled() && MOCA.proximityEnabled() && MOCA.eventTrackingEnabled());
        assertFalse(MOCA.remotePushEnabled() || MOCA.isWifiOnlyEnabled() || MOCA.isIndoorAnalyticsEnabled());
        // switched on, but no Bluetooth LE, no location grant, no Play services: checked, not started
        assertFalse(MOCA.isProximityAvailable());
        assertFalse(MOCA.hasLocationPermissions());
        MOCA.setRemotePushEnabled(true);
        assertFalse(MOCA.isRemotePushAvailable());
        assertEquals("not available", board.proximity().getStatusString());
        assertEquals("not permitted", board.geoTracking().getStatusString());
        assertEquals("not available", board.remotePush().getStatusString());

        // BLE, fine location and both Bluetooth permissions make proximity, location and geo
        // tracking available.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        assertTrue(MOCA.isProximityAvailable() && MOCA.hasLocationPermissions() && MOCA.isGeoTrackingAvailable());
        // Proximity and geo tracking were already on; setting them again with the features now
        // available starts them.
        MOCA.setProximityEnabled(true);
        MOCA.setGeoTrackingEnabled(true);
        MOCA.setIndoorAnalyticsEnabled(true);
        // proximity started with its data sync, geo tracking asks the location providers
        waitFor("proximity data", new Callable<Boolean>() {
            public Boolean call() {
                return !MOCA.getProximityService().getPlaces().isEmpty();
            }
        });
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Geo tracking has registered a GPS location request with the LocationManager.
        assertFalse(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals("running", board.indoorAnalytics().getStatusString());
        assertEquals("running", board.proximity().getStatusString());

        // Wi-Fi only: on mobile data the sync waits for Wi-Fi
        MOCA.setWifiOnlyEnabled(true);
        // With Wi-Fi only on, a sync over mobile data fails with NoInternetConnection; over Wi-Fi
        // the data comes back.
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(MOCAException.ErrorCode.NoInternetConnection, ((MOCAException) fetch()).getErrorCode());
        network(ConnectivityManager.TYPE_WIFI);
        assertTrue(fetch() instanceof ProximityData);

        MOCA.setEventTrackingEnabled(false);
        assertEquals("disabled", board.eventTracking().getStatusString());
        MOCA.setEventTrackingEnabled(true);
        assertEquals("running", board.eventTracking().getStatusString());

        MOCA.setProximityEnabled(false);
        MOCA.setGeoTrackingEnabled(false);
        MOCA.setIndoorAnalyticsEnabled(false);
        // Switching geo tracking off removes every GPS location request.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals("disabled", board.proximity().getStatusString());
        assertEquals("disabled", board.indoorAnalytics().getStatusString());

        // the switches keep their state across a restart of the SDK
        MOCA.shutdown();
        MOCA.initializeSDK(app());
        // Proximity, geo tracking and indoor analytics stay off, and Wi-Fi only, remote push and
        // event tracking stay on, after the restart.
        assertFalse(MOCA.proximityEnabled() || MOCA.geoTrackingEnabled() || MOCA.isIndoorAnalyticsEnabled());
        assertTrue(MOCA.isWifiOnlyEnabled() && MOCA.remotePushEnabled() && MOCA.eventTrackingEnabled());
        assertEquals("running", MOCA.getLibContext().switchboard().eventTracking().getStatusString());
    }

    /**
     * Sets the active network to a connected network of the given ConnectivityManager type.
     */
    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** MOCA.performFetchWithCallback: the data, or the error. */
    static Object fetch() {
        // The callback may run on another thread, hence the AtomicReference; true means the sync
        // was accepted, and the poll waits for either result.
        final AtomicReference<Object> result = new AtomicReference<>();
        assertTrue(MOCA.performFetchWithCallback(new MOCACallback<ProximityData>() {
            public void success(ProximityData data) {
                result.set(data);
            }

            public void failure(MOCAException e) {
                result.set(e);
            }
        }));
        waitFor("proximity data sync", new Callable<Boolean>() {
            public Boolean call() {
                return result.get() != null;
            }
        });
        return result.get();
    }
}
