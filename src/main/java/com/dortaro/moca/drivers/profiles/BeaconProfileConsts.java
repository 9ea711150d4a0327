/*
 * Holds the scan timings for the three preset profiles and the names the factory matches against
 * the configured profile string. BeaconScanningProfile reads each preset's four values as
 * foreground gap, foreground duration, background gap and background duration. The custom profile
 * has no constants here, because its values come from properties.
 */
package com.dortaro.moca.drivers.profiles;

public final class BeaconProfileConsts {

    public static final long BALANCED_FOREGROUND_TIME_BETWEEN_SCANS = 3350L;
    public static final long BALANCED_FOREGROUND_SCAN_DURATION = 2700L;
    public static final long BALANCED_BACKGROUND_TIME_BETWEEN_SCANS = 60000L;
    public static final long BALANCED_BACKGROUND_SCAN_DURATION = 10000L;

    public static final long BATTERY_SAVER_FOREGROUND_TIME_BETWEEN_SCANS = 30000L;
    public static final long BATTERY_SAVER_FOREGROUND_SCAN_DURATION = 2200L;
    public static final long BATTERY_SAVER_BACKGROUND_TIME_BETWEEN_SCANS = 300000L;
    public static final long BATTERY_SAVER_BACKGROUND_SCAN_DURATION = 10000L;

    public static final long LOW_LATENCY_FOREGROUND_TIME_BETWEEN_SCANS = 3350L;
    public static final long LOW_LATENCY_FOREGROUND_SCAN_DURATION = 2700L;
    public static final long LOW_LATENCY_BACKGROUND_TIME_BETWEEN_SCANS = 5000L;
    public static final long LOW_LATENCY_BACKGROUND_SCAN_DURATION = 2200L;

    /**
     * The factory's switch matches these names exactly and case-sensitively, so changing one
     * changes the configuration value it accepts.
     */
    public static final String LOW_LATENCY_PROFILE = "LowLatency";
    public static final String BALANCED_PROFILE = "Balanced";
    public static final String CUSTOM_PROFILE = "Custom";
    public static final String BATTERY_SAVER_PROFILE = "BatterySaver";


    /**
     * The constructor throws, so no instance can be created, not even by a reflective call.
     */
    private BeaconProfileConsts() {
        throw new AssertionError();
    }
}
