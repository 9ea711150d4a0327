/*
 * Fixes the preset with the longest gaps, named by BATTERY_SAVER_PROFILE, passing its four
 * constants to the base class in the order it expects: foreground gap, foreground duration,
 * background gap, background duration.
 */
package com.dortaro.moca.drivers.profiles;

import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BATTERY_SAVER_BACKGROUND_SCAN_DURATION;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BATTERY_SAVER_BACKGROUND_TIME_BETWEEN_SCANS;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BATTERY_SAVER_FOREGROUND_SCAN_DURATION;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BATTERY_SAVER_FOREGROUND_TIME_BETWEEN_SCANS;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BATTERY_SAVER_PROFILE;

public class BatterySaverBeaconProfile extends BeaconScanningProfile {
    public BatterySaverBeaconProfile() {
        // The sums are 30000 + 2200 = 32200 and 300000 + 10000 = 310000, both far above the 6000
        // floor, so no warning is logged.
        super(BATTERY_SAVER_FOREGROUND_TIME_BETWEEN_SCANS,
                BATTERY_SAVER_FOREGROUND_SCAN_DURATION,
                BATTERY_SAVER_BACKGROUND_TIME_BETWEEN_SCANS,
                BATTERY_SAVER_BACKGROUND_SCAN_DURATION);
    }

    @Override
    public String getName() {
        return BATTERY_SAVER_PROFILE;
    }
}
