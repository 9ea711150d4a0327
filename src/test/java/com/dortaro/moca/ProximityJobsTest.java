/*
 * Exercises proximity by playing the host: permissions and the BLE feature are granted, the app's
 * activity is brought to the foreground when needed, and AltBeacon's monitor and range notifiers
 * on the BeaconManager are called directly with the regions the SDK monitors. A proxy App
 * implements both proximity listener interfaces and records each callback in calls, so tests
 * compare the exact sequence of events and actions. describe and the cloud server's events show
 * what was uploaded. Proximity data is fetched through performFetchWithCallback and checked
 * against the served JSON file, the preferences cache and its digest. startProximity sets beacons
 * and activity, which the region helpers use afterwards.
 */
package com.dortaro.moca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dortaro.moca.drivers.MocaDriver;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.campaign.Campaign;
import com.dortaro.moca.services.ProximitySyncTaskService;
import com.elnoro.redgol.WebViewActivity;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Proximity data sync, beacon sightings through AltBeacon's callbacks on MocaDriver
 * running campaigns, and the proximity service API, as the app and the Android host drive them.
 */
public class ProximityJobsTest extends MocaTestCase {
    /**
     * UUID of the served beacons; beacon builds sightings with it, major 100 and the given minor.
     */
    private static final String UUID = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    /**
     * Preferences key where the SDK caches the proximity data JSON; the first test writes it
     * directly.
     */
    private static final String CACHE_KEY = "MOCA_PROXIMITY_CACHE_DATA_JSON";

