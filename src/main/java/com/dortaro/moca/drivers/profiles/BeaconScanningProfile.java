/*
 * Holds one set of beacon scan timings: how long each scan lasts and how long to wait between
 * scans, in foreground and in background. Subclasses pass the four values once through the
 * constructor and supply only a name, which toString also returns. On Android N and later the
 * constructor compares each gap-plus-duration sum with a 6000 floor and only logs when one is
 * lower; the values are kept as given.
 */
package com.dortaro.moca.drivers.profiles;

import android.os.Build;

import com.dortaro.moca.utils.logger.MLog;

public abstract class BeaconScanningProfile {
    private long mForegroundTimeBetweenScans;
    private long mForegroundScanDuration;
    private long mBackgroundTimeBetweenScans;
    private long mBackgroundScanDuration;

    protected BeaconScanningProfile(long ftbs, long fsd, long btbs, long bsd) {
        mForegroundTimeBetweenScans = ftbs;
        mForegroundScanDuration = fsd;
        mBackgroundTimeBetweenScans = btbs;
        mBackgroundScanDuration = bsd;

        checkAndroidNScanningLimits();
    }

    /**
     * Equals 30000 / 5, matching the limit of five scans every 30 seconds quoted in the log
     * message.
     */
    private static final long MIN_TOTAL_ALLOWED_SCAN_TIME = 6000L;

    private void checkAndroidNScanningLimits() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Android limits the scan time to 5 times in a period of 30 seconds, otherwise
            // The scanner will automatically wait for additional time until that time is respected
            long totalForegroundScanTimeMs = mForegroundTimeBetweenScans + mForegroundScanDuration;
            long totalBackgroundScanTimeMs = mBackgroundTimeBetweenScans + mBackgroundScanDuration;
            // Example: a custom foreground of 2000 + 3000 = 5000 is below 6000 and logs; the
            // balanced 3350 + 2700 = 6050 does not.
            if ((totalForegroundScanTimeMs < MIN_TOTAL_ALLOWED_SCAN_TIME) ||
                    (totalBackgroundScanTimeMs < MIN_TOTAL_ALLOWED_SCAN_TIME)) {
                MLog.e("Warning: Beacon scanning frequency is greater than the one allowed by Android (MAX 5 scans every 30 seconds). Bluetooth scanner will work but some scans might be delayed by the OS.");
            }
        }
    }

    public abstract String getName();

    public long getForegroundTimeBetweenScans() {
        return mForegroundTimeBetweenScans;
    }

    public long getForegroundScanDuration() {
        return mForegroundScanDuration;
    }

    public long getBackgroundTimeBetweenScans() {
        return mBackgroundTimeBetweenScans;
    }

    public long getBackgroundScanDuration() {
        return mBackgroundScanDuration;
    }

    @Override
    public String toString() {
        return getName();
    }

}
