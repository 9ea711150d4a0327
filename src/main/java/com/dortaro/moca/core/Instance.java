/*
 * Keeps the persistent state of one app installation: a stored profile of properties and tags plus
 * an optional logged-in user, exposed through MOCAInstance. Construction loads the profile for the
 * installation id, logs in again any user the profile records, and then schedules tag sync. Tag
 * changes go to the profile first and are then reported to the event tracker with the new value
 * and its delta. Login, logout and location changes notify the registered listeners in the order
 * they were added. Property and symbol lookups try built-in profile properties before custom ones,
 * and symbols can also reach the user and the tags.
 */
package com.dortaro.moca.core;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAAction;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCATag;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.cloud.Cloud;
import com.dortaro.moca.history.Tag;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.evaluation.Evaluator;
import com.dortaro.moca.services.TagSyncService;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.utils.AppIdentity;
import com.dortaro.moca.utils.NetworkUtils;
import com.dortaro.moca.utils.logger.MLog;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Instance implements MOCAInstance {
    /**
     * Installation id, fixed at construction and never null.
     */
    private final String _iid;
    private StorageManager _storage;
    private EventTracker _tracker;
    private Profile _profile;
    private User _user;
    /**
     * Listeners are called in insertion order; addListener keeps out duplicates by equals.
     */
    private List<Listener> _listeners;
    private MOCA.LibContext _ctx;
    /**
     * Created lazily by scheduleTagSync; login forces a sync through it.
     */
    private TagSyncService tagSyncService;

    /**
     * Builds a new Instance on each call; only the id is got or created, by AppIdentity from the
     * application.
     */
    public static final Instance getOrCreateInstance(MOCA.LibContext context) {
        String iid = AppIdentity.getOrCreateInstanceID(context.getApplication());
        return new Instance(iid, context);
    }

    /**
     * Checks id, context, storage and tracker in that order, throwing IllegalArgumentException on
     * the first null, before loading the profile stored under this id.
     */
    private Instance(String iid, MOCA.LibContext context) {
        if (iid == null){
            throw new IllegalArgumentException("InstanceID must not be null");
        }
        if (context == null){
            throw new IllegalArgumentException("context must not be null");
        }
        _iid = iid;
        _ctx = context;
        _storage = context.getStorageManager();
        if (_storage == null){
            throw new IllegalArgumentException("Storage service must not be null");
        }
        _tracker = context.getTracker();
        if (_tracker == null){
            throw new IllegalArgumentException("Event tracker must not be null");
        }
        _profile = Profile.getOrCreateInstanceProfile(iid, context.getStorageManager());
        _listeners = new LinkedList<Listener>();
        // A login lasts until logout: the user the profile names (USER_ID) is logged in again.
        final Object userId = _profile.getProperty(Dimension.USER_ID.getName());
        if (userId != null) {
            try {
                // _user is assigned before restoreLogin, so if the restore throws, the user stays
                // referenced but getUser can still report no one.
                _user = User.getOrCreateUser(userId.toString(), context);
                _user.restoreLogin();
            } catch (Exception e) {
                MLog.e("Cannot restore the login of " + userId, e);
            }
        }

        // Runs last, once profile and user are ready; a scheduling failure is only logged.
        scheduleTagSync();
    }

    @Override
    public String getId() {
        return _iid;
    }

    @Override
    public MOCAUser getUser() {
        // Returns null both when there is no user and when the referenced user is not logged in.
        return (_user != null && _user.isLoggedIn()) ? _user : null;
    }

    @Override
    public long getSessionNumber(){
        return _profile.getSessionNumber();
    }

    public String getAdId(){ return _profile.getAdId(); }

    @Override
    public Date getBirthDay(){
        return _profile.getBirthDay();
    }

    @Override
    public MOCAUser login(@NonNull String userId) {
        if (userId.trim().length() == 0){
            throw new IllegalArgumentException("UserId cannot be empty");
        }
        // The previous user is logged out directly, so listeners get only onAfterLogin for a
        // switch of users.
        if (this._user != null){
            this._user.logout();
        }
        this._user = User.getOrCreateUser(userId, _ctx);
        this._user.login();
        // Recording USER_ID lets the next construction restore this login.
        this._profile.setProperty(Dimension.USER_ID, userId);
        for (Listener lst : _listeners){
            lst.onAfterLogin(this, this._user);
        }
        tagSyncService.forceSync();
        return this._user;
    }

    /**
     * Does nothing without a user; listeners run before the reference is cleared so they still see
     * the user, and User.logout is not called here.
     */
    protected void logout() {
        if (this._user != null){
            for (Listener lst : _listeners){
                lst.onBeforeLogout(this, this._user);
            }
            this._user = null;
            this._profile.setProperty(Dimension.USER_ID, null);
        }
    }

    @Override
    public Set<MOCATag> getTags() {
        Set<MOCATag> profileTags = new HashSet<>(_profile.getTags());
        if (this._user != null){
            profileTags.addAll(_user.getTags());
        }
        return profileTags;
    }

    @Override
    public void addTag(String tagName) {
        _profile.addTag(tagName);
        // a counter tag goes up by one, tracked like the expression "+1"
        _tracker.trackTag(tagName, null, getTagValue(tagName), 1.0);
    }

    @Override
    public void removeTag(String tagName) {
        // Removing a tag of value 3 tracks value 0 with delta -3; an unknown tag tracks nothing.
        // Only profile tags are removed.
        MOCATag tag = _profile.removeTag(tagName);
        if (tag != null){
            double delta = -tag.getValue();
            _tracker.trackTag(tagName, null, 0.0, delta);
        }
    }

    public void addTag(String tagName, String tagValue, MOCAAction action){
        // Delta is new value minus old, e.g. 2 then 5 gives 3. With no prior value the delta is
        // the new value. newValue is unboxed, so the profile must have a value for the tag just
        // added. A rejected expression changes and tracks nothing.
        Double currValue = getTagValue(tagName);
        if (!_profile.addTag(tagName, tagValue)) {
            return;
        }
        Double newValue = getTagValue(tagName);
        double delta = newValue;
        if (currValue != null){
            delta = newValue - currValue;
        }
        _tracker.trackTag(tagName, action, newValue, delta);
    }

    @Override
    public void addTag(String tagName, String value) {
        addTag(tagName, value, null);
    }

    @Override
    public boolean containsTag(String tagName) {
        return _profile.containsTag(tagName);
    }

    @Override
    public Double getTagValue(String tagName) {
        return _profile.getTagValue(tagName);
    }

    public Map<Dimension, Object> getPropertiesForKeys(Dimension... dim){
        return this._profile.getPropertiesForKeys(dim);
    }

    public Location getLastLocation(){
        return this._profile.getLastLocation();
    }

    /**
     * The location is stored before listeners run, so getLastLocation already returns it to them.
     */
    public void setLastLocation(Location loc){
        this._profile.setLastLocation(loc);

        for (Listener lst : _listeners){
            lst.onLocationChanged(this, loc);
        }
    }

    /**
     * A stored count of 0 means no session has ever begun: 0 becomes 1, BIRTHDAY is stamped and
     * the first session is tracked. A count of 4 becomes 5, updating only SESSION and
     * LAST_SESSION_T.
     */
    public void beginSession(){
        final long lastSessionT = System.currentTimeMillis();
        long sessionNumber = _profile.getSessionNumber();
        if (sessionNumber == 0){
            ++sessionNumber;
            _profile.setProperty(Dimension.SESSION, sessionNumber);
            _profile.setProperty(Dimension.BIRTHDAY, System.currentTimeMillis());
            _profile.setProperty(Dimension.LAST_SESSION_T, lastSessionT);

            _tracker.trackStartFirstSession();
        } else {
            ++sessionNumber;
            _profile.setProperty(Dimension.SESSION, sessionNumber);
            _profile.setProperty(Dimension.LAST_SESSION_T, lastSessionT);
        }
        MLog.d("Session number %d", sessionNumber);
    }

    /**
     * Lengths below one second, including zero and negative ones, change nothing and track
     * nothing.
     */
    public void endSessionWithLength(long sessionLenSec){
        if (sessionLenSec < 1){
            // Do not track very short sessions.
            return;
        }
        long sumSessionLengths =
                _profile.getLongProperty(Dimension.SUM_SESSION_LENGTHS);
        // A running sum of 120 plus a 30 second session stores 150, with 30 as the last session
        // length.
        sumSessionLengths += sessionLenSec;

        _profile.setProperty(Dimension.SUM_SESSION_LENGTHS, sumSessionLengths);

        // Store the length of the last session in seconds.
        _profile.setProperty(Dimension.SESSION_LENGTH, sessionLenSec);

        _tracker.trackEndSession();
    }

    /**
     * Counts from 0 when no count is stored; the new count is returned narrowed to int.
     */
    public int addPushDisplayed() {
        long count = _profile.getLongProperty(Dimension.PUSH_DISPLAYED, 0L);
        ++count;
        _profile.setLongProperty(Dimension.PUSH_DISPLAYED, count);

        return (int)count;
    }

    @Override
    public void save(MOCACallback<MOCAInstance> callback){
        if (!NetworkUtils.hasInternetConnection()){
            callback.failure(new MOCAException(MOCAException.ErrorCode.NoInternetConnection,
                            "No internet connection available"));
            return;
        }

        beforeSave();

        MLog.d("Saving profile to cloud...");
        MLog.v(_profile.toString());
        Cloud.get().uploadInstance(this, callback);
    }

    private void beforeSave() {
        _profile.updateProperties();
    }

    public boolean setPushToken(String token) {
        return _profile.setPushToken(token);
    }

    public boolean hasPushToken(){
        return _profile.getPushToken() != null;
    }

    public PropertyContainer serialize() {
        return _profile.serialize();
    }

    @Override
    public void setProperty(String key, Object value){
        _profile.setCustomProperty(key, value);
    }

    /**
     * A non-null built-in property hides a custom one with the same key.
     */
    @Override
    public Object getProperty(String key){
        Object value = _profile.getProperty(key);
        if (value == null){
            value = _profile.getCustomProperty(key);
        }
        return value;
    }

    @Override
    public Long getLongProperty(String key){
        // The typed getters convert only values of the right kind and return null otherwise, so a
        // String "5" gives null here while a Double 2.7 gives 2.
        Object value = getProperty(key);
        return (value != null && value instanceof Number) ? ((Number)value).longValue() : null;
    }

    @Override
    public Integer getIntegerProperty(String key){
        Object value = getProperty(key);
        return (value != null && value instanceof Number) ? ((Number)value).intValue() : null;
    }

    @Override
    public String getStringProperty(String key){
        Object value = getProperty(key);
        // Any non-null value is turned into text, so numbers and booleans come back as strings.
        return value != null ? value.toString() : null;
    }

    @Override
    public Float getFloatProperty(String key){
        Object value = getProperty(key);
        return (value != null && value instanceof Number) ? ((Number)value).floatValue() : null;
    }

    @Override
    public Double getDoubleProperty(String key){
        Object value = getProperty(key);
        return (value != null && value instanceof Number) ? ((Number)value).doubleValue() : null;
    }

    @Override
    public Boolean getBoolProperty(String key){
        Object value = getProperty(key);
        return (value != null && value instanceof Boolean) ? (Boolean)value : null;
    }

    @Override
    public Object[] getArrayProperty(String key){
        Object value = getProperty(key);
        // Returns the stored array itself when the value is an array, else null.
        return (value != null && value.getClass().isArray()) ? (Object[])value: null;
    }

    @Override
    public String[] getStringArrayProperty(String key){
        Object value = getProperty(key);
        String[] result = null;
        if (value != null && value.getClass().isArray()){
            Object[] objects = (Object[])value;
            // Each element must be a String for the copy into String[] to succeed.
            result = Arrays.copyOf(objects, objects.length, String[].class);
        }
        return result;
    }

    /**
     * Built-in properties only, with no custom fallback.
     */
    public Object getProperty(Dimension dim) {
        return _profile.getProperty(dim.getName());
    }

    @Override
    public Set<String> propertySet() {
        // Union of built-in and custom property keys.
        Set<String> keys = new HashSet<>(_profile.propertySet());
        keys.addAll(_profile.customPropertySet());

        return keys;
    }

    @Override
    public boolean containsProperty(String key) {
        return (_profile.containsCustomProperty(key) || _profile.containsProperty(key));
    }

    /**
     * Results are only logged; callers get no outcome.
     */
    public void uploadAsync(){
        save(new MOCACallback<MOCAInstance>() {
            @Override
            public void success(MOCAInstance mocaInstance) {
                MLog.i("Profile saved");
                MLog.d("Instance IID is %s", _iid);
            }

            @Override
            public void failure(MOCAException e) {
                MLog.e("Save instance failed with error %s", e.getMessage());
            }
        });
    }

    @Nullable
    public Object getSymbolValue(String symbol) {
        Object o = null;
        if (symbol != null){
            if (symbol.startsWith("user.")){
                if (this._user != null){
                    String subSymbol = symbol.substring("user.".length());
                    o = this._user.getSymbolValue(subSymbol);
                }
            } else if (symbol.equals("tags")) {
                Set<String> profileTags = this._profile.getTagNames();
                if (this._user != null){
                    profileTags.addAll(this._user.getTagNames());
                }
                o = profileTags;
            } else if (symbol.startsWith("tags.")) {
                String subSymbol = symbol.substring("tags.".length());
                o = null;
                if (this._user != null){
                    o = this._user.getTagValue(subSymbol);
                }
                if (o == null) {
                    o = this._profile.getTagValue(subSymbol);
                }
            } else {
                o = this._profile.getProperty(symbol);
                if (o == null){
                    o = this._profile.getCustomProperty(symbol);
                }
            }
        }
        return o;
    }

    /**
     * True only when the symbol resolves to a non-null value.
     */
    public boolean containsSymbol(String symbol){
        return getSymbolValue(symbol) != null;
    }

    public Profile getProfile() {
        return _profile;
    }

    @Override
    public List<String> getSegments() {
        /* Never propagate an execution error from the segment evaluation. */
        List<String> result = new LinkedList<String>();
        try {
            // Returns null when there is no proximity manager, an empty list when no segment
            // matches, and on an exception the names matched before it.
            ProximityManager pm = _ctx.getProximityManager();
            if (pm == null){
                result = null;
            } else {
                // One evaluator serves every segment in this call.
                Evaluator evaluator = new Evaluator();
                for (Segment seg : pm.getSegments()) {
                    if (seg.evaluate(evaluator)) {
                        result.add(seg.getName());
                    }
                }
            }
        } catch (Exception e){
            MLog.e("Evaluate segments failed. Assume no segments and continue.", e);
        }
        return result;
    }

    @Override
    public void addListener(Listener listener) {
        if (!_listeners.contains(listener)){
            _listeners.add(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        // Removing a listener that was never added changes nothing.
        _listeners.remove(listener);
    }

    public void updateCloudTags(final List<Tag> tags) {
        // Replaces nothing here; the profile decides how cloud tags merge.
        _profile.updateCloudTags(tags);
    }

    private void scheduleTagSync() {
        try {
            // Reuses an existing service, so repeated calls only reschedule.
            if (tagSyncService == null) {
                tagSyncService = new TagSyncService();
            }
            tagSyncService.scheduleTagSyncTask();
        } catch (Exception ex) {
            MLog.e("Cannot schedule next tag sync " + ex.getMessage());
        }
    }

}