    /**
     * JUnit creates a fresh test instance for each test, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private BeaconManager beacons;
    private ActivityController<WebViewActivity> activity;

    @Test
    public void proximityDataSyncsByDigestKeepsTheCacheAndRunsAsScheduledTask() throws Exception {
        // a mistake: an older build cached data without a version; it is dropped, its digest not sent
        byte[] file = Files.readAllBytes(new File("stubs/cloud/proximity.json").toPath());
        JSONObject json = new JSONObject(new String(file, "UTF-8"));
        json.remove("version");
        // The digest is the SHA-1 of the file bytes as a 40-digit hex string, so it would match
        // what the cloud serves if it were sent.
        json.put("digest", String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(file))));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // commit writes synchronously, so the cache is in place before the fetch.
        prefs.edit().putString(CACHE_KEY, json.toString()).commit();

        ProximityData data = fetch();
        // The version shows the full data was downloaded instead of the versionless cache.
        assertEquals("1.0", data.getVersion());
        assertEquals(served(json, "places", "placeId"), ids(data.getPlaces()));
        assertEquals(served(json, "beacons", "beaconId"), ids(data.getBeacons()));
        // Zones keep the served order within the first place.
        assertEquals(Arrays.asList("z-entrance", "z-boots", "z-checkout"), ids(data.getPlaces().get(0).getZones()));
        // The second served beacon lies in the boots zone of the store and carries the Football
        // label.
        MOCABeacon boots = data.getBeacons().get(1);
        assertEquals("p-store z-boots Football", boots.getZone().getPlace().getId() + " " + boots.getZone().getId()
                + " " + boots.getLabels().iterator().next().getName());
        assertEquals(Arrays.asList(json.getJSONArray("labels").length(), json.getJSONArray("segments").length(),
                json.getJSONArray("campaignGroups").length(), json.getJSONArray("campaigns").length()),
                Arrays.asList(data.getlabels().size(), data.getSegments().size(), data.getCampaignGroups().size(),
                        data.getCampaigns().size()));
        // the experience naming an unknown place is skipped, the others join their campaigns
        List<String> experiences = served(json, "experiences", "experienceId");
        experiences.remove("exp-closed-store");
        int joined = 0;
        for (Campaign c : data.getCampaigns()) {
            joined += c.getExperiences().size();
        }
        // The experiences attached to campaigns add up to the same count as the loaded
        // experiences.
        assertEquals(Arrays.asList(experiences.size(), experiences.size()), Arrays.asList(data.getExperiences().size(), joined));
        // The cache now holds the digest of the downloaded data.
        assertEquals(data.getDigest(), new JSONObject(prefs.getString(CACHE_KEY, null)).getString("digest"));

        // same digest: the cloud answers 304 and the cached data stays
        assertSame(data, fetch());
        // next app start: the cache is read, its digest sent, the cloud answers 304
        MOCA.shutdown();
        // After the restart the data is read from the cache, so it is a new object with the same
        // digest.
        MOCA.initializeSDK(app());
        ProximityData cached = fetch();
        assertNotSame(data, cached);
        assertEquals(data.getDigest(), cached.getDigest());
        assertEquals(experiences.size(), cached.getExperiences().size());

        // proximity start syncs and schedules the periodic task; the host runs it
        startProximity(false);
        Task task = GcmNetworkManager.getInstance(app()).getScheduledTask("com.elnoro.sync.proximity");
        assertEquals(ProximitySyncTaskService.class.getName(), task.getServiceName());
        assertEquals(3600, ((PeriodicTask) task).getPeriod()); // hourly by default, in seconds
        // The intent is built as the host would build it to run the scheduled task in its service.
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClassName(app(), task.getServiceName()).putExtra(GcmTaskService.EXTRA_TAG, task.getTag());
        ServiceController<ProximitySyncTaskService> service = Robolectric.buildService(ProximitySyncTaskService.class, intent).create();
        service.startCommand(0, 1);
        // The run's result is read from the log lines the task service writes under that tag.
        waitFor("sync task result", () -> ShadowLog.getLogsForTag("GcmStandIn").stream().anyMatch(item -> item.msg.equals(
                "task com.elnoro.sync.proximity finished with result " + GcmNetworkManager.RESULT_SUCCESS)));
        // the same service runs it again, now for an app key the cloud refuses: this run's own result
        EventJobsTest.restartSdk(() -> MOCA.initializeSDK(app(), "another-key", "redgol-app-secret"));
        // Log lines already present are skipped, so only this run's outcome counts.
        int before = ShadowLog.getLogsForTag("GcmStandIn").size();
        service.startCommand(0, 2);
        waitFor("second sync task result", () -> ShadowLog.getLogsForTag("GcmStandIn").stream().skip(before).anyMatch(
                item -> item.msg.startsWith("task com.elnoro.sync.proximity finished")));
        assertTrue(ShadowLog.getLogsForTag("GcmStandIn").stream().skip(before).anyMatch(item -> item.msg.equals(
                "task com.elnoro.sync.proximity finished with result " + GcmNetworkManager.RESULT_FAILURE)));
    }

    @Test
    public void beaconSightingsRunCampaignsAndTheAppGetsEachActionFirst() throws Exception {
        startProximity(true);
        // app(null) handles every action itself; app("display alert") leaves display-alert actions
        // to the SDK.
        MOCA.getProximityService().setEventListener(app(null));
        MOCA.getProximityService().setActionListener(app("display alert"));

        enter("b-boots");
        // a mistake: the ranging also reports a beacon of another minor in the region; it is ignored
        range("b-boots", beacon("2", -75), beacon("99", -59));
        assertEquals(Arrays.asList("handleCustomTrigger match_started", "performCustomAction exp-kickoff open_live_score",
                "didEnterLabel l-shop p-store", "didEnterPlace p-store", "didEnterLabel l-football z-boots",
                "didEnterZone z-boots", "didEnterRange b-boots Near",
                "displayNotificationAlert exp-welcome Welcome to the RedGol Store!",
                "playVideoFromUrl exp-football-in https://example.com/redgol/highlights.mp4",
                "handleCustomTrigger match_started"), calls);
        // the app left the alert to the SDK, which shows it; the group's wait holds the boots URL back
        shadowOf(Looper.getMainLooper()).idle();
        // The alert's action listener returned false, so the SDK displays the dialog itself.
        assertEquals("Welcome to the RedGol Store!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        calls.clear();
        // An RSSI equal to txPower moves the beacon from Near to Immediate.
        range("b-boots", beacon("2", -59));
        // repeat intervals: nothing fires again; the offer waits for its segment and group
        assertEquals(Arrays.asList("didBeaconProximityChange b-boots Near Immediate", "handleCustomTrigger match_started"),
                calls);

        // the boots stay in sight for three seconds before the user leaves
        Thread.sleep(3000);
        calls.clear();
        exit("b-boots");
        assertEquals(Arrays.asList("didExitLabel l-football z-boots", "didExitZone z-boots", "didExitLabel l-shop p-store",
                "didExitPlace p-store", "didExitRange b-boots",
                "displayPassFromUrl exp-football-out https://example.com/redgol/season.pkpass",
                "handleCustomTrigger match_started"), calls);

        // Pausing and stopping the activity puts the app in the background; the events are then
        // awaited without calling uploadAsync.
        activity.pause().stop();
        waitFor("uploaded events", () -> describe("_proximity").size() >= 10 && describe("_action").size() >= 4);
        // containsAll checks presence only; proximity events may arrive in any order.
        assertTrue(describe("_proximity", "verb", "place", "zone", "beacon", "label", "proximity").containsAll(Arrays.asList(
                "enter p-store - - - -", "enter p-store z-boots b-boots - 2", "enter - - - Football -",
                "exit p-store z-boots - - -", "exit p-store z-boots b-boots - -", "exit - - - Shop -",
                "sighting p-store z-boots b-boots - -")));
        // Actions must match in order; only the alert the SDK displayed has displayed set to 1.
        assertEquals(Arrays.asList("custom action exp-kickoff cmp-fans - - - -",
                "display alert exp-welcome cmp-store p-store - - 1", "play video exp-football-in cmp-fans p-store z-boots b-boots -",
                "display pass exp-football-out cmp-fans p-store z-boots b-boots -"),
                describe("_action", "verb", "experience", "campaign", "place", "zone", "beacon", "displayed"));

        // the device's beacon and place history is still there after a restart
        EventJobsTest.restartSdk(() -> MOCA.initializeSDK(app()));
        // The histories are read from the profile text restored after the restart.
        String profile = EventJobsTest.ctx().getInstance().getProfile().toString();
        assertTrue(profile, profile.contains("beacon history: 1 ") && profile.contains("place history: 1 "));
    }

    @Test
    public void proximityServiceReportsRegionsFiltersActionsAndSwitches() throws Exception {
        MOCAProximityService proximity = MOCA.getProximityService();
        // Before proximity starts no beacons or places are known.
        assertTrue(proximity.getBeacons().isEmpty() && proximity.getPlaces().isEmpty());
        startProximity(true);
        // The filter records each action id it sees and lets only "add tag" actions through.
        MOCAProximityService.ActionFilter onlySilent = action -> {
            calls.add("filter " + action.getActionId());
            return "add tag".equals(action.getCaption());
        };
        // With "!" every boolean action callback throws, except handleCustomTrigger.
        App app = app("!");
        proximity.setEventListener(app);
        // a mistake: the app's action listener throws; the SDK's own handling runs instead
        proximity.setActionListener(app);
        proximity.setActionFilter(onlySilent);
        assertSame(onlySilent, proximity.getActionFilter());
        assertSame(app, proximity.getActionListener());
        // Only the first entries are compared; further served beacons such as the scarf stand
        // follow.
        assertEquals(Arrays.asList("b-entrance", "b-boots", "b-checkout"), ids(proximity.getBeacons()).subList(0, 3));
        assertEquals(Arrays.asList("p-store", "p-stadium"), ids(proximity.getPlaces()).subList(0, 2));

        enter("b-checkout");
        range("b-checkout", beacon("3", -75));
        assertEquals(MOCAProximity.Near, proximity.getBeacons().get(2).getProximity());
        assertEquals(MOCARegionState.Inside, proximity.getPlaces().get(0).getCurrentState());
        // exp-welcome was filtered out, so its alert never reached the listener.
        assertTrue(calls.toString(), calls.contains("filter exp-welcome")
                && !calls.contains("displayNotificationAlert exp-welcome Welcome to the RedGol Store!"));
        // a listener added later hears of the place it is already in
        calls.clear();
        // A listener set while inside the store is told of the place at once.
        proximity.setEventListener(app(null));
        assertEquals(Arrays.asList("didEnterPlace p-store"), calls);

        calls.clear();
        exit("b-checkout");
        assertTrue(calls.toString(), calls.containsAll(Arrays.asList("didExitZone z-checkout", "didExitRange b-checkout",
                "filter exp-checkout-exit", "filter exp-checkout-tag", "addTag exp-checkout-tag checkout =1")));
        // The filtered-in tag action ran in the SDK and set checkout to 1.
        assertEquals(1.0, MOCA.getInstance().getTagValue("checkout"), 0);

        proximity.setEnabled(false);
        assertFalse(proximity.getEnabled());
        // Disabling proximity stops monitoring every beacon region.
        assertTrue(beacons.getMonitoredRegions().isEmpty());
        proximity.setEnabled(true);
        assertTrue(proximity.getEnabled());
        // Re-enabling restores one monitored region per beacon.
        waitForRegions();
    }

    @Test
    public void beaconKeysMatchWhatAltBeaconReports() {
        startProximity(true);
        MOCA.getProximityService().setEventListener(app(null));
        // the scarf stand is set up by its (upper case) UUID only: region and key use 65535, as AltBeacon reports it
        enter("b-scarf");
        // RSSI -90 against txPower -59 gives Far.
        range("b-scarf", new Beacon.Builder().setId1(UUID.toUpperCase()).setId2("65535").setId3("65535")
                .setRssi(-90).setTxPower(-59).build());
        assertTrue(calls.toString(), calls.contains("didEnterRange b-scarf Far"));
        // a beacon of another region's key in this region's ranging is not this beacon
        enter("b-entrance");
        // Minor 2 is the boots beacon's key and is ignored in the entrance region; minor 1 at -80
        // is the entrance beacon, reported Far.
        range("b-entrance", beacon("2", -59), beacon("1", -80));
        assertTrue(calls.toString(), calls.contains("didEnterRange b-entrance Far"));
        assertFalse(calls.toString(), calls.contains("didEnterRange b-boots Immediate"));
    }

    @Test
    public void beaconDriverScansAgainWhenDataComesBackAfterNone() {
        // Data is fetched without proximity enabled, so the driver is fed by hand.
        ProximityData data = fetch();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        beacons = BeaconManager.getInstanceForApplication(app());
        MocaDriver driver = new MocaDriver();
        driver.initialize((MOCA.LibContext) MOCA.getLibContext(), null);
        driver.start();
        driver.update(data);
        // Binding to the BeaconManager means the driver is scanning.
        assertTrue(beacons.isBound(driver));
        // no data: scanning stops; the data again: the driver scans again
        driver.update(null);
        assertFalse(beacons.isBound(driver));
        driver.update(data);
        assertTrue(beacons.isBound(driver));
        driver.stop();
    }

    // --- the host: permissions, the app in the foreground, AltBeacon's callbacks ---

    private void startProximity(boolean foreground) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        if (foreground) {
            // setup creates, starts and resumes the activity, putting the app in the foreground.
            activity = Robolectric.buildActivity(WebViewActivity.class).setup();
        }
        // AltBeacon's scanning service installs this calculator before it reports distances
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(app(), null));
        // The application's single BeaconManager is the one the SDK registers its notifiers and
        // regions with.
        beacons = BeaconManager.getInstanceForApplication(app());
        MOCA.setProximityEnabled(true);
        waitForRegions();
    }

    private void waitForRegions() {
        // Waits until there is one monitored region per known beacon, so region lookups cannot
        // miss.
        waitFor("monitored beacon regions", () -> {
            int n = MOCA.getProximityService().getBeacons().size();
            return n > 0 && beacons.getMonitoredRegions().size() == n;
        });
    }

    /**
     * Regions are found by unique id, which is the beacon id; an unknown id fails the test.
     */
    private Region region(String id) {
        for (Region r : beacons.getMonitoredRegions()) {
            if (r.getUniqueId().equals(id)) {
                return r;
            }
        }
        throw new AssertionError("not monitored: " + id);
    }

