package com.dortaro.moca.core;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RestrictTo;

import com.dortaro.moca.AsyncTaskListener;
import com.dortaro.moca.MOCA;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.cloud.HTTPs;
import com.dortaro.moca.core.model.MOCALocation;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.logger.MLog;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The storage manager provides high level access to local storage for MOCASDK.
 * It enforces rules to persist events, objects and execute cloud requests.
 */
public class StorageManager {

    // max size in bytes of the events selected for a single upload request
    static private final long MAX_BYTES_EVENTS_REQUEST = 256 * 1024L;

    /**
     * We try to do requests every 2 minutes.
     */
    static private final long DO_REQUESTS_FREQUENCY_MS = 120000L;

    /**
     * First request after 3 seconds when started.
     */
    static private final long FIRST_SEND_DELAY_MS = 3000L;

    /**
     * Container holding device-wide properties read through getProperty.
     */
    static private final String GLOBAL_CONTAINER = ".sys";

    static private StorageManager TheStorage = null;

    /**
     * Synchronized so concurrent first calls build only one instance. A manager left by another
     * context (shut down, or whose init failed) is replaced: its pending ShutdownTask closes only
     * its own storage.
     */
    synchronized static public StorageManager getOrCreateInstance(MOCA.LibContext context) {
        if ( TheStorage == null || TheStorage._context != context ) {
            TheStorage = new StorageManager(context);
        }
        return TheStorage;
    }

    /**
     * Null before getOrCreateInstance has run and after ShutdownTask has cleared it.
     */
    static public StorageManager getInstance() {
        return TheStorage;
    }

    private MOCA.LibContext _context;
    private LocalStorage _storage;
    private Timer _timer;

    private StorageManager(MOCA.LibContext context) {
        _context = context;
        _storage = new LocalStorage(context.getApplication(), context.getAppKey());
    }

    public void start() {
        startTimers();
    }

    public void stop() {
        stopTimers();
    }

    public void shutdown() {
        // Locks the class object, the same monitor the static synchronized getOrCreateInstance
        // uses.
        synchronized (this.getClass()) {
            stopTimers();
            // Closing is deferred to ShutdownTask's onPostExecute. With AsyncTask's default serial
            // executor, tasks queued earlier run first, so pending writes reach storage before it
            // is closed.
            new StorageManager.ShutdownTask().execute();
        }
    }

    public LocalStorage edit() {
        return _storage;
    }

    /**
     * Adds an event to local storage. The event is queued and stored asynchronously.
     * @param e A MOCA event to persist
     * @return true if the event was queued for inserting (but still not persisted to local storage)
     */
    public boolean addEventAsync(Event e) {
        // True means only that the task was queued. The storage outcome is not reported.
        new AddEventAsyncTask().execute(e);
        return true;
    }

    public void uploadAsync() {
        processEventsAsync();
    }

    /**
     * Gets a global property, for this device, stored in the '.sys' container
     * @param dim Dimension that represent the property
     * @return property value
     */
    public Object getProperty(Dimension dim) {
        return _storage.getProperty(GLOBAL_CONTAINER, dim.getName());
    }

    /**
     * Gets a global property, for this device, stored in the '.sys' container
     * @param dim Dimension that represent the property
     * @return property value
     */
    public String getStringProperty(Dimension dim) {
        Object value = getProperty(dim);
        return value != null ? value.toString() : null;
    }

    /**
     * Sets a property to a container in a async task.
     * @param container container's name
     * @param dim property name
     * @param value property value
     */
    void setPropertyAsync(String container, Dimension dim, Object value) {
        setPropertyAsync(container, dim.getName(), value);
    }

    /**
     * Sets a property to a container in a async task.
     * @param container container's name
     * @param propertyName property name
     * @param value property value
     */
    void setPropertyAsync(String container, String propertyName, Object value) {
        new StorageManager.SetPropertyAsyncTask().execute(container, propertyName, value);
    }

    /**
     * Sets properties to a container in a async task.
     * @param container container's name
     * @param properties properties to be set
     */
    void setPropertiesAsync(String container, PropertyContainer properties) {
        new StorageManager.SetPropertiesAsyncTask().execute(container, properties);
    }

