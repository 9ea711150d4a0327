/*
 * Translates Nao SDK callbacks for sensors, sync, location and geofences into calls on a
 * MOCAIndoorClient.Listener: warnings, errors, locations and sync completion. Each call is posted
 * through a Handler bound to the main looper, so the listener runs on the main thread. The adapter
 * also drives the IndoorLocationClient. A DATA_SYNCHRO error stops the client and sets
 * waitingForPdb, and the next sync success clears the flag and restarts the client. Entering or
 * leaving the geofence named NAO_OVERALL_SITE_NAME starts or stops the Nao indoor handle, and
 * leaving also queues a delayed unavailable warning.
 */
package com.dortaro.moca.drivers.nao;

import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAIndoorClient;
import com.dortaro.moca.location.indoortracker.IndoorLocationClient;
import com.dortaro.moca.utils.logger.MLog;
import com.polestar.naosdk.api.external.NAOERRORCODE;
import com.polestar.naosdk.api.external.NAOGeofenceListener;
import com.polestar.naosdk.api.external.NAOLocationListener;
import com.polestar.naosdk.api.external.NAOSensorsListener;
import com.polestar.naosdk.api.external.NAOSyncListener;
import com.polestar.naosdk.api.external.NaoAlert;
import com.polestar.naosdk.api.external.TNAOFIXSTATUS;

/**
 * Adapter from Polestar Nao SDK handle's listener interfaces (i.e: NAOSensorsListener) to
 * MOCA {@link com.dortaro.moca.MOCAIndoorClient.Listener}, posting events to the main thread.
 */
public class NaoLocationListenerAdapter implements NAOSensorsListener, NAOSyncListener, NAOLocationListener, NAOGeofenceListener
{
    /**
     * Site name matched case-insensitively in the geofence callbacks; geofences with any other
     * name are ignored by this adapter.
     */
    public static final String NAO_OVERALL_SITE_NAME = "nao-overall_site";

    private final MOCAIndoorClient.Listener listener;
    private final Handler mainHandler;
    private final IndoorLocationClient indoorClient;
    /**
     * True only between a DATA_SYNCHRO error, which stopped the indoor client, and the next sync
     * success, which restarts it.
     */
    private boolean waitingForPdb = false;



    public NaoLocationListenerAdapter(IndoorLocationClient indoorClient, @NonNull MOCAIndoorClient.Listener listener)
    {
        this.listener = listener;
        // Binds to the main looper through MOCA's application context, so that context must
        // already be available when the adapter is built.
        mainHandler = new Handler(MOCA.getApplicationContext().getMainLooper());
        this.indoorClient = indoorClient;
        this.waitingForPdb = false;
    }