    /**
     * Every registered monitor notifier is told, as AltBeacon would tell them all.
     */
    private void enter(String id) {
        for (MonitorNotifier n : beacons.getMonitoringNotifiers()) {
            n.didEnterRegion(region(id));
        }
    }

    private void exit(String id) {
        for (MonitorNotifier n : beacons.getMonitoringNotifiers()) {
            n.didExitRegion(region(id));
        }
    }

    private void range(String id, Beacon... seen) {
        Region r = region(id);
        // A beacon is ranged only after its region was entered, so the region must already be
        // ranged.
        assertTrue("ranging " + id, beacons.getRangedRegions().contains(r));
        for (RangeNotifier n : beacons.getRangingNotifiers()) {
            n.didRangeBeaconsInRegion(Arrays.asList(seen), r);
        }
    }

    private static Beacon beacon(String minor, int rssi) {
        // All sightings use txPower -59; in these tests an RSSI of -59 reads Immediate, -75 Near,
        // -80 and -90 Far.
        return new Beacon.Builder().setId1(UUID).setId2("100").setId3(minor).setRssi(rssi).setTxPower(-59).build();
    }

    private ProximityData fetch() {
        // The single slot receives either the data or the exception; performFetchWithCallback must
        // answer true for the fetch to start.
        final Object[] result = new Object[1];
        assertTrue(MOCA.performFetchWithCallback(new MOCACallback<ProximityData>() {
            public void success(ProximityData value) { result[0] = value; }
            public void failure(MOCAException e) { result[0] = e; }
        }));
        waitFor("proximity fetch", () -> result[0] != null);
        return (ProximityData) result[0];
    }

