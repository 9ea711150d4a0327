/*
 * Maintains the locally stored profile of one app instance: automatic device and app properties,
 * custom properties, counter and expression tags, per-beacon and per-place histories, and the last
 * known location. Callers obtain it through getOrCreateInstanceProfile. That method first tries to
 * rebuild every part from the storage manager and otherwise creates a fresh profile with zeroed
 * counters and a random A/B group. Both paths end in updateProperties, which refreshes
 * system-derived values and persists them. Event methods then change in-memory state and write the
 * affected record through the storage's async calls or the inherited setProperty.
 */
package com.dortaro.moca.core;

import android.location.Location;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCACallback;
import com.dortaro.moca.MOCAException;
import com.dortaro.moca.MOCATag;
import com.dortaro.moca.history.BeaconHistory;
import com.dortaro.moca.history.BeaconHistoryCollection;
import com.dortaro.moca.history.PlaceHistory;
import com.dortaro.moca.history.PlaceHistoryCollection;
import com.dortaro.moca.history.Tag;
import com.dortaro.moca.utils.AdSupport;
import com.dortaro.moca.utils.NetworkUtils;
import com.dortaro.moca.utils.SystemInfo;
import com.dortaro.moca.utils.geo.GeoHashUtils;
import com.dortaro.moca.utils.logger.MLog;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Local profile of an agent instance.
 */
public class Profile extends BaseProfile {
    /**
     * Container names handed to the base class for automatic and custom properties; the AD_ID
     * callback in updateProperties also writes straight into _autoContainer, so that value reaches
     * the same container.
     */
    private static final String _autoContainer = "profile";
    private static final String _customContainer = "custom-profile";
    /**
     * Collection names for beacon and place histories, one stored object per beacon or place ID;
     * loading and every history write use these same names.
     */
    private final String _hBeaconsContainer = "hbeacons";
    private final String _hPlacesContainer = "hplaces";


    /**
     * Histories keyed by beacon or place ID; the load methods replace these whole objects rather
     * than merging into them.
     */
    private BeaconHistoryCollection _hBeacons;
    private PlaceHistoryCollection _hPlaces;
    /**
     * Stays null until setLastLocation receives a location or loadLastLocation finds the required
     * GEO_ properties.
     */
    private Location _lastLocation;

    /**
     * Create an instance. Non-public by design; profiles are obtained through getOrCreateInstanceProfile.
     * @param storage the storage to persist profile and local data
     */
    private Profile(StorageManager storage) {
        // Dimension.TAGS.name() is also the collection that addTag and removeTag write to
        // directly, so it must stay in step with the name given here.
        super(storage, _autoContainer, _customContainer, Dimension.TAGS.name(), Dimension.INSTANCE_CLOUD_TAGS.name());
        // New profiles start with empty histories; a successful load later overwrites these.
        _hBeacons = BeaconHistoryCollection.newCollection();
        _hPlaces = PlaceHistoryCollection.newCollection();
        _lastLocation = null;
    }

    /**
     * Load profile from local storage or create a new one and persist it.
     * @param instanceId the instance ID
     * @param storage the storage to persist profile and local data
     * @return created profile
     */
    protected static Profile getOrCreateInstanceProfile(final String instanceId, final StorageManager storage) {
        // A null result means either no stored profile or a failure while loading; in both cases a
        // fresh profile is built and persisted instead.
        Profile p = loadProfile(instanceId, storage);
        if (p == null)
            p = createNew(instanceId, storage);
        return p;
    }

    // called when creating a new profile
    private static Profile createNew(final String instanceId, final StorageManager storage) {
        // Order matters: identity and counters are seeded first, then updateProperties adds system
        // values and persists the full set of automatic properties.
        Profile profile = new Profile(storage);
        profile.initAutoProperties(instanceId);
        profile.updateProperties();
        return profile;
    }

