/*
 * Fixes the preset with the shortest background gap, named by LOW_LATENCY_PROFILE; its foreground
 * timings equal the balanced ones.
 */
package com.dortaro.moca.drivers.profiles;

import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.LOW_LATENCY_BACKGROUND_SCAN_DURATION;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.LOW_LATENCY_BACKGROUND_TIME_BETWEEN_SCANS;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.LOW_LATENCY_FOREGROUND_SCAN_DURATION;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.LOW_LATENCY_FOREGROUND_TIME_BETWEEN_SCANS;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.LOW_LATENCY_PROFILE;

public class LowLatencyBeaconProfile extends BeaconScanningProfile {

    public LowLatencyBeaconProfile() {
        // The background sum is 5000 + 2200 = 7200 and the foreground sum is 3350 + 2700 = 6050,
        // both at or above 6000, so no Android N warning is logged.
        super(LOW_LATENCY_FOREGROUND_TIME_BETWEEN_SCANS,
                LOW_LATENCY_FOREGROUND_SCAN_DURATION,
                LOW_LATENCY_BACKGROUND_TIME_BETWEEN_SCANS,
                LOW_LATENCY_BACKGROUND_SCAN_DURATION);
    }

    @Override
    public String getName() {
        return LOW_LATENCY_PROFILE;
    }
}