    /** This instance's events of the type as the cloud got them: the values of the keys, "-" for none. */
    private List<String> describe(String type, String... keys) {
        List<String> found = new ArrayList<>();
        for (Map<String, Object> e : cloud.getEvents()) {
            if (!type.equals(e.get("type")) || !MOCA.getInstance().getId().equals(e.get("instance"))) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            for (String k : keys) {
                Object v = e.get(k);
                // A missing or empty value is written as "-", so "enter p-store - - - -" has only
                // a place.
                sb.append(sb.length() > 0 ? " " : "").append(v == null || "".equals(v) ? "-" : v);
            }
            found.add(sb.toString());
        }
        return found;
    }

    private static List<String> served(JSONObject json, String array, String idKey) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < json.optJSONArray(array).length(); i++) {
            // Ids are taken in served order, for comparison with what the SDK loaded.
            ids.add(json.optJSONArray(array).optJSONObject(i).optString(idKey));
        }
        return ids;
    }

    private static List<String> ids(Collection<? extends MOCARegion> regions) {
        List<String> ids = new ArrayList<>();
        for (MOCARegion r : regions) {
            ids.add(r.getId());
        }
        return ids;
    }

    /**
     * The app's event and action listener: records each call as "method arg...", regions, labels by
     * id and actions by their experience. It handles every action but those of the caption `leave`,
     * which it leaves to the SDK; with "!" it throws instead.
     */
    private App app(String leave) {
        return (App) Proxy.newProxyInstance(App.class.getClassLoader(), new Class<?>[]{App.class}, (proxy, m, args) -> {
            if (m.getDeclaringClass() == Object.class) {
                // equals answers by identity, hashCode by the identity hash code, and toString
                // with "app".
                return m.getName().equals("equals") ? proxy == args[0]
                        : m.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "app";
            }
            StringBuilder sb = new StringBuilder(m.getName());
            // The data passed to didLoadedBeaconsData is left out of the record.
            for (Object a : m.getName().equals("didLoadedBeaconsData") ? new Object[0] : args) {
                // Regions and labels are recorded by id and actions by their action id; other
                // arguments as they are.
                sb.append(' ').append(a instanceof MOCARegion ? ((MOCARegion) a).getId() : a instanceof MOCALabel
                        ? ((MOCALabel) a).getId() : a instanceof MOCAAction ? ((MOCAAction) a).getActionId() : a);
            }
            calls.add(sb.toString());
            // Void event callbacks get null.
            if (m.getReturnType() != boolean.class) {
                return null;
            } else if (m.getName().equals("handleCustomTrigger")) {
                // Only the "match_started" trigger is claimed.
                return "match_started".equals(args[0]);
            } else if ("!".equals(leave)) {
                throw new IllegalStateException("app bug");
            }
            // Every action is handled except those whose caption equals leave; with null nothing
            // is left to the SDK.
            return !((MOCAAction) args[0]).getCaption().equals(leave);
        });
    }

    /**
     * One interface joins both listener types, so a single proxy serves as event and action
     * listener.
     */
    private interface App extends MOCAProximityService.EventListener, MOCAProximityService.ActionListener {
    }
}
