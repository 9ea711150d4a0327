package com.dortaro.moca.reco.core;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.RestrictTo;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.reco.RecoClient;
import com.dortaro.moca.utils.logger.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for managing RecoClient instances.
 * In particular it is responsible for maintaining recommendation
 * data segregated by users.
 * @hide
 */
public class RecoManager implements MOCAInstance.Listener {

    private String _userId;
    /**
     * Keys are lowercased categories. The same key set is saved in the store so start() can
     * rebuild one client per category.
     */
    private Map<String, LocalRecoClient> _clients;
    private RecoStore _store;
    private boolean _isRunning;
    private MOCA.LibContext _ctx;


    /**
     * Create a new RecoManager instance
     * @param ctx Library Context
     * @return RecoManager
     */
    public static RecoManager getInstance(@NonNull MOCA.LibContext ctx){
        // Every call builds a separate manager, bound to the user id current at that moment.
        return new RecoManager(ctx);
    }

    /**
     * Check if it is possible transmit data. This check is based on sdk configuration settings
     * @return True if data transmission is ok. False otherwise.
     */
    public boolean canTransmitData(){
        return this._ctx.canTransmitData();
    }


    /**
     * Create a new recommendation client for given category
     * @param category Category of the recommendation client
     */
    synchronized public RecoClient createClient(@NonNull String category) {

        // Short circuit the call if recommendation service is disabled
        RecoClient client = null;
        // While the manager is stopped, or after a failed start, callers get null instead of a
        // client.
        if(!_isRunning){
            MLog.w("Recommendation service is not enabled. Please review MOCA config.");
            return client;
        }

        // Get the client instance
        String key = category.toLowerCase();
        client = this._clients.get(key);
        if(client == null) {
            client = this.restoreClient(key);
            this._clients.put(key, (LocalRecoClient) client);
            // The categories are saved on every addition so the client is restored on the next
            // start().
            this._store.setCategories(this._clients.keySet());
        }
        return client;
    }

    /**
     * Start the manager.
     */
    synchronized public void start() {
        try {
            // Set first; the catch puts it back to false, so after a failed start createClient()
            // returns null.
            this._isRunning = true;
            MOCAInstance instance = MOCA.getInstance();
            instance.addListener(this);
            // Replaces the map with clients rebuilt from the categories stored for the current
            // user.
            this._clients = this.restoreClients();
        } catch(Exception e) {
            MLog.e("Can't start RecoManager", e);
            this._isRunning = false;
        }
    }

    /**
     * Stop the manager.
     */
    synchronized public void stop() {
        try {
            MOCAInstance instance = MOCA.getInstance();
            instance.removeListener(this);
            // A copy, since each close() removes its client from the map (onClientClosed).
            for(RecoClient client: new ArrayList<>(this._clients.values())) {
                client.close();
            }
        } catch(Exception e) {
            MLog.e("Can't stop RecoManager", e);
            return;
        } finally {
            // The finally block also runs after the early return in catch. The map is emptied and
            // the flag cleared even when closing a client throws.
            this._clients.clear();
            this._isRunning = false;
        }
    }

    public boolean isRunning() {
        return this._isRunning;
    }

    /**
     * Called by a client when it's closed.
     * @param client The closed client
     */
    public void onClientClosed(RecoClient client) {
        try {
            this._clients.remove(client.getCategory());
            // The categories are saved again so the closed one is not restored on the next
            // start().
            this._store.setCategories(this._clients.keySet());
        } catch(Exception e) {
            MLog.e("Close reco client failed", e);
        }
    }

    private RecoManager(MOCA.LibContext ctx){
        this._ctx = ctx;
        this._userId = getUserId();
        // Each user id gets its own RecoStore, which keeps recommendation data apart per user.
        this._store = new RecoStore(this._userId);
        this._clients = new HashMap<>();
    }

    private Map<String, LocalRecoClient> restoreClients() {
        Map<String, LocalRecoClient> clients = new HashMap<>();
        Set<String> categories = this._store.getCategories();
        for(String category : categories) {
            clients.put(category, this.restoreClient(category));
        }
        return clients;
    }

    private LocalRecoClient restoreClient(String category) {
        return new LocalRecoClient(this, this._userId, category);
    }

    private void onUserChanged(String newUserId) {
        // The store is swapped first. Every open client then keeps its category and moves to the
        // new user id.
        this._userId = newUserId;
        this._store = new RecoStore(this._userId);
        for(LocalRecoClient client: this._clients.values()) {
            client.onUserChanged(this._userId);
        }
    }

