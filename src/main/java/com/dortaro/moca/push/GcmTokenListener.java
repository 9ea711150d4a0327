/*
 * Responds to rotation of the instance ID token by asking the SDK's push manager to fetch a new
 * token. Nothing further happens when the library context or the push manager is absent.
 */
package com.dortaro.moca.push;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.MOCAContext;
import com.dortaro.moca.utils.logger.MLog;

public class GcmTokenListener extends InstanceIDListenerService {

    private static final String TAG = "GcmTokenIDLS";

    @Override
    public void onTokenRefresh() {
        if (!MOCA.initialized()) {
            MLog.e("Cannot handle push token rotation. MOCA is not initialized");
        }
        final MOCAContext context = MOCA.getLibContext();
        if (context != null) {
            final PushManager pushManager = context.getPushManager();
            if (pushManager == null) {
                MLog.e("Cannot handle push token rotation. Push Manager is null");
            } else {
                // refreshToken acts only while GCM is running, so a rotation that arrives before
                // startGcm or after stopGcm is ignored.
                pushManager.refreshToken();
            }
        }
    }
}