    // try to load a profile from storage
    private static Profile loadProfile(final String instanceId, final StorageManager storage) {
        Profile profile = null;
        try {
            profile = new Profile(storage);
            // False means nothing usable was stored, so the remaining steps are skipped and the
            // caller falls back to createNew.
            final boolean loaded = profile.loadProperties();
            if (!loaded)
                profile = null;
            else {
                // Automatic properties are loaded before loadLastLocation, which rebuilds the
                // location from GEO_ values already in _props.
                profile.loadCustomProperties();
                profile.loadTags();
                profile.loadBeaconHistory();
                profile.loadPlaceHistory();
                profile.loadLastLocation();
                // Refreshing after the load overwrites stored system values, such as app version
                // or network, with the current ones.
                profile.updateProperties();
            }
        }
        catch (Exception e) {
            // An exception in any step discards the partly built profile, so corrupt stored data
            // leads to a new profile rather than a crash.
            profile = null;
            MLog.e("Load profile failed. Recovering...", e);
        }
        return profile;
    }

    private void initAutoProperties(final String instanceId) {
        // These values are set only at creation and are not touched by updateProperties, so
        // identity, birthday and the A/B group survive later reloads.
        _props.setProperty(Dimension.TYPE, "instance");
        _props.setProperty(Dimension.ENTITY_ID, instanceId);
        _props.setProperty(Dimension.APP_KEY, MOCA.getAppKey());
        _props.setProperty(Dimension.BIRTHDAY, Long.valueOf(System.currentTimeMillis()));
        _props.setProperty(Dimension.SESSION, Long.valueOf(0L));
        _props.setProperty(Dimension.SESSION_LENGTH, Long.valueOf(0L));
        _props.setProperty(Dimension.SUM_SESSION_LENGTHS, Long.valueOf(0L));
        _props.setProperty(Dimension.PUSH_DISPLAYED, Long.valueOf(0L));
        _props.setProperty(Dimension.PUSH_OPENED, Long.valueOf(0L));
        _props.setProperty(Dimension.PUSH_RECEIVED, Long.valueOf(0L));
        _props.setProperty(Dimension.LAST_PUSH_T, null);
        _props.setProperty(Dimension.LAST_ACTION_T, null);
        _props.setProperty(Dimension.LAST_SESSION_T, null);
        _props.setProperty(Dimension.USER_ID, null);
        // The group is drawn once per profile and kept for its lifetime through persistence.
        _props.setProperty(Dimension.AB_TEST_GROUP, Integer.valueOf(createABTestingGroup()));
    }

    // generate a random number between 1 and 60
    private int createABTestingGroup() {
        // Math.random() lies in [0, 1), so the product lies in [0, 60) and the cast truncates it
        // to 0–59; adding 1 gives 1–60, e.g. 0.0 → 1 and 0.999 → 59.94 → 59 → 60.
        return 1 + (int)(Math.random() * 60);
    }

