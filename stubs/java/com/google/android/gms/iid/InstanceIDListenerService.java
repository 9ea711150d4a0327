// Stand-in for Google Play Services' com.google.android.gms.iid.InstanceIDListenerService (play-services-iid):
// the Android Service told when tokens must be fetched again. Started with the action
// "com.google.android.gms.iid.InstanceID" it calls onTokenRefresh; with the extra CMD = "RST" it first
// drops every token, so the next getToken hands out new ones.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class InstanceIDListenerService extends Service {
    public static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    /** Called on the main thread when the app's tokens must be fetched again. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
            if ("RST".equals(intent.getStringExtra("CMD"))) {
                try {
                    InstanceID.getInstance(this).deleteInstanceID();
                } catch (IOException e) {
                    Log.w("IidStandIn", "cannot reset tokens: " + e.getMessage());
                }
            }
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