    /**
     * Loads a container's properties from the local storage.
     * @param container The name of the container to retrieve
     * @return PropertyContainer
     * @throws IOException on I/O exception
     */
    PropertyContainer loadProperties(String container) throws IOException {
        return _storage.loadProperties(container);
    }

    /**
     * Read a list of objects in the collection from local storage
     * @param collectionId collection name
     * @return map of objects
     * @throws IOException on I/O exception
     */
    Map<String,PropertyContainer> loadCollection(String collectionId) throws IOException {
        return _storage.loadCollection(collectionId);
    }

    /**
     * Update or Insert (upsert) an object into a collection. The operation is performed asynchronously.
     * @param collectionId Collection id
     * @param objectId Object id
     * @param pc Object's details
     * @return true for successfully initiated task, false otherwise
     */
    boolean upsertCollectionObjectAsync(String collectionId, String objectId, PropertyContainer pc) {
        new StorageManager.UpsertCollectionObjectAsyncTask().execute(collectionId, objectId, pc);
        return true;
    }


    /**
     * Remove an object from a collection
     * @param collectionId Collection id
     * @param objectId Object id
     * @return true for successfully initiated task, false otherwise
     */
    boolean removeCollectionObjectAsync(String collectionId, String objectId) {
        new StorageManager.RemoveCollectionObjectAsyncTask().execute(collectionId, objectId);
        return true;
    }

    /**
     * Add locations to local storage. The operation is performed asynchronously.
     * @param locations
     * @return true for successfully initiated task, false otherwise
     */
    public boolean persistLocationsAsync(MOCALocation... locations) {
        new StorageManager.AddLocationsAsyncTask().execute(locations);
        return true;
    }

    /**
     Select all locations for a the specified geohashes and time range.
     The result is delivered to the query listener.
     @param from location date start (inclusive)
     @param to location date end (inclusive)
     */
    void locationForGeohashesWithDateRange(@NonNull String[] geohashes, @Nullable Date from, @Nullable Date to, @NonNull MOCAQueryListener<List<MOCALocation>> queryListener) {
        SelectLocationsInGeohashAsyncTask queryTask = new SelectLocationsInGeohashAsyncTask(queryListener);
        queryTask.execute(geohashes, from, to);
    }

    private void startTimers() {
        MLog.d("Start timers");

        // Keeps start() from adding a second timer. The first tick comes after 3 s, then every 2
        // minutes, and fixed-rate scheduling runs delayed ticks in quick succession.
        if ( _timer == null ) {
            _timer = new Timer();
            _timer.scheduleAtFixedRate(new DoRequestTimerTask(), FIRST_SEND_DELAY_MS, DO_REQUESTS_FREQUENCY_MS);
        }
    }

    private void stopTimers() {
        MLog.d("Stop timers");
        if ( _timer != null ) {
            _timer.cancel();
            // A cancelled Timer cannot be rescheduled, so it is dropped and start() creates a new
            // one.
            _timer = null;
        }
    }

    private void processEventsAsync() {
        // When not initialized nothing is queued, and stored events wait for a later tick.
        if ( !MOCA.initialized() ) {
            MLog.v("Ignoring submit events because MOCA SDK is not initialized");
        } else {
            MLog.v("processEventsAsync");
            new SubmitEventsAsyncTask().execute();
        }
    }

    private class SubmitEventsAsyncTask extends android.os.AsyncTask<Object, Integer, Boolean> {

        protected Boolean doInBackground(Object... args) {
            return submitEvents();
        }
    }

