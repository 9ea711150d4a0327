/*
 * Wraps the timings it is given, which the factory builds from properties, under the
 * CUSTOM_PROFILE name, with no checks beyond the base class.
 */
package com.dortaro.moca.drivers.profiles;

import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.CUSTOM_PROFILE;

public class CustomBeaconProfile extends BeaconScanningProfile {

    public CustomBeaconProfile(long fTBS, long fSD, long bTBS, long bSD) {
        super(fTBS, fSD, bTBS, bSD);
    }

    @Override
    public String getName() {
        return CUSTOM_PROFILE;
    }
}
