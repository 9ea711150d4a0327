package com.dortaro.moca.drivers.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Permissions;
import com.dortaro.moca.utils.logger.MLog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Scans for Wi-Fi access points at the pace of a scanning mode and reports every monitored region
 * whose BSSID shows up in the scan results, with the RSSI it was seen at. Scans are requested on
 * the main looper; results arrive through the SCAN_RESULTS_AVAILABLE_ACTION broadcast.
 */
public class WifiScanner {

    public interface EventsListener {
        void onEnterWifiRegion(WifiRegion region);

        void onError(Error error, String errorMessage);

        void onWarning(Warning warning, String warningMessage);
    }

    /**
     * Pace of the scans: the time between two scan requests.
     */
    public enum Mode {
        LowLatency(10 * 1000),
        Balanced(30 * 1000),
        BatterySaver(60 * 1000);

        private final long scanIntervalMs;

        Mode(long scanIntervalMs) {
            this.scanIntervalMs = scanIntervalMs;
        }

        public long getScanIntervalMs() {
            return scanIntervalMs;
        }
    }

    public enum Error {
        /**
         * The device has no Wi-Fi service.
         */
        WIFI_NOT_AVAILABLE,
        /**
         * The Wi-Fi permissions are not granted.
         */
        PERMISSION_NOT_GRANTED
    }

    public enum Warning {
        /**
         * Wi-Fi is off and scanning is not always available, so no scan can run.
         */
        WIFI_DISABLED,
        /**
         * The system refused a scan request (for instance, throttled); the next one is tried on
         * the next period.
         */
        SCAN_NOT_STARTED,
        /**
         * Without a location permission the scan results come back empty.
         */
        LOCATION_PERMISSION_NOT_GRANTED
    }

    private final Context context;
    private final EventsListener listener;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<WifiRegion> monitoredRegions = new CopyOnWriteArraySet<>();

    private Mode mode;
    private boolean scanning = false;

    private final Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            requestScan();
            handler.postDelayed(this, mode.getScanIntervalMs());
        }
    };

    private final BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            onScanResults();
        }
    };

    public WifiScanner(MOCA.LibContext libContext, EventsListener listener) {
        this.context = libContext.getApplication();
        this.listener = listener;
        this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Starts scanning, or restarts it with the given mode when already scanning. The first scan
     * is requested at once.
     */
    public synchronized void start(Mode scanMode) {
        if (wifiManager == null) {
            listener.onError(Error.WIFI_NOT_AVAILABLE, "Wi-Fi Scanner: Wi-Fi is not available on this device");
            return;
        }
        this.mode = scanMode != null ? scanMode : Mode.Balanced;
        if (!scanning) {
            context.registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            scanning = true;
        }
        handler.removeCallbacks(scanRunnable);
        handler.post(scanRunnable);
        MLog.d("Wi-Fi Scanner started, mode " + mode);
    }

    public synchronized void stop() {
        handler.removeCallbacks(scanRunnable);
        if (scanning) {
            context.unregisterReceiver(scanResultsReceiver);
            scanning = false;
            MLog.d("Wi-Fi Scanner stopped");
        }
    }

    /**
     * A copy, so the caller may add or remove regions while iterating it.
     */
    public Set<WifiRegion> getMonitoredRegions() {
        return new HashSet<>(monitoredRegions);
    }

    public void addRegionForMonitoring(WifiRegion region) {
        monitoredRegions.add(region);
    }

    public void removeRegionForMonitoring(WifiRegion region) {
        monitoredRegions.remove(region);
    }

    private void requestScan() {
        boolean scanAlwaysAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && wifiManager.isScanAlwaysAvailable();
        if (!wifiManager.isWifiEnabled() && !scanAlwaysAvailable) {
            listener.onWarning(Warning.WIFI_DISABLED, "Wi-Fi Scanner: Wi-Fi is disabled");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Permissions.hasCoarseLocationPermission(context)
                && !Permissions.hasFineLocationPermission(context)) {
            listener.onWarning(Warning.LOCATION_PERMISSION_NOT_GRANTED,
                    "Wi-Fi Scanner: location permission is needed to get scan results");
        }
        try {
            if (!wifiManager.startScan()) {
                listener.onWarning(Warning.SCAN_NOT_STARTED, "Wi-Fi Scanner: scan request refused");
            }
        } catch (SecurityException e) {
            listener.onError(Error.PERMISSION_NOT_GRANTED, "Wi-Fi Scanner: " + e.getMessage());
        }
    }

    /**
     * Matches the scan results against the monitored regions by BSSID (regions hold it in lower
     * case) and reports each match with the RSSI it was seen at.
     */
    private void onScanResults() {
        List<ScanResult> results;
        try {
            results = wifiManager.getScanResults();
        } catch (SecurityException e) {
            listener.onError(Error.PERMISSION_NOT_GRANTED, "Wi-Fi Scanner: " + e.getMessage());
            return;
        }
        if (results == null) {
            return;
        }
        for (ScanResult result : results) {
            if (result.BSSID == null) {
                continue;
            }
            String bssid = result.BSSID.toLowerCase();
            for (WifiRegion region : monitoredRegions) {
                if (bssid.equals(region.getBssid())) {
                    region.setRSSI(result.level);
                    listener.onEnterWifiRegion(region);
                }
            }
        }
    }
}
