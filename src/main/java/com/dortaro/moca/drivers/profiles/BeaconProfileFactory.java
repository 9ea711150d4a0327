/*
 * Turns the configured profile name into a BeaconScanningProfile. A null name falls back to the
 * balanced preset, and each of the three preset names maps to its fixed subclass. The custom name
 * reads four timing values from the supplied properties. Any other name, or a custom setup with
 * missing or unparsable values, ends in a MOCAException with the InvalidConfiguration code.
 */
package com.dortaro.moca.drivers.profiles;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCAException;

import java.util.Properties;

import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BALANCED_PROFILE;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.BATTERY_SAVER_PROFILE;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.CUSTOM_PROFILE;
import static com.dortaro.moca.drivers.profiles.BeaconProfileConsts.LOW_LATENCY_PROFILE;

public class BeaconProfileFactory {
    /**
     * These property keys are read only for the custom profile, and each must be present in the
     * properties passed in.
     */
    private static final String FOREGROUND_TIME_BETWEEN_SCANS = "foregroundTimeBetweenScans";
    private static final String FOREGROUND_SCAN_DURATION = "foregroundScanDuration";
    private static final String BACKGROUND_TIME_BETWEEN_SCANS = "backgroundTimeBetweenScans";
    private static final String BACKGROUND_SCAN_DURATION = "backgroundScanDuration";

    @NonNull
    public static BeaconScanningProfile getBeaconScanningProfile(@NonNull Properties mocaProperties, @Nullable String profileName) {

        // This check comes before the switch because switching on a null String throws
        // NullPointerException.
        if (profileName == null) {
            return new BalancedBeaconProfile();
        }

        // Matching is exact: "balanced" in lower case matches no case, reaches the default branch
        // and throws.
        switch (profileName) {
            case LOW_LATENCY_PROFILE:
                return new LowLatencyBeaconProfile();
            case BALANCED_PROFILE:
                return new BalancedBeaconProfile();
            case BATTERY_SAVER_PROFILE:
                return new BatterySaverBeaconProfile();
            case CUSTOM_PROFILE: {
                String sFTBS = mocaProperties.getProperty(FOREGROUND_TIME_BETWEEN_SCANS);
                String sFSD = mocaProperties.getProperty(FOREGROUND_SCAN_DURATION);
                String sBTBS = mocaProperties.getProperty(BACKGROUND_TIME_BETWEEN_SCANS);
                String sBSD = mocaProperties.getProperty(BACKGROUND_SCAN_DURATION);

                // All four keys are required; if one is absent, the whole call fails instead of
                // falling back to a preset.
                if (sFTBS == null || sFSD == null || sBTBS == null || sBSD == null) {
                    throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration,
                            "\"Custom\" Beacon profile has been configured, but one or more parameters are missing, please check your MOCA.properties file.");
                }
                // Any parse failure, such as "3s" or an empty value, is caught below and rethrown
                // as InvalidConfiguration without the original exception attached.
                try {
                    long fTBS = Long.parseLong(sFTBS);
                    long fSD = Long.parseLong(sFSD);
                    long bTBS = Long.parseLong(sBTBS);
                    long bSD = Long.parseLong(sBSD);
                    return new CustomBeaconProfile(fTBS, fSD, bTBS, bSD);
                } catch (Exception e) {
                    throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "\"Custom\" Beacon profile has been configured, but one or more parameters are incorrect. Please check your MOCA.properties file.");
                }
            }
            default:
                throw new MOCAException(MOCAException.ErrorCode.InvalidConfiguration, "Invalid Beacon Engine Profile: " + profileName);
        }
    }

}
