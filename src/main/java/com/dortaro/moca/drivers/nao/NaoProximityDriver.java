/*
 * Keeps maps of the beacons (provider "naomicro", keyed by code) and zones (provider "nao", keyed
 * by name) found in ProximityData. It updates their states from Nao beacon-proximity and geofence
 * callbacks and runs campaigns through the events listener whenever a state reports a change.
 * initialize stores the library context, and start lazily creates one NaoProximityWrapper through
 * the shared NaoClient. update replaces the data: it stops, rebuilds the maps, requests a handle
 * sync and restarts only if the driver was started and Nao items remain. Sync results and the
 * DATA_SYNCHRO error are forwarded to the wrapper, which starts and stops the handles. Handle
 * stops and missing Bluetooth or location services reset states to Unknown.
 */
package com.dortaro.moca.drivers.nao;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.location.indoortracker.BaseNaoProximityEventsListener;
import com.dortaro.moca.location.indoortracker.NaoClient;
import com.dortaro.moca.proximity.BaseProximityEventListener;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityDriver;
import com.dortaro.moca.proximity.ProximityEventListener;
import com.dortaro.moca.proximity.Zone;
import com.dortaro.moca.utils.logger.MLog;
import com.polestar.naosdk.api.external.NAOERRORCODE;
import com.polestar.naosdk.api.external.NaoAlert;
import com.polestar.naosdk.api.external.TBEACONSTATE;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Proximity driver that maps Nao beacon proximity and indoor geofence events to MOCA beacons and zones.
 */
public class NaoProximityDriver extends BaseProximityEventListener implements ProximityDriver, BaseNaoProximityEventsListener
{
    /**
     * Provider strings are lowercased with Locale.ROOT before comparison, so a provider of
     * "NaoMicro" also matches.
     */
    private static final String NAO_BEACON_PROVIDER = "naomicro";
    private static final String NAO_ZONE_PROVIDER = "nao";

    /**
     * Error survives stop(); only start() replaces it, by setting Started.
     */
    private enum State { Started, Stopped, Error }

    private ProximityEventListener eventListener;
    private NaoProximityWrapper proximityClient;

    private final Map<String, Zone> zoneMap = new HashMap<>();
    private final Map<String, Beacon> beaconsMap = new HashMap<>();
    private State driverState = State.Stopped;
    /**
     * Last data applied by update; an equal object passed again is ignored, so handles are not
     * resynced needlessly.
     */
    private ProximityData proximityData;
    private MOCA.LibContext libContext;


    @Override
    public void initialize(MOCA.LibContext context, String options)
    {
        libContext = context;
    }


    @Override
    public void start() throws RuntimeException
    {
        // A missing context is only logged; start carries on and passes the null context to
        // NaoClient.
        if (libContext == null) {
            MLog.e("Initialize the driver before starting it");
        }

        // The wrapper is created on the first start only; later starts reuse it. Starting here
        // does not start the Nao handles themselves; the wrapper starts them on indoor place entry
        // or after a sync.
        getBeaconProximityHandle();

        // Overwrites any previous state, including Error.
        driverState = State.Started;
    }


    private void getBeaconProximityHandle()
    {
        if (proximityClient == null)
        {
            NaoClient naoClient = NaoClient.getOrCreateInstance(libContext);
            naoClient.start();
            proximityClient = naoClient.createProximityClient(this);
        }
    }


    @Override
    public void stop()
    {
        // From Started or Error the wrapper is closed; the wrapper reference is kept, so a later
        // start reuses it and a later sync recreates its handles.
        if (driverState == State.Stopped) {
            return;
        }

        proximityClient.close();

        // Keep the error state
        if (driverState != State.Error) {
            // Error is kept so that isRunning stays false and update does not restart a driver
            // that hit a fatal error.
            driverState = State.Stopped;
        }
    }


    @Override
    public boolean isRunning()
    {
        return driverState == State.Started;
    }


    @Override
    public void update(@Nullable ProximityData data)
    {
        // Null data only stops the driver; the maps and the stored data stay as they were.
        if (data == null)
        {
            stop();
        }
        else if (! data.equals(proximityData))
        {
            // Saved before stop(), because stop() turns Started into Stopped. Example: a started
            // driver gets data holding one naomicro beacon, so it stops, rebuilds the maps with
            // that one beacon, requests a sync and is started again. With no Nao items in the data
            // it stays Stopped, and an Error state is never restarted here.
            State savedState = driverState;

            stop();

            unboxData(data);

            // Creates the handles if they do not exist yet, then requests a cloud sync with this
            // driver as the sync listener. A driver that was never started has no client yet.
            if (proximityClient != null) {
                proximityClient.syncHandles(this);
            }

            // Restart if there is data and the driver was started
            if (! (zoneMap.isEmpty() && beaconsMap.isEmpty()) && savedState == State.Started) {
                start();
            }
        }
    }


