package com.dortaro.moca;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.dortaro.moca.admin.RemoteAdmin;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.MOCAContext;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.indoor.IndoorManager;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.proximity.ProximityData;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.push.PushManager;
import com.dortaro.moca.reco.RecoClient;
import com.dortaro.moca.reco.core.RecoManager;
import com.dortaro.moca.switches.Switch;
import com.dortaro.moca.switches.Switchboard;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;
import com.dortaro.moca.utils.AppObserver;
import com.dortaro.moca.utils.NetworkUtils;
import com.dortaro.moca.utils.logger.MLog;

import java.util.Locale;
import java.util.Map;

/**
 * The MOCA class is the facade of the MOCA library. It is the central point of
 * access for API features.
 */
public final class MOCA {

    /**
     * Reported by getVersion, logged at init and shown in the verbose-mode toast.
     */
    private static final String MOCA_VERSION = "2.5.6";

    /**
     * Held by initializeSDK and shutdown only; initialized() and getLibContext() read libContext
     * without it.
     */
    static final Object _lock = new Object();
    /**
     * Null means not initialized. It is set by a successful initializeSDK and reset to null when
     * init fails or on shutdown.
     */
    private static MOCAContext libContext;

    /**
     * Static-only facade. Throwing here also blocks instantiation through reflection.
     */
    private MOCA() {
        throw new AssertionError();
    }

    /**
     * Initializes the MOCA SDK using the default configuration of the application.
     *
     * Calls made after the SDK has been initialized have no effect.
     * Usually it is called from the <i>Application</i> object's <i>onCreate</i> method.
     */
    public static void initializeSDK(Application application) {
        // A null config makes the overload below read the application's default configuration.
        initializeSDK(application, null);
    }

    /**
     * @deprecated Do not initialize SDK from an Activity. Always throws {@link MOCAException}.
     */
    @Deprecated
    @SuppressWarnings("unused")
    public static void initializeSDK(Activity activity) {
        // Always throws, whatever the argument, so callers must pass the Application instead.
        throw new MOCAException(MOCAException.ErrorCode.InitException, "Do not initialize MOCA SDK from an Activity");
    }

