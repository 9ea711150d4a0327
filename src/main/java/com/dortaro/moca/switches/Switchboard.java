/*
 * Builds one switch per library feature from the managers held by the library context and drives
 * them as a group. initServices starts each switch whose isEnabled is true, in this order: event
 * tracking, push, geo, proximity, indoor, then recommendations, and then logs the status of each
 * one. shutdownServices stops them in the reverse order. The Wi-Fi-only switch is created and
 * exposed here, but it is never started, stopped or reported.
 */
package com.dortaro.moca.switches;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.logger.MLog;

public class Switchboard {

    private RemotePushSwitch _remotePush;
    private GeoTrackingSwitch _geoTracking;
    private ProximitySwitch _proximity;
    private RecoSwitch _reco;
    private EventTrackingSwitch _eventTracking;
    private WiFiOnlySwitch _wifiOnly;
    private IndoorAnalyticsSwitch _indoor;

    /**
     * Each manager is read from the context once, and its switch keeps that reference.
     */
    public Switchboard(MOCA.LibContext context) {
        _remotePush = new RemotePushSwitch(context.getPushManager());
        _geoTracking = new GeoTrackingSwitch(context.getGeoManager());
        _proximity = new ProximitySwitch(context.getProximityManager());
        _reco = new RecoSwitch(context.getRecoManager());
        _eventTracking = new EventTrackingSwitch(context.getTracker());
        _wifiOnly = new WiFiOnlySwitch();
        _indoor = new IndoorAnalyticsSwitch(context.getIndoorManager());
    }

    /**
     * The accessors return the base Switch type, so callers only see the operations that all
     * switches share.
     */
    public Switch remotePush() {
        return _remotePush;
    }

    public Switch geoTracking() {
        return _geoTracking;
    }

    public Switch proximity() {
        return _proximity;
    }

    public Switch reco() {
        return _reco;
    }

    public Switch eventTracking() {
        return _eventTracking;
    }

    public Switch wifiOnly() {
        return _wifiOnly;
    }

    public Switch indoorAnalytics() { return _indoor; }

    /**
     * Switches whose isEnabled is false are not touched here; they are neither started nor
     * stopped.
     */
    public void initServices() {

        if (_eventTracking.isEnabled()) {
            _eventTracking.safeStart();
        }

        if (_remotePush.isEnabled()) {
            _remotePush.safeStart();
        }

        if (_geoTracking.isEnabled()) {
            _geoTracking.safeStart();
        }

        if (_proximity.isEnabled()) {
            _proximity.safeStart();
        }

        if (_indoor.isEnabled()) {
            _indoor.safeStart();
        }

        if (_reco.isEnabled()) {
            _reco.safeStart();
        }

        // The status report runs even when no switch was started.
        reportStatus();
    }

    public void reportStatus() {

        // getStatusString must not return null for any switch, because its result is upper-cased
        // directly.
        MLog.i("\t  Event Tracking  : [%s]", _eventTracking.getStatusString().toUpperCase());
        MLog.i("\t  Remote Push     : [%s]", _remotePush.getStatusString().toUpperCase());
        MLog.i("\t  Geo Tracking    : [%s]", _geoTracking.getStatusString().toUpperCase());
        MLog.i("\t  Proximity       : [%s]", _proximity.getStatusString().toUpperCase());
        MLog.i("\t  Indoor Analytics: [%s]", _indoor.getStatusString().toUpperCase());
        MLog.i("\t  Recommendations : [%s]", _reco.getStatusString().toUpperCase());

    }

    public void shutdownServices() {
        // Every switch gets safeStop, with no isEnabled check, so switches that were never started
        // are included.
        _reco.safeStop();
        _indoor.safeStop();
        _proximity.safeStop();
        _geoTracking.safeStop();
        _remotePush.safeStop();
        _eventTracking.safeStop();
    }
}