    private void unboxData(@NonNull ProximityData data)
    {
        // Stored whole, before filtering, so the next equals check compares against the full data.
        proximityData = data;

        // Zones and beacons that the new data no longer holds stop being tracked.
        zoneMap.clear();
        beaconsMap.clear();

        unboxBeacons(data);

        unboxIndoorGeofences(data);

        String accessKey = NaoUtils.getAccessKey(data);

        // A null or empty key in the data leaves the wrapper's key unchanged; without a client
        // (never started) there is no wrapper yet.
        if (accessKey != null && ! "".equals(accessKey) && proximityClient != null) {
            // Passing the key to the wrapper restarts its handles when the user is already inside
            // an indoor place.
            proximityClient.setNaoApiKey(accessKey);
        }
    }


    private void unboxIndoorGeofences(@NonNull ProximityData data)
    {
        List<Place> places = data.getPlaces();

        // Each place's zones are scanned; zones from other providers are skipped.
        for (Place pl : places)
        {
            List<MOCAZone> zones = pl.getZones();

            for (MOCAZone zone : zones)
            {

                String provider = zone.getProvider();
                if (provider != null){
                    provider = provider.toLowerCase(Locale.ROOT);
                }

                if (NAO_ZONE_PROVIDER.equals(provider))
                {
                    // The cast throws ClassCastException if a matching MOCAZone is not a Zone; a
                    // later zone with the same name replaces an earlier one.
                    zoneMap.put(zone.getName(), (Zone)zone);
                }
            }
        }
    }


    private void unboxBeacons(@NonNull ProximityData data)
    {
        List<Beacon> beacons = data.getBeacons();

        if (beacons == null) {
            return;
        }

        for (Beacon beacon : beacons)
        {
            String provider = beacon.getProvider();
            if (provider != null){
                provider = provider.toLowerCase(Locale.ROOT);
            }

            if (NAO_BEACON_PROVIDER.equals(provider))
            {
                // Keyed by code because onProximityChange looks beacons up by the Nao label;
                // duplicate codes keep the last beacon.
                beaconsMap.put(beacon.getCode(), beacon);
            }
        }
    }


    // region ProximityDriver

    @Override
    public ProximityEventListener getEventsListener()
    {
        return eventListener;
    }


    @Override
    public void setEventsListener(ProximityEventListener listener)
    {
        eventListener = listener;
    }


    // endregion



    // region NaoProximityEvents


    @Override
    public void onError(NAOERRORCODE errorCode, String error)
    {
        // DATA_SYNCHRO makes the wrapper stop its handles, sync, and wait to restart in onSync.
        // The five fatal codes mark the driver Error and close the wrapper. Any other code is only
        // logged.
        MLog.e("Nao error: " + error);

        switch (errorCode)
        {
            case DATA_SYNCHRO:
                proximityClient.onStartErrorNoData();
                break;

            case INVALID_API_KEY:
            case SERVICE_LIFECYCLE:
            case UNSUPPORTED_OS:
            case INTERNAL_ERROR:
            case GENERIC_ERROR:
                // Error keeps isRunning false and stops update from restarting the driver.
                driverState = State.Error;
                if (proximityClient != null) {
                    proximityClient.close();
                }
                break;
        }
    }



    private void runCampaigns()
    {
        // Campaign runs are skipped when no events listener has been set.
        if (eventListener != null) {
            eventListener.onRunCampaign();
        }
    }



    // ------------- Beacon status change


    public void onProximityChange(TBEACONSTATE naoBeaconState, String label)
    {
        // Labels that are null or empty, or that match no known Nao beacon, are dropped without
        // changing any state.
        if (label == null || label.length() == 0)
        {
            return;
        }

        MLog.d(label + "-->" + naoBeaconState.toString());

        Beacon rangedNaoBeacon = beaconsMap.get(label);

        if (rangedNaoBeacon == null) {
            return;
        }

        // FIRST_UNKNOWN and NO_CHANGE give null, so they never alter a beacon's state.
        BeaconState newState = getBeaconMocaState(naoBeaconState);

        if (newState == null) {
            return;
        }

        MLog.d("Ranged NAO Beacon: " + rangedNaoBeacon.getName() + " --> " + newState.getProximity().toString());

        // Campaigns run only when updateState reports that the state changed.
        boolean hasStateChanged = rangedNaoBeacon.updateState(newState);

        if (hasStateChanged)
        {
            runCampaigns();
        }
    }


    public void onBeaconRange(int rssi, String label)
    {
        // RSSI is only logged at verbose level; it never updates a beacon.
        MLog.v("NAO Beacon: %s with RSSI: %s", label, rssi);
    }



    @Override
    public void onEnterGeofence(int regionId, String polestarRegionName)
    {
        onIndoorGeofenceEvent(polestarRegionName, MOCARegionState.Inside);
    }


