/*
 * Handles push-related intents on an IntentService worker thread, one at a time, by routing each
 * by its action to the PushManager held in the MOCA library context. Two actions come from SDK
 * notification taps and dismissals, and two from the GCM receive and registration broadcasts; any
 * other action is logged and ignored. Nothing is handled until MOCA is initialized, and failures
 * are logged rather than rethrown.
 */
package com.dortaro.moca.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.logger.MLog;

/**
 * General purpose push service to handle intents
 */
public class PushService extends IntentService implements PushConstants {

    public PushService() {
        super("PushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            // Without initialization there is no library context to get the PushManager from, so
            // the intent is dropped, not kept for later.
            if (!MOCA.initialized()) {
                MLog.w("MOCA is not initialized. Ignore push intent.");
                return;
            }

            if(intent != null) {
                handleIntent(intent);
            }

        } catch (Exception e) {
            // Any exception from handling is logged and swallowed, so one bad intent does not end
            // the service's work.
            MLog.e("PushService handle intent failed", e);
        }
    }

    protected void handleIntent(@NonNull Intent intent) throws Exception {
        MLog.v("Push service will handle intent: %s", intent);
        final PushManager pushManager = MOCA.getLibContext().getPushManager();

        // The extras may be null for an intent that carries none; they are handed to the manager
        // as they are.
        Bundle data = intent.getExtras();
        String action = intent.getAction();

        // Gracefully handle intents without action
        if (action == null) {
            MLog.e("MOCA Push Service called with an Intent with null action: " + intent.toString());
            return;
        }

        // The null check above is needed because a switch on a null String throws
        // NullPointerException.
        switch (intent.getAction()) {
            case "com.moca.push.ACTION_PUSH_RECEIVE":
                pushManager.handleMessageClicked(data);
                break;
            case "com.moca.push.ACTION_PUSH_DISMISSED":
                pushManager.handleMessageDismissed(data);
                break;
            case "com.google.android.c2dm.intent.RECEIVE":
                pushManager.handleGcmMessage(data);
                break;
            case "com.google.android.c2dm.intent.REGISTRATION":
                // No extras are passed here; the manager refreshes the token on its own.
                pushManager.refreshToken();
                break;
            default:
                MLog.w("Unsupported push action " + intent.getAction() + ". Ignore and continue.");
        }
    }
}
