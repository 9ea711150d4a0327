package com.dortaro.moca;

import static com.dortaro.moca.LocationJobsTest.called;
import static com.dortaro.moca.LocationJobsTest.calls;
import static com.dortaro.moca.LocationJobsTest.moveTo;
import static com.dortaro.moca.LocationJobsTest.recorder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.dortaro.moca.drivers.nao.NaoLocationListenerAdapter;
import com.dortaro.moca.drivers.nao.NaoProximityDriver;
import com.dortaro.moca.proximity.ProximityData;
import com.polestar.naosdk.api.external.NAOBeaconProximityHandle;
import com.polestar.naosdk.api.external.NAOERRORCODE;
import com.polestar.naosdk.api.external.NAOGeofencingHandle;
import com.polestar.naosdk.api.external.NAOLocationHandle;
import com.polestar.naosdk.api.external.NAOServiceHandle;
import com.polestar.naosdk.api.external.NAOSyncListener;
import com.polestar.naosdk.api.external.TBEACONSTATE;
import com.polestar.naosdk.api.external.TPOWERMODE;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import moca.cloud.CloudServer;

/** Wi-Fi beacons and indoor (NAO). */
public class IndoorWifiJobsTest extends MocaTestCase {

    static void startProximity() {
        calls.clear();
        LocationJobsTest.grantAll();
        MOCA.getProximityService().setEventListener(recorder(MOCAProximityService.EventListener.class));
        MOCA.getProximityService().setActionListener(recorder(MOCAProximityService.ActionListener.class));
        MOCA.setProximityEnabled(true);
        MOCA.setGeoTrackingEnabled(true);
        waitFor("proximity data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MOCA.getProximityService().getPlaces().size() >= 3;
            }
        });
    }

    static ScanResult ap(String bssid, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = "ap";
        result.level = level;
        return result;
    }

    static final double[] STORE = {40.4203, -3.7058}, ARENA = {40.4400, -3.6700}, STADIUM = {40.4531, -3.6883};

    static void go(double[] where, String what, Callable<Boolean> until) {
        moveTo(where[0], where[1], 0, what, until);
    }

    static void nextScan(WifiManager wifi, ScanResult... heard) {
        shadowOf(wifi).setScanResults(Arrays.asList(heard));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void wifiScansInsidePlacesCountAsSightingsAndRunCampaigns() {
        startProximity();
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // the lounge access point is heard below its threshold (-70): no sighting; an unknown one is ignored
        shadowOf(wifi).setScanResults(Arrays.asList(ap("A4:2B:B0:11:22:33", -60),
                ap("a4:2b:b0:44:55:66", -85), ap("00:11:22:33:44:55", -40)));
        go(STORE, "store Wi-Fi sighting", called("performCustomAction wifi_store"));
        assertFalse(calls.contains("didEnterRange b-wifi-lounge"));
        // the campaign pass resets the Wi-Fi beacon silently; the scans go on and the next one counts again
        calls.clear();
        sleep(1100); // the experience repeats "Immediately": after one second
        nextScan(wifi, ap("a4:2b:b0:11:22:33", -70));
        waitFor("next store sighting", called("performCustomAction wifi_store"));
        nextScan(wifi);
        go(ARENA, "arena entered", called("didEnterPlace p-arena"));
        // the device stayed in the store until it left the geofence: no new entry, one exit
        assertFalse(calls.toString(), calls.contains("didEnterPlace p-store"));
        assertEquals(1, Collections.frequency(calls, "didExitPlace p-store"));
        nextScan(wifi, ap("a4:2b:b0:44:55:66", -65));
        waitFor("lounge sighting", called("performCustomAction wifi_lounge"));
        // outside the Wi-Fi places nothing is scanned
        go(STADIUM, "stadium entered", called("didEnterPlace p-stadium"));
        calls.clear();
        nextScan(wifi, ap("a4:2b:b0:11:22:33", -50), ap("a4:2b:b0:44:55:66", -50));
        nextScan(wifi, ap("a4:2b:b0:11:22:33", -50), ap("a4:2b:b0:44:55:66", -50));
        assertFalse(calls.toString(), calls.toString().contains("didEnterRange"));
        // proximity off and on: the stopped driver stays stopped while the device walks on, and
        // once proximity is off nothing scans
        MOCA.setProximityEnabled(false);
        MOCA.setProximityEnabled(true);
        go(STORE, "store entered", called("didEnterPlace p-store"));
        go(ARENA, "arena entered", called("didEnterPlace p-arena"));
        MOCA.setProximityEnabled(false);
        calls.clear();
        nextScan(wifi, ap("a4:2b:b0:11:22:33", -50), ap("a4:2b:b0:44:55:66", -50));
        assertFalse(calls.toString(), calls.toString().contains("didEnterRange"));
    }

    /** From now on the cloud serves the proximity data as edited, and the SDK fetches it. */
    static void serve(JSONObject data) throws Exception {
        File file = File.createTempFile("proximity", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        cloud.stop();
        cloud = CloudServer.start(8765, "redgol-app-key", "redgol-app-secret", file, null);
        final Object[] result = new Object[1];
        MOCA.performFetchWithCallback(new MOCACallback<ProximityData>() {
            public void success(ProximityData value) { result[0] = value; }
            public void failure(MOCAException e) { result[0] = e; }
        });
        waitFor("new proximity data", () -> result[0] instanceof ProximityData);
    }

    static JSONObject served() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/cloud/proximity.json").toPath()), "UTF-8"));
    }

    static void drop(JSONArray list, String idKey, String id) {
        for (int i = list.length() - 1; i >= 0; i--) {
            if (id.equals(list.optJSONObject(i).optString(idKey))) {
                list.remove(i);
            }
        }
    }

    @Test
    public void driversFollowProximityDataUpdates() throws Exception {
        startProximity();
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        go(ARENA, "arena entered", called("didEnterPlace p-arena"));
        // the console removes the lounge Wi-Fi, the NAO bar beacon and the court zone, and the arena
        // turns to NAO proximity only
        JSONObject data = served();
        drop(data.getJSONArray("beacons"), "beaconId", "b-wifi-lounge");
        drop(data.getJSONArray("beacons"), "beaconId", "b-nao-bar");
        JSONObject arena = data.getJSONArray("places").getJSONObject(2);
        drop(arena.getJSONArray("zones"), "zoneId", "z-court");
        arena.getJSONObject("locationProvider").put("locationType", "Proximity");
        try {
            serve(data);
            calls.clear();
            nextScan(wifi, ap("a4:2b:b0:44:55:66", -50));
            handle(NAOBeaconProximityHandle.class, NaoProximityDriver.class).getBeaconProximityListener()
                    .onProximityChange(TBEACONSTATE.FIRST_NEAR, "nao-bar-01");
            handle(NAOGeofencingHandle.class, NaoProximityDriver.class).getGeofenceListener().onEnterGeofence(2, "Court");
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(calls.toString(), calls.toString().matches(".*(b-wifi-lounge|b-nao-bar|z-court).*"));
            // in and out of the arena again: only the NAO beacon handle runs, and it stops on leaving
            go(STADIUM, "arena left", called("didExitPlace p-arena"));
            calls.clear();
            go(ARENA, "arena entered", called("didEnterPlace p-arena"));
            assertNotNull(handle(NAOBeaconProximityHandle.class, NaoProximityDriver.class));
            assertNull(handle(NAOGeofencingHandle.class, NaoProximityDriver.class));
            go(STADIUM, "arena left", called("didExitPlace p-arena"));
            assertNull(handle(NAOBeaconProximityHandle.class, NaoProximityDriver.class));
        } finally {
            EventJobsTest.restartCloud(null);
        }
    }

    /** The started NAO handle of the given type whose listener is of the given kind (the host's view). */
    static <T extends NAOServiceHandle> T handle(Class<T> type, Class<?> listener) {
        for (T h : NAOServiceHandle.getStartedHandles(type)) {
            Object l = h instanceof NAOGeofencingHandle ? ((NAOGeofencingHandle) h).getGeofenceListener()
                    : h instanceof NAOLocationHandle ? ((NAOLocationHandle) h).getLocationListener()
                    : ((NAOBeaconProximityHandle) h).getBeaconProximityListener();
            if (listener.isInstance(l)) {
                return h;
            }
        }
        return null;
    }

    @Test
    public void indoorClientFollowsTheNaoSiteAndNaoDriverReportsBeaconsAndZones() {
        startProximity();
        MOCAIndoorClient.Listener app = recorder(MOCAIndoorClient.Listener.class);
        // a mistake: an indoor client while indoor analytics is off
        assertFalse(MOCA.isIndoorAnalyticsEnabled());
        assertNull(MOCA.createIndoorClient(app));
        MOCA.setIndoorAnalyticsEnabled(true);
        assertTrue(MOCA.isIndoorAnalyticsEnabled());
        MOCAIndoorClient client = MOCA.createIndoorClient(app);
        client.setPowerMode(MOCAIndoorClient.PowerMode.HIGH);
        go(ARENA, "arena entered", called("didEnterPlace p-arena"));
        waitFor("site data synced", called("onSyncCompleted null"));
        // NAO: the device is on the arena site, then gets a position
        NAOGeofencingHandle site = handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class);
        assertEquals(TPOWERMODE.HIGH, site.getPowerMode());
        site.getGeofenceListener().onEnterGeofence(1, "NAO-Overall_Site");
        Location fix = new Location("fused");
        fix.setLatitude(40.44);
        handle(NAOLocationHandle.class, NaoLocationListenerAdapter.class).getLocationListener().onLocationChanged(fix);
        waitFor("indoor position", called("onLocationChanged 40.44"));
        assertEquals("NAO", fix.getProvider());
        // the NAO proximity driver: a NAO beacon (and one unknown label), then an indoor zone
        NAOBeaconProximityHandle beacons = handle(NAOBeaconProximityHandle.class, NaoProximityDriver.class);
        beacons.getBeaconProximityListener().onProximityChange(TBEACONSTATE.FIRST_NEAR, "no-such-label");
        beacons.getBeaconProximityListener().onProximityChange(TBEACONSTATE.FIRST_NEAR, "nao-bar-01");
        waitFor("NAO beacon campaign", called("performCustomAction nao_bar"));
        handle(NAOGeofencingHandle.class, NaoProximityDriver.class).getGeofenceListener().onEnterGeofence(2, "Court");
        waitFor("NAO zone campaign", called("performCustomAction court"));
        assertEquals(1, Collections.frequency(calls, "didEnterZone z-court"));
        // client controls
        client.sync();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("second sync", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Collections.frequency(calls, "onSyncCompleted null") == 2;
            }
        });
        assertEquals(MOCAIndoorClient.PowerMode.HIGH, client.getPowerMode());
        client.stop();
        assertNull(handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class));
        assertNull(handle(NAOLocationHandle.class, NaoLocationListenerAdapter.class));
        client.start();
        assertNotNull(handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class));
        // indoor analytics off: the indoor client stops, NAO proximity goes on
        MOCA.setIndoorAnalyticsEnabled(false);
        assertFalse(MOCA.isIndoorAnalyticsEnabled());
        assertNull(handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class));
        assertNotNull(handle(NAOBeaconProximityHandle.class, NaoProximityDriver.class));
        client.close();
        client.start(); // a closed client does not start again
        assertNull(handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class));
        // on again: a new client follows the device out of the arena
        MOCA.setIndoorAnalyticsEnabled(true);
        MOCA.createIndoorClient(app);
        assertNotNull(handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class));
        go(STADIUM, "arena left", called("didExitPlace p-arena"));
        assertNull(handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class));
        // one exit, though the NAO zone and beacon were still in: the place is Outside
        assertEquals(1, Collections.frequency(calls, "didExitPlace p-arena"));
        MOCAPlace arena = MOCA.getProximityService().getPlaces().get(2);
        assertEquals("p-arena Outside", arena.getId() + " " + arena.getCurrentState());
        MOCA.shutdown();
        assertEquals(0, NAOServiceHandle.getStartedHandles(NAOServiceHandle.class).size());
    }

    @Test
    public void naoErrorsAndSensorLossReachTheAppAndResetNaoState() {
        startProximity();
        MOCA.setIndoorAnalyticsEnabled(true);
        MOCAIndoorClient client = MOCA.createIndoorClient(recorder(MOCAIndoorClient.Listener.class));
        NAOGeofencingHandle site = handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class);
        // no positioning database yet: the client stops until the site data is synced
        site.getGeofenceListener().onError(NAOERRORCODE.DATA_SYNCHRO, "no PDB");
        assertNull(handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("restart after sync", called("onSyncCompleted null"));
        assertNotNull(handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class));
        // again, and the first sync attempt fails: the next one still starts the client
        site.getGeofenceListener().onError(NAOERRORCODE.DATA_SYNCHRO, "no PDB");
        ((NAOSyncListener) site.getGeofenceListener()).onSynchronizationFailure(NAOERRORCODE.GENERIC_ERROR, "offline");
        client.sync();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("restart after the next sync", () -> handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class) != null);
        site.getGeofenceListener().onError(NAOERRORCODE.INVALID_API_KEY, "bad key");
        site.getSensorsListener().requiresBLEOn();
        waitFor("warnings", called("onWarning BLE_NOT_ENABLED"));
        assertTrue(calls.toString(), calls.containsAll(Arrays.asList("onWarning NO_POSITIONING_DATABASE",
                "onError INVALID_PLACE_CONFIGURATION", "onWarning LOCATION_TEMPORARY_UNAVAILABLE")));
        // without the fine location permission the client only warns
        client.stop();
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        client.start();
        waitFor("permission warning", called("onWarning LOCATION_PERMISSION_NOT_GRANTED"));
        assertNull(handle(NAOGeofencingHandle.class, NaoLocationListenerAdapter.class));
        LocationJobsTest.grantAll();

        // the NAO proximity driver: FIRST_FAR, NO_CHANGE and FIRST_UNKNOWN keep the beacon in range
        go(ARENA, "arena entered", called("didEnterPlace p-arena"));
        NAOBeaconProximityHandle beacons = handle(NAOBeaconProximityHandle.class, NaoProximityDriver.class);
        for (TBEACONSTATE state : new TBEACONSTATE[]{TBEACONSTATE.FIRST_FAR, TBEACONSTATE.NO_CHANGE, TBEACONSTATE.FIRST_UNKNOWN}) {
            beacons.getBeaconProximityListener().onProximityChange(state, "nao-bar-01");
        }
        handle(NAOGeofencingHandle.class, NaoProximityDriver.class).getGeofenceListener().onEnterGeofence(2, "Court");
        assertTrue(calls.containsAll(Arrays.asList("didEnterRange b-nao-bar", "didEnterZone z-court")));
        assertFalse(calls.contains("didExitRange b-nao-bar"));
        // Bluetooth off: NAO beacons and zones are no longer known
        beacons.getSensorsListener().requiresBLEOn();
        assertTrue(calls.containsAll(Arrays.asList("didExitRange b-nao-bar", "didExitZone z-court")));
        // no positioning database: the handles stop, and start again once the data is synced
        beacons.getBeaconProximityListener().onError(NAOERRORCODE.DATA_SYNCHRO, "no PDB");
        assertNull(handle(NAOBeaconProximityHandle.class, NaoProximityDriver.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(handle(NAOBeaconProximityHandle.class, NaoProximityDriver.class));
        // a fatal error stops them for good
        handle(NAOBeaconProximityHandle.class, NaoProximityDriver.class).getBeaconProximityListener()
                .onError(NAOERRORCODE.GENERIC_ERROR, "broken");
        assertNull(handle(NAOBeaconProximityHandle.class, NaoProximityDriver.class));
        assertNull(handle(NAOGeofencingHandle.class, NaoProximityDriver.class));

        // a NAO driver handed the data before it is started keeps it for when it runs
        MOCA.LibContext ctx = (MOCA.LibContext) MOCA.getLibContext();
        NaoProximityDriver driver = new NaoProximityDriver();
        driver.initialize(ctx, null);
        driver.update(ctx.getProximityManager().getProximityData());
        driver.start();
        calls.clear();
        driver.onProximityChange(TBEACONSTATE.FIRST_NEAR, "nao-bar-01");
        assertTrue(calls.toString(), driver.isRunning() && calls.contains("didEnterRange b-nao-bar"));
    }
}
