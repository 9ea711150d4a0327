/*
 * Owns a geofencing handle and a beacon proximity handle, created together with the current Nao
 * key and power mode, and starts or stops them on indoor place entry and exit and on sync outcomes
 * reported by NaoProximityDriver. Boolean flags record which handle runs, whether both were
 * started as a pair, whether the user is inside an indoor place, and whether a restart awaits a
 * sync after a no-data error. Both handles report to the listener given at construction. Every
 * stop of a handle also notifies that listener, even when the handle was not running.
 */
package com.dortaro.moca.drivers.nao;

import android.app.Application;
import android.support.annotation.NonNull;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.location.indoortracker.BaseNaoProximityEventsListener;
import com.dortaro.moca.location.indoortracker.NaoClient;
import com.dortaro.moca.proximity.LocationProvider;
import com.dortaro.moca.utils.logger.MLog;
import com.polestar.naosdk.api.external.NAOBeaconProximityHandle;
import com.polestar.naosdk.api.external.NAOGeofencingHandle;
import com.polestar.naosdk.api.external.NAOSyncListener;
import com.polestar.naosdk.api.external.TPOWERMODE;

import java.util.Locale;

/**
 * Wraps initialization, use and disposal of Nao Geofencing and Proximity clients.
 */
public class NaoProximityWrapper
{
    private static final String LAST_UPDATED_AT_KEY = "moca.naoProximityDriver.lastUpdatedAt";

    /**
     * Configuration property read once at construction: "high" in any letter case selects HIGH,
     * while any other value or no value keeps LOW.
     */
    public static final String MOCA_CUSTOM_NAO_PROXIMITY_POWER_MODE = "moca.CUSTOM_NAO.PROXIMITY_POWER_MODE";

    private final Application application;
    private final MOCA.LibContext libContext;
    private final BaseNaoProximityEventsListener fenceListener;

    private NAOGeofencingHandle geoFencingClient;
    private NAOBeaconProximityHandle beaconProxClient;

    /**
     * True only after startHandles started both handles as a pair, which happens in indoor
     * location mode.
     */
    private boolean handlesStarted = false;
    private boolean geofencingStarted = false;
    private boolean beaconProximityStarted = false;
    private boolean isInsideIndoorPlace = false;
    /**
     * Set by onStartErrorNoData; onSync restarts handles only while it is set, and every stop path
     * clears it.
     */
    private boolean waitingForData = false;

    /**
     * Last location type passed to onEnterIndoorPlace; setNaoApiKey and onSync use it to choose
     * between the beacon handle alone and both handles.
     */
    private LocationProvider.LocationType proximityType = LocationProvider.LocationType.IndoorLocation;
    private String naoApiKey;
    private TPOWERMODE powerMode = TPOWERMODE.LOW;



    public NaoProximityWrapper(@NonNull MOCA.LibContext libContext, @NonNull BaseNaoProximityEventsListener listener)
    {
        this.libContext = libContext;
        this.application = libContext.getApplication();
        this.fenceListener = listener;

        setupPowerModeFromConfig(libContext);
    }


    private void setupPowerModeFromConfig(@NonNull MOCA.LibContext libContext)
    {
        // Power mode defaults to low
        String powerModeString = libContext.getConfig().getCustomProperty(MOCA_CUSTOM_NAO_PROXIMITY_POWER_MODE);

        if (powerModeString != null) {
            powerModeString = powerModeString.toLowerCase(Locale.ROOT);
            if ("high".equals(powerModeString)) {
                powerMode = TPOWERMODE.HIGH;
            }
        }
    }


    /**
     * Stores the Nao API key and restarts the handles if the user is inside an indoor place
     */
    void setNaoApiKey(@NonNull String naoApiKey)
    {
        this.naoApiKey = naoApiKey;

        // Existing handles are not recreated here, and the started flags keep a running handle
        // from being started twice.
        if (isInsideIndoorPlace) {
            onEnterIndoorPlace(proximityType);
        }
    }



    private void createNaoHandles()
    {
        // The key is re-read from NaoUtils on every creation, replacing any value stored by
        // setNaoApiKey.
        naoApiKey = NaoUtils.getAccessKey();

        if (! canStartNaoHandles())
        {
            MLog.v("Cannot start nao handles. No valid nao key or Nao Classes not available");
            return;
        }

        assert naoApiKey != null;

        // Both handles share the application, helper service class, key and fenceListener, which
        // is passed as both of their listeners.
        geoFencingClient = new NAOGeofencingHandle(application, NaoHelperService.class, naoApiKey, fenceListener, fenceListener);

        geoFencingClient.setPowerMode(powerMode);

        beaconProxClient = new NAOBeaconProximityHandle(application, NaoHelperService.class, naoApiKey, fenceListener, fenceListener);

        beaconProxClient.setPowerMode(powerMode);
    }


