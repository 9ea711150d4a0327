// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.managers.NaoServiceManager: the Android
// Service the app subclasses and declares, which the NAO service handles bind to while they run.
package com.polestar.naosdk.managers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class NaoServiceManager extends Service {
    private final IBinder binder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