    /**
     * Refresh auto properties with system information
     */
    void updateProperties() {
        // Captured once so the TIMESTAMP value reflects this refresh rather than the time of each
        // individual setter call.
        final long now = System.currentTimeMillis();

        _props.setProperty(Dimension.TIMESTAMP,           Long.valueOf(now));
        _props.setProperty(Dimension.LOCAL_TIMESTAMP,     Long.valueOf(SystemInfo.getLocalTimestampNow()));
        _props.setProperty(Dimension.MOCA_VERSION,        MOCA.getVersion());
        _props.setProperty(Dimension.APP_NAME,            SystemInfo.getAppName());
        _props.setProperty(Dimension.APP_VERSION,         SystemInfo.getAppVersion());
        _props.setProperty(Dimension.APP_BUNDLE_ID,       SystemInfo.getAppBundleId());
        _props.setProperty(Dimension.APP_VENDOR_ID,       SystemInfo.getAppVendorId());
        _props.setProperty(Dimension.PUSH_PROVIDER,       SystemInfo.getPushProvider());
        _props.setProperty(Dimension.DEVICE_ID,           SystemInfo.getDeviceId());
        _props.setProperty(Dimension.DEVICE_TYPE,         SystemInfo.getDeviceType());
        _props.setProperty(Dimension.DEVICE_MODEL,        SystemInfo.getDeviceModel());
        _props.setProperty(Dimension.DEVICE_NAME,         SystemInfo.getDeviceName());
        _props.setProperty(Dimension.SCREEN_WIDTH,        SystemInfo.getScreenWidth());
        _props.setProperty(Dimension.SCREEN_HEIGHT,       SystemInfo.getScreenHeight());
        _props.setProperty(Dimension.SCREEN_SCALE,        SystemInfo.getScreenScale());
        _props.setProperty(Dimension.OS,                  SystemInfo.getSystemName());
        _props.setProperty(Dimension.OS_VERSION,          SystemInfo.getSystemVersion());
        _props.setProperty(Dimension.COUNTRY,             SystemInfo.getCarrierCountry());
        _props.setProperty(Dimension.LANG,                SystemInfo.getLanguage());
        _props.setProperty(Dimension.LOCAL_TIME_ZONE,     SystemInfo.getLocalTimeZoneAbbreviation());
        _props.setProperty(Dimension.CARRIER,             SystemInfo.getCarrierName());
        _props.setProperty(Dimension.CARRIER_COUNTRY,     SystemInfo.getCarrierCountry());
        _props.setProperty(Dimension.NETWORK_NAME,        SystemInfo.getCurrentNetworkName());
        _props.setProperty(Dimension.NETWORK_COUNTRY,     SystemInfo.getCurrentNetworkCountry());
        _props.setProperty(Dimension.WIFI_IP,             SystemInfo.getCurrentWifiIPAddress());
        _props.setProperty(Dimension.WIFI_NAME,           SystemInfo.getCurrentWifiName());
        _props.setProperty(Dimension.CONNECTIVITY,        NetworkUtils.getCurrentConnectivity().name());
        _props.setProperty(Dimension.LOCATION_STATUS,     SystemInfo.getLocationStatus());
        _props.setProperty(Dimension.PUSH_STATUS,         SystemInfo.getPushStatus());

        // trigger the advertising identifier request
        AdSupport.getAdvertisingIdentifier(MOCA.getApplicationContext(), new MOCACallback<String>() {
            @Override
            public void success(String value) {
                _props.setProperty(Dimension.AD_ID, value);
                _storage.setPropertyAsync(_autoContainer, Dimension.AD_ID, value);
            }

            @Override
            public void failure(MOCAException mse) {
                // do nothing
            }
        });

        // Runs after every property above is set, so the persisted snapshot holds the refreshed
        // values.
        persistAutoProperties();
    }

    // load the beacon history
    private void loadBeaconHistory() throws IOException {
        // A fresh collection is filled and then swapped in; when storage returns null the profile
        // ends up with an empty history. Only the map values are read, each becoming one
        // BeaconHistory.
        final BeaconHistoryCollection bh = new BeaconHistoryCollection();
        final Map<String, PropertyContainer> data = _storage.loadCollection(_hBeaconsContainer);
        if (data != null) {
            for (PropertyContainer pc : data.values()) {
                final BeaconHistory history = new BeaconHistory(pc);
                bh.add(history);
            }
        }
        _hBeacons = bh;
    }

    // load the place (geofence) history
    private void loadPlaceHistory() throws IOException {
        // Same pattern as loadBeaconHistory: a null map gives an empty history, and each stored
        // container becomes one PlaceHistory.
        final PlaceHistoryCollection collection = new PlaceHistoryCollection();
        final Map<String, PropertyContainer> data = _storage.loadCollection(_hPlacesContainer);
        if (data != null)
            for (PropertyContainer pc : data.values()) {
                final PlaceHistory history = new PlaceHistory(pc);
                collection.add(history);
            }
        _hPlaces = collection;
    }

    /**
     * Get profile properties  for given keys
     */
    public Map<Dimension, Object> getPropertiesForKeys(Dimension... dim) {
        // Dimensions missing from the properties are left out of the map rather than mapped to
        // null. With no arguments the result is empty, and a repeated Dimension yields a single
        // entry.
        Map<Dimension, Object> result = new HashMap<Dimension, Object>();
        for (Dimension d: dim) {
            final String dimName = d.getName();
            if (_props.containsProperty(dimName)) {
                Object value = _props.getProperty(dimName);
                result.put(d, value);
            }
        }
        return result;
    }