    /**
     * Initializes the MOCA SDK.
     *
     * Calls made after the SDK has been initialized have no effect.
     * If <i>config</i> is null, the default configuration of the application is used.
     * Usually it is called from the <i>Application</i> object's <i>onCreate</i> method.
     */
    public static void initializeSDK(Application application, MOCAConfig config) {
        // The check and the creation run under one lock, so concurrent callers create at most one
        // context.
        synchronized (_lock) {
            // Once initialized, a later call returns without effect and its config is ignored.
            if (libContext == null) {
                // Below API 15 this only logs and returns with libContext still null, so later API
                // calls throw IllegalStateException.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    MLog.e("MOCA SDK is not supported prior to Android API 15.");
                    return;
                }

                // Checked after the API-level test, so on old devices a null application does not
                // throw.
                if (application == null) {
                    throw new IllegalArgumentException("Application object must not be null");
                }

                // A null config falls back to the application's default configuration.
                if (config == null) {
                    config = MOCAConfig.getDefault(application);
                }

                // Set before the first log line so the init messages already honour the configured
                // level.
                MLog.setLogLevel(config.getLogLevel(), application);
                MLog.i("Init MOCA SDK, version %s", getVersion());
                // The toast appears only at Verbose level or above.
                if (MLog.isVerboseEnabled()) {
                    Toast.makeText(application, "MOCA SDK v." + getVersion() + " Running.",
                            Toast.LENGTH_LONG).show();
                }

                // libContext is assigned before initialize() runs, so the static field is already
                // set while components are created. On any failure it is reset so initialized()
                // stays false and a later call can retry.
                try {
                    libContext = new LibContext(application, config);
                    ((LibContext) libContext).initialize();
                } catch (IllegalArgumentException e) {
                    // Empty key or secret from the LibContext constructor becomes
                    // InvalidConfiguration, keeping the original message.
                    libContext = null;
                    throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, e.getMessage());
                } catch (Exception e) {
                    // Any other failure becomes InitException, with the original exception as the
                    // cause.
                    libContext = null;
                    throw new MOCAException(MOCAException.ErrorCode.InitException, "Init SDK failed", e);
                }
            }
        }
    }

    /**
     * Initializes the MOCA SDK with the given app key and app secret.
     *
     * Calls made after the SDK has been initialized have no effect.
     * Usually it is called from the <i>Application</i> object's <i>onCreate</i> method.
     */
    @SuppressWarnings("unused")
    public static void initializeSDK(Application application, String appKey,
                                     String appSecret) {
        // Key and secret are validated only later by LibContext; null or blank values end up as a
        // MOCAException with InvalidConfiguration.
        MOCAConfig config = MOCAConfig.getDefault(appKey, appSecret);
        initializeSDK(application, config);
    }

    /**
     * Returns the MOCA library context object. Throws {@link IllegalStateException}
     * if the SDK has not been initialized.
     * <p/>
     * Most clients should not call this method directly.
     */
    public static MOCAContext getLibContext() {
        // Throws IllegalStateException before init or after shutdown; every accessor below that
        // goes through it inherits this.
        checkInitialized();
        return libContext;
    }

    /**
     * @deprecated Use {@link #getLibContext()} instead
     */
    @Deprecated
    public static MOCAContext shared() {
        return getLibContext();
    }

    /**
     * Never throws, and does not take the lock.
     */
    public static boolean initialized() {
        return libContext != null;
    }

    /**
     * Stops and destroys the MOCA library context, so it must be re-initialized (using initializeSDK).
     */
    public static void shutdown() {
        // getLibContext throws if the SDK is not initialized, so a second shutdown call throws. If
        // context.shutdown throws, libContext keeps its old value.
        synchronized (_lock) {
            LibContext context = (LibContext) getLibContext();
            context.shutdown();
            libContext = null;
        }
    }

    /**
     * The version of the MOCA SDK.
     */
    public static String getVersion() {
        return MOCA_VERSION;
    }

    /**
     * The MOCA App key.
     */
    public static String getAppKey() {
        return getLibContext().getAppKey();
    }

    /**
     * The MOCA App secret.
     */
    public static String getAppSecret() {
        return getLibContext().getAppSecret();
    }

    /**
     * Minimum log level. It determines what information is show in log messages.
     */
    public static MOCALogLevel getLogLevel() {
        // Read from MLog, so it works even before initialization.
        return MLog.getLogLevel();
    }

    /**
     * Returns the MOCA instance.
     */
    public static MOCAInstance getInstance() {
        return getLibContext().getInstance();
    }

    public static Application getApplication() {
        return getLibContext().getApplication();
    }

    public static Context getApplicationContext() {
        return getApplication().getApplicationContext();
    }

    /**
     * The name of the Android package.
     */
    public static String getPackageName() {
        return getApplicationContext().getPackageName();
    }

    public static String getMOCAPermission() {
        // Derived from the package name, e.g. "com.example.app" gives
        // "com.example.app.permission.MOCA_DATA".
        return getApplicationContext().getPackageName() + ".permission.MOCA_DATA";
    }

    public static PackageManager getPackageManager() {
        return getApplicationContext().getPackageManager();
    }

    /**
     * Returns true if proximity services are available on this device.
     */
    public static boolean isProximityAvailable() {
        // Requires initialization even though it only checks device capability.
        return ProximityManager.isProximityAvailable(getLibContext().getApplication());
    }

    /**
     * Returns true if the geoTracking switch is enabled. This does not imply that the app has
     * location tracking permissions and that the location providers are enabled.
     */
    public static boolean geoTrackingEnabled() {
        // Reflects only the switch state, not permissions or provider availability.
        return switchboard().geoTracking().isEnabled();
    }

    /**
     * Enables or disables the geoTracking switch. This does not imply that the app has
     * location tracking permissions and that the location providers are enabled.
     */
    public static void setGeoTrackingEnabled(boolean isEnabled) {
        switchboard().geoTracking().setEnabled(isEnabled);
    }

    /**
     * Returns MOCA Proximity service manager or null if not initialized.
     */
    public static MOCAProximityService getProximityService() {
        // Null when the context holds no proximity manager.
        ProximityManager mgr = getLibContext().getProximityManager();
        return mgr != null ? mgr.getService() : null;
    }

    /**
     * Returns true if the proximity switch is enabled. Proximity services might still not be
     * available on a given device, see {@link #isProximityAvailable()}.
     */
    public static boolean proximityEnabled() {
        return switchboard().proximity().isEnabled();
    }

    /**
     * Enables or disables the proximity switch. Proximity services might still not be
     * available on a given device, see {@link #isProximityAvailable()}.
     */
    public static void setProximityEnabled(boolean isEnabled) {
        switchboard().proximity().setEnabled(isEnabled);
    }

    /**
     * Returns true if the geoTracking switch is permitted.
     */
    @SuppressWarnings("unused")
    public static boolean hasLocationPermissions() {
        return switchboard().geoTracking().isPermitted();
    }

    /**
     * Returns true if Google Play Services are available that are required to operate the Push service
     */
    @SuppressWarnings("unused")
    public static boolean isRemotePushAvailable() {
        // Checks Google Play Services availability for push. This is separate from the remotePush
        // switch.
        return PushManager.isGcmAvailable(getLibContext().getApplication());
    }

    /**
     * Checks if remote push was enabled in the application code.
     */
    public static boolean remotePushEnabled() {
        return switchboard().remotePush().isEnabled();
    }

    /**
     * Enables or disables the remote push feature
     */
    @SuppressWarnings("unused")
    public static void setRemotePushEnabled(boolean isEnabled) {
        switchboard().remotePush().setEnabled(isEnabled);
    }

    /**
     * Restricts MOCA API network connections to WiFi (or Ethernet) only.
     */
    public static void setWifiOnlyEnabled(boolean isEnabled) {
        switchboard().wifiOnly().setEnabled(isEnabled);
    }

    public static boolean isWifiOnlyEnabled() {
        return switchboard().wifiOnly().isEnabled();
    }

    public static void setIndoorAnalyticsEnabled(boolean isEnabled) {
        switchboard().indoorAnalytics().setEnabled(isEnabled);
    }

    public static boolean isIndoorAnalyticsEnabled() {
        return switchboard().indoorAnalytics().isEnabled();
    }

    @Deprecated
    public static void setAutoInitOnPush(Context context, boolean enable) {
        // Kept only for source compatibility; it does nothing except log a warning.
        MLog.w("setAutoInitOnPush is deprecated. Please remove this method call.");
    }

    @Deprecated
    public static boolean getAutoInitOnPush(Context context) {
        // Always returns false.
        MLog.w("getAutoInitOnPush is deprecated. Please remove this method call.");
        return false;
    }

    @Deprecated
    public static void handleNotification(Intent intent) {
        // No-op apart from the warning.
        MLog.w("MOCA.handleNotification is deprecated. Please remove this method call.");
    }

    /**
     * Returns true if Google Play Services for location detection are available.
     */
    public static boolean isGeoTrackingAvailable() {
        return GeoManager.isGoogleLocationServicesAvailable(getLibContext().getApplication());
    }

    /**
     * Checks if event tracking was enabled in the application code.
     */
    public static boolean eventTrackingEnabled() {
        return switchboard().eventTracking().isEnabled();
    }

    /**
     * Enables or disables the event tracking switch.
     */
    public static void setEventTrackingEnabled(boolean isEnabled) {
        switchboard().eventTracking().setEnabled(isEnabled);
    }

    /**
     * Each overload returns the tracker's boolean result unchanged.
     */
    public static boolean track(String verb) {
        return getLibContext().getTracker().trackCustom(verb);
    }

    public static boolean track(String verb, long value) {
        return getLibContext().getTracker().trackCustom(verb, value);
    }

    public static boolean track(String verb, String item) {
        return getLibContext().getTracker().trackCustom(verb, item);
    }

    public static boolean track(String verb, String item, long value) {
        return getLibContext().getTracker().trackCustom(verb, item, value);
    }

    public static boolean track(String verb, String category, String item) {
        return getLibContext().getTracker().trackCustom(verb, category, item);
    }

    public static boolean track(String verb, String category, String item, long value) {
        return getLibContext().getTracker().trackCustom(verb, category, item, value);
    }

    public static boolean track(String verb, String category, String item, double value) {
        return getLibContext().getTracker().trackCustom(verb, category, item, value);
    }

    public static boolean track(String verb, Map<String, Object> props) {
        return getLibContext().getTracker().trackCustom(verb, props);
    }

    /**
     * Neither the verb nor the items array may be null.
     */
    public static boolean track(@NonNull String verb, @NonNull Object[] items, double value) {
        return getLibContext().getTracker().trackCustom(verb, items, value);
    }

    /**
     * Never throws: any exception, including the not-initialized IllegalStateException, is logged
     * and false is returned.
     */
    public static boolean performFetchWithCallback(MOCACallback<ProximityData> callback) {
        try {
            ProximityManager proximityManager = getLibContext().getProximityManager();
            if (proximityManager != null) {
                proximityManager.fetchAsync(callback);
                // True means the fetch was started, not that it succeeded. The result arrives
                // through the callback.
                return true;
            }
        } catch (Exception e) {
            MLog.e("performFetchWithCallback failed", e);
        }

        return false;
    }

    public static RecoClient createRecoClient(String cuid) {
        return getLibContext().getRecoManager().createClient(cuid);
    }

    /**
     * Throws RuntimeException when the context holds no indoor manager.
     */
    public static MOCAIndoorClient createIndoorClient(@NonNull MOCAIndoorClient.Listener listener) {
        IndoorManager manager = getLibContext().getIndoorManager();
        if (manager == null) {
            throw new RuntimeException("NAOSDK not available");
        }

        return getLibContext().getIndoorManager().createClient(listener);
    }

    private static void checkInitialized() {
        if (libContext == null) {
            throw new IllegalStateException("MOCA SDK has not been initialized. You must call MOCA.initializeSDK(application, config) before using the MOCA library.");
        }
    }

    private static Switchboard switchboard() {
        return getLibContext().switchboard();
    }

    public static MOCAConfig getConfig() {
        return getLibContext().getConfig();
    }

    /**
     * Unlike the other accessors, this returns null instead of throwing when the SDK is not
     * initialized.
     */
    @Nullable
    public static Location getLastKnownLocation() {
        if (!MOCA.initialized()) {
            MLog.e("Cannot get MOCA Last Known Location. SDK is not initialized.");
            return null;
        }

        final Instance instance = ((LibContext) libContext).getInstance();
        return instance.getLastLocation();
    }

    /**
     * The MOCA library context object holds global instances of services, managers
     * and trackers used by other classes inside the MOCA library. Internal core
     * types which need access to certain global state have a reference to the context
     * object.
     */
    public static final class LibContext implements MOCAContext, AppObserver.Listener {

        /**
         * Validated and fixed at construction; no field from here to _locale changes afterwards.
         */
        private final Application _application;

        private final String _appKey;

        private final MOCAConfig _config;

        private final String _appSecret;

        private final Locale _locale;

        /**
         * Moves Initializing to Ready in initialize(), then ShuttingDown to Finalized in
         * shutdown().
         */
        private LibState _libState;

        private RemoteAdmin _admin;

        private PushManager _pushManager;

        private ProximityManager _proximityManager;

        private GeoManager _geoManager;

        private StorageManager _storageManager;

        private Instance _instance;

        private EventTracker _tracker;

        private ProfileTracker _profileTracker;

        /**
         * Set on activity resume and cleared on pause, so it is null between activities and while
         * in background.
         */
        private Activity _topLevelActivity;

        private Switchboard _switchboard;

        /**
         * Null after shutdown.
         */
        private AppObserver _appObserver;

        private IndoorManager _indoorManager;

        private RecoManager _recoManager;

        public enum LibState {

            Initializing,
            Ready,
            ShuttingDown,
            Finalized
        }

        /**
         * Key and secret must be non-null and not blank. Whitespace-only values are rejected with
         * IllegalArgumentException, which initializeSDK maps to InvalidConfiguration.
         */
        protected LibContext(Application application, MOCAConfig config) {
            _application = application;
            _appKey = config.getAppKey();
            _config = config;
            if (_appKey == null || _appKey.trim().equals("")) {
                throw new IllegalArgumentException("MOCA app key must not be null or empty");
            }

            _appSecret = config.getAppSecret();
            if (_appSecret == null || _appSecret.trim().equals("")) {
                throw new IllegalArgumentException("MOCA app secret must not be null or empty");
            }

            // Always Locale.US, regardless of the device locale.
            _locale = Locale.US;
            _libState = LibState.Initializing;
        }

        public LibState getState() {
            return _libState;
        }

        @Override
        public String getAppKey() {
            return _appKey;
        }

        @Override
        public String getAppSecret() {
            return _appSecret;
        }

        @Override
        public MOCAConfig getConfig() {
            return _config;
        }

        public String getGcmSender() {
            return _config.getGcmSender();
        }

        public MOCALogLevel getLogLevel() {
            return _config.getLogLevel();
        }

        @Override
        public Application getApplication() {
            return _application;
        }

        public ApplicationState getApplicationState() {
            return isApplicationInForeground() ? ApplicationState.Active : ApplicationState.Background;
        }

        @Override
        public PushManager getPushManager() {
            return _pushManager;
        }

        public RemoteAdmin getAdmin() {
            return _admin;
        }

        @Override
        public ProximityManager getProximityManager() {
            return _proximityManager;
        }

        public StorageManager getStorageManager() {
            return _storageManager;
        }

        @Override
        public Instance getInstance() {
            return _instance;
        }

        @Override
        public EventTracker getTracker() {
            return _tracker;
        }

        @Override
        public ProfileTracker getProfileTracker() {
            return _profileTracker;
        }

        @Override
        public GeoManager getGeoManager() {
            return _geoManager;
        }

        public Locale getLocale() {
            return _locale;
        }

        @Override
        public Switchboard switchboard() {
            return _switchboard;
        }

        public Activity getTopLevelActivity() {
            return _topLevelActivity;
        }

        @Override
        public RecoManager getRecoManager() {
            return _recoManager;
        }

        @Override
        public IndoorManager getIndoorManager() {
            return _indoorManager;
        }

        /**
         * Needs the switchboard, so it fails once shutdown has cleared it.
         */
        public boolean isWifiOnly() {
            return _switchboard.wifiOnly().isEnabled();
        }

        public boolean isApplicationInForeground() {
            return _appObserver.isApplicationInForeground();
        }

        /**
         * Every manager exists before the Switchboard is created and its services are initialized.
         * If any step throws, the state stays Initializing and MOCA discards this context.
         */
        private void initialize() {
            _libState = LibState.Initializing;
            _storageManager = StorageManager.getOrCreateInstance(this);
            _tracker = EventTracker.getInstance(this);
            _profileTracker = ProfileTracker.getInstance(this);
            _instance = Instance.getOrCreateInstance(this);
            _admin = RemoteAdmin.getInstance(this);
            _pushManager = new PushManager(this);
            _proximityManager = ProximityManager.getInstance(this);
            _indoorManager = IndoorManager.getOrCreateInstance(this);
            _geoManager = GeoManager.getInstance(this);
            _recoManager = RecoManager.getInstance(this);
            _switchboard = new Switchboard(this);

            switchboard().initServices();

            _storageManager.start();
            // The observer is registered last, so foreground and background callbacks never run
            // before _switchboard, _instance and _storageManager are set.
            _appObserver = new AppObserver(this);
            _appObserver.registerListener(this);
            _libState = LibState.Ready;
        }

        /**
         * Runs once per context, because MOCA drops its reference afterwards. The listener is
         * removed first, so no lifecycle callback reaches the components being torn down.
         */
        protected void shutdown() {
            _libState = LibState.ShuttingDown;

            _appObserver.unregisterListener(this);
            _appObserver.shutdown();
            _appObserver = null;

            // Services are stopped before the switchboard reference is cleared.
            switchboard().shutdownServices();

            if (_storageManager != null) {
                _storageManager.shutdown();
                _storageManager = null;
            }

            _switchboard = null;
            _libState = LibState.Finalized;
        }

        void beginSessionAndUpload(boolean uploadAfterStart) {
            _instance.beginSession();
            if (uploadAfterStart) {
                _instance.uploadAsync();
            }
        }

        /**
         * onEnterBackground passes milliseconds divided by 1000, which truncates: 2999 ms becomes
         * 2 s.
         */
        void endSessionAndUpload(boolean uploadBeforeEnd, long seconds) {
            _instance.endSessionWithLength(seconds);
            if (uploadBeforeEnd) {
                _instance.uploadAsync();
            }
        }

        @Override
        public void onEnterForeground() {
            // Geo tracking is restarted on every return to foreground if it is not running.
            Switch gs = _switchboard.geoTracking();
            if (!gs.isRunning()) {
                gs.start();
            }

            beginSessionAndUpload(true);

            // Restarts the storage manager stopped by onEnterBackground.
            _storageManager.start();
        }

        @Override
        public void onEnterBackground(long foregroundDurationMs) {
            Switch gs = _switchboard.geoTracking();
            // Geo tracking keeps running in background only when the config allows background
            // location.
            if (gs.isRunning() && !_config.isBackgroundLocationEnabled()) {
                gs.stop();
            }

            // the foreground time just ended is the session length, reported in seconds
            endSessionAndUpload(false, foregroundDurationMs / 1000);

            // Upload is requested before the storage manager stops; it starts again on the next
            // foreground.
            _storageManager.uploadAsync();
            _storageManager.stop();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            MLog.v("onActivityResumed: " + activity.getLocalClassName());
            setTopLevelActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            MLog.v("onActivityPaused: " + activity.getLocalClassName());
            // A pause always clears the top activity, even if another activity resumes next.
            setTopLevelActivity(null);
        }

        private void setTopLevelActivity(Activity activity) {
            _topLevelActivity = activity;
        }

        /**
         * With the wifi-only switch on, mobile data does not count as a connection.
         */
        public boolean canTransmitData() {
            if (isWifiOnly()) {
                return NetworkUtils.isConnectedToInternetViaWifiOrEthernet();
            } else {
                return NetworkUtils.hasInternetConnection();
            }
        }
    }
}
