// Stand-in for Google Play Services' com.google.android.gms.gcm.GcmReceiver (play-services-gcm):
// the BroadcastReceiver for GCM intents. It passes each intent on to the app's own service for it:
// a REGISTRATION (token change) to the InstanceIDListenerService, anything else with its action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

public class GcmReceiver extends BroadcastReceiver {
    private static final String TAG = "GcmStandIn";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = ACTION_REGISTRATION.equals(intent.getAction()) ? ACTION_INSTANCE_ID : intent.getAction();
        Intent service = new Intent(action).setPackage(context.getPackageName());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        ResolveInfo handler = context.getPackageManager().resolveService(service, 0);
        if (handler == null) {
            Log.w(TAG, "no service of " + context.getPackageName() + " handles " + action);
            return;
        }
        service.setClassName(handler.serviceInfo.packageName, handler.serviceInfo.name);
        try {
            context.startService(service);
        } catch (IllegalStateException | SecurityException e) {
            Log.w(TAG, "cannot start the service for " + action + ": " + e.getMessage());
        }
    }
}
