// Stand-in for the Polestar NAO indoor SDK's com.polestar.naosdk.api.external.NAOServiceHandle: base of the
// NAO service handles. A handle keeps its key, service and listeners, binds its service while started
// and takes a power mode; it computes nothing: the host drives its listeners (getters below, and
// getStartedHandles to find the running handles).
package com.polestar.naosdk.api.external;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.polestar.naosdk.managers.NaoServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class NAOServiceHandle {
    private static final List<NAOServiceHandle> startedHandles = new CopyOnWriteArrayList<>();

    private final Context context;
    private final Class<? extends NaoServiceManager> serviceClass;
    private final String apiKey;
    private final NAOSensorsListener sensorsListener;
    private TPOWERMODE powerMode = TPOWERMODE.LOW;
    private boolean started;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    protected NAOServiceHandle(Context context, Class<? extends NaoServiceManager> serviceClass, String apiKey,
                               NAOSensorsListener sensorsListener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serviceClass = serviceClass;
        this.apiKey = apiKey;
        this.sensorsListener = sensorsListener;
    }

    /** True once started (also when it already was). */
    public synchronized boolean start() {
        if (!started) {
            started = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
            if (started) {
                startedHandles.add(this);
            }
        }
        return started;
    }

    public synchronized void stop() {
        if (started) {
            started = false;
            startedHandles.remove(this);
            context.unbindService(connection);
        }
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void setPowerMode(TPOWERMODE powerMode) {
        this.powerMode = powerMode;
    }

    public synchronized TPOWERMODE getPowerMode() {
        return powerMode;
    }

    public String getApiKey() {
        return apiKey;
    }

    public NAOSensorsListener getSensorsListener() {
        return sensorsListener;
    }

    /** Host side: the handles of this type that are started now. */
    public static <T extends NAOServiceHandle> List<T> getStartedHandles(Class<T> type) {
        List<T> handles = new ArrayList<>();
        for (NAOServiceHandle handle : startedHandles) {
            if (type.isInstance(handle)) {
                handles.add(type.cast(handle));
            }
        }
        return handles;
    }
}