    @Override
    public Long getLongProperty(final Dimension dim) {
        // Passes 0 as the default, unlike the base signature's boxed Long return; the overload
        // below lets callers choose the default.
        return _props.getLongProperty(dim, 0l);
    }

    public long getLongProperty(final Dimension dim, final long defaultValue) {
        return _props.getLongProperty(dim, defaultValue);
    }

    // internal use only
    public void setLongProperty(final Dimension dim, final Object value) {
        // Goes through setProperty with the same true third argument that the location and token
        // setters use.
        setProperty(dim, value, true);
    }

    public long getSessionNumber() {
        return _props.getLongProperty(Dimension.SESSION, 0l);
    }

    /**
     * Get profile birth-day
     */
    public Date getBirthDay() {
        // Null is passed as the default, so a profile without BIRTHDAY yields null.
        return _props.getDateProperty(Dimension.BIRTHDAY, null);
    }

    // internal use only: add or update a tag of type counter
    public boolean addTag(final String tagName) {
        // The prefix check ignores case, so both "cloud:vip" and "Cloud:VIP" are rejected.
        if (tagName == null || tagName.length() == 0 || tagName.toLowerCase().startsWith("cloud:")) {
            throw new IllegalArgumentException("Invalid tag name");
        }
        // add returns the tag already held under this name or a newly created one; inc then bumps
        // its counter. The result is whatever the async upsert reports.
        final Tag tag = _tags.add(tagName);
        tag.inc();
        return _storage.upsertCollectionObjectAsync(Dimension.TAGS.name(), tagName, tag.serialize());
    }

    // internal use only
    public MOCATag removeTag(final String tagName) {
        if (tagName == null || tagName.length() == 0) {
            throw new IllegalArgumentException("Invalid tag name");
        }
        // Storage is asked to remove the object only when the tag was present locally; otherwise
        // null is returned and storage is left alone.
        final MOCATag tag = _tags.removeTag(tagName);
        if (tag != null) {
            _storage.removeCollectionObjectAsync(Dimension.TAGS.name(), tagName);
        }
        return tag;
    }

    // internal use only; add or update a tag with an expression of type 'operator value'
    public boolean addTag(final String tagName, final String value) {
        if (tagName == null || tagName.length() == 0) {
            throw new IllegalArgumentException("Invalid tag name");
        }
        if (value == null) {
            throw new IllegalArgumentException("Invalid tag update expression");
        }
        // Recorded before add, because add creates the tag when it is missing and the answer is
        // needed to undo that on failure.
        final boolean existed = _tags.containsTag(tagName);
        final Tag tag = _tags.add(tagName);
        boolean updated;
        // An expression the tag rejects is logged and returns false without writing to storage;
        // a tag it would have created is not kept.
        if (!tag.updateValue(value)) {
            MLog.w("Invalid tag operation: '" + value + "'");
            if (!existed) {
                _tags.removeTag(tagName);
            }
            updated = false;
        }
        else {
            updated = _storage.upsertCollectionObjectAsync(Dimension.TAGS.name(), tagName, tag.serialize());
        }
        return updated;
    }

    public boolean containsTag(final String tagName) {
        // Cloud tags count too, so a name present only in the cloud set still returns true.
        return _tags.containsTag(tagName) || _cloudTags.containsTag(tagName);
    }

