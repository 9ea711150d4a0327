/*
 * Runs beacon proximity detection on Android through the AltBeacon BeaconManager, turning
 * monitoring and ranging callbacks into state changes on BeaconRegion objects built from the
 * current ProximityData. initialize configures the manager and registers this object for its
 * callbacks, and start binds to the beacon service. Once onBeaconServiceConnect fires,
 * completeStartDriver rebuilds the region maps, stops regions no longer wanted and queues a
 * background task that starts monitoring. Entering a region starts ranging for it, ranged beacons
 * become BeaconState arrays, and handled events ask the listener to run campaigns, while update
 * swaps the data and restarts. Shared flags and maps are changed mostly inside blocks synchronized
 * on this driver.
 */
package com.dortaro.moca.drivers;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.drivers.profiles.BeaconScanningProfile;
import com.dortaro.moca.proximity.BeaconRegion;
import com.dortaro.moca.proximity.BeaconState;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityDriver;
import com.dortaro.moca.proximity.ProximityEventListener;
import com.dortaro.moca.utils.logger.MLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * Each interface has a role: as ProximityDriver the library controls the driver, as RangeNotifier
 * and BootstrapNotifier it receives ranging and monitoring callbacks, and as BeaconConsumer it is
 * the object BeaconManager binds, so service binding goes through bindService and unbindService
 * below.
 */
public class MocaDriver implements ProximityDriver, RangeNotifier, BeaconConsumer, BootstrapNotifier {
    /**
     * Shared zero-length result that getBeaconStates returns for an empty ranging batch, so no
     * array is allocated on scans that see nothing.
     */
    private static final BeaconState[] EMPTY = new BeaconState[0];
    /**
     * Handed to BeaconManager.setRegionExitPeriod, so a region is reported as exited only after 12
     * seconds without a sighting.
     */
    private static final int REGION_EXIT_PERIOD_MS = 12000;
    /**
     * Set by start and cleared by stop only when stopDriver succeeds; startDriver,
     * completeStartDriver, update and stopDriver all return early while it is false.
     */
    private boolean _started = false;
    /**
     * Set by update just before a restart; completeStartDriver logs a restart and clears it, and
     * stopDriver skips its stop log while it is set.
     */
    private boolean _isRestarting = false;
    private ProximityData _proximityData;
    private BeaconManager _beaconManager;
    /**
     * Regions to monitor, keyed by Region unique id, which createRegionForBeacon sets to the
     * proximity beacon id.
     */
    private Map<String, Region> _regionsMap;
    /**
     * Tracking objects under the same keys as _regionsMap; getMocaRegion looks callbacks up here,
     * so events for regions missing from this map are ignored.
     */
    private Map<String, BeaconRegion> _beaconRegions;
    private ProximityEventListener _listener;
    private RegionBootstrap _regionBootstrap;
    private BackgroundPowerSaver _bgPowerSaver;
    private Context _context;
    /**
     * Distance limits in meters used by getProximityByDistance; both stay zero when initialize
     * finds no configuration.
     */
    private int _immediateThreshold;
    private int _nearThreshold;
    private long _foregroundTimeBetweenScans;
    private long _foregroundScanDuration;
    private long _backgroundTimeBetweenScans;
    private long _backgroundScanDuration;
    /**
     * Most recently queued monitoring task; the next task receives it as its parameter and waits
     * on its latch.
     */
    private StartBeaconMonitoringAsyncTask beaconMonitoringTask;
    /**
     * True from onBeaconServiceConnect until the next bindService, unbindService or stopDriver;
     * startDriver uses it to choose between finishing setup now and binding first.
     */
    private boolean altBeaconConnected = false;

    /**
     * Starts monitoring every region in its map on a background thread, one task after another:
     * each task gets the previously queued task as its parameter and waits up to 60 seconds for
     * that task's latch before registering its own regions.
     */
    private static class StartBeaconMonitoringAsyncTask extends AsyncTask<StartBeaconMonitoringAsyncTask, Void, Void> {

