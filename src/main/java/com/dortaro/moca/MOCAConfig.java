package com.dortaro.moca;

import android.app.Application;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.drivers.profiles.BeaconProfileFactory;
import com.dortaro.moca.drivers.profiles.BeaconScanningProfile;
import com.dortaro.moca.drivers.wifi.WifiScanner;
import com.dortaro.moca.utils.logger.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The configuration of the MOCA SDK. The application's configuration is the file MOCA.properties
 * in its assets, read by {@link #getDefault(Application)}; {@link #getDefault(String, String)}
 * gives the defaults with just the app key and secret. A missing or invalid setting reads as its
 * default.
 */
public class MOCAConfig {

    /**
     * Name of the configuration file in the application's assets.
     */
    private static final String PROPERTIES_FILE = "MOCA.properties";

    // keys of the standard settings in MOCA.properties
    private static final String APP_KEY = "moca.APP_KEY";
    private static final String APP_SECRET = "moca.APP_SECRET";
    private static final String CLOUD_BASE_URL = "moca.CLOUD_BASE_URL";
    private static final String LOG_LEVEL = "moca.LOG_LEVEL";
    private static final String GCM_SENDER = "moca.GCM_SENDER";
    private static final String BACKGROUND_LOCATION_ENABLED = "moca.BACKGROUND_LOCATION_ENABLED";
    private static final String RECO_ENABLED = "moca.RECO_ENABLED";
    private static final String WIFI_ONLY = "moca.WIFI_ONLY";
    private static final String INDOOR_LOCATION_TRACKING_ENABLED = "moca.INDOOR_LOCATION_TRACKING_ENABLED";
    private static final String DATA_FETCH_INTERVAL = "moca.DATA_FETCH_INTERVAL";
    private static final String EVENT_UPLOAD_INTERVAL = "moca.EVENT_UPLOAD_INTERVAL";
    private static final String LOCATION_DISTANCE_FILTER = "moca.LOCATION_DISTANCE_FILTER";
    private static final String LOCATION_FREQUENCY = "moca.LOCATION_FREQUENCY";
    private static final String PROXIMITY_IMMEDIATE_THRESHOLD = "moca.PROXIMITY_IMMEDIATE_THRESHOLD";
    private static final String PROXIMITY_NEAR_THRESHOLD = "moca.PROXIMITY_NEAR_THRESHOLD";
    private static final String BEACON_SCANNING_PROFILE = "moca.BEACON_SCANNING_PROFILE";
    private static final String WIFI_SCANNING_MODE = "moca.WIFI_SCANNING_MODE";
    private static final String MOCA_DRIVER_ENABLED = "moca.MOCA_DRIVER_ENABLED";
    private static final String WIFI_BEACON_ENABLED = "moca.WIFI_BEACON_ENABLED";
    private static final String PUSH_VIBRATE = "moca.PUSH_VIBRATE";
    private static final String PUSH_SOUND = "moca.PUSH_SOUND";
    private static final String REMOTE_PUSH_ENABLED = "moca.REMOTE_PUSH_ENABLED";
    private static final String GEO_TRACKING_ENABLED = "moca.GEO_TRACKING_ENABLED";
    private static final String PROXIMITY_ENABLED = "moca.PROXIMITY_ENABLED";
    private static final String EVENT_TRACKING_ENABLED = "moca.EVENT_TRACKING_ENABLED";

    // defaults
    private static final String DEFAULT_CLOUD_BASE_URL = "http://127.0.0.1:8765/v1";
    private static final MOCALogLevel DEFAULT_LOG_LEVEL = MOCALogLevel.Info;
    private static final long DEFAULT_DATA_FETCH_INTERVAL_MS = 60 * 60 * 1000L;      // 1 hour
    private static final long DEFAULT_EVENT_UPLOAD_INTERVAL_MS = 15 * 60 * 1000L;    // 15 minutes
    private static final float DEFAULT_LOCATION_DISTANCE_FILTER_M = 100f;
    private static final long DEFAULT_LOCATION_FREQUENCY_MS = 3 * 60 * 1000L;        // 3 minutes
    private static final int DEFAULT_PROXIMITY_IMMEDIATE_THRESHOLD_M = 1;
    private static final int DEFAULT_PROXIMITY_NEAR_THRESHOLD_M = 3;
    private static final WifiScanner.Mode DEFAULT_WIFI_SCANNING_MODE = WifiScanner.Mode.Balanced;

    /**
     * The settings; also handed whole to the beacon profile factory, which reads the custom
     * profile timings from it.
     */
    private final Properties _properties;

    private MOCAConfig(@NonNull Properties properties) {
        _properties = properties;
    }

    /**
     * Reads the configuration from the file MOCA.properties in the application's assets.
     *
     * @throws MOCAException (InvalidConfiguration) if the file cannot be read
     */
    public static MOCAConfig getDefault(@NonNull Application application) {
        final Properties properties = new Properties();
        InputStream in = null;
        try {
            in = application.getAssets().open(PROPERTIES_FILE);
            properties.load(in);
        } catch (IOException e) {
            throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration,
                    "Cannot read " + PROPERTIES_FILE + " from the application assets: " + e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    MLog.w("Cannot close " + PROPERTIES_FILE);
                }
            }
        }
        return new MOCAConfig(properties);
    }

    /**
     * The default configuration with the given app key and secret; no file is read.
     */
    public static MOCAConfig getDefault(@Nullable String appKey, @Nullable String appSecret) {
        final Properties properties = new Properties();
        // Properties holds no null values; a missing key or secret is rejected at initialization.
        if (appKey != null) {
            properties.setProperty(APP_KEY, appKey);
        }
        if (appSecret != null) {
            properties.setProperty(APP_SECRET, appSecret);
        }
        return new MOCAConfig(properties);
    }

    public String getAppKey() {
        return getString(APP_KEY);
    }

    public String getAppSecret() {
        return getString(APP_SECRET);
    }

    /**
     * Base URL of the MOCA cloud, without trailing slash.
     */
    public String getCloudBaseURL() {
        String url = getNonBlankString(CLOUD_BASE_URL);
        if (url == null) {
            url = DEFAULT_CLOUD_BASE_URL;
        }
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * The log level: a MOCALogLevel name (Off, Error, Warning, Info, Debug, Verbose, StackTrace,
     * ToFile; any letter case), or Disabled for Off. Never null.
     */
    @NonNull
    public MOCALogLevel getLogLevel() {
        final String name = getNonBlankString(LOG_LEVEL);
        if (name == null) {
            return DEFAULT_LOG_LEVEL;
        }
        if (name.equalsIgnoreCase("Disabled")) {
            return MOCALogLevel.Off;
        }
        for (MOCALogLevel level : MOCALogLevel.values()) {
            if (level.name().equalsIgnoreCase(name)) {
                return level;
            }
        }
        MLog.w("Invalid %s '%s', using %s", LOG_LEVEL, name, DEFAULT_LOG_LEVEL);
        return DEFAULT_LOG_LEVEL;
    }

    /**
     * The GCM sender id, or null if not configured (remote push is then unavailable).
     */
    public String getGcmSender() {
        return getNonBlankString(GCM_SENDER);
    }

    public boolean isBackgroundLocationEnabled() {
        return getBoolean(BACKGROUND_LOCATION_ENABLED, false);
    }

    public boolean isRecoServiceEnabled() {
        return getBoolean(RECO_ENABLED, false);
    }

    public boolean isWiFiOnlyEnabled() {
        return getBoolean(WIFI_ONLY, false);
    }

    public boolean isIndoorLocationTrackingEnabled() {
        return getBoolean(INDOOR_LOCATION_TRACKING_ENABLED, false);
    }

    public boolean isRemotePushEnabled() {
        return getBoolean(REMOTE_PUSH_ENABLED, true);
    }

    public boolean isGeoTrackingEnabled() {
        return getBoolean(GEO_TRACKING_ENABLED, true);
    }

    public boolean isProximityEnabled() {
        return getBoolean(PROXIMITY_ENABLED, true);
    }

    public boolean isEventTrackingEnabled() {
        return getBoolean(EVENT_TRACKING_ENABLED, true);
    }

    /**
     * Interval between proximity data fetches (and recommendation syncs), in milliseconds.
     */
    public long getDataFetchIntervalMs() {
        return getLong(DATA_FETCH_INTERVAL, DEFAULT_DATA_FETCH_INTERVAL_MS);
    }

    /**
     * Interval between background event uploads, in milliseconds.
     */
    public long getEventUploadIntervalMs() {
        return getLong(EVENT_UPLOAD_INTERVAL, DEFAULT_EVENT_UPLOAD_INTERVAL_MS);
    }

    /**
     * Smallest displacement between location updates, in meters.
     */
    public float getLocationTrackingDistanceFilter() {
        final String value = getNonBlankString(LOCATION_DISTANCE_FILTER);
        if (value != null) {
            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException e) {
                MLog.w("Invalid %s '%s', using the default", LOCATION_DISTANCE_FILTER, value);
            }
        }
        return DEFAULT_LOCATION_DISTANCE_FILTER_M;
    }

    /**
     * Interval between location updates, in milliseconds.
     */
    public long getLocationTrackingFrequencyMs() {
        return getLong(LOCATION_FREQUENCY, DEFAULT_LOCATION_FREQUENCY_MS);
    }

    /**
     * Largest beacon distance, in meters, reported as Immediate.
     */
    public int getProximityImmediateThreshold() {
        return (int) getLong(PROXIMITY_IMMEDIATE_THRESHOLD, DEFAULT_PROXIMITY_IMMEDIATE_THRESHOLD_M);
    }

    /**
     * Largest beacon distance, in meters, reported as Near.
     */
    public int getProximityNearThreshold() {
        return (int) getLong(PROXIMITY_NEAR_THRESHOLD, DEFAULT_PROXIMITY_NEAR_THRESHOLD_M);
    }

    /**
     * The beacon scanning profile named by moca.BEACON_SCANNING_PROFILE (LowLatency, Balanced,
     * BatterySaver or Custom); Balanced when not set.
     *
     * @throws MOCAException (InvalidConfiguration) for an unknown name or an incomplete Custom
     *                       profile
     */
    @NonNull
    public BeaconScanningProfile getBeaconScanningProfile() {
        return BeaconProfileFactory.getBeaconScanningProfile(_properties,
                getNonBlankString(BEACON_SCANNING_PROFILE));
    }

    /**
     * The Wi-Fi scanning mode named by moca.WIFI_SCANNING_MODE (LowLatency, Balanced,
     * BatterySaver); Balanced when not set or unknown.
     */
    public WifiScanner.Mode getWifiScanningMode() {
        final String name = getNonBlankString(WIFI_SCANNING_MODE);
        if (name != null) {
            try {
                return WifiScanner.Mode.valueOf(name);
            } catch (IllegalArgumentException e) {
                MLog.w("Invalid %s '%s', using %s", WIFI_SCANNING_MODE, name, DEFAULT_WIFI_SCANNING_MODE);
            }
        }
        return DEFAULT_WIFI_SCANNING_MODE;
    }

    public boolean isMocaDriverEnabled() {
        return getBoolean(MOCA_DRIVER_ENABLED, true);
    }

    public boolean isWiFiBeaconEnabled() {
        return getBoolean(WIFI_BEACON_ENABLED, false);
    }

    public boolean isPushVibrateEnabled() {
        return getBoolean(PUSH_VIBRATE, true);
    }

    public boolean isPushSoundEnabled() {
        return getBoolean(PUSH_SOUND, true);
    }

    /**
     * A custom setting (moca.CUSTOM_* keys), trimmed, or null if absent.
     */
    @Nullable
    public String getCustomProperty(String key) {
        return getString(key);
    }

    /**
     * A custom boolean setting; defaultValue when absent or not "true"/"false".
     */
    public boolean getCustomBoolProperty(String key, boolean defaultValue) {
        return getBoolean(key, defaultValue);
    }

    // the trimmed value, or null if absent
    @Nullable
    private String getString(String key) {
        final String value = _properties.getProperty(key);
        return value != null ? value.trim() : null;
    }

    // the trimmed value, or null if absent or blank
    @Nullable
    private String getNonBlankString(String key) {
        final String value = getString(key);
        return (value == null || value.length() == 0) ? null : value;
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        final String value = getNonBlankString(key);
        if (value == null) {
            return defaultValue;
        }
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        MLog.w("Invalid %s '%s', using %b", key, value, defaultValue);
        return defaultValue;
    }

    private long getLong(String key, long defaultValue) {
        final String value = getNonBlankString(key);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                MLog.w("Invalid %s '%s', using %d", key, value, defaultValue);
            }
        }
        return defaultValue;
    }
}
