package com.dortaro.moca.location.indoortracker;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAIndoorClient;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.drivers.nao.NaoProximityWrapper;
import com.dortaro.moca.drivers.nao.NaoUtils;
import com.dortaro.moca.indoor.IndoorLocationDriver;
import com.dortaro.moca.proximity.BaseProximityEventListener;
import com.dortaro.moca.proximity.LocationProvider;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.utils.logger.MLog;
import com.polestar.naosdk.api.external.NAOERRORCODE;
import com.polestar.naosdk.api.external.NAOException;
import com.polestar.naosdk.api.external.NAOServicesConfig;
import com.polestar.naosdk.api.external.NAOSyncListener;
import com.polestar.naosdk.managers.NaoContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton bridge between place events from the ProximityManager and the NAO indoor and proximity
 * clients it creates. It forwards indoor geofence enters and exits to those clients.
 */
public class NaoClient extends BaseProximityEventListener implements IndoorLocationDriver, NAOSyncListener {
    private static NaoClient instance;

    public static final String NAO_LAZY_START_KEY = "nao.lazyStart";


    private final MOCA.LibContext libContext;
    private String naoApiKey;
    private Place currentIndoorPlace;
    private boolean started;
    private List<IndoorLocationClient> indoorLocationClients = new CopyOnWriteArrayList<>();
    /**
     * Proximity clients are held weakly, so each caller must keep its own reference. A collected
     * wrapper is skipped during notification, and its entry stays in the list until close().
     */
    private List<WeakReference<NaoProximityWrapper>> proximityClients = new CopyOnWriteArrayList<>();
    /**
     * Places are kept in entry order. When the current indoor place is left, the last element
     * becomes current.
     */
    private List<Place> placesCurrentlyInside = new ArrayList<>();

    /**
     * Construction goes on even when MOCA is not initialized; only an error is logged. This is the
     * only place the instance registers as a place event listener; close() keeps it registered.
     */
    private NaoClient(MOCA.LibContext libContext) {
        if (!MOCA.initialized()) {
            MLog.e("Cannot start MOCAIndoorLocationTracker, MOCA SDK not initialized");
        }
        this.libContext = libContext;
        final ProximityManager proximityManager = libContext.getProximityManager();
        if (proximityManager != null) {
            proximityManager.addEventListener(this);
        }
    }


    /**
     * One client per library context: a new context (after a shutdown and a new init) gets a new
     * client, registered with that context's proximity manager.
     */
    public static NaoClient getOrCreateInstance(MOCA.LibContext libContext) {
        if (instance == null || instance.libContext != libContext) {
            instance = new NaoClient(libContext);
        }
        return instance;
    }


    public void syncFromNaoCloud(@Nullable final NAOSyncListener syncListener) {
        // No sync is attempted when the key is null, empty or "emulator".
        if (naoApiKey == null || "".equals(naoApiKey) || "emulator".equals(naoApiKey) ) {
            // no nao project
            return;
        }
        // Returns before scheduling anything when data may not be sent.
        if (!libContext.canTransmitData()) {
            MLog.e("Cannot start Nao Sync: \"WiFi only\" activated or not internet available");
            return ;
        }
        if (isAvailable()) {
            // Without a caller listener this instance is used, and its callbacks only log.
            final NAOSyncListener listener = syncListener != null ? syncListener : this;
            Runnable naoSyncRunnable = new Runnable() {

                @Override
                public void run() {
                    try {
                        NaoContext naoContext = NAOServicesConfig.getNaoContextOrThrow();
                        // naoApiKey is read when the runnable runs, so an update() during the
                        // delay changes the key used.
                        naoContext.synchronizeData(naoApiKey, listener);
                    } catch (NAOException e) {
                        MLog.e("Nao Sync failed while getting Nao Context, " + e.getMessage());
                    }

                }
            };
            // delay the synchronization by 3 seconds
            new Handler(Looper.getMainLooper()).postDelayed(naoSyncRunnable, 3000);
        }
    }
    @Override
    public boolean isAvailable() {
        return NaoUtils.isNaoAvailable();
    }

    /**
     * Only sets the started flag; it neither registers listeners nor syncs.
     */
    public void start() {
        if (isAvailable()) {
            this.started = true;
        }else {
            MLog.v("Nao client can't start");
        }
    }


    /**
     * Closes the indoor location clients (indoor analytics stops). The NAO proximity clients of
     * the proximity driver share this instance: they keep the place events, the places inside and
     * the started state.
     */
    public void close() {
        // The exit is sent before the list is cleared, so existing clients still receive it.
        for (IndoorLocationClient mocaIndoorClient : indoorLocationClients) {
            mocaIndoorClient.onExitIndoorPlace();
        }
        this.indoorLocationClients.clear();
    }

    public
    @Nullable String getNaoApiKey() {
        return naoApiKey;
    }