    private boolean canStartNaoHandles()
    {
        return NaoUtils.isNaoAvailable() && naoApiKey != null && naoApiKey.length() > 0;
    }



    private synchronized void startHandles()
    {
        // Handles may be missing when creation was refused; a pair already started is not started
        // again.
        if (!areHandlesRunning() || handlesStarted) {
            return;
        }

        startGeofencing();
        startBeaconProximity();

        handlesStarted = true;
    }


    /**
     * Stops only when both handles exist and either the pair or the beacon handle alone was
     * started.
     */
    private void stopHandles()
    {
        // In Proximity mode only the beacon handle runs and handlesStarted stays false.
        if (!areHandlesRunning() || !(handlesStarted || beaconProximityStarted)) {
            return;
        }

        stopGeofencing();
        stopBeaconProximity();
        handlesStarted = false;
        waitingForData = false;
    }


    private void startGeofencing()
    {
        if (geoFencingClient != null && ! geofencingStarted)
        {
            MLog.d("Starting Geofencing Handle");
            geoFencingClient.start();
            geofencingStarted = true;
        }

    }


    private void stopGeofencing()
    {
        if (geoFencingClient != null && geofencingStarted)
        {
            MLog.d("Stopping geofencing Handle");
            geoFencingClient.stop();
            geofencingStarted = false;
        }
        // The listener is notified even when the handle was not running, so the driver resets its
        // zones on every call.
        fenceListener.onGeofencingHandleStopped();
        waitingForData = false;
    }


    private void startBeaconProximity()
    {
        if (beaconProxClient != null && !beaconProximityStarted)
        {
            MLog.d("Starting Beacon Proximity Handle");
            beaconProxClient.start();
            beaconProximityStarted = true;
        }
    }


    private void stopBeaconProximity()
    {
        if (beaconProxClient != null && beaconProximityStarted)
        {
            MLog.d("Stopping beacon proximity Handle");
            beaconProxClient.stop();
            beaconProximityStarted = false;
        }
        fenceListener.onBeaconProximityStopped();
        waitingForData = false;
    }


    public void close()
    {
        stopHandles();

        // Dropping both handles makes areHandlesRunning false, so the next syncHandles or
        // onEnterIndoorPlace creates fresh ones.
        this.beaconProxClient = null;
        this.geoFencingClient = null;
        this.handlesStarted = false;
        this.waitingForData = false;
    }


    void syncHandles(NAOSyncListener listener)
    {
        if (!areHandlesRunning()) {
            // Handles are created only when missing; the cloud sync is always requested through
            // the shared NaoClient.
            createNaoHandles();
        }

        NaoClient naoClient = NaoClient.getOrCreateInstance(libContext);
        naoClient.syncFromNaoCloud(listener);
    }


    private boolean areHandlesRunning()
    {
        // Checks only that both handle objects exist, not whether they were started.
        return geoFencingClient != null && beaconProxClient != null;
    }




    // ------------------------ For the Location Provider stuff
    // Called when the user has entered an indoor place

    public void onEnterIndoorPlace(LocationProvider.LocationType locType)
    {
        if (!areHandlesRunning()) {
            // Creation may be refused when Nao is unavailable or there is no key; the start
            // methods then do nothing because of their null checks.
            createNaoHandles();
        }

        if (locType == LocationProvider.LocationType.Proximity) {
            startBeaconProximity();
        }
        else {
          // Indoor location: start both handles
            startHandles();
        }

        proximityType = locType;
        isInsideIndoorPlace = true;
    }


    public void onExitIndoorPlace()
    {
        isInsideIndoorPlace = false;
        stopHandles();
    }


    public void onStartErrorNoData()
    {
        // Both handles are stopped one by one, whatever handlesStarted says, before a sync is
        // requested with fenceListener as its listener so that its result reaches the driver.
        stopGeofencing();
        stopBeaconProximity();

        syncHandles(fenceListener);

        handlesStarted = false;
        waitingForData = true;
    }


    public void onSync()
    {
        // Example: after a no-data error in Proximity mode, both handles are stopped and
        // waitingForData is set; on the next sync success the driver calls onSync, which starts
        // only the beacon handle.
        if (waitingForData)
        {
            MLog.d("Restarting NAO Proximity Handle(s) after NAO Sync");
            waitingForData = false;

            if (proximityType == LocationProvider.LocationType.Proximity) {
                startBeaconProximity();
            }
            else {
                startHandles();
            }
        }
    }


    /**
     * Nothing is reset here; waitingForData stays set, so a later successful sync still restarts
     * the handles.
     */
    public void onSyncFailed()
    {
    }
}