    private boolean submitEvents() {
        return submitEvents(null);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public boolean submitEvents(AsyncTaskListener<Void, HTTPs.StatusCode> callback) {
        boolean submitted = false;
        // Serializes selection and upload, so a timer tick and a direct caller never pick and send
        // the same batch at once.
        synchronized (this) {
            // Returns false without touching storage unless the library is Ready and allowed to
            // transmit.
            if (_context.getState() != MOCA.LibContext.LibState.Ready || !_context.canTransmitData()) {
                returnResponse(callback, HTTPs.StatusCode.ErrorAndRetry);
                return false;
            }

            // A batch holds at most 256 * 1024 = 262144 bytes of events, and a larger backlog is
            // sent over several runs. A null result counts as failure.
            List<Event> events = _storage.selectEvents(MAX_BYTES_EVENTS_REQUEST);
            if (events == null) {
                returnResponse(callback, HTTPs.StatusCode.ErrorAndRetry);
                return false;
            }

            // An empty queue is reported as a successful submit.
            if (events.size() == 0) {
                MLog.d("There are no events to process");
                returnResponse(callback, HTTPs.StatusCode.Success);
                submitted = true;
            } else {
                MLog.v("Submit %d events", events.size());
                boolean answered = false;
                try {
                    final HTTPs.StatusCode stCode =
                            Cloud.get().uploadEvents(events);

                    // The callback is told before storage is updated. An exception it throws lands
                    // in the catch below and releases the batch for retry.
                    answered = true;
                    returnResponse(callback, stCode);

                    switch (stCode) {
                        case Success:
                            _storage.dropEvents(events);
                            MLog.d("Uploaded " + events.size() + " event(s)");
                            submitted = true;
                            break;
                        case ErrorAndRetry:
                            // Clearing the processing flag returns the batch to the queue for the
                            // next run.
                            _storage.clearProcessingFlagForEvents(events);
                            MLog.e("Send events failed due to server error. Will try later.");
                            break;
                        case ErrorAndNoRetry:
                            MLog.e("Send events failed due to client error. Dropping " + events.size() + " events");
                            // Client errors are not retried, and the batch is discarded.
                            _storage.dropEvents(events);
                            break;
                        default:
                            // Other codes, SuccessNotModified included, leave the batch as it is,
                            // although the callback still received success for SuccessNotModified.
                            MLog.wtf("Unsupported MOCA status code " + stCode);
                            break;
                    }
                } catch (Exception e) {
                    MLog.e("execSubmitEvents failed. Will try later", e);
                    // Any exception, network failures included, releases the batch for a later
                    // retry.
                    _storage.clearProcessingFlagForEvents(events);
                    if (!answered) {
                        returnResponse(callback, HTTPs.StatusCode.ErrorAndRetry);
                    }
                }
            }

            return submitted;
        }
    }

    private void returnResponse(@Nullable AsyncTaskListener<?, HTTPs.StatusCode> callback, HTTPs.StatusCode stCode) {
        if (callback != null) {
            switch (stCode) {
                case Success:
                // SuccessNotModified counts as success for the callback only, and submitEvents
                // does not drop events for it.
                case SuccessNotModified:
                    callback.success(null);
                    break;
                default:
                    callback.failure(stCode);
                    break;
            }
        }
    }

    private class AddEventAsyncTask extends android.os.AsyncTask<Event, Integer, Boolean> {

        protected Boolean doInBackground(Event... events) {
            return _storage.addEvents(events);
        }
    }

    private class AddLocationsAsyncTask extends android.os.AsyncTask<MOCALocation, Void, Boolean>{

        @Override
        protected Boolean doInBackground(MOCALocation... locations) {
            return _storage.addLocations(locations);
        }
    }

    private class SelectLocationsInGeohashAsyncTask extends android.os.AsyncTask<Object, Void, List<MOCALocation>> {

        private final MOCAQueryListener<List<MOCALocation>> listener;

        SelectLocationsInGeohashAsyncTask(@NonNull MOCAQueryListener<List<MOCALocation>> queryListener) {
            listener = queryListener;
        }

        @Override
        protected List<MOCALocation> doInBackground(Object... params) {
            // A wrong argument count returns null, which onPostExecute reports as a failure. A
            // null geohash array completes with an empty list.
            if (params.length != 3) {
                return null;
            }
            // Arguments arrive as geohashes, from, to, the order locationForGeohashesWithDateRange
            // passes them.
            String[] geohash = (String[])params[0];
            if (geohash == null) {
                return new ArrayList<>();
            }
            Date from = (Date)params[1];
            Date to = (Date)params[2];

            return _storage.selectLocationsForGeohashAndTimeRange(geohash, from, to);

        }

        @Override
        protected void onPostExecute(List<MOCALocation> mocaLocations) {
            // A null result from storage is reported with the same invalid-parameters message.
            if (mocaLocations == null) {
                listener.onFailed(new InvalidParameterException("Invalid number of parameters for the query"));
            } else {
                listener.onCompleted(mocaLocations);
            }
        }
    }

    /**
     * Selects locations for a time range given as (from, to) parameters
     */
    private class SelectLocationsInTimeRange extends android.os.AsyncTask<Object, Void, List<MOCALocation>> {

        private final MOCAQueryListener<List<MOCALocation>> listener;

        SelectLocationsInTimeRange(@NonNull MOCAQueryListener<List<MOCALocation>> queryListener) {
            listener = queryListener;
        }

        @Override
        protected List<MOCALocation> doInBackground(Object... params) {
            if (params.length != 2) {
                return null;
            }
            Date from = (Date)params[0];
            Date to = (Date)params[1];
            return _storage.selectLocationsForTimeRange(from, to);
        }

        @Override
        protected void onPostExecute(List<MOCALocation> mocaLocations) {
            if (mocaLocations == null) {
                listener.onFailed(new InvalidParameterException("Invalid number of parameters for the query"));
            } else {
                listener.onCompleted(mocaLocations);
            }
        }
    }

    private class SetPropertyAsyncTask extends android.os.AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... args) {
            // Must match the order of setPropertyAsync's execute call: container, name, value.
            String container = (String)args[0];
            String propertyName = (String)args[1];
            Object value = args[2];
            try {
                _storage.setProperty(container, propertyName, value);
            } catch (Exception e) {
                MLog.wtf("setProperty ('" + container + "','" + propertyName + "',  ?) task failed", e);
                return false;
            }
            return true;
        }
    }

    private class SetPropertiesAsyncTask extends android.os.AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... args) {
            String container = (String)args[0];
            PropertyContainer pc = (PropertyContainer)args[1];
            try {
                if (_storage == null) {
                    return null;
                }
                _storage.setProperties(container, pc);
            } catch (Exception e) {
                MLog.wtf("setProperties task failed", e);
                return false;
            }
            return true;
        }
    }

    private class UpsertCollectionObjectAsyncTask extends android.os.AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... args) {
            String collectionId = (String)args[0];
            String objectId = (String)args[1];
            // Must match upsertCollectionObjectAsync's execute order: collectionId, objectId, pc.
            PropertyContainer pc = (PropertyContainer)args[2];
            try {
                return _storage.upsertCollectionObject(collectionId, objectId, pc);
            } catch (Exception e) {
                MLog.wtf("upsertCollectionObject ('" + collectionId + "','" + objectId + "',  ?) task failed", e);
                return false;
            }
        }
    }

    private class RemoveCollectionObjectAsyncTask extends android.os.AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object... args) {
            String collectionId = (String)args[0];
            String objectId = (String)args[1];
            try {
                return _storage.removeCollectionObject(collectionId, objectId);
            } catch (Exception e) {
                MLog.wtf("removeCollectionObject ('" + collectionId + "','" + objectId + "',  ?) task failed", e);
                return false;
            }
        }
    }

    private class ShutdownTask extends android.os.AsyncTask<Object, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Object... args) {
            // The background step does nothing, and the work happens in onPostExecute on the main
            // thread.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if ( _storage != null ) {
                // Clearing the singleton lets the next getOrCreateInstance build a fresh manager
                // with new storage.
                synchronized(_storage) {
                    _storage.close();
                    _storage = null;
                    _context = null;
                    if (TheStorage == StorageManager.this) {
                        TheStorage = null;
                    }
                }
            }
        }
    }

    private class DoRequestTimerTask extends TimerTask {

        @Override
        public void run() {
            // Catching here keeps the Timer alive, because an exception escaping TimerTask.run
            // ends the Timer thread and all later runs.
            try {
                safeRun();
            } catch (Exception e) {
                MLog.e("Timer task failed", e);
            }
        }

        private void safeRun() {
            // Ticks act only when Ready. Each one records activity and queues an upload.
            if (_context.getState() == MOCA.LibContext.LibState.Ready)  {
                EventTracker tracker = _context.getTracker();
                if ( tracker != null ) {
                    tracker.trackActive();
                }
                processEventsAsync();
            }
        }
    }

}
