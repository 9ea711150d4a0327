package com.dortaro.moca.push;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GcmReceiver;
import com.dortaro.moca.utils.logger.MLog;

/**
 * GCM receiver that hands incoming push messages to the PushManager and passes any other
 * intent on to the default GCM receiver.
 */
public class GcmPushReceiver extends GcmReceiver {
    /**
     * Only the GCM RECEIVE action is consumed here and is never passed to GcmReceiver; every other
     * action, such as registration, goes to the default handling. A null intent is ignored without
     * logging.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action == null) {
                MLog.e("Received intent with null action. Ignore and continue.");
            } else {
                MLog.d("GCMPushReceiver - Received intent: " + action);
                if (PushConstants.ACTION_GCM_PUSH_RECEIVE.equals(action)) {
                    PushManager.handleIncomingGcmMessage(intent.getExtras());
                } else {
                    super.onReceive(context, intent);
                }
            }
        }
    }
}