        private final MocaDriver mocaDriver;
        /**
         * The driver's _regionsMap object at queue time, not a copy, so a later stopDriver
         * clearing that map also empties what this task iterates.
         */
        private final Map<String, Region> regionsMap;
        /**
         * Created when doInBackground begins and counted down only after all regions are
         * registered; a failed task leaves it at one, so the following task waits out the full
         * timeout.
         */
        private CountDownLatch currentTaskLatch;
        private StartBeaconMonitoringAsyncTask previousAsyncTask;
        private final int MAX_TASK_EXECUTION_TIME_SECONDS = 60;

        StartBeaconMonitoringAsyncTask(@NonNull MocaDriver driver, @NonNull Map<String, Region> regionsMap) {
            this.mocaDriver = driver;
            this.regionsMap = regionsMap;
        }
        @Override
        protected Void doInBackground(@NonNull StartBeaconMonitoringAsyncTask... asyncTasks) {

            // Null for the first task ever queued, because beaconMonitoringTask starts out null;
            // waitForAsyncTaskOrStopIt then skips waiting.
            previousAsyncTask = asyncTasks[0];

            try {
                MLog.v("Starting Start Beacon Monitoring Async Task.");
                // The latch exists before this task starts waiting, so a task queued meanwhile can
                // wait on it rather than on null.
                currentTaskLatch = new CountDownLatch(1);
                waitForAsyncTaskOrStopIt();
                startMonitoringRegions();
            } catch (RemoteException e) {
                // A RemoteException from registering a region routes to
                // onStartMonitoringRegionsFailed, which stops the whole driver.
                mocaDriver.onStartMonitoringRegionsFailed(e);
            }
            return null;
        }

        private void startMonitoringRegions() throws RemoteException {
            BeaconManager beaconManager = mocaDriver.getBeaconManager();
            // With no manager the failure handler runs and the latch is never counted down.
            if (beaconManager == null) {
                IllegalStateException error = new IllegalStateException("Beacon Manager is not available. Cannot start monitoring beacons.");
                mocaDriver.onStartMonitoringRegionsFailed(error);
            } else {
                for (Region region : regionsMap.values()) {
                    MLog.d("Start monitoring beacon-region " + region.getUniqueId());
                    beaconManager.startMonitoringBeaconsInRegion(region);
                }
                // Counted down only after the loop finishes, so a waiting task sees completion
                // only once every region has been registered.
                currentTaskLatch.countDown();
                mocaDriver.onStartMonitoringRegionsCompleted();
            }
        }

        /**
         * When the await times out it returns without error and registration goes on; only an
         * interrupt cancels the previous task. If the previous task has not yet created its latch,
         * this task logs an error and does not wait at all.
         */
        private void waitForAsyncTaskOrStopIt() {
            if (previousAsyncTask != null) {
                CountDownLatch previousLatch = previousAsyncTask.getTaskLatch();
                if (previousLatch == null) {
                    MLog.e("Previous task has a null latch. This should not happen");
                }
                else {
                    // The count check only decides whether to log; the await below runs either way
                    // and returns at once for a latch already at zero.
                    if (previousLatch.getCount() > 0) {
                        MLog.v("There is another task registering beacons. Waiting for it to finish...");
                    }
                    try {
                        previousLatch.await(MAX_TASK_EXECUTION_TIME_SECONDS, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        MLog.e("Start monitoring beacons is taking more than " + MAX_TASK_EXECUTION_TIME_SECONDS  + " seconds. If you see this message very often, please contact MOCA Support. Restarting task. Error: " + e.getMessage());
                        previousAsyncTask.cancel(true);
                    }
                }
            }
        }

        CountDownLatch getTaskLatch() {
            return currentTaskLatch;
        }
    }

