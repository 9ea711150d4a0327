/*
 * Coordinates proximity detection and the data behind it. start() loads each enabled driver class
 * by name, registers for geofence callbacks and fetches proximity data in the background. Each
 * fetch result, or the locally cached data when the fetch fails, passes through updateCurrentData.
 * That method swaps in changed data, rebuilds the campaign manager, pushes the data to drivers and
 * geofences, and replays geofence events queued while no data was loaded. Events from drivers and
 * data reach the nested InternalEventListener, which forwards them to registered event listeners
 * and to the event and profile trackers.
 */
package com.dortaro.moca.proximity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.location.Geofence;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.drivers.nao.NaoUtils;
import com.dortaro.moca.location.GeoFenceTracker;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.location.indoortracker.NaoClient;
import com.dortaro.moca.proximity.campaign.CampaignManager;
import com.dortaro.moca.proximity.campaign.Experience;
import com.dortaro.moca.proximity.handler.ActionCentral;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.logger.MLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProximityManager implements MOCAProximityService, GeoFenceTracker.Listener {

    /**
     * Drivers are created by reflection from these names, so a driver class that is not on the
     * classpath only makes startDriver log a ClassNotFoundException and skip that driver.
     */
    private static final String NAO_DRIVER_CLASS = "com.dortaro.moca.drivers.nao.NaoProximityDriver";
    private static final String MOCA_DRIVER_CLASS = "com.dortaro.moca.drivers.MocaDriver";
    private static final String WIFI_BEACON_DRIVER_CLASS = "com.dortaro.moca.drivers.wifi.WifiDriver";

    /**
     * KitKat is API level 19, so isProximityAvailable reports false on any older device.
     */
    private static final int MIN_API_VERSION = Build.VERSION_CODES.KITKAT;

    /**
     * Stays null until the first fetch delivers data. While it is null, the query methods return
     * empty or false results and geofence callbacks are queued instead of applied.
     */
    private ProximityData _proximityData;

    private MOCA.LibContext _context;

    /**
     * Holds only drivers whose start() returned normally. A non-empty list makes start() return
     * early, and stop() empties it so a later start() can run again.
     */
    private List<ProximityDriver> _drivers = new LinkedList<>();
    private boolean _enabled = true;
    private boolean _started = false;
    private EventDelegate _eventDelegate = new EventDelegate();
    private InternalEventListener _internalListener = new InternalEventListener();
    private CampaignManager _campaignManager;
    private ActionCentral _actionCentral;
    private EventTracker _eventTracker;
    private ProfileTracker _profileTracker;

    /**
     * A CopyOnWriteArrayList lets onExitGeofence remove queued enters while it iterates the same
     * list, because iteration runs over a snapshot. A plain LinkedList would throw
     * ConcurrentModificationException there.
     */
    private List<Geofence> pendingOnEnterGeofences = new CopyOnWriteArrayList<>();
    private List<Geofence> pendingOnExitGeofences = new CopyOnWriteArrayList<>();
    private ProximityClient _proximityClient;

    /**
     * Every call builds a new manager; nothing is cached or shared between calls.
     */
    public static ProximityManager getInstance(MOCA.LibContext context) {
        return new ProximityManager(context);
    }

    /**
     * Only wires collaborators taken from the library context. No driver runs and no data is
     * loaded until start() is called.
     */
    private ProximityManager(MOCA.LibContext context) {
        _context = context;
        _actionCentral = new ActionCentral(context);
        _eventTracker = context.getTracker();
        _profileTracker = context.getProfileTracker();
        _proximityClient = new ProximityClient(context);
    }

    /**
     * Reports true only when both checks pass. For example, an API 18 device logs the version
     * warning and returns false without querying the Bluetooth LE feature.
     */
    public static boolean isProximityAvailable(Context context) {
        boolean result = false;
        if (Build.VERSION.SDK_INT < MIN_API_VERSION) {
            MLog.w("Proximity is not supported prior to API " + MIN_API_VERSION + ". Method invocation will be ignored");
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MLog.w("Bluetooth Low Energy stack is not available");
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Returns the running driver, or null when loading, instantiating, initializing or starting it
     * throws. The driver is added to _drivers only after start() returns, so a driver that fails
     * is never stopped later. The events listener is attached before start(), so anything the
     * driver reports once running goes to InternalEventListener. start() ignores the returned
     * value.
     */
    private ProximityDriver startDriver(String className, String id, String description) {

        MLog.d(description + " driver starting...");

        ProximityDriver driver;

        try {
            Class<?> clazz = Class.forName(className);
            driver = (ProximityDriver) clazz.newInstance();
            driver.initialize(_context, id);
            driver.setEventsListener(_internalListener);

            driver.start();
            _drivers.add(driver);
            MLog.i(description + " proximity driver started.");
        } catch (ClassNotFoundException e) {
            MLog.e("Start driver " + description + " failed. Class not found: " + e.getMessage());
            driver = null;
        } catch (Exception e) {
            MLog.e("Start driver " + description + " failed.", e);
            driver = null;
        }

        return driver;
    }

    /**
     * Returns without doing anything when proximity is disabled, the SDK is not initialized, or
     * drivers are already running.
     */
    public void start() {

        if (!_enabled || !MOCA.initialized() || !_drivers.isEmpty()) {
            return;
        }

        // Each driver is optional and started independently, so one failing does not stop the
        // others. isNaoEnabled can throw when NAO is configured but its SDK is absent, and that
        // exception leaves start() before the WiFi driver and the later steps run.
        if (isMocaDriverEnabled()) {
            startDriver(MOCA_DRIVER_CLASS, null, "MOCA");
        }

        if (isNaoEnabled()) {
            startDriver(NAO_DRIVER_CLASS, null, "NAO");
        }

        if(isWifiBeaconEnabled()) {
            startDriver(WIFI_BEACON_DRIVER_CLASS, null, "WIFI_BEACON");
        }

        // Once registered, geofence callbacks can arrive before the fetch finishes; they are then
        // queued in the pending lists until updateCurrentData replays them.
        _context.getGeoManager().addListener(this);
        fetchOnStart();
        // Later fetches run periodically from ProximitySyncTaskService.
        new SyncService(_context).scheduleProximitySyncTask();
        // Set only after every earlier step has returned without throwing.
        _started = true;
    }

    public boolean isRunning() {
        return _started;
    }

    private boolean isMocaDriverEnabled() {
        return _context.getConfig().isMocaDriverEnabled();
    }

    /**
     * Reads the custom flag, which defaults to false. It throws when the flag is on but the NAO
     * SDK cannot be found, so a misconfiguration fails at start() instead of silently running
     * without NAO.
     */
    private boolean isNaoEnabled() {
        boolean naoEnabled = _context.getConfig().getCustomBoolProperty("moca.CUSTOM_NAOMICRO_ENABLED", false);
        if (naoEnabled && !NaoUtils.isNaoAvailable()) {
            throw new RuntimeException("Missing NAO SDK. Add it to your Gradle dependencies " +
                    " or disable NAO Integration in the MOCA configuration");
        }
        return naoEnabled;
    }

    private boolean isWifiBeaconEnabled() {
        return _context.getConfig().isWiFiBeaconEnabled();
    }

    /**
     * Unregisters from geofences, then stops every driver. It does not clear the loaded proximity
     * data or the pending geofence queues.
     */
    public void stop() {
        MLog.d("Stopping drivers");
        _context.getGeoManager().removeListener(this);
        for (ProximityDriver driver : _drivers) {
            safeStopDriver(driver);
        }
        _drivers.clear();
        _started = false;
        MLog.d("Drivers stopped.");
    }

    /**
     * Logs and swallows the exception, so one failing driver does not keep the remaining ones from
     * being stopped.
     */
    private void safeStopDriver(ProximityDriver driver) {
        try {
            driver.stop();
        } catch(Exception e) {
            MLog.e("Stop driver failed, ignore & continue.", e);
        }
    }

    /**
     * Both failure branches apply the local cache in the same way and differ only in log level. An
     * update therefore runs even without network, as long as getLocalData returns something
     * non-null.
     */
    public void fetchAsync() {
        if (!MOCA.initialized()) {
            MLog.w("Ignoring fetch campaign because MOCA SDK is not initialized");
        } else {
            _proximityClient.updateAndReturnLatestData(new MOCACallback<ProximityData>() {
                @Override
                public void success(ProximityData proximityData) {
                    updateCurrentData(proximityData);
                }
                @Override
                public void failure(MOCAException e) {
                    if (e.getErrorCode() == MOCAException.ErrorCode.NoInternetConnection) {
                        MLog.w("No internet. Using proximity data from local cache [KEEP]");
                        updateCurrentData(_proximityClient.getLocalData());
                    } else {
                        MLog.e("Failed fetching proximity data from cloud. Using local data [KEEP]", e);
                        updateCurrentData(_proximityClient.getLocalData());
                    }
                }
            });
        }
    }

    /**
     * Unlike the overload without a callback, it does not check MOCA.initialized(). The caller's
     * callback runs only after updateCurrentData has applied the data. On failure, the cached data
     * is applied first and then callback.failure is called; any exception from either step,
     * including one from the callback, is logged and not rethrown.
     */
    public void fetchAsync(@Nullable final MOCACallback<ProximityData> callback) {
        _proximityClient.updateAndReturnLatestData(new MOCACallback<ProximityData>() {
            @Override
            public void success(ProximityData proximityData) {
                updateCurrentData(proximityData);
                if (callback != null) {
                    callback.success(proximityData);
                }
            }
            @Override
            public void failure(final MOCAException e) {
                try {
                    if (e.getErrorCode() == MOCAException.ErrorCode.NoInternetConnection) {
                        MLog.w("No internet. Using proximity data from local cache");
                        updateCurrentData(_proximityClient.getLocalData());
                    } else {
                        MLog.e("Failed fetching proximity data from cloud. Using local data [KEEP]", e);
                        updateCurrentData(_proximityClient.getLocalData());
                    }
                    if (callback != null) {
                        callback.failure(e);
                    }
                } catch (Exception ex) {
                    MLog.e("Handle fetchAsync failure error", ex);
                }
            }
        });
    }

    public MOCAProximityService getService() { return this; }

    public ActionCentral getActionCentral() { return _actionCentral; }

    @Override
    @Deprecated
    public void setEventListener(@NonNull EventListener listener) { addEventListener(listener); }

    /**
     * After registering, it immediately replays didEnterPlace to this listener alone for each
     * place already Inside. A listener added late therefore learns the current state without
     * waiting for the next transition.
     */
    public void addEventListener(@NonNull EventListener listener) {
        _eventDelegate.register(listener);
        notifyInsidePlaces(listener);
    }

    public void removeEventListener(@NonNull EventListener listener) {
        _eventDelegate.unregister(listener);
    }

    /**
     * Asks the registered event listeners whether the custom trigger fires; used by CustomTrigger.
     */
    public boolean handleCustomTrigger(String triggerId) {
        return _eventDelegate.handleCustomTrigger(triggerId);
    }

    @Override
    public void setActionListener(ActionListener listener) {
        _actionCentral.setCustomListener(listener);
    }

    private void notifyInsidePlaces(@NonNull EventListener listener) {
        List<Place> insidePlaces = getPlacesCurrentlyInside();
        for(Place place : insidePlaces) {
            listener.didEnterPlace(place);
        }
    }

    @NonNull
    private List<Place> getPlacesCurrentlyInside() {
        List<Place> insidePlaces = new LinkedList<>();
        if(_proximityData != null) {
            List<Place> places = _proximityData.getPlaces();
            for(Place place : places) {
                if(place.getCurrentState() == MOCARegionState.Inside) {
                    insidePlaces.add(place);
                }
            }
        }
        return insidePlaces;
    }

    @Override
    public ActionListener getActionListener() { return _actionCentral.getCustomListener(); }

    @Override
    public void setActionFilter(ActionFilter filter) {
        _actionCentral.setActionFilter(filter);
    }

    @Override
    public ActionFilter getActionFilter() { return _actionCentral.getActionFilter(); }

    @Override
    public boolean getEnabled() { return _enabled; }

    @Override
    public void setEnabled(boolean enabled) {
        // Only a change of value has an effect: true to false stops the drivers, and false to true
        // restarts them. _enabled is written before the restart, so a start() reached through the
        // switch passes its _enabled check.
        if (!enabled && _enabled) { stop(); }
        boolean restart = enabled && !_enabled;
        _enabled = enabled;
        // Enabling again restarts through the proximity switch, which checks it is on, available
        // and permitted.
        if (restart) { _context.switchboard().proximity().safeStart(); }
    }

    @Override
    public List<MOCABeacon> getBeacons() {
        // Returns a copy, so changes a caller makes to the list do not touch the loaded data. When
        // nothing is loaded, an empty list is returned.
        return _proximityData != null ? new ArrayList<>(_proximityData.getBeacons()) : new LinkedList<MOCABeacon>();
    }

    @Override
    public List<MOCAPlace> getPlaces() {
        return _proximityData != null ? new ArrayList<>(_proximityData.getPlaces()) : new LinkedList<MOCAPlace>();
    }

    public List<Experience> getExperiences() {
        return _proximityData != null ? new ArrayList<>(_proximityData.getExperiences()) : new LinkedList<Experience>();
    }

    public List<Segment> getSegments() {
        return _proximityData != null ? new ArrayList<>(_proximityData.getSegments()) : new LinkedList<Segment>();
    }

    @NonNull
    public ProximityData getProximityData() { return _proximityData != null ? _proximityData : new ProximityData(); }

    /**
     * Geofence callbacks
     */
    @Override
    public void onEnterGeofence(Geofence fence) {
        MLog.st();
        if(fence != null) {
            String placeId = fence.getRequestId();
            if(placeId != null) {
                if(_proximityData == null) {
                    MLog.i("On Enter Geofence -> Proximity Data not available. Operation queued.");
                    pendingOnEnterGeofences.add(fence);
                } else {
                    Resolver r = _proximityData.getResolver();
                    Place p = r.getPlaceById(placeId);
                    if(p != null) {
                        MLog.i("Enter place geofence: "+p.getName());
                        p.updateState(MOCARegionState.Inside);
                        if(_campaignManager != null) { _campaignManager.execute(); }
                    }
                }
            }
        }
    }

    @Override
    public void onExitGeofence(Geofence fence) {
        MLog.st();
        if(fence != null) {
            String placeId = fence.getRequestId();
            if(placeId != null) {
                if(_proximityData == null) {
                    MLog.i("On Exit Geofence -> Proximity Data not available. Operation queued.");
                    // An enter of this place queued earlier was undone by this exit.
                    for(Geofence queued : pendingOnEnterGeofences) {
                        // Example: enter A is queued, then exit A arrives. The queued enter is
                        // removed and the exit is queued, so the replay leaves A Outside.
                        if(placeId.equals(queued.getRequestId())) { pendingOnEnterGeofences.remove(queued); }
                    }
                    pendingOnExitGeofences.add(fence);
                } else {
                    Resolver r = _proximityData.getResolver();
                    Place p = r.getPlaceById(placeId);
                    if(p != null) {
                        MLog.i("Exit place geofence: " + p.getName());
                        p.updateState(MOCARegionState.Outside);
                        p.setAllZonesToState(MOCARegionState.Outside);
                        if(_campaignManager != null) { _campaignManager.execute(); }
                    }
                }
            }
        }
    }

    /**
     * Catches anything fetchAsync throws synchronously, so start() still schedules the periodic
     * sync and sets _started.
     */
    private void fetchOnStart() {
        try {
            fetchAsync();
        } catch(Exception e) {
            MLog.e("InitData Failed", e);
        }
    }

    /**
     * A null argument leaves the current data untouched. The work runs under this object's lock.
     * When the new data equals the current data, the existing instance and campaign manager are
     * kept, but listeners, drivers, geofences and pending events are still refreshed on every
     * call. For example, a failed fetch whose cache equals the current data still re-pushes that
     * data to the drivers.
     */
    void updateCurrentData(@Nullable ProximityData newProximityData) {

        if (newProximityData == null) {
            MLog.w("Proximity data no yet available. [NOP]");
        } else {
            synchronized (this) {
                if (_proximityData != null && _proximityData.equals(newProximityData)) {
                    MLog.d("Same proximity data, no changes.");
                } else {
                    MLog.d("Proximity Manager: Loading proximity data.");
                    _proximityData = newProximityData;
                    // The new data reports its events to the same InternalEventListener. The
                    // campaign manager is rebuilt from the new campaigns, replacing the previous
                    // one.
                    _proximityData.setListener(_internalListener);
                    _campaignManager = new CampaignManager(newProximityData.getCampaigns());
                    _campaignManager.setActionHandler(_actionCentral);
                }
                if (_eventDelegate != null) {
                    _eventDelegate.didLoadedBeaconsData(getBeacons());
                }
                // Pending events are replayed only after _proximityData is set. The replayed
                // callbacks therefore take the resolving branch instead of queueing themselves
                // again.
                updateDrivers(_proximityData);
                handlePendingEvents();
            }
        }
    }

    private void updateDrivers(@NonNull ProximityData proximityData) {
        // Drivers and the NAO client are updated only while proximity is enabled, but geofences
        // are always updated. isNaoAvailable is checked first, so isNaoEnabled cannot throw here.
        if (MOCA.proximityEnabled()) {
            for (ProximityDriver driver : _drivers) {
                driver.update(proximityData);
            }
            if (NaoUtils.isNaoAvailable() && isNaoEnabled()) {
                NaoClient naoClient = NaoClient.getOrCreateInstance(_context);
                naoClient.update(proximityData);
            }
        }

        GeoManager gm = _context.getGeoManager();

        if(gm != null) {
            gm.updateGeofences(proximityData.getPlacesWithGeofence(), proximityData.getResolver());
        }
    }

    /**
     * All queued exits are applied before all queued enters, so a place that was exited and then
     * entered while waiting ends up Inside. An exit drops the enters of its place queued before it,
     * so a place entered and then left while waiting ends up Outside.
     */
    private void handlePendingEvents() {
        for(Geofence fence : pendingOnExitGeofences) {
            onExitGeofence(fence);
        }
        for(Geofence fence : pendingOnEnterGeofences) {
            onEnterGeofence(fence);
        }
        pendingOnEnterGeofences.clear();
        pendingOnExitGeofences.clear();
    }

    /**
     * Returns false when no data is loaded, the id is null, or no action matches it. It returns
     * true once the action has been handed to ActionCentral as PushClicked.
     */
    public boolean handleActionFromClickedLocalNotification(String actionId) {
        boolean result = false;
        if (_proximityData != null && actionId != null) {
            Action action = _proximityData.findActionById(actionId);
            if (action == null) {
                MLog.w("Action from push not found: %s", actionId);
            } else {
                MLog.d("Handling action from push: %s", actionId);
                _actionCentral.handleActionFromPush(action, Situation.PushClicked);
                result = true;
            }
        }
        return result;
    }

    /**
     * The action comes with the push itself, so this works even before any proximity data is
     * loaded.
     */
    public boolean handleActionFromClickedRemoteNotification(Action action) {
        boolean result = false;
        if (action == null) {
            result = false;
        } else {
            MLog.d("Handling action from remote push clicked");
            _actionCentral.handleActionFromPush(action, Situation.PushClicked);
            result = true;
        }
        return result;
    }

    public void handleActionFromRemotePushReceived(@NonNull Action action) {
        MLog.d("Handling action from remote push received");
        _actionCentral.handleActionFromPush(action, Situation.RemotePushReceived);
    }

    @Override
    public boolean existsSegment(String segmentName) {
        boolean result = false;
        if (_proximityData != null) {
            if (segmentName != null) {
                Segment segment = _proximityData.findSegmentByName(segmentName);
                if (segment != null) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public boolean acceptSegment(String segmentName) {
        boolean result = false;
        try {
            if (_proximityData != null) {
                if (segmentName != null) {
                    Segment segment = _proximityData.findSegmentByName(segmentName);
                    if (segment != null) {
                        Evaluator evaluator = new Evaluator();
                        result = segment.evaluate(evaluator);
                    }
                }
            }
        } catch(Exception ex) {
            MLog.e("Evaluate segment failed. Assume NO and continue.", ex);
        }
        return result;
    }

    /**
     * Same as acceptSegment, but looks the segment up by id instead of by name.
     */
    public boolean acceptSegmentId(String segmentId) {
        boolean result = false;
        try {
            if (_proximityData != null) {
                if (segmentId != null) {
                    Segment segment = _proximityData.findSegmentById(segmentId);
                    if (segment != null) {
                        Evaluator evaluator = new Evaluator();
                        result = segment.evaluate(evaluator);
                    }
                }
            }
        } catch(Exception ex) {
            MLog.e("Evaluate segment failed. Assume NO and continue.", ex);
        }
        return result;
    }

    /**
     * Precondition: proximity data must already be loaded, because _proximityData is dereferenced
     * without a null check.
     */
    public void setExitRegionsIfNecessary() {
        _proximityData.setRegionsToOutsideAfterFired();
    }

    /**
     * Also dereferences _proximityData directly, so it needs loaded data.
     */
    public void setExitWifiBeacons() { _proximityData.setWifiBeaconsToOutside(); }

    /**
     * One instance is shared by every driver and by the current proximity data. Each event is
     * fanned out to the registered listeners and to the event and profile trackers.
     */
    private class InternalEventListener implements ProximityEventListener {

        @Override
        public void onRunCampaign() {
            if(_campaignManager != null) {
                _campaignManager.execute();
            }
        }

        @Override
        public void didEnterRange(MOCABeacon beacon, MOCAProximity proximity) {
            _eventDelegate.didEnterRange(beacon, proximity);
            _eventTracker.trackProximity("enter", beacon, proximity);
            _profileTracker.trackEnterBeacon(beacon.getId());
        }

        @Override
        public void didExitRange(MOCABeacon beacon) {
            _eventDelegate.didExitRange( beacon);
            _eventTracker.trackProximity("exit", beacon);
            _profileTracker.trackExitBeacon(beacon.getId());
        }

        @Override
        public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity prevProximity, MOCAProximity curProximity) {
            _eventDelegate.didBeaconProximityChange(beacon, prevProximity, curProximity);
        }

        @Override
        public void didBeginSighting(MOCABeacon beacon) {
            // Only the profile tracker records the start of a sighting. The event tracker hears
            // about it only through didEndSighting.
            _profileTracker.trackBeginBeaconSighting(beacon.getId());
        }

        @Override
        public void didEndSighting(MOCABeacon beacon, double sightingDurationInSeconds) {
            // Sightings shorter than 3 seconds are dropped from both trackers. For example, 2.5
            // seconds records nothing, while 3.0 seconds is recorded.
            if (sightingDurationInSeconds >= 3d) {
                _eventTracker.trackEndProximitySighting(beacon, sightingDurationInSeconds);
                _profileTracker.trackEndBeaconSighting(beacon.getId(), sightingDurationInSeconds);
            }
        }

        @Override
        public void didEnterPlace(MOCAPlace place) {
            _eventDelegate.didEnterPlace(place);
            _profileTracker.trackEnterPlace(place.getId());
            _eventTracker.trackProximity("enter", place);
        }

        @Override
        public void didExitPlace(MOCAPlace place) {
            _eventDelegate.didExitPlace(place);
            _profileTracker.trackExitPlace(place.getId());
            _eventTracker.trackProximity("exit", place);
        }

        @Override
        public void didEnterZone(MOCAZone zone) {
            _eventDelegate.didEnterZone(zone);
            _profileTracker.trackEnterZone(zone.getId());
            _eventTracker.trackProximity("enter", zone);
        }

        @Override
        public void didExitZone(MOCAZone zone) {
            _eventDelegate.didExitZone(zone);
            _profileTracker.trackExitZone(zone.getId());
            _eventTracker.trackProximity("exit", zone);
        }

        @Override
        public void didEnterLabel(MOCALabel label,MOCARegion parentRegion) {
            if (_eventDelegate != null) {
                _eventDelegate.didEnterLabel(label, parentRegion);
            }
            // Labels are tracked by name, while beacons, places and zones are tracked by id.
            _profileTracker.trackEnterLabel(label.getName());
            _eventTracker.trackProximity("enter", label);

        }
        @Override
        public void didExitLabel(MOCALabel label,MOCARegion parentRegion) {
            if (_eventDelegate != null) {
                _eventDelegate.didExitLabel(label, parentRegion);
            }
            _profileTracker.trackExitLabel(label.getName());
            _eventTracker.trackProximity("exit", label);

        }

        @Override
        public boolean handleCustomTrigger(String trigger) {
            return _eventDelegate.handleCustomTrigger(trigger);
        }

        @Override
        public void didLoadedBeaconsData(List<MOCABeacon> beacons) {
            _eventDelegate.didLoadedBeaconsData(beacons);
        }
    }
}