    @Override
    public void onExitGeofence(int regionId, String polestarRegionName)
    {
        onIndoorGeofenceEvent(polestarRegionName, MOCARegionState.Outside);
    }


    private void onIndoorGeofenceEvent(String polestarRegionName, MOCARegionState newState)
    {
        // The log runs before the name check, so events with null or empty names are still logged.
        MLog.d(polestarRegionName + " indoor geofence -> " + (newState == MOCARegionState.Inside ?  "On Enter" : "On Exit"));

        if (polestarRegionName == null || polestarRegionName.length() == 0)
        {
            return;
        }

        Zone mocaZone = zoneMap.get(polestarRegionName);

        if (mocaZone == null) {
            return;
        }

        // The zone itself reports the enter or exit to the events listener (once), then campaigns
        // run.
        boolean hasStateChanged = mocaZone.updateState(newState);
        // The zone map only holds zones with the "nao" provider, so geofences from other sources
        // are ignored above.
        if (hasStateChanged)
        {
            runCampaigns();
        }
    }


    @Override
    public void onGeofencingHandleStopped()
    {
        MLog.d("Nao geofencing handle just stopped.");

        // Zones are reset to Unknown without running campaigns.
        setZonesToUnknown();
    }


    @Override
    public void onBeaconProximityStopped()
    {
        MLog.d("Nao proximity handle just stopped.");

        setBeaconsToUnknown();
    }


    private void setZonesToUnknown()
    {
        for (Zone zone : this.zoneMap.values()) {
            zone.updateState(MOCARegionState.Unknown);
        }
    }


    private void setBeaconsToUnknown()
    {
        for (Beacon beacon : this.beaconsMap.values())
        {
            // Each beacon gets its own fresh Unknown state with RSSI -1, accuracy 1000.0 and its
            // own id as key; no campaigns run here.
            BeaconState unknownState = new BeaconState();
            unknownState.setProximity(MOCAProximity.Unknown);
            unknownState.setRssi(-1);
            unknownState.setAccuracy(1000.0);
            unknownState.setKey(beacon.getId());

            beacon.updateState(unknownState);
        }
    }


    @Override
    public void onFireNaoAlert(NaoAlert naoAlert) {
        MLog.v("Fire nao alert " + naoAlert.getContent());
    }



    // ---------------------------- NAO Warnings -------------------

    @Override
    public void requiresCompassCalibration()
    {
        // Compass calibration and WiFi requests are only logged; Bluetooth and location requests
        // also reset all states.
        MLog.v("Nao Proximity driver requires compass calibration");
    }



    // ---------------- Location services requirements

    @Override
    public void requiresWifiOn()
    {
        MLog.v("Nao Proximity driver requires WiFi ON");
    }


    @Override
    public void requiresBLEOn()
    {
        MLog.e("Nao Proximity driver requires Bluetooth ON");
        // Without Bluetooth or location services no Nao event can arrive, so zones and beacons are
        // reset to Unknown.
        setZonesToUnknown();
        setBeaconsToUnknown();
    }


    @Override
    public void requiresLocationOn()
    {
        MLog.e("Nao Proximity driver requires Location Services to be enabled");
        setZonesToUnknown();
        setBeaconsToUnknown();
    }


    // ----------------- Synchronization

    @Override
    public void onSynchronizationSuccess()
    {
        // The wrapper restarts its handles only if it was waiting for data after a DATA_SYNCHRO
        // error.
        proximityClient.onSync();
    }

    @Override
    public void onSynchronizationFailure(NAOERRORCODE errorCode, String message)
    {
        MLog.e("NAO Proximity Driver: Handles sync failed: " + message);
        // The wrapper takes no action on a failed sync, so a pending restart still waits for a
        // later success.
        proximityClient.onSyncFailed();
    }



    @Nullable
    private BeaconState getBeaconMocaState(TBEACONSTATE naoBeaconState)
    {
        // Only the proximity carries information from Nao; accuracy is fixed at 1.0 and RSSI at
        // -1.
        if (naoBeaconState == TBEACONSTATE.FIRST_UNKNOWN || naoBeaconState == TBEACONSTATE.NO_CHANGE){
            return null;
        }

        MOCAProximity distance = getMocaProximityFromNaoState(naoBeaconState);
        BeaconState newState = new BeaconState();

        newState.setAccuracy(1.0);
        newState.setProximity(distance);
        newState.setRssi(-1);

        return newState;
    }


    @Nullable
    private MOCAProximity getMocaProximityFromNaoState(TBEACONSTATE naoBeaconState)
    {
        // FIRST_FAR maps to Far and FIRST_NEAR to Near; every other value maps to Unknown, so this
        // switch returns a non-null value in every case.
        switch (naoBeaconState)
        {
            case FIRST_FAR:
                return MOCAProximity.Far;

            case FIRST_NEAR:
                return MOCAProximity.Near;

            default:
                return MOCAProximity.Unknown;
        }
    }
}
