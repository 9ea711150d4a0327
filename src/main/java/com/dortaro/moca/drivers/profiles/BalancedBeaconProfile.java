/*
 * Fixes the preset scan timing named by BALANCED_PROFILE, passing the four balanced constants to
 * the base class in the order it expects: foreground gap, foreground duration, background gap,
 * background duration.
 */
package com.dortaro.moca.drivers.profiles;

import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BALANCED_BACKGROUND_SCAN_DURATION;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BALANCED_BACKGROUND_TIME_BETWEEN_SCANS;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BALANCED_FOREGROUND_SCAN_DURATION;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BALANCED_FOREGROUND_TIME_BETWEEN_SCANS;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BALANCED_PROFILE;

public class BalancedBeaconProfile extends BeaconScanningProfile {
    public BalancedBeaconProfile() {
        // Foreground sum is 3350 + 2700 = 6050, just above the 6000 floor that the base
        // constructor checks, so this preset logs no warning.
        super(BALANCED_FOREGROUND_TIME_BETWEEN_SCANS,
                BALANCED_FOREGROUND_SCAN_DURATION,
                BALANCED_BACKGROUND_TIME_BETWEEN_SCANS,
                BALANCED_BACKGROUND_SCAN_DURATION);
    }

    @Override
    public String getName() {
        return BALANCED_PROFILE;
    }
}