    /**
     * Load a cached location copy from local store and assign it as last location updated.
     */
    public void loadLastLocation() {
        // Reset first, so if GEO_T, latitude or longitude is absent the last location ends up
        // null. Altitude, accuracy and speed are applied only when stored.
        _lastLocation = null;
        final Long lastT = _props.getLongProperty(Dimension.GEO_T);
        if (lastT != null) {
            final Double lati = _props.getDoubleProperty(Dimension.GEO_LATITUDE);
            if (lati != null) {
                final Double longi = _props.getDoubleProperty(Dimension.GEO_LONGITUDE);
                if (longi != null) {
                    // Built with a null provider because the stored properties do not record one.
                    final Location loc = new Location((String) null);
                    loc.setLatitude(lati);
                    loc.setLongitude(longi);
                    loc.setTime(lastT);
                    final Double alti = _props.getDoubleProperty(Dimension.GEO_ALTITUDE);
                    if (alti != null)
                        loc.setAltitude(alti);
                    final Double accuracy = _props.getDoubleProperty(Dimension.GEO_ACCURACY);
                    if (accuracy != null)
                        loc.setAccuracy(accuracy.floatValue());
                    final Double speed = _props.getDoubleProperty(Dimension.GEO_SPEED);
                    if (speed != null)
                        loc.setSpeed(speed.floatValue());
                    _lastLocation = loc;
                }
            }
        }
    }

    /**
     * Return the last location updated to this profile.
     */
    public Location getLastLocation() {
        return _lastLocation;
    }

    /**
     * Instruct the current profile to keep track of location using the new location provided
     * by the environment.
     * @param newLoc the new location; ignored if null
     */
    public void setLastLocation(@Nullable final Location newLoc) {
        if (newLoc != null) {
            _lastLocation = newLoc;
            // Each field is written as its own GEO_ property, the same ones loadLastLocation reads
            // back. GEO_HASH is derived from the whole location, and LOCATION_STATUS is refreshed
            // at the same time.
            setProperty(Dimension.GEO_T,            newLoc.getTime(),                           true);
            setProperty(Dimension.GEO_LATITUDE,     newLoc.getLatitude(),                       true);
            setProperty(Dimension.GEO_LONGITUDE,    newLoc.getLongitude(),                      true);
            setProperty(Dimension.GEO_ALTITUDE,     newLoc.getAltitude(),                       true);
            setProperty(Dimension.GEO_SPEED,        newLoc.getSpeed(),                          true);
            setProperty(Dimension.GEO_HASH,         GeoHashUtils.encode(newLoc),                true);
            setProperty(Dimension.GEO_ACCURACY,     newLoc.getAccuracy(),                       true);
            setProperty(Dimension.LOCATION_STATUS,  SystemInfo.getLocationStatusEnabled(),      true);
        }
    }

    /**
     * Set a new token and return true if it has changed since last time it was set.
     *
     * @param token the push token; use 'null' to clean token
     * @return true if this token has changed
     */
    public boolean setPushToken(final String token) {
        // find if token has changed
        boolean changed = false;
        // Examples: prev "a", new "a" → false; prev null, new "b" → true; new null, prev "a" →
        // true; both null → false. An empty string counts as a real token here, so "" over null
        // reports a change.
        final String prevToken = getPushToken();
        if (token != null)  changed = !token.equals(prevToken);
        else                changed = prevToken != null;

        // PUSH_STATUS below is set only on _props, and an empty token is treated as disabled, e.g.
        // "" → "disabled".
        setProperty(Dimension.PUSH_TOKEN, token, true);

        // update auto-push status property
        if (token != null && !token.isEmpty())
            _props.setProperty(Dimension.PUSH_STATUS, "enabled");
        else
            _props.setProperty(Dimension.PUSH_STATUS, "disabled");

        return changed;
    }

    /**
     * Returns the the last push token set for this instance.
     * @return the push token
     */
    public String getPushToken() {
        return _props.getStringProperty(Dimension.PUSH_TOKEN);
    }

    /**
     * Get the Ad ID profile property
     *
     * @return the ad id or null if not found
     */
    public String getAdId() {
        return _props.getStringProperty(Dimension.AD_ID);
    }

    @Override
    public String toString() {
        final String props = _props.toString();
        final String customProps = _customProps.toString();
        final String tags = _tags.toString();
        final String cloudTags = _cloudTags.toString();
        // Histories are summarized by their sizes only, not their contents.
        final String beaconHistory =    "/* ---- beacon history: " + _hBeacons.size() + " ---- */\n";
        final String placeHistory =     "/* ---- place history: " + _hPlaces.size() + " ---- */\n";

        return "Profile {\n" +
                "/* ---- auto ---- */\n" +
                props +
                "/* ---- custom ---- */\n" +
                customProps +
                "/* ---- tags ---- */\n" +
                tags +
                "/* ---- cloud tags ---- */\n" +
                cloudTags +
                beaconHistory +
                placeHistory +
                "\n}\n";
    }

