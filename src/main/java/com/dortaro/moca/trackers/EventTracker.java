/*
 * Turns app activity into analytics events and hands each one to storage for asynchronous saving;
 * the activity covered is sessions, installs, location fixes, tags, pushes, syncs,
 * beacon/label/place/zone proximity, campaign actions and custom verbs. Each builder asks the
 * instance for a fixed set of device dimensions, adds fields specific to the event (often the last
 * known location and its geohash), and wraps the map in Event.create under a fixed name such as
 * "_geo" or "_action". Every built event then goes through track. track stores events only while
 * the running flag is true; start sets that flag and stop clears it. Many builders catch their
 * exceptions and report false instead of throwing.
 */
package com.dortaro.moca.trackers;

import android.location.Location;
import android.support.annotation.NonNull;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAAction;
import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.core.ApplicationState;
import com.dortaro.moca.core.Dimension;
import com.dortaro.moca.core.Event;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.StorageManager;
import com.dortaro.moca.core.User;
import com.dortaro.moca.location.GeoSource;
import com.dortaro.moca.proximity.Action;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;
import com.dortaro.moca.proximity.trigger.TriggerSource;
import com.dortaro.moca.services.SyncService;
import com.dortaro.moca.utils.geo.GeoHashUtils;
import com.dortaro.moca.utils.logger.MLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The constructor is private, so instances come only from the static getInstance factory. The
 * running flag lives on the instance, so a tracker obtained from a second factory call starts out
 * stopped even if an earlier one was started.
 */
@SuppressWarnings("unused")
public class EventTracker {

    public void start() {
        try {
            // The flag is set before scheduling. If the upload task fails to schedule, the
            // exception is logged but the tracker still accepts events.
            _isRunning = true;
            // Schedules periodic upload of stored events. Tracking only queues events into storage
            // and does not send them itself.
            SyncService syncService = new SyncService(_libContext) ;
            syncService.scheduleUploadSyncTask();
        } catch (Exception e) {
            MLog.w("Can't start EventTracker schedulers");
        }
    }

    public void stop() {
        // Clears only the flag; the upload task scheduled by start is left as it is. After this,
        // track drops every event and returns false.
        _isRunning = false ;
    }

    private Instance getInstance() {
        return _libContext.getInstance();
    }

    private StorageManager getStorage() {
        return _libContext.getStorageManager() ;
    }

    public boolean isRunning() {
        return _isRunning ;
    }


    /**
     * Creates a new tracker on every call rather than reusing one, so callers must keep the
     * returned object to keep its start/stop state.
     */
    public static EventTracker getInstance(MOCA.LibContext context) {
        return new EventTracker(context);
    }

    private EventTracker(MOCA.LibContext context) {
        _libContext = context;
    }

    public boolean trackStartFirstSession() {
        boolean tracked = false ;
        try {
            // Session start and session end request the same fourteen dimensions and differ only
            // in the event name.
            Dimension[] keys = new Dimension[]{Dimension.SESSION_LENGTH, Dimension.COUNTRY,
                    Dimension.LANG, Dimension.DEVICE_TYPE, Dimension.DEVICE_MODEL, Dimension.CARRIER, Dimension.OS,
                    Dimension.OS_VERSION, Dimension.LOCATION_STATUS, Dimension.PUSH_STATUS,
                    Dimension.MOCA_VERSION, Dimension.CAMPAIGN, Dimension.SOURCE, Dimension.DEVICE_NAME};
            Map<Dimension, Object> map = getInstance().getPropertiesForKeys(keys);
            tracked = track(Event.create("_start_session", map));
        } catch (Exception e) { }
        return tracked;
    }