    private String getUserId() {
        MOCAInstance instance = MOCA.getInstance();
        MOCAUser user = instance.getUser();
        // With no logged-in user, data is kept under the instance id.
        return (user != null) ? user.getId() : instance.getId();
    }

    // MOCAInstance.Listener implementation
    @Override
    public void onAfterLogin(MOCAInstance instance, MOCAUser user) {
        this.onUserChanged(user.getId());
    }

    @Override
    public void onBeforeLogout(MOCAInstance instance, MOCAUser user) {
        // Before logout, clients move back to the instance id, so the user's data stays in that
        // user's store.
        this.onUserChanged(instance.getId());
    }

    @Override
    public void onLocationChanged(MOCAInstance instance, Location location) {
        for(LocalRecoClient client: this._clients.values()) {
            client.onLocationChanged(location);
        }
    }

    /**
     * Add fetch requests for each active RecoClient
     */
    public void fetchAsync() {
        int i = 0;
        for(LocalRecoClient client: this._clients.values()) {
            // Syncs are staggered 40 s apart. With three clients the delays are 0, 40000 and 80000
            // ms.
            client.scheduleSyncWithDelay(i * 40000);
            i++;
        }
    }

    /**
     * Get recommendations update for each active app RecoClient.
     * This method perform multiple server calls with no warranties of performance. Try to avoid it.
     * @param listener Listener to receive result of execution.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void syncRecoClientsNow(@NonNull MOCACallback<?> listener){

        // Short circuit the call if there are no categories
        int countClients = this._clients.size();
        // With no clients there is nothing to sync, which counts as done.
        if(countClients == 0){
            listener.success(null);
            return;
        }

        // Setup environment
        int intervalBetweenSyncsMs = 120 * 1000; // two minutes
        int i = 0;
        // One callback is shared by all clients so it can count their successes. It holds the live
        // map, not a copy.
        MOCACallback<?> internalCallback = new internalSyncListener(listener, this._clients);
        // All syncs are spread within two minutes. With 4 clients the step is 30000 ms and the
        // delays are 0, 30000, 60000 and 90000. The check above keeps the divisor non-zero.
        intervalBetweenSyncsMs = intervalBetweenSyncsMs / countClients;

        // For each active category trigger a job
        for(LocalRecoClient client : this._clients.values()){
            client.forceSyncWithDelay(i * intervalBetweenSyncsMs, internalCallback);
            i += 1;
        }
    }

    /**
     * Internal Sync Listener.
     */
    private static class internalSyncListener implements MOCACallback<Void> {

        /**
         * Counter of successful sync events.
         */
        int successEvents = 0;

        /**
         * External listener declared by example by a class external to reco manager and created
         * when syncRecoClientsNow() is invoked.
         */
        private final MOCACallback<?> externalCallback;

        /**
         * Registry of active Recommendation clients provided by reco Manager.
         */
        private final Map<String, LocalRecoClient> clients;

        /**
         * Basic Constructor
         * @param externalListener Callback to notify results
         * @param clients Map of clients which listener must turn off.
         */
        internalSyncListener(@NonNull MOCACallback<?> externalListener, @NonNull Map<String, LocalRecoClient> clients) {
            this.externalCallback = externalListener;
            this.clients = clients;
        }

        /**
         * When one client object report a success check if all clients are done.
         * Once all clients are done the success is notified back to the caller and
         * the listeners are cleaned from each client.
         */
        @Override
        public void success(Void x) {

            // Common step
            int clientCount = this.clients.size();
            this.successEvents += 1;

            // Notify back to caller and stop all clients listeners
            if(successEvents >= clientCount){
                this.externalCallback.success(null);
                this.clearInternalSyncListener();
            }
        }

        /***
         * When one client object report a failure notify the failure back to the caller.
         * The same failure status is not propagated to other client if any.
         * Eventually all active listeners are cleaned.
         * @param e An Instance of MOCA Exception
         */
        @Override
        public void failure(MOCAException e) {
            // The first failure goes straight to the caller, and this callback is unregistered
            // from every client.
            this.externalCallback.failure(e);
            this.clearInternalSyncListener();
        }

        /**
         * Utility method to unregister all listeners from active reco clients
         */
        private void clearInternalSyncListener(){
            for(LocalRecoClient client : this.clients.values()){
                client.clearInternalSyncListener();
            }
        }
    }
}