    // internal use only
    public void didEnterBeacon(final String beaconId) {
        // getOrCreateHistoryById makes the first event for an unseen beacon create its history.
        // Range events are written only when the history's shouldSave allows it.
        final BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
        h.enterRange();
        if (h.shouldSave())
            _storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
    }

    // internal use only
    public void didExitBeacon(final String beaconId) {
        final BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
        h.exitRange();
        if (h.shouldSave())
            _storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
    }

    // internal use only
    public void didBeginSighting(final String beaconId) {
        // Sighting changes are written on every call, without the shouldSave check used for range
        // events.
        final BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
        h.beginSighting();
        _storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
    }

    // internal use only
    public void didEndSighting(final String beaconId, final double dwellTimeSec) {
        final BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
        // The cast truncates toward zero, e.g. 12.9 seconds → 12.
        h.endSighting((long)dwellTimeSec);
        _storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
    }

    // internal use only
    public void didFiredAction(String beaconId) {
        final BeaconHistory h = _hBeacons.getOrCreateHistoryById(beaconId);
        h.actionFired();
        _storage.upsertCollectionObjectAsync(_hBeaconsContainer, beaconId, h.serialize());
        // LAST_ACTION_T is updated only on _props; no storage call for it follows here.
        _props.setProperty(Dimension.LAST_ACTION_T, System.currentTimeMillis());
    }

    // internal use only
    public void didEnterPlace(String placeId) {
        // Place range events are written on every call, unlike beacon range events.
        final PlaceHistory h = _hPlaces.getOrCreateHistoryById(placeId);
        h.enterRange();
        _storage.upsertCollectionObjectAsync(_hPlacesContainer, placeId, h.serialize());
    }

    // internal use only
    public void didExitPlace(String placeId) {
        final PlaceHistory h = _hPlaces.getOrCreateHistoryById(placeId);
        h.exitRange();
        _storage.upsertCollectionObjectAsync(_hPlacesContainer, placeId, h.serialize());
    }

    public void didEnterZone(String zoneId) {
        
    }

    public void didExitZone(String zoneId) {
        
    }

    public void didEnterLabel(String label) {

    }

    public void didExitLabel(String label) {

    }

    // internal use only
    public void didReceivedPush() {
        // A missing counter reads as 0, so the first push stores 1; the new value goes through
        // setLongProperty.
        long nPushes = getLongProperty(Dimension.PUSH_RECEIVED, 0l);
        nPushes++;
        setLongProperty(Dimension.PUSH_RECEIVED, nPushes);
    }

    // internal use only
    public void didDisplayedPush(final String actionId) {
        // The same instant is used for LAST_PUSH_T and, when an action ID is present,
        // LAST_ACTION_T; a null actionId leaves LAST_ACTION_T unchanged.
        final long now = System.currentTimeMillis();
        _props.setProperty(Dimension.LAST_PUSH_T, now);

        long displayed = getLongProperty(Dimension.PUSH_DISPLAYED, 0l);
        displayed++;
        setLongProperty(Dimension.PUSH_DISPLAYED, displayed);

        if (actionId != null)
            _props.setProperty(Dimension.LAST_ACTION_T, now);
    }

    // internal use only
    public void didOpenedPush(final String actionId) {
        // Opening a push always updates LAST_ACTION_T, whatever actionId holds, unlike
        // didDisplayedPush.
        final long now = System.currentTimeMillis();
        _props.setProperty(Dimension.LAST_PUSH_T, now);
        _props.setProperty(Dimension.LAST_ACTION_T, now);

        // Same read, increment and write pattern as the other push counters, starting from 0 when
        // the counter is absent.
        long opens = getLongProperty(Dimension.PUSH_OPENED, 0l);
        opens++;
        setLongProperty(Dimension.PUSH_OPENED, opens);
    }
}