    @Override
    public void initialize(MOCA.LibContext libContext, String appState) {
        // Configuration comes from the global MOCA lib context, not the libContext argument; when
        // it is null the thresholds and scan periods keep their zero defaults, but the manager is
        // still set up below.
        MOCAConfig config = MOCA.getLibContext().getConfig();
        if (config != null) {
            _immediateThreshold = config.getProximityImmediateThreshold();
            _nearThreshold = config.getProximityNearThreshold();

            BeaconScanningProfile profile = config.getBeaconScanningProfile();
            _foregroundTimeBetweenScans = profile.getForegroundTimeBetweenScans();
            _foregroundScanDuration = profile.getForegroundScanDuration();
            _backgroundTimeBetweenScans = profile.getBackgroundTimeBetweenScans();
            _backgroundScanDuration = profile.getBackgroundScanDuration();

            MLog.d("MOCA Driver Scanning Profile: " + profile.getName());
            MLog.d("MOCA Driver foregroundTimeBetweenScans: " + _foregroundTimeBetweenScans);
            MLog.d("MOCA Driver foregroundScanDuration: " + _foregroundScanDuration);
            MLog.d("MOCA Driver backgroundTimeBetweenScans: " + _backgroundTimeBetweenScans);
            MLog.d("MOCA Driver backgroundScanDuration: " + _backgroundScanDuration);

        } else {
            MLog.e("Cannot start MOCA Beacon Driver, configuration not found");
        }

        _context = libContext.getApplication();
        // The manager is a per-application instance, so the notifiers and parser added here apply
        // to every user of it in the process.
        _beaconManager = BeaconManager.getInstanceForApplication(_context);
        // Installs AltBeacon's empty logger, turning off the library's own logging.
        LogManager.setLogger(Loggers.empty());
        // Registering as both range and monitor notifier is what routes didRangeBeaconsInRegion,
        // didEnterRegion and didExitRegion to this driver.
        _beaconManager.addRangeNotifier(this);
        _beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        _beaconManager.addMonitorNotifier(this);
        BeaconManager.setRegionExitPeriod(REGION_EXIT_PERIOD_MS);
        // AltBeacon's BackgroundPowerSaver follows the app's activity lifecycle and switches the
        // manager between the foreground and background scan periods set in startDriver.
        _bgPowerSaver = new BackgroundPowerSaver(_context);
    }

    @Override
    public void start() {
        // Must be set before startDriver, which returns at once while the driver is not started.
        _started = true;
        startDriver();
        _beaconManager.bind(this);
    }

    @Override
    public void stop() {
        try {
            stopDriver();
            _started = false;
        } catch (RemoteException e) {
            // A RemoteException leaves _started true and is rethrown unchecked to the caller.
            throw new RuntimeException("Stop driver failed", e);
        }
    }

    @Override
    public boolean isRunning() {
        return _started;
    }

    @Override
    public void update(@Nullable ProximityData data) {
        synchronized (this) {
            try {
                synchronized (this) {
                    if (!_started) {
                        return;
                    }

                    if (data == null) {
                        stopDriver();
                    } else if (!data.equals(_proximityData)) {
                        MLog.d("Updating MOCA beacon engine data.");

                        _isRestarting = true;
                        _proximityData = data;
                        // The new data object gets the current listener, since it replaces the one
                        // that carried it before.
                        _proximityData.setListener(_listener);

                        startDriver();

                    }
                }
            } catch (RemoteException e) {
                throw new RuntimeException("Update driver data failed", e);
            }
        }
    }

    @Override
    public ProximityEventListener getEventsListener() {
        return _listener;
    }

    @Override
    public void setEventsListener(ProximityEventListener listener) {
        _listener = listener;
    }

    @Nullable
    private BeaconRegion getMocaRegion(@Nullable Region region) {
        BeaconRegion mocaRegion = null;
        if (region != null) {
            String mocaRegionId = region.getUniqueId();
            if (_beaconRegions != null) {
                mocaRegion = _beaconRegions.get(mocaRegionId);
            }
        }
        return mocaRegion;
    }

    @Override
    public void didEnterRegion(Region region) {
        BeaconRegion beaconRegion = getMocaRegion(region);
        if (beaconRegion != null) {
            // State is updated and the listener notified before ranging starts, so campaigns can
            // run on the enter event alone.
            beaconRegion.didEnterRegion();
            didHandleEvent();

            // We need to start ranging beacons when we enter the region
            startRangingForRegion(region);
        }
    }

