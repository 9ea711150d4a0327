// Stand-in for Google Play Services' com.google.android.gms.common.api.GoogleApiClient (play-services-base):
// a client of the (stand-in) Play Services APIs. connect() reports the connection later, on the main
// thread, through the registered callbacks, as the real client does.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);
        /**
         * Nothing in this stub ever calls this, because no connection it makes is lost; Play
         * Services calls it when the connection to its service drops.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private enum ConnState { DISCONNECTED, CONNECTING, CONNECTED }

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler mainHandler;
    private ConnState state = ConnState.DISCONNECTED;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
        failedListeners = new ArrayList<>(builder.failedListeners);
        mainHandler = new Handler(context.getMainLooper());
    }

    public Context getContext() {
        return context;
    }

    public synchronized boolean isConnected() {
        return state == ConnState.CONNECTED;
    }

    public synchronized boolean isConnecting() {
        return state == ConnState.CONNECTING;
    }

    /**
     * Does nothing while connecting or connected. Otherwise the outcome comes later on the main
     * thread: onConnected when Play Services are available, else onConnectionFailed.
     */
    public synchronized void connect() {
        if (state != ConnState.DISCONNECTED) {
            return;
        }
        state = ConnState.CONNECTING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                finishConnect();
            }
        });
    }

    private void finishConnect() {
        // The outcome here rests only on the availability check, which the stub of
        // GoogleApiAvailability always answers with SUCCESS, so a connect that is not abandoned
        // ends in onConnected.
        int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        synchronized (this) {
            if (state != ConnState.CONNECTING) {
                return; // disconnected meanwhile
            }
            state = (availability == ConnectionResult.SUCCESS) ? ConnState.CONNECTED : ConnState.DISCONNECTED;
        }
        if (availability == ConnectionResult.SUCCESS) {
            for (ConnectionCallbacks callbacks : connectionCallbacks) {
                callbacks.onConnected(null);
            }
        } else {
            ConnectionResult result = new ConnectionResult(availability);
            for (OnConnectionFailedListener listener : failedListeners) {
                listener.onConnectionFailed(result);
            }
        }
    }

    /**
     * Closes the connection (or abandons a pending connect) without calling any callback.
     * Requests registered with a PendingIntent stay registered, as with Play Services.
     */
    public synchronized void disconnect() {
        state = ConnState.DISCONNECTED;
    }
}
