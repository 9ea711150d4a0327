package com.dortaro.moca.drivers.wifi;

import android.support.annotation.NonNull;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityDriver;
import com.dortaro.moca.proximity.ProximityEventListener;
import com.dortaro.moca.utils.logger.MLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Detects access points registered as beacons with a Wi-Fi provider. The scanner runs only while
 * the device is inside a place owning such a beacon. Place enter and exit events come from the
 * proximity service.
 */
public class WifiDriver
        implements WifiScanner.EventsListener, ProximityDriver, MOCAProximityService.EventListener {

    /**
     * Both spellings are accepted. The provider is lowercased before comparison, so these
     * constants must stay lowercase.
     */
    public static final String WIFI_BEACON_PROVIDER = "wifi_beacon";
    public static final String WIFI_BEACON_PROVIDER_ALT = "wifibeacon";

    private ProximityEventListener eventsListener;
    private WifiScanner wifiScanner;
    private ProximityData proximityData;

    private MOCA.LibContext libContext;

    /**
     * Places that own at least one Wi-Fi beacon; only entering one of them starts the scanner.
     * Rebuilt from each new proximity data.
     */
    private Collection<MOCAPlace> wifiEnabledPlaces = new CopyOnWriteArraySet<>();

    private WifiScanner.Mode scanMode;

    //If we are currently inside some place we keep in memory that information
    private Collection<MOCAPlace> wifiPlacesCurrentlyInside = new CopyOnWriteArraySet<>();

    /**
     * Keyed by beacon id. The scanner reports regions by the same id, which onEnterWifiRegion
     * looks up here.
     */
    private Map<String, WifiBeaconRegion> wifiBeaconRegionMap = new HashMap<>();

    /**
     * Null until start() or stop() runs; isRunning treats null as not running.
     */
    private State driverState;

    /**
     * True while a sighting is reported and its campaign pass runs. The pass ends by resetting the
     * Wi-Fi beacons, so their zones and places leave again; such place enters and exits come from
     * the sighting, not from the device moving, and neither start nor stop the scanner.
     */
    private boolean reportingSighting = false;

    @Override
    public void initialize(MOCA.LibContext libContext, String profile) {
        this.libContext = libContext;
        // Created before the scan mode is read, because a missing configuration calls stop(),
        // which uses wifiScanner.
        this.wifiScanner = new WifiScanner(this.libContext, this);
        this.scanMode = getWifiScanningMode();
        //Profile is not relevant at the moment
        if (this.scanMode == null) {
            MLog.e("Cannot initialize WiFi Driver, scan mode not available");
        }
    }

    @Override
    public void start() {
        if (libContext == null) {
            MLog.e("WifiDriver: Initialize the driver before starting it");
        }
        driverState = State.Started;
        // Registers for place events. Without a proximity service, no place enter or exit arrives
        // and the scanner never starts.
        listenMocaGeofenceEvents();
        MLog.d("MOCA Wifi Scanner Started");
    }

    @Override
    public void stop() {
        driverState = State.Stopped;
        // After this, didEnterPlace ignores events, but didExitPlace still runs.
        wifiScanner.stop();
    }

    private void listenMocaGeofenceEvents() {
        MOCAProximityService proxService = MOCA.getProximityService();
        if (proxService != null) {
            proxService.setEventListener(this);
        }
    }

    @Override
    public boolean isRunning() {
        // Scanning also counts as running; Stopped, Error and null do not.
        return driverState == State.Started || driverState == State.Scanning;
    }

    private WifiScanner.Mode getWifiScanningMode() {
        WifiScanner.Mode scanningMode;
        //Try retrieving moca configuration
        MOCAConfig config = libContext.getConfig();
        if (config != null) {
            scanningMode = config.getWifiScanningMode();
        } else {
            MLog.e("Unable to retrieve configuration for Wifi Scanner. Stopping module...");
            stop();
            scanningMode = null;
        }

        return scanningMode;
    }

    @Override
    public void update(@NonNull ProximityData data) {
        // Equal data is ignored, so repeated updates neither rebuild monitoring nor restart the
        // scanner.
        if (!data.equals(proximityData)) {
            // Captured before the rebuild so the scanner is restarted with the new regions only if
            // it was already scanning.
            State initialDriverState = driverState;
            proximityData = data;
            //Extract moca regions
            extractWifiRegions(proximityData);
            //Start monitoring those
            startMonitoringWifiRegions();
            //If we are scanning, restart scanning, including new regions
            if (wifiBeaconRegionMap.isEmpty()) {
                //If there are no wifi-beacon regions stop the scanner
                wifiScanner.stop();
            } else if(initialDriverState == State.Scanning){
                wifiScanner.start(scanMode);
            }
        }
    }

    private void startMonitoringWifiRegions() {
        // Removes every monitored region and then re-adds the whole map, so the scanner ends up
        // monitoring exactly the map's regions.
        Set<WifiRegion> monitoredWifiRegions = wifiScanner.getMonitoredRegions();
        //Begin by stopping monitoring all regions
        for (WifiRegion monitoredRegion : monitoredWifiRegions) {
            wifiScanner.removeRegionForMonitoring(monitoredRegion);
        }
        for (WifiBeaconRegion wifiBeaconRegion : wifiBeaconRegionMap.values()) {
            wifiScanner.addRegionForMonitoring(wifiBeaconRegion.getWifiRegion());
        }
    }

    private void extractWifiRegions(ProximityData proximityData) {
        // Beacons that the new data no longer holds are neither monitored nor tracked.
        wifiBeaconRegionMap.clear();
        wifiEnabledPlaces.clear();
        List<Beacon> beacons = proximityData.getBeacons();
        if (beacons == null) {
            return;
        }
        for (Beacon beacon : beacons) {
            addIfWifiBeacon(beacon);
        }
    }

    //Wifi provider is compared in lowercase against the known Wi-Fi provider names
    private void addIfWifiBeacon(Beacon beacon) {
        String provider = beacon.getProvider();
        if (provider != null) {
            provider = provider.toLowerCase(Locale.ROOT);
        }
        if (WIFI_BEACON_PROVIDER.equals(provider) || WIFI_BEACON_PROVIDER_ALT.equals(provider)) {
            MLog.d("Start monitoring Wi-Fi beacon-region " + beacon.getId());
            WifiBeaconRegion wifiBeaconRegion = new WifiBeaconRegion(beacon);
            // A beacon with the same id replaces the previous entry.
            wifiBeaconRegionMap.put(wifiBeaconRegion.getId(), wifiBeaconRegion);

            // A beacon without a place is still monitored but can never start the scanner, since
            // scanning starts only on entering a place.
            trackPlaceFromWifiBeacon(beacon);
        }
    }

    private void trackPlaceFromWifiBeacon(Beacon beacon) {
        MOCAPlace place = beacon.getPlace();
        if (place == null) {
            MLog.e("****** Wi-Fi Driver ******\n" +
                    "You need to associate a Place to the Wi-Fi beacon \"" + beacon.getName() + "\",\n" +
                    "otherwise it won't be detected.\n" +
                    "Fix it by going here: https://console.platform.example/#places");
        } else {
            wifiEnabledPlaces.add(place);
        }
    }

    @Override
    public ProximityEventListener getEventsListener() {
        return eventsListener;
    }

    @Override
    public void setEventsListener(ProximityEventListener listener) {
        this.eventsListener = listener;
    }

    @Override
    public void onEnterWifiRegion(WifiRegion region) {
        // Enter is reported only for ids in the map whose RSSI reaches the region threshold.
        // Example: a threshold of -70 accepts -65 and ignores -80.
        String regionId = region.getId();
        //Check if we are currently monitoring that region and
        //in that case trigger the region enter event.
        if (wifiBeaconRegionMap.containsKey(regionId) &&
                region.getRSSI() >= region.getDetectionThreshold()) {

            Beacon beacon = wifiBeaconRegionMap.get(regionId).getBeacon();
            reportingSighting = true;
            //Update the beacon state with the Wi-Fi detection
            BeaconState state = getBeaconStateForWifi(region);
            beacon.updateState(state);

            // The events listener must be set before any region is detected; it is used without a
            // null check.
            eventsListener.didBeaconProximityChange(beacon, beacon.getPreviousProximity(), beacon.getProximity());
            //Force run campaigns immediately
            eventsListener.onRunCampaign();
            reportingSighting = false;
        }
    }

    /**
     * Wi-Fi gives no distance, so every detection is reported as Far with a fixed accuracy of 1.0.
     * Only the RSSI comes from the scan.
     */
    private BeaconState getBeaconStateForWifi(WifiRegion region) {
        BeaconState state = new BeaconState();
        state.setRssi(region.getRSSI());
        state.setAccuracy(1.0);
        state.setProximity(MOCAProximity.Far);
        return state;
    }

    @Override
    public void onError(WifiScanner.Error error, String errorMessage) {
        MLog.e(errorMessage);
    }

    @Override
    public void onWarning(WifiScanner.Warning warning, String warningMessage) {
        MLog.w(warningMessage);
    }

    @Override
    public void didEnterPlace(MOCAPlace place) {
        if(driverState == State.Stopped || reportingSighting){
            return;
        }
        // Each entry into a Wi-Fi place starts the scanner again. Being inside several places only
        // adds to the set.
        if (wifiEnabledPlaces.contains(place)) {
            //If we are going to automatically start scanning for the WIFI adapter
            wifiPlacesCurrentlyInside.add(place);
            wifiScanner.start(scanMode);
            driverState = State.Scanning;
            MLog.d("Enter wifi-beacon-enabled place. Starting Wifi Scanner...");
        }

    }

    @Override
    public void didExitPlace(MOCAPlace place) {
        if (reportingSighting) {
            return;
        }
        //If we need to stop Scanning we do it here
        if (wifiPlacesCurrentlyInside.contains(place)) {
            wifiPlacesCurrentlyInside.remove(place);
        }

        // The scanner stops only once no Wi-Fi place remains in the set. Exiting any place while
        // the set is empty also stops it; only a scanning driver goes back to Started.
        if (wifiPlacesCurrentlyInside.isEmpty()) {
            wifiScanner.stop();
            if (driverState == State.Scanning) {
                driverState = State.Started;
            }
        }
    }

    @Override
    public void didEnterRange(MOCABeacon beacon, MOCAProximity proximity) {
        //Not relevant
    }

    @Override
    public void didExitRange(MOCABeacon beacon) {
        //Not relevant
    }

    @Override
    public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity prevProximity, MOCAProximity curProximity) {
        //not relevant
    }

    @Override
    public void didEnterZone(MOCAZone zone) {
        //Not relevant
    }

    @Override
    public void didExitZone(MOCAZone zone) {
        //Not relevant
    }

    @Override
    public void didEnterLabel(MOCALabel label, MOCARegion region) {
        //Not relevant
    }

    @Override
    public void didExitLabel(MOCALabel label, MOCARegion region) {
        //Not relevant
    }

    @Override
    public void didLoadedBeaconsData(List<MOCABeacon> beacons) {

    }

    @Override
    public boolean handleCustomTrigger(String customTrigger) {
        return false;
    }

    /**
     * Pairs a beacon with the WifiRegion built from it. The BSSID is the lowercased beacon code,
     * the SSID is the beacon name, and the venue is the place name, or empty without a place.
     */
    private class WifiBeaconRegion {
        private Beacon beacon;
        private String id;
        private WifiRegion wifiRegion;

        WifiBeaconRegion(@NonNull Beacon beacon) {
            this.beacon = beacon;
            this.id = beacon.getId();

            String venueName = "";
            if (beacon.getPlace() != null) {
                venueName = beacon.getPlace().getName();
            }
            int detectionThreshold = getThresholdForBeacon(beacon);
            // The beacon code must be non-null, because toLowerCase is called on it.
            wifiRegion = new WifiRegion.Builder(beacon.getId())
                    .setBSSID(beacon.getCode().toLowerCase())
                    .setSSID(beacon.getName())
                    .setVenueName(venueName)
                    .setMinDetectionThreshold(detectionThreshold)
                    .build();
        }

        /**
         * The beacon description holds the RSSI threshold as an integer, e.g. "-75". A null or
         * non-numeric description throws NumberFormatException and falls back to -100.
         */
        private int getThresholdForBeacon(Beacon beacon) {
            int detectionThresholdRssi = -100;
            try {
                detectionThresholdRssi = Integer.parseInt(beacon.getDescription());
            } catch (NumberFormatException e) {
                MLog.e("Wifi Beacon \"" + beacon.getName() + "\" Detection Threshold is invalid using defaults");
            }
            return detectionThresholdRssi;
        }

        public String getId() {
            return id;
        }

        @NonNull
        WifiRegion getWifiRegion() {
            return wifiRegion;
        }

        @NonNull
        public Beacon getBeacon() {
            return beacon;
        }
    }

    /**
     * Started means listening for place events without scanning. Scanning means inside a Wi-Fi
     * place with the scanner on.
     */
    private enum State {
        Started,
        Scanning,
        Stopped,
        Error
    }

}
