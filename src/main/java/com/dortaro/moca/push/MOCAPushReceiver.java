/*
 * Receives broadcasts for clicks on and dismissals of SDK notifications and forwards them to
 * PushService under a wake lock. The original extras are copied onto a new explicit intent. Any
 * other action is logged and dropped, and nothing is handled before the SDK is initialized.
 */
package com.dortaro.moca.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.logger.MLog;

public class MOCAPushReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Process it only if the SDK is already initialized
        try {
            if (MOCA.initialized()) {
                handleIncomingMessage(context, intent);
            }
        } catch (final Exception ex) {
            // Any exception is caught and logged here, so a bad intent cannot crash the broadcast.
            MLog.e("MOCAPushReceiver: OnReceive failed. Recover and continue.", ex);
        }
    }

    private void handleIncomingMessage(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (PushConstants.ACTION_PUSH_CLICKED.equals(action)
            || PushConstants.ACTION_PUSH_DISMISSED.equals(action)) {
            final Intent serviceIntent = new Intent(context, PushService.class);
            serviceIntent.setAction(action);
            serviceIntent.putExtras(intent);
            // startWakefulService acquires a wake lock before starting PushService, so the device
            // stays awake while the click or dismissal is handled.
            startWakefulService(context, serviceIntent);
        } else {
            MLog.w("MOCAPushReceiver: Ignore unknown message " + action);
        }
    }
}