    public boolean trackEndSession() {
        boolean tracked = false ;
        try {
            Dimension[] keys = new Dimension[]{Dimension.SESSION_LENGTH, Dimension.COUNTRY,
                    Dimension.LANG, Dimension.DEVICE_TYPE, Dimension.DEVICE_MODEL, Dimension.CARRIER, Dimension.OS,
                    Dimension.OS_VERSION, Dimension.LOCATION_STATUS, Dimension.PUSH_STATUS,
                    Dimension.MOCA_VERSION, Dimension.CAMPAIGN, Dimension.SOURCE, Dimension.DEVICE_NAME};
            Map<Dimension, Object> map = getInstance().getPropertiesForKeys(keys);
            // Uses the same dimension set as session start, under the name "_session".
            tracked = track(Event.create("_session", map));
        } catch (Exception e) { }
        return tracked;
    }

    public boolean trackInstall(String referrer) {
        boolean tracked = false ;
        try {
            Dimension[] keys = new Dimension[]{Dimension.COUNTRY,
                    Dimension.LANG, Dimension.DEVICE_TYPE, Dimension.DEVICE_MODEL, Dimension.CARRIER, Dimension.OS,
                    Dimension.OS_VERSION, Dimension.MOCA_VERSION, Dimension.DEVICE_NAME};
            Map<Dimension, Object> map = getInstance().getPropertiesForKeys(keys);
            // The referrer is added even when null; the map then holds a null value, which a
            // HashMap-style map accepts.
            map.put(Dimension.INSTALL_REFERRER,referrer);
            tracked = track(Event.create("_install", map));
        } catch (Exception e) { }
        return tracked;
    }

    public boolean trackUserLogin(User user) {
        return track(Event.create("_login"));
    }

    public boolean trackUserLogout(User user,long timeElapsed) {
        return false ;
    }