    /**
     * Captures code and message as finals and defers delivery to the main thread; posts on one
     * Handler run in order, so two warnings posted back to back reach the listener in that order.
     */
    private void postWarning(final MOCAIndoorClient.Warning code, final String message)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWarning(code, message);
            }
        });
    }


    private void postError(final MOCAIndoorClient.Error code, final String message)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(code, message);
            }
        });
    }


    private void postLocation(final Location location)
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLocationChanged(location);
            }
        });
    }



    @Override
    public void onLocationChanged(Location location)
    {
        // The provider tag is set on the same Location instance before it is posted, so the
        // listener sees "NAO" as its provider.
        location.setProvider("NAO");

        postLocation(location);
    }


    @Override
    public void onLocationStatusChanged(TNAOFIXSTATUS naoServiceStatus)
    {
        // Only these two statuses are logged; no status is forwarded to the listener.
        switch (naoServiceStatus) {
            case NAO_OUT_OF_SERVICE:
                MLog.w("Indoor location out of service");
                break;

            case NAO_FIX_AVAILABLE:
                MLog.d("Indoor fix available");
                break;
        }
    }





    @Override
    public void onEnterSite(String siteName)
    {
    }


    @Override
    public void onExitSite(String siteName)
    {
        // Leaving a site only warns; entering one posts nothing.
        postWarning(MOCAIndoorClient.Warning.LOCATION_TEMPORARY_UNAVAILABLE, "Device is no longer inside Indoor enabled place");
    }


    @Override
    public void onError(NAOERRORCODE error, String errorMessage)
    {
        // Only DATA_SYNCHRO downgrades the label to "Temporary"; the label affects only the log
        // line below.
        String errorType = "Fatal";

        switch (error) {
            case DATA_SYNCHRO:
                errorType = "Temporary";
                postWarning(MOCAIndoorClient.Warning.NO_POSITIONING_DATABASE, "No PDB available. Waiting for sync...");
                // The flag is set before stopping so that onSynchronizationSuccess knows this stop
                // must be undone.
                waitingForPdb = true;
                // Stop the client until the positioning database is synced
                indoorClient.stop();
                break;
            case UNSUPPORTED_OS:
                postError(MOCAIndoorClient.Error.UNSUPPORTED_OS, errorMessage);
                break;
            case INVALID_API_KEY:
                // An invalid API key is reported to the listener as a place configuration error.
                postError(MOCAIndoorClient.Error.INVALID_PLACE_CONFIGURATION, errorMessage);
                break;
            default:
                postError(MOCAIndoorClient.Error.GENERIC_ERROR, errorMessage);
                break;
        }

        MLog.e("[NAO] " + errorType + " error: " + errorMessage);
    }



    @Override
    public void requiresCompassCalibration()
    {
        postWarning(MOCAIndoorClient.Warning.REQUIRES_COMPASS_CALIBRATION,
                "Indicate user to make a figure 8 until the compass is calibrated");
    }


    // -----------  Requirements of Location services

    @Override
    public void requiresWifiOn()
    {
        // Each requirement posts the generic LOCATION_TEMPORARY_UNAVAILABLE warning first, then
        // the specific one, both with the same message.
        String warning = "Advise user to turn on WiFi";
        postWarning(MOCAIndoorClient.Warning.LOCATION_TEMPORARY_UNAVAILABLE, warning);
        postWarning(MOCAIndoorClient.Warning.WIFI_NOT_ENABLED, warning);
    }

    @Override
    public void requiresBLEOn()
    {
        String warning = "Advise user to turn on BLE";
        postWarning(MOCAIndoorClient.Warning.LOCATION_TEMPORARY_UNAVAILABLE, warning);
        postWarning(MOCAIndoorClient.Warning.BLE_NOT_ENABLED, warning);
    }

    @Override
    public void requiresLocationOn()
    {
        String warning = "Request user to turn location services on";
        postWarning(MOCAIndoorClient.Warning.LOCATION_TEMPORARY_UNAVAILABLE, warning);
        postWarning(MOCAIndoorClient.Warning.LOCATION_SERVICES_NOT_ENABLED, warning);
    }


    // ----------- Synchronization stuff

    @Override
    public void onSynchronizationSuccess()
    {
        //Restart the client if it was stopped due to no PDB on start
        if (waitingForPdb)
        {
            // The flag is cleared before restarting, so a second sync success does not restart the
            // client again.
            waitingForPdb = false;
            MLog.d("PDB seems to be available. Restarting indoor client after successful sync");
            indoorClient.start();
        }

        // onSyncCompleted is posted after every successful sync, whether or not a restart
        // happened.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSyncCompleted();
            }
        });
    }


    @Override
    public void onSynchronizationFailure(NAOERRORCODE errorCode, String message)
    {
        // The flag is kept, so a later sync success still restarts a client that was stopped for a
        // missing database.

        String fmtMsg = "sync failed with error: " + errorCode + ", message: " + message;

        // The warning text carries both the SDK error code and its message.
        postWarning(MOCAIndoorClient.Warning.SYNC_ERROR, fmtMsg);
    }


    // ----------- Indoor Geofence overall status change

    @Override
    public void onEnterGeofence(int regionId, final String siteName)
    {
        // Entering the overall site starts the Nao indoor handle on the indoor client.
        if (siteName.equalsIgnoreCase(NAO_OVERALL_SITE_NAME))
        {
            indoorClient.startNaoIndoorHandle();
        }
    }


    @Override
    public void onExitGeofence(int regionId, final String siteName)
    {
        if (siteName.equalsIgnoreCase(NAO_OVERALL_SITE_NAME))
        {
            indoorClient.stopNaoIndoorHandle();

            Runnable warnUnavailableRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    postWarning(MOCAIndoorClient.Warning.LOCATION_TEMPORARY_UNAVAILABLE, "Exit indoor-enabled site " + siteName);
                }
            };

            // A Handler built without a looper uses the looper of the thread delivering this
            // callback. After 2000 ms its runnable calls postWarning, which hands the warning on
            // to the main thread.
            Handler handler = new Handler();
            handler.postDelayed(warnUnavailableRunnable, 2000);  // delay time in milliseconds
        }
    }


    // --------- Fired Alerts
    @Override
    public void onFireNaoAlert(NaoAlert naoAlert) {}
}