    @Override
    public void didExitRegion(Region region) {
        // If the region is in our scope, stop ranging immediately. We will restart ranging
        // when we receive didEnterRegion again
        BeaconRegion beaconRegion = getMocaRegion(region);
        if (beaconRegion != null) {
            beaconRegion.didExitRegion();

            didHandleEvent();

            stopRangingForRegion(region);
        }
    }

    /**
     * The BeaconRegion is marked as ranging only when the manager call did not throw; failures are
     * logged and not rethrown.
     */
    private void startRangingForRegion(Region region) {
        try {
            _beaconManager.startRangingBeaconsInRegion(region);

            BeaconRegion br = getMocaRegion(region);
            if (br != null) {
                br.didStartRanging();
            }
        } catch (RemoteException e) {
            MLog.e("Cannot start ranging for region " + region, e);
        }
    }

    private void stopRangingForRegion(Region region) {
        try {
            _beaconManager.stopRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            MLog.e("Cannot stop ranging for region " + region, e);
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        BeaconRegion beaconRegion = getMocaRegion(region);
        if (beaconRegion != null) {

            BeaconState[] beaconStates = getBeaconStates(beacons);
            if (beaconRegion.didRangeBeacons(beaconStates)) {
                didHandleEvent();
            }

        }

    }

    BeaconManager getBeaconManager() {
        return _beaconManager;
    }

    /**
     * Keeps the iteration order of the collection AltBeacon passes in.
     */
    private BeaconState[] getBeaconStates(Collection<Beacon> beacons) {
        BeaconState[] beaconStates;
        if (beacons.size() == 0) {
            beaconStates = EMPTY;
        } else {
            beaconStates = new BeaconState[beacons.size()];
            int i = 0;
            for (Beacon b : beacons) {
                beaconStates[i++] = getBeaconState(b);
            }
        }
        return beaconStates;
    }

    /**
     * The key joins each identifier in lower case, each followed by a semicolon; a null identifier
     * adds only the semicolon, so positions stay aligned, e.g. identifiers A, null, C give
     * "a;;c;".
     */
    private BeaconState getBeaconState(Beacon b) {
        BeaconState bs = new BeaconState();

        StringBuffer sb = new StringBuffer();
        for (Identifier identifier : b.getIdentifiers()) {
            if (identifier != null) {
                sb.append(identifier.toString().toLowerCase());
            }
            sb.append(";");
        }
        bs.setKey(sb.toString());

        // The AltBeacon distance estimate in meters serves both as the stored accuracy and as the
        // input for the proximity class.
        Double distanceMeters = b.getDistance();
        bs.setAccuracy(b.getDistance());

        MOCAProximity proximity = getProximityByDistance(distanceMeters);
        bs.setProximity(proximity);

        bs.setRssi(b.getRssi());

        return bs;

    }

    /**
     * Negative distances mean unknown, and both limits are inclusive; with thresholds 1 and 3,
     * distance 1 gives Immediate, 2.9 gives Near and 5 gives Far. With zero thresholds any
     * positive distance gives Far.
     */
    private MOCAProximity getProximityByDistance(double meters) {
        return
                meters < 0 ? MOCAProximity.Unknown :
                        meters <= _immediateThreshold ? MOCAProximity.Immediate :
                                meters <= _nearThreshold ? MOCAProximity.Near :
                                        MOCAProximity.Far;
    }

    @Override
    public void didDetermineStateForRegion(int i, Region region) {
        // not needed, enter and exit events are handled separately
    }

    @Override
    public Context getApplicationContext() {
        return _context;
    }

    /**
     * Runs campaigns only once MOCA is initialized and a listener is set; otherwise the
     * BeaconRegion state is updated but nobody is told.
     */
    private void didHandleEvent() {
        if (MOCA.initialized() && _listener != null) {
            _listener.onRunCampaign();
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        altBeaconConnected = true;
        // Once the beacon manager is bound/connected, we can start to start monitoring/ranging
        // beacons
        completeStartDriver();
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        altBeaconConnected = false;
        if (serviceConnection != null) {
            MLog.v("ALTDriver. unbindService. ServiceConnection " + serviceConnection.toString());
            _context.getApplicationContext().unbindService(serviceConnection);
        }
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        MLog.v("ALTDriver. bindService. ServiceConnection " + serviceConnection.toString());
        // Binding is only requested here; onBeaconServiceConnect sets the flag once the connection
        // exists, so a startDriver in between leaves the regions to that callback.
        altBeaconConnected = false;
        return _context.getApplicationContext().bindService(intent, serviceConnection, i);
    }

    /**
     * When already connected, region setup runs at once on the calling thread; otherwise it waits
     * for onBeaconServiceConnect. The scan periods are applied only on the binding path.
     */
    void startDriver() {
        synchronized (this) {
            if (!_started) return;

            if (altBeaconConnected) {
                completeStartDriver();
            } else {
                _beaconManager.bind(this);
                _beaconManager.setForegroundScanPeriod(_foregroundScanDuration);
                _beaconManager.setForegroundBetweenScanPeriod(_foregroundTimeBetweenScans);
                _beaconManager.setBackgroundBetweenScanPeriod(_backgroundTimeBetweenScans);
                _beaconManager.setBackgroundScanPeriod(_backgroundScanDuration);
            }
        }
    }

    private void completeStartDriver() {
        synchronized (this) {
            if (!_started) {
                return;
            }

            if (_isRestarting) {
                MLog.d("Restart proximity driver");
                _isRestarting = false;
            } else {
                MLog.d("Start proximity driver");
            }

            // New maps are built first so the removal below compares monitored regions against the
            // new data, stopping only regions that were dropped.
            setupBeaconRegions();

            removeMonitoredRegionsExcept(_regionsMap);

            // this is an asynchronous method because it waits until the previous monitoring task completes (up to 60 seconds)
            startMonitoringBeaconRegions();
        }
    }

    /**
     * Synchronized, so reading and replacing beaconMonitoringTask happens as one step and every
     * new task is chained to the one queued just before it.
     */
    private synchronized void startMonitoringBeaconRegions() {
        if (_regionsMap != null) {
            // get the latest enqueued task
            StartBeaconMonitoringAsyncTask previousTask = beaconMonitoringTask;
            // assign next task
            beaconMonitoringTask = new StartBeaconMonitoringAsyncTask(this, _regionsMap);
            // execute new task. this task should be executed strictly sequentially
            beaconMonitoringTask.execute(previousTask);
        }
    }

    private void onStartMonitoringRegionsCompleted() {
        MLog.d("Regions successfully register in scanner");
    }

    /**
     * Runs on the task's background thread; stopDriver synchronizes on the driver, so it waits for
     * any start or update in progress.
     */
    private void onStartMonitoringRegionsFailed(Exception e) {
        MLog.e("Start monitoring beacons failed", e);
        try {
            stopDriver();
        } catch (RemoteException stopException) {
            MLog.e("Failed to complete stop moca driver: " + e.getMessage());
        }
    }

    /**
     * Steps run in order: stop regions, clear maps, unbind, reset the connection flag, drop data
     * and stop the service. A RemoteException from a region propagates before the unbind steps
     * run. _started is left to stop().
     */
    void stopDriver() throws RemoteException {
        synchronized (this) {
            if (!_started) {
                return;
            }

            if (!_isRestarting) {
                MLog.i("Stop proximity driver");
            }

            stopMonitoringAndRangingBeaconRegions();
            deleteRegions();
            _beaconManager.unbind(this);
            // With scan jobs AltBeacon unbinds without calling unbindService, so the flag is
            // cleared here too and the next startDriver binds again.
            altBeaconConnected = false;
            // Clearing the data makes the next update with any non-null data count as a change and
            // restart the driver.
            _proximityData = null;

            // forces shutdown of the beacon service
            forceShutdownService();
        }
    }

    /**
     * Unbinds once more, then stops the AltBeacon BeaconService; any exception here is only logged
     * as a warning.
     */
    private void forceShutdownService() {
        try {
            MLog.i("Stopping beacon service");
            _beaconManager.unbind(this); // make sure we unbind
            _context.stopService(new Intent(_context, BeaconService.class));
        } catch (Exception e) {
            MLog.w("Shutdown beacon service failed", e);
        }
    }

    private void setupBeaconRegions() {
        // Maps are always replaced. With no data they stay empty, and every monitored region is
        // then removed. The regions map is read by the monitoring task while stopDriver may clear
        // it, so it is a concurrent map.
        _beaconRegions = new HashMap<>();
        _regionsMap = new ConcurrentHashMap<>();

        if (_proximityData == null) {
            return;
        }
        if (_proximityData.getBeacons() == null) {
            return;
        }

        List<com.dortaro.moca.proximity.Beacon> beacons = _proximityData.getBeacons();
        // One Region and one BeaconRegion per beacon, keyed by beacon id; a repeated id overwrites
        // the earlier entries, so the last beacon wins.
        for (com.dortaro.moca.proximity.Beacon b : beacons) {

            Region region = createRegionForBeacon(b);

            // map uniqueId to region
            _regionsMap.put(region.getUniqueId(), region);


            // this class holds info of the beacon region to track, like if it has entered/exited or beacon campaigns.
            BeaconRegion beaconRegion = new BeaconRegion(region.getUniqueId(), b);
            _beaconRegions.put(region.getUniqueId(), beaconRegion);

        }
    }

    /**
     * Failures stopping a region are ignored so that one failing region does not keep the rest
     * from being removed; regions still in the map stay monitored.
     */
    private void removeMonitoredRegionsExcept(Map<String, Region> regions) {
        Collection<Region> monitored = _beaconManager.getMonitoredRegions();
        for (Region r : monitored) {

            if (!regions.containsKey(r.getUniqueId())) {
                try {
                    _beaconManager.stopRangingBeaconsInRegion(r);
                } catch (Exception e) {
                    // ignore
                }

                try {
                    _beaconManager.stopMonitoringBeaconsInRegion(r);
                } catch (Exception e) {
                    // ignore
                }

                MLog.d("REMOVED MONITORED REGION: " + r.getUniqueId());
            }
        }
    }

    private void deleteRegions() {
        if (_regionsMap != null) {
            _regionsMap.clear();
        }
        if (_beaconRegions != null) {
            _beaconRegions.clear();
        }
    }

    /**
     * Besides stopping each region in the manager, marks its BeaconRegion as no longer ranging
     * before the maps are cleared.
     */
    private void stopMonitoringAndRangingBeaconRegions() throws RemoteException {
        if (_regionsMap != null) {
            for (Region region : _regionsMap.values()) {
                MLog.v("Stop monitoring beacon-region " + region.getUniqueId());
                _beaconManager.stopRangingBeaconsInRegion(region);
                _beaconManager.stopMonitoringBeaconsInRegion(region);

                BeaconRegion br = getMocaRegion(region);
                if (br != null) {
                    br.didStopRanging();
                }
            }

            if (_regionBootstrap != null) {
                _regionBootstrap.disable();
                _regionBootstrap = null;
            }

            _regionsMap.clear();
            _beaconRegions.clear();

        }
    }

    /**
     * Major and minor may arrive as negative signed 16-bit values; adding 65536 maps them into 0
     * to 65535, e.g. -1 becomes 65535 and -32768 becomes 32768. The region's unique id is the
     * beacon id, the key used by every map here.
     */
    private static Region createRegionForBeacon(com.dortaro.moca.proximity.Beacon beacon) {
        int major = beacon.getMajor();
        if (major < 0) {
            major += 65536;
        }

        int minor = beacon.getMinor();
        if (minor < 0) {
            minor += 65536;
        }

        return new Region(beacon.getId(),
                Identifier.parse(beacon.getProximityUUID().toString()),
                Identifier.fromInt(major),
                Identifier.fromInt(minor));
    }
}
