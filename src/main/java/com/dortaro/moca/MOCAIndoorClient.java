/*
 * Declares an indoor positioning client that is driven by sync, start, stop and close, and whose
 * power mode can be set and read. A Listener receives location updates, sync completion, warnings
 * and errors.
 */
package com.dortaro.moca;

import android.location.Location;

public interface MOCAIndoorClient {
    void sync();

    void start();

    void stop();

    void close();

    enum PowerMode {
        LOW,
        HIGH
    }

    enum Error {
        GENERIC_ERROR,
        INVALID_PLACE_CONFIGURATION,
        UNSUPPORTED_OS
    }

    enum Warning {
        LOCATION_TEMPORARY_UNAVAILABLE,
        SYNC_ERROR,
        LOCATION_SERVICES_NOT_ENABLED,
        LOCATION_PERMISSION_NOT_GRANTED,
        BLE_NOT_ENABLED,
        WIFI_NOT_ENABLED,
        REQUIRES_COMPASS_CALIBRATION,
        NO_POSITIONING_DATABASE
    }

    void setPowerMode(PowerMode powerMode);

    PowerMode getPowerMode();

    /**
     * Each warning and error arrives with an enum value and a free-text message, so callers can
     * branch on the value and log the text.
     */
    interface Listener {
        void onLocationChanged(Location loc);

        void onSyncCompleted();

        void onWarning(Warning warning, String message);

        void onError(Error error, String message);
    }
}
