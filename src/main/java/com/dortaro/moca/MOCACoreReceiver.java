package com.dortaro.moca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.utils.logger.MLog;

/**
 * Receives the SDK's own explicit broadcasts: location updates and geofence transitions (handed
 * to the GeoManager) and scheduled alarms.
 */
public class MOCACoreReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A PendingIntent can start the process before the app has initialized the SDK; such
        // broadcasts are dropped.
        try {
            if (!MOCA.initialized()) {
                MLog.d("MOCACoreReceiver: SDK not initialized, ignoring " + (intent != null ? intent.getAction() : null));
                return;
            }
            final GeoManager geoManager = MOCA.getLibContext().getGeoManager();
            if (geoManager != null && geoManager.handleIntent(intent)) {
                return;
            }
            MLog.w("MOCACoreReceiver: Ignore unknown action " + (intent != null ? intent.getAction() : null));
        } catch (final Exception ex) {
            MLog.e("MOCACoreReceiver: onReceive failed. Recover and continue.", ex);
        }
    }
}