    public boolean trackGeoLocation(Location location,GeoSource source) {
        boolean tracked = false ;
        try {
            Dimension[] keys = new Dimension[] {
                Dimension.COUNTRY, Dimension.LANG, Dimension.DEVICE_TYPE};
            Map<Dimension, Object> dims = getInstance().getPropertiesForKeys(keys);
            // Location.getTime is the fix time in milliseconds since the epoch, not the time of
            // tracking.
            dims.put(Dimension.GEO_T, location.getTime());
            double lati = location.getLatitude();
            double longi = location.getLongitude();
            dims.put(Dimension.GEO_LATITUDE, lati);
            dims.put(Dimension.GEO_LONGITUDE, longi);
            dims.put(Dimension.GEO_ALTITUDE, location.getAltitude());
            // Accuracy, speed and bearing are floats on Location and are widened to double so
            // every numeric geo field is stored with the same type.
            dims.put(Dimension.GEO_ACCURACY, (double) location.getAccuracy());
            dims.put(Dimension.GEO_SPEED, (double) location.getSpeed());
            // The geohash uses GeoHashLength characters, so the cell gets finer as that constant
            // grows.
            dims.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi, GeoHashLength));
            dims.put(Dimension.GEO_SOURCE,source.getValue());
            dims.put(Dimension.GEO_BEARING,(double) location.getBearing());
            ApplicationState state = _libContext.getApplicationState() ;
            // Stores the enum ordinal, not its name. Reordering the ApplicationState constants
            // would change the numbers recorded for the same state.
            dims.put(Dimension.APP_STATE,state.ordinal());
            tracked = track(Event.create("_geo", dims));
        } catch (Exception e) { }
        return tracked ;
    }

    public boolean trackTag(String tag, MOCAAction action, double value, double delta) {
        boolean tracked = false ;
        try {
            Dimension[] dimensions = new Dimension[] {
                    Dimension.COUNTRY, Dimension.LANG, Dimension.DEVICE_TYPE, Dimension.DEVICE_MODEL,
                    Dimension.OS, Dimension.OS_VERSION};
            Map<Dimension, Object> properties = getInstance().getPropertiesForKeys(dimensions);
            // The location is optional here: with no fix, the event still goes out, just without
            // geo fields.
            Location location = getInstance().getLastLocation();
            if (location != null) {
                properties.put(Dimension.GEO_T, location.getTime());
                double lati = location.getLatitude();
                double longi = location.getLongitude();
                properties.put(Dimension.GEO_LATITUDE, lati);
                properties.put(Dimension.GEO_LONGITUDE, longi);
                properties.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi, GeoHashLength));
            }
            properties.put(Dimension.TAG_NAME, tag);
            properties.put(Dimension.TAG_VALUE, value);
            properties.put(Dimension.TAG_DELTA,delta);
            // Campaign and experience ids are attached only when the tag was raised by an action;
            // a null action gives a plain tag event.
            if (action != null) {
                properties.put(Dimension.EXPERIENCE, action.getActionId());
                properties.put(Dimension.CAMPAIGN, action.getCampaignId());
            }
            tracked = track(Event.create("_tag", properties));
        }
       catch (Exception e) {}
       return tracked ;
    }


    public boolean trackPush(boolean isRemote,String experience,boolean fOpened,ApplicationState appState) {
        boolean tracked = false ;
        try {
            Location location = getInstance().getLastLocation();
            Dimension[] keys = new Dimension[]{
                    Dimension.COUNTRY, Dimension.LANG, Dimension.DEVICE_TYPE};
            Map<Dimension, Object> map = getInstance().getPropertiesForKeys(keys);
            // A null appState throws here, and the catch below turns that into a false return.
            map.put(Dimension.APP_STATE, appState.ordinal());
            if (location != null) {
                map.put(Dimension.GEO_T, location.getTime());
                double lati = location.getLatitude();
                double longi = location.getLongitude();
                map.put(Dimension.GEO_LATITUDE, lati);
                map.put(Dimension.GEO_LONGITUDE, longi);
                map.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi, GeoHashLength));
            }
            map.put(Dimension.PUSH_ORIGIN, (isRemote ? "remote" : "local"));
            // The opened flag is sent as 1 or 0 rather than a boolean. For example, fOpened=false
            // with isRemote=true gives PUSH_ORIGIN "remote" and PUSH_OPENED 0.
            map.put(Dimension.PUSH_OPENED, (fOpened ? 1 : 0));
            if (experience != null) {
                map.put(Dimension.EXPERIENCE, experience);
            }

            tracked = track(Event.create("_push", map));
        }
        catch (Exception e) {}
        return tracked ;
    }

    public boolean trackSyncOk(String digest) {
        boolean tracked = false ;
        try {
            Dimension[] dimensions = new Dimension[]{
                    Dimension.OS, Dimension.OS_VERSION,
                    Dimension.MOCA_VERSION,Dimension.APP_VERSION,
                    Dimension.CONNECTIVITY};
            Map<Dimension, Object> map = getInstance().getPropertiesForKeys(dimensions);
            // The sync event carries the digest the caller passes in, together with connectivity
            // and version dimensions.
            map.put(Dimension.DIGEST, digest);
            tracked = track(Event.create("_sync", map));
        } catch(Exception e) {}
        return tracked ;
    }

    public boolean trackActionWithVerb(Action action, String verb) {
        // Delegates to trackAction, so an action without an experience yields false without
        // building an event.
        return trackAction(action,verb,null);
    }

    public boolean trackActionWithVerb(Action action,String verb,String item) {
        Experience e = action.getExperience();
        // The short-circuit skips event building when there is no experience. The displayed flag
        // is always false on this path.
        return e != null && trackCampaignAction(e, verb, item, null, false);
    }

    public boolean trackActionWithTag(Action action,String verb,String item,String value) {
        Experience e = action.getExperience();
        return e != null && trackCampaignAction(e, verb, item, value, false);
    }

    public boolean trackProximity(String verb, MOCABeacon beacon,MOCAProximity proximity,Double accuracy,Double dwell) {
        boolean tracked = false ;
        try {
            assert (verb != null);
            assert (beacon != null);
            // The cast expects the concrete Beacon type. Any other MOCABeacon implementation
            // throws ClassCastException, which the catch turns into false.
            Beacon b = (Beacon) beacon ;
            String zoneId = b.getZoneId();
            String placeId = b.getPlaceId();
            Location location = getInstance().getLastLocation();
            Map<Dimension, Object> map = new HashMap<>();
            map.put(Dimension.VERB, verb);
            map.put(Dimension.BEACON, b.getId());
            // A missing zone or place is recorded as an empty string here, whereas
            // trackCampaignAction stores null for the same case.
            map.put(Dimension.ZONE, (zoneId == null) ? "" : zoneId);
            map.put(Dimension.PLACE, (placeId == null) ? "" : placeId);
            map.put(Dimension.RSSI, b.getRssi());
            if (location != null) {
                map.put(Dimension.GEO_T, location.getTime());
                double lati = location.getLatitude();
                double longi = location.getLongitude();
                map.put(Dimension.GEO_LATITUDE, lati);
                map.put(Dimension.GEO_LONGITUDE, longi);
                // This encode call takes no length argument, unlike the GeoHashLength calls
                // elsewhere, so proximity geohashes follow the utility's own default precision.
                map.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi));
            }
            // Unknown proximity is left out entirely rather than stored as its ordinal, so readers
            // see absence instead of a value.
            if (proximity != null && proximity != MOCAProximity.Unknown) {
                map.put(Dimension.PROXIMITY, proximity.ordinal());
            }
            if (dwell != null) {
                   // Dwell time is truncated to whole units, so a dwell of 12.9 is recorded as 12.
                   map.put(Dimension.VISIT_DWELL_TIME,dwell.longValue());
            }
            tracked = track(Event.create("_proximity", map));
        } catch(Exception e) {}
        return tracked ;
    }

    public boolean trackProximity(String verb,MOCALabel label) {
        boolean tracked = false ;
        try {
            assert (verb != null);
            assert(label != null);
            Location location = getInstance().getLastLocation();
            Map<Dimension,Object> map = new HashMap<>() ;
            map.put(Dimension.VERB, verb);
            // Label proximity events identify the label by its name only; no beacon, zone or place
            // ids are added.
            map.put(Dimension.LABEL, label.getName());
            if (location != null) {
                map.put(Dimension.GEO_T, location.getTime());
                double lati = location.getLatitude();
                double longi = location.getLongitude();
                map.put(Dimension.GEO_LATITUDE,lati);
                map.put(Dimension.GEO_LONGITUDE,longi);
                map.put(Dimension.GEO_HASH,GeoHashUtils.encode(lati,longi));
            }
            tracked = track(Event.create("_proximity",map));
        } catch (Exception e) {  }
        return tracked ;
    }

    public boolean trackProximity(String verb, MOCABeacon beacon,MOCAProximity proximity) {
        return trackProximity(verb,beacon,proximity,null,null);
    }

    public boolean trackProximity(String verb, MOCABeacon beacon) {
        return trackProximity(verb,beacon,null,null,null);
    }

    public boolean trackEndProximitySighting(MOCABeacon beacon,double dwellTimeSec) {
        // The dwell time is autoboxed to Double and sent under the fixed verb "sighting", with no
        // proximity value.
        return trackProximity("sighting",beacon,null,null,dwellTimeSec);
    }

    public boolean trackProximity(String verb,MOCAPlace place) {
        boolean tracked = false;
        try {
            assert (verb != null);
            assert (place != null);
            Location location = getInstance().getLastLocation();
            Map<Dimension, Object> map = new HashMap<>();
            map.put(Dimension.VERB, verb);
            map.put(Dimension.PLACE, place.getId());
            // Place proximity records only the fix time and geohash, not raw latitude and
            // longitude.
            if (location != null) {
                map.put(Dimension.GEO_T, location.getTime());
                double lati = location.getLatitude();
                double longi = location.getLongitude();
                map.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi));
            }
            tracked = track(Event.create("_proximity", map));
        } catch (Exception e) {
        }
        return tracked;
    }

    public boolean trackProximity(String verb,MOCAZone zone) {
        boolean tracked = false ;
        try {
            assert (verb != null) ;
            assert(zone != null) ;
            Location location = getInstance().getLastLocation();
            Map<Dimension,Object> map = new HashMap<>() ;
            map.put(Dimension.VERB,verb);
            map.put(Dimension.ZONE,zone.getId());
            // A zone without a place throws NullPointerException here, and the method returns
            // false.
            map.put(Dimension.PLACE,zone.getPlace().getId());
            if (location != null) {
                map.put(Dimension.GEO_T, location.getTime());
                double lati = location.getLatitude();
                double longi = location.getLongitude();
                map.put(Dimension.GEO_HASH,GeoHashUtils.encode(lati,longi));
            }
            tracked = track(Event.create("_proximity",map));
        } catch (Exception e) {  }
        return tracked ;
    }

    public boolean trackActive() {
        return true ;
    }

    public boolean track(Event e) {

        boolean tracked = false ;

        // This is the single gate for all event builders: when the tracker is stopped, the event
        // is discarded without touching storage.
        if (_isRunning) {
            try {
                // The result is whatever storage reports for queueing the event. A storage
                // exception is swallowed and counts as not tracked.
                tracked = getStorage().addEventAsync(e);
            } catch (Exception x) {
            }
        }
        return  tracked ;
    }

    public boolean trackCustom(String verb) {
        // Custom events are built outside any try block, so an exception while reading instance
        // properties reaches the caller instead of becoming false.
        Event e = createCustomEvent(verb);
        return track(e);
    }

    public boolean trackCustom(String verb,String category,String item,Number value1,Number value2) {
        Event e = createCustomEvent(verb);
        // Optional fields are set only when non-null, so overloads that pass null leave the
        // event's defaults untouched.
        if (category != null) {
            e.setCategory(category);
        }
        if (item != null) {
            e.setItem(item);
        }
        if (value1 != null) {
            e.setValue(value1);
        }
        if (value2 != null) {
            e.setValue2(value2);
        }
        return track(e);
    }

    public boolean trackCustom(String verb,String category,String item,Number value) {
        return trackCustom(verb,category,item, value, null);
    }

    public boolean trackCustom(String verb,String category,String item) {
        return trackCustom(verb,category,item,null,null);
    }

    public boolean trackCustom(String verb,String item,Number value) {
        // With three arguments, the second string is treated as the item, not the category;
        // category is passed as null.
        return trackCustom(verb,null,item,value,null);
    }

    public boolean trackCustom(String verb,String item) {
        return trackCustom(verb,null,item,null,null);
    }

    public boolean trackCustom(String verb,Number value) {
        return trackCustom(verb,null,null,value,null);
    }

    public boolean trackCustom(String verb,Map<String,Object> properties) {
        Event e = createCustomEvent(verb);
        // The custom map is attached as a separate property set, alongside the device dimensions
        // from createCustomEvent.
        e.setCustomProperties(properties);
        return track(e);
    }

    public boolean trackCustom(@NonNull String verb, @NonNull Object[] items, double value) {
        Event e = createCustomEvent(verb);
        // This overload stores several items plus one primitive value, and it has no category or
        // second value.
        e.setItems(items);
        e.setValue(value);
        return track(e);
    }

    private Event createCustomEvent(String verb) {
        Dimension[] keys = new Dimension[] {
            Dimension.COUNTRY, Dimension.LANG, Dimension.DEVICE_TYPE, Dimension.DEVICE_MODEL,
            Dimension.OS, Dimension.OS_VERSION};
        Map<Dimension, Object> properties = getInstance().getPropertiesForKeys(keys);
        // All custom verbs share the "_custom" event name; the caller's verb is set as a separate
        // field so events can be told apart.
        Event e = Event.create("_custom", properties);
        e.setVerb(verb);
        return e;
    }

    public boolean trackCampaignAction(Experience exp,String verb,String item,String value,boolean displayed) {

        boolean tracked = false ;
        try {
            assert (exp != null) ;
            Location location = getInstance().getLastLocation();
            Dimension[] dimensions = new Dimension[] {
                  Dimension.COUNTRY, Dimension.LANG, Dimension.DEVICE_TYPE, Dimension.DEVICE_MODEL,
                  Dimension.OS, Dimension.OS_VERSION};
            Map<Dimension, Object> map = getInstance().getPropertiesForKeys(dimensions);
            String beaconId = null ;
            String zoneId = null ;
            String placeId = null ;
            // Assumes the experience always has a trigger. A null trigger throws
            // NullPointerException, and the method returns false; only a null source is handled.
            TriggerSource triggerSource = exp.getTrigger().getSource() ;
            if (triggerSource != null) {
                beaconId = triggerSource.getBeaconId();
                zoneId = triggerSource.getZoneId();
                placeId = triggerSource.getPlaceId();
            }
            if (verb != null) {
                map.put(Dimension.VERB, verb);
            }
            if (item != null) {
                map.put(Dimension.ITEM, item);
            }
            if (value != null) {
                map.put(Dimension.VALUE, value);
            }
            // DISPLAYED is written only when true, so non-displayed actions carry no such key
            // rather than 0.
            if (displayed) {
                map.put(Dimension.DISPLAYED,1);
            }
            map.put(Dimension.CAMPAIGN, exp.getCampaignId());
            map.put(Dimension.EXPERIENCE, exp.getId());
            // Beacon, zone and place are stored even when null, so the keys are always present in
            // action events.
            map.put(Dimension.BEACON, beaconId);
            map.put(Dimension.ZONE, zoneId);
            map.put(Dimension.PLACE, placeId);

            if (location != null) {
                map.put(Dimension.GEO_T, location.getTime());
                double lati = location.getLatitude();
                double longi = location.getLongitude();
                map.put(Dimension.GEO_LATITUDE, lati);
                map.put(Dimension.GEO_LONGITUDE, longi);
                map.put(Dimension.GEO_HASH, GeoHashUtils.encode(lati, longi, GeoHashLength));
            }
            tracked = track(Event.create("_action", map));
        } catch (Exception ex) {
        }
        return tracked;
    }

    public boolean trackAction(Action action,String verb) {
        Experience exp =  action.getExperience() ;
        // Equivalent to trackActionWithVerb with no item, built through the same
        // trackCampaignAction call.
        return (exp != null) ?  trackCampaignAction(exp,verb,null,null,false) : false ;
    }

    public boolean trackAction(Action action,String verb,String item) {
        Experience exp =  action.getExperience() ;
        return  (exp != null) ?  trackCampaignAction(exp,verb,item,null,false) : false ;
    }

    public boolean trackTagAction(Action action,String verb,String item,String value) {
        Experience exp =  action.getExperience() ;
        return (exp != null) ?  trackCampaignAction(exp, verb, item, value, false) : false;
    }

    /**
     * This is the only path that marks an action as displayed. The situation argument is not read.
     */
    public boolean trackActionDisplayed(Action action,String verb,String item,Situation situation) {
        boolean tracked = false ;
        Experience exp =  action.getExperience() ;
        if (exp != null) {
            tracked = trackCampaignAction(exp, verb, item, null, true);
        }
        return tracked ;
    }

    /**
     * Number of characters used for geohashes that pass an explicit length. Each extra character
     * subdivides the cell, so ten characters narrow a point to roughly a metre.
     */
    private static final int GeoHashLength = 10 ;

    /**
     * Starts false, so nothing is stored until start is called on this instance.
     */
    private boolean _isRunning = false ;

    /**
     * Source of the instance, storage and application state that the builders and track read on
     * every call.
     */
    private final MOCA.LibContext _libContext ;
}
