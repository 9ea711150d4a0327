package com.dortaro.moca.location.indoortracker;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.dortaro.moca.MOCAIndoorClient;
import com.dortaro.moca.core.Permissions;
import com.dortaro.moca.drivers.nao.NaoHelperService;
import com.dortaro.moca.drivers.nao.NaoLocationListenerAdapter;
import com.dortaro.moca.utils.logger.MLog;
import com.polestar.naosdk.api.external.NAOGeofencingHandle;
import com.polestar.naosdk.api.external.NAOLocationHandle;
import com.polestar.naosdk.api.external.TPOWERMODE;

/**
 * The indoor location client an app gets from MOCA.createIndoorClient. It runs two NAO handles
 * sharing one NaoLocationListenerAdapter: a geofencing handle that watches the overall NAO site,
 * and a location handle that runs only while the device is inside that site. Positions, warnings
 * and errors reach the app's listener on the main thread.
 */
public class IndoorLocationClient implements MOCAIndoorClient {

    private final Listener listener;
    private final Application application;
    private final NaoClient naoClient;
    private final NaoLocationListenerAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NAOLocationHandle locationHandle;
    private NAOGeofencingHandle geofencingHandle;
    /**
     * NAO key the handles were built with; handles are rebuilt when the key changes.
     */
    private String handlesApiKey;
    private PowerMode powerMode = PowerMode.LOW;

    /**
     * True between start() and stop(): the app wants indoor positions.
     */
    private boolean started = false;
    private boolean geofencingStarted = false;
    private boolean locationStarted = false;
    private boolean closed = false;

    /**
     * Unless lazy, the client starts at once; a lazy client starts when the app calls start().
     */
    IndoorLocationClient(@NonNull Listener listener, Application application, NaoClient naoClient, boolean lazy) {
        this.listener = listener;
        this.application = application;
        this.naoClient = naoClient;
        this.adapter = new NaoLocationListenerAdapter(this, listener);
        if (!lazy) {
            start();
        }
    }

    /**
     * Requests a sync of the NAO site data. The adapter gets the result: it tells the listener,
     * and restarts the client if it was stopped for lack of positioning data.
     */
    @Override
    public void sync() {
        naoClient.syncFromNaoCloud(adapter);
    }

    /**
     * Starts watching the NAO site. Every start also syncs the site data, so a client stopped
     * for a missing positioning database gets it and is restarted.
     */
    @Override
    public synchronized void start() {
        if (closed || started) {
            return;
        }
        started = true;
        sync();
        startNaoGeofencingHandle();
    }

    @Override
    public synchronized void stop() {
        started = false;
        stopNaoIndoorHandle();
        stopNaoGeofencingHandle();
    }

    /**
     * Stops the client and detaches it from the NAO client; it cannot be started again.
     */
    @Override
    public synchronized void close() {
        stop();
        closed = true;
        locationHandle = null;
        geofencingHandle = null;
        naoClient.removeIndoorClient(this);
    }

    @Override
    public synchronized void setPowerMode(PowerMode powerMode) {
        this.powerMode = powerMode;
        if (locationHandle != null) {
            locationHandle.setPowerMode(toNaoPowerMode(powerMode));
        }
        if (geofencingHandle != null) {
            geofencingHandle.setPowerMode(toNaoPowerMode(powerMode));
        }
    }

    @Override
    public PowerMode getPowerMode() {
        return powerMode;
    }

    /**
     * The device entered a MOCA place with indoor location: watch the NAO site again.
     */
    public synchronized void onEnterIndoorPlace() {
        if (started) {
            startNaoGeofencingHandle();
        }
    }

    /**
     * The device left the indoor place: both handles stop until the next enter or start.
     */
    public synchronized void onExitIndoorPlace() {
        stopNaoIndoorHandle();
        stopNaoGeofencingHandle();
    }

    /**
     * Inside the NAO site (geofencing handle): start indoor positioning.
     */
    public synchronized void startNaoIndoorHandle() {
        if (!started || locationStarted) {
            return;
        }
        if (!Permissions.hasFineLocationPermission(application)) {
            postPermissionWarning();
            return;
        }
        if (createHandles()) {
            MLog.d("Starting NAO location handle");
            // Set first: a handle may report an error (and get stopped) from inside start().
            locationStarted = true;
            locationHandle.start();
        }
    }

    /**
     * Outside the NAO site: stop indoor positioning.
     */
    public synchronized void stopNaoIndoorHandle() {
        if (locationHandle != null && locationStarted) {
            MLog.d("Stopping NAO location handle");
            locationHandle.stop();
        }
        locationStarted = false;
    }

    private void startNaoGeofencingHandle() {
        if (geofencingStarted) {
            return;
        }
        if (!Permissions.hasFineLocationPermission(application)) {
            postPermissionWarning();
            return;
        }
        if (createHandles()) {
            MLog.d("Starting NAO indoor geofencing handle");
            geofencingStarted = true;
            geofencingHandle.start();
        }
    }

    private void stopNaoGeofencingHandle() {
        if (geofencingHandle != null && geofencingStarted) {
            MLog.d("Stopping NAO indoor geofencing handle");
            geofencingHandle.stop();
        }
        geofencingStarted = false;
    }

    /**
     * Builds both handles with the NAO client's current key, rebuilding them when the key has
     * changed. Returns false while no key is known.
     */
    private boolean createHandles() {
        String apiKey = naoClient.getNaoApiKey();
        if (apiKey == null || apiKey.length() == 0) {
            MLog.w("Cannot start indoor location: no NAO key in the proximity data yet");
            return false;
        }
        if (apiKey.equals(handlesApiKey) && locationHandle != null && geofencingHandle != null) {
            return true;
        }
        boolean wasLocationStarted = locationStarted;
        boolean wasGeofencingStarted = geofencingStarted;
        stopNaoIndoorHandle();
        stopNaoGeofencingHandle();

        TPOWERMODE naoPowerMode = toNaoPowerMode(powerMode);
        locationHandle = new NAOLocationHandle(application, NaoHelperService.class, apiKey, adapter, adapter);
        locationHandle.setPowerMode(naoPowerMode);
        geofencingHandle = new NAOGeofencingHandle(application, NaoHelperService.class, apiKey, adapter, adapter);
        geofencingHandle.setPowerMode(naoPowerMode);
        handlesApiKey = apiKey;

        // Handles that were running keep running with the new key.
        if (wasGeofencingStarted) {
            geofencingStarted = true;
            geofencingHandle.start();
        }
        if (wasLocationStarted) {
            locationStarted = true;
            locationHandle.start();
        }
        return true;
    }

    private static TPOWERMODE toNaoPowerMode(PowerMode powerMode) {
        return powerMode == PowerMode.HIGH ? TPOWERMODE.HIGH : TPOWERMODE.LOW;
    }

    private void postPermissionWarning() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWarning(Warning.LOCATION_PERMISSION_NOT_GRANTED,
                        "Indoor location needs the fine location permission");
            }
        });
    }
}