    /**
     * Creates a new indoor location client, but only if this Nao client was started
     * and the NAO SDK is available.
     * <p/>
     * You will have to call {@link #start()} on this Nao client before creating indoor clients.

     * @param listener a listener to make the integration application aware of geofence enters and location changes
     * @param args The optional arguments. You can use {@link #NAO_LAZY_START_KEY}, passing a boolean
     *             value to inform the client it should be lazy started. Generally, you would like to
     *             set this to true if your application needs location service only when on foreground.
     * @return a new instance or null if the Nao client is not started or NAO is not available
     */
    @Override
    public
    @Nullable
    MOCAIndoorClient createIndoorLocationClient(@NonNull MOCAIndoorClient.Listener listener
            , Map<String, Object> args) {

        if (!started) {
            MLog.e("Cannot create Indoor Client. You must start Nao client first.");
            return null;
        }

        IndoorLocationClient indoorLocationClient = null;
        if (NaoUtils.isNaoAvailable()) {
            boolean isLazy = getLazyStartArgument(args);
            indoorLocationClient = new IndoorLocationClient(listener, libContext.getApplication(), this, isLazy);
            // The client stays registered until removeIndoorClient() or close().
            indoorLocationClients.add(indoorLocationClient);
            MLog.d("Number of Indoor clients: " + indoorLocationClients.size());
        }

        return indoorLocationClient;

    }

    public
    @Nullable
    NaoProximityWrapper createProximityClient(@NonNull BaseNaoProximityEventsListener proximityListener) {
        if (!started) {
            MLog.e("Cannot create NAO proximity client. You must start Nao client first.");
            return null;
        }

        NaoProximityWrapper proximityWrapper = null;
        if (NaoUtils.isNaoAvailable()) {
            proximityWrapper = new NaoProximityWrapper(libContext, proximityListener);

            final WeakReference<NaoProximityWrapper> weakRef = new WeakReference<NaoProximityWrapper>(proximityWrapper);
            proximityClients.add(weakRef);
        }

        return proximityWrapper;
    }


    /**
     * locationType reaches only the proximity clients.
     */
    private void notifyEnterIndoorGeofence(LocationProvider.LocationType locationType) {
        for (IndoorLocationClient indoorClient : indoorLocationClients) {
            indoorClient.onEnterIndoorPlace();
        }
        for (WeakReference<NaoProximityWrapper> obj : proximityClients) {
            NaoProximityWrapper naoProxClient = obj.get();
            if (naoProxClient != null) {
                naoProxClient.onEnterIndoorPlace(locationType);
            }
        }
    }

    private void notifyExitIndoorGeofence() {
        for (IndoorLocationClient mocaIndoorClient : indoorLocationClients) {
            mocaIndoorClient.onExitIndoorPlace();
        }
        for (WeakReference<NaoProximityWrapper> obj : proximityClients) {
            NaoProximityWrapper naoProxClient = obj.get();
            if (naoProxClient != null) {
                naoProxClient.onExitIndoorPlace();
            }
        }
    }

    private boolean getLazyStartArgument(Map<String, Object> args) {
        boolean isLazy = false;
        if (args != null) {
            Object arg = args.get(NAO_LAZY_START_KEY);
            if (arg != null) {
                // A non-Boolean value under NAO_LAZY_START_KEY throws ClassCastException. A
                // missing key or a null map gives false.
                isLazy = (Boolean) arg;
            }

        }
        return isLazy;
    }

    void removeIndoorClient(IndoorLocationClient indoorTracker) {
        indoorLocationClients.remove(indoorTracker);
        MLog.d("Number of Indoor clients:" + indoorLocationClients.size());
    }


    @Override
    public void didEnterPlace(MOCAPlace moPlace) {
        // Every place reported here must be a Place.
        Place place = (Place) moPlace;
        if (place.hasIndoorLocation()) {
            currentIndoorPlace = place;
            // The place is recorded before the key and started check, so exits stay matched while
            // notifications are off. Entering the same place twice adds a second entry.
            placesCurrentlyInside.add(place);
            final LocationProvider locationProvider = place.getLocationProvider();
            final LocationProvider.LocationType locType = locationProvider.getLocationType();
            // Enter is sent only when a NAO key is known and start() succeeded.
            if (naoApiKey == null ||  !started) {
                // this is not a nao project, or we cannot start nao client
                // just do nothing
                return;
            }
            notifyEnterIndoorGeofence(locType);
        }
    }

    @Override
    public void didExitPlace(MOCAPlace moPlace) {
        Place leftPlace = (Place) moPlace;
        // Removes only the first equal entry.
        placesCurrentlyInside.remove(leftPlace);
        if (leftPlace.equals(currentIndoorPlace)) {
            // we're exiting the geofence where indoor detection is enabled
            for (IndoorLocationClient mocaIndoorClient : indoorLocationClients) {
                mocaIndoorClient.onExitIndoorPlace();
            }
            if (!placesCurrentlyInside.isEmpty()) {
                int lastPosition = placesCurrentlyInside.size() - 1;
                // Switches to the most recently entered remaining place without sending a new
                // enter event.
                currentIndoorPlace = placesCurrentlyInside.get(lastPosition);

            } else {
                currentIndoorPlace = null;
                // Proximity clients hear the exit only once no indoor place remains.
                notifyExitIndoorGeofence();
            }
        }
    }

    @Override
    public void onSynchronizationSuccess() {
        MLog.d("NAO SDK Synchronized OK");
    }

    @Override
    public void onSynchronizationFailure(NAOERRORCODE naoerrorcode, String s) {
        MLog.e("NAO SDK failed: " + s);
    }

    public void update(ProximityData proximityData) {
        // A null key disables both the sync and enter notifications.
        this.naoApiKey = NaoUtils.getAccessKey(proximityData);

    }

}
