/*
 * Holds one parsed proximity dataset: places, beacons, labels, segments, campaign groups,
 * campaigns and experiences, loaded from a JSON object whose version must be "1.0". Loading runs
 * in a fixed order, and every section parser gets the same Resolver, already filled with the items
 * of the sections parsed before it. An entry that fails to parse is logged and skipped, while a
 * missing required section fails the whole load. After loading, setListener pushes an event
 * listener down to the loaded items, and the package-level state methods reset transition states
 * on places, zones and beacons. Equality goes by the digest first and then by the raw JSON text.
 */
package com.dortaro.moca.proximity;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.campaign.Campaign;
import com.dortaro.moca.proximity.campaign.CampaignGroup;
import com.dortaro.moca.proximity.campaign.Experience;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.segments.Segment;
import com.dortaro.moca.segments.SegmentParser;
import com.dortaro.moca.utils.logger.MLog;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProximityData {
    /**
     * Only "1.0", compared without regard to case, survives loadFromJson.
     */
    private String _version;
    private Long _createdAt;
    /**
     * Null for an instance built with the no-argument constructor; equals and hashCode both rely
     * on it.
     */
    private String _digest;
    private List<Place> _places;
    private List<Beacon> _beacons;
    private List<Label> _labels;
    private List<Segment> _segments;
    private List<Campaign> _campaigns;
    private List<CampaignGroup> _campaignGroups;
    private List<Experience> _experiences;
    private ProximityEventListener _listener;
    /**
     * Text of the whole loaded JSON object, returned by toJSONString and used by equals when the
     * digests differ.
     */
    private String _json;
    /**
     * Replaced with a fresh instance on each load, so no entries carry over between datasets.
     */
    private Resolver _resolver;

    public ProximityEventListener getListener() {
        return _listener;
    }

    /**
     * Null for an instance built with the no-argument constructor.
     */
    String toJSONString() {
        return _json;
    }

    public String getDigest() {
        return _digest;
    }

    /**
     * Places, their zones, beacons and labels get the listener. It reaches only items already
     * loaded, so call this after construction.
     */
    public void setListener(ProximityEventListener listener) {
        _listener = listener;
        // Update all the listeners.
        if( _places != null ) {
            for( Place place : _places ) {
                place.setListener(listener);
                // Place is iterated directly, yielding its zones, so zones get the listener
                // alongside their place.
                for( Zone zone : place ) {
                    zone.setListener(listener);
                }
            }
        }
        if( _beacons != null ) {
            for( Beacon beacon : _beacons ) {
                beacon.setListener(listener);
            }
        }
        if( _labels != null ) {
            for( Label label : _labels ) {
                label.setListener(listener);
            }
        }
    }

    public String getVersion() { return _version; }
    public Long getCreatedAt() { return _createdAt; }
    public List<Beacon> getBeacons() {
        return _beacons;
    }
    public @NonNull List<Place> getPlaces() { return _places; }
    public List<Label> getlabels() {
        return _labels;
    }
    public @NonNull List<Campaign> getCampaigns() { return _campaigns; }
    /**
     * Stays null on a JSON-built instance when the campaignGroups array could not be read, because
     * loadFromJson swallows that error and the JSON constructor sets no default list.
     */
    public List<CampaignGroup> getCampaignGroups() { return _campaignGroups; }
    public List<Experience> getExperiences() { return _experiences; }
    public List<Segment> getSegments() { return _segments; }
    public Resolver getResolver() { return _resolver; }

    /**
     * Empty dataset: all lists empty, digest, JSON, version and createdAt null. Two such instances
     * compare equal, since both digests and both JSON strings are null.
     */
    public ProximityData() {
        _digest = null;
        _json = null;
        _resolver = new Resolver();
        _places = new LinkedList<>();
        _beacons = new LinkedList<>();
        _labels = new LinkedList<>();
        _segments = new LinkedList<>();
        _campaigns = new LinkedList<>();
        _campaignGroups = new LinkedList<>();
        _experiences = new LinkedList<>();
    }

    /**
     * Fields are set only by loadFromJson, so construction fails with JSONException on a wrong
     * version or a missing required key.
     */
    public ProximityData(JSONObject json) throws JSONException {
        loadFromJson(json);
    }

    /**
     * Linear scan comparing each beacon's proximity UUID with equals; always returns a new list,
     * empty when nothing matches.
     */
    public List<Beacon> findBeaconsWithUuid(UUID uuid) {
        List<Beacon> result = new ArrayList<>(_beacons.size());
        for( Beacon b :_beacons ) {
            if( b.getProximityUUID().equals(uuid) )
                result.add(b);
        }
        return result;
    }

    /**
     * Collected into a HashSet, so places equal under Place.equals appear once.
     */
    Set<Place> getPlacesWithGeofence() {
        Set<Place> result = new HashSet<>(_places.size());
        for ( Place p : _places ) {
            if( p.getGeoFence() != null )
                result.add(p);
        }
        return result;
    }

    /**
     * Provides a list of the geofences used in the proximity data.
     * Notice that not all the places have geofences attached to them;
     * only the places that have one contribute to the list.
     *
     * @return The list of defined geofences.
     */
    public List<MOCAGeoFence> getGeofences() {
        // Capacity is the place count, the upper bound on how many geofences can be found.
        List<MOCAGeoFence> result = new ArrayList<>(_places.size());
        for( Place p : _places ) {
            if( p.getGeoFence() != null ) {
                MOCAGeoFence mgf = p.getGeoFence();
                result.add(mgf);
            }
        }
        return result;
    }

    private void loadFromJson(JSONObject json) throws JSONException {
        // Captured before the version check. equals falls back to this raw text when the digests do
        // not match.
        _json = json.toString();
        _resolver = new Resolver();
        // getString throws when the key is absent, so a missing version fails the load just like
        // "1.1"; "1.0" or "1.0" in other letter case passes.
        _version = json.getString("version");
        if( !"1.0".equalsIgnoreCase(_version) ) {
            throw new JSONException("Unsupported proximity data version: " + _version);
        }
        // Digest and createdAt are required: getString and getLong throw JSONException when the
        // key is absent.
        _digest = json.getString("digest");
        _createdAt = json.getLong("createdAt");
        // Order matters: places, beacons, labels and segments are registered in the resolver
        // before campaign groups, campaigns and experiences are parsed with it.
        _places = loadPlacesArray(json);
        _beacons = loadBeaconsArray(json);
        _labels = loadLabelsArray(json);
        _segments = loadSegmentsArray(json);
        // Campaign groups are the one optional array here: getJSONArray throws for a missing key,
        // and the catch lets loading continue without them.
        try {
            _campaignGroups = loadCampaignGroupsArray(json);
        } catch( JSONException e) {
            MLog.d("No campaign groups for current proximity data");
        }
        _campaigns = loadCampaignsArray(json);
        _experiences = loadExperiencesArray(json);
    }

    private List<Experience> loadExperiencesArray(JSONObject json) throws JSONException {
        // A missing or non-array experiences key makes getJSONArray throw, failing the whole load.
        JSONArray arr = json.getJSONArray("experiences");
        if( arr == null ) {
            throw new JSONException("Invalid data. Missing experiences array");
        }
        List<Experience> result = new LinkedList<>();
        for( int i = 0; i < arr.length(); ++i ) {
            // getJSONObject runs before the helper's try block, so a non-object element fails the
            // whole load instead of being skipped.
            loadExperienceOrSkip(arr.getJSONObject(i), result);
        }
        return result;
    }

    private void loadExperienceOrSkip(JSONObject json, List<Experience> result) throws JSONException {
        // Any Exception, runtime ones included, skips only this experience; the stack trace is
        // logged only under verbose logging.
        try {
            Experience e = Experience.fromJson(json, _resolver);
            result.add(e);
            _resolver.add(e);
        } catch(Exception e ) {
            MLog.w("ignoring experience (reason: %s)", e.getMessage());
            if( MLog.isVerboseEnabled() ) {
                MLog.e("load experience failed", e);
            }
        }
    }

    private List<CampaignGroup> loadCampaignGroupsArray(JSONObject json) throws JSONException {
        List<CampaignGroup> result = new LinkedList<>();
        // A missing key throws out of this method to loadFromJson, dropping all groups; per-group
        // failures inside the loop skip only that group.
        JSONArray arr = json.getJSONArray("campaignGroups");
        if( arr != null ) {
            for( int i = 0; i < arr.length(); ++i ) {
                try {
                    // getJSONObject is inside the try here, so a non-object element skips just
                    // that entry; campaigns, places, segments, beacons and labels behave the same
                    // way.
                    CampaignGroup g = CampaignGroup.fromJson(arr.getJSONObject(i), _resolver);
                    result.add(g);
                    _resolver.add(g);
                } catch( Exception e ) {
                    MLog.w("ignoring campaign group (reason: %s)", e.getMessage());
                    if( MLog.isVerboseEnabled() ) {
                        MLog.e("Parse campaign group failed. Will ignore group and continue.", e);
                    }
                }
            }
        }
        return result;
    }

    private List<Campaign> loadCampaignsArray(JSONObject json) throws JSONException {
        JSONArray arr = json.getJSONArray("campaigns");
        if( arr == null ) {
            throw new JSONException("Invalid data. Missing campaigns array");
        }
        List<Campaign> result = new LinkedList<>();
        for( int i = 0; i < arr.length(); ++i ) {
            try {
                // Parsed with the resolver already holding places, beacons, labels, segments and
                // campaign groups.
                Campaign c = Campaign.fromJson(arr.getJSONObject(i), _resolver);
                result.add(c);
                _resolver.add(c);
            } catch( Exception e ) {
                MLog.w("ignoring campaign (reason: %s)", e.getMessage());
                if( MLog.isVerboseEnabled() ) {
                    MLog.e("Parse campaign failed. Will ignore campaign and continue.", e);
                }
            }
        }
        return result;
    }

    private List<Place> loadPlacesArray(JSONObject json) throws JSONException {
        // Required: a missing or non-array places key throws, failing the load.
        JSONArray arr = json.getJSONArray("places");
        if( arr == null ) {
            throw new JSONException("Invalid data. Missing places array");
        }
        List<Place> result = new LinkedList<>();
        for( int i = 0; i < arr.length(); ++i ) {
            try {
                Place place = Place.fromJson(arr.getJSONObject(i), _resolver);
                result.add(place);
                _resolver.add(place);
            } catch( Exception e ) {
                MLog.w("ignoring place (reason: %s)", e.getMessage());
                if( MLog.isVerboseEnabled() ) {
                    MLog.e("Parse place failed. Will ignore place and continue.", e);
                }
            }
        }
        return result;
    }

    private List<Segment> loadSegmentsArray(JSONObject json) throws JSONException {
        List<Segment> result = new LinkedList<>();
        // isNull is true for both a missing key and JSON null, so segments are optional and give
        // an empty list.
        if( !json.isNull("segments") ) {
            JSONArray arr = json.getJSONArray("segments");
            for( int i = 0; i < arr.length(); ++i ) {
                try {
                    // Segments are parsed without the resolver but registered in it afterwards.
                    Segment seg = SegmentParser.parseQuery(arr.getJSONObject(i));
                    result.add(seg);
                    _resolver.add(seg);
                } catch( Exception e ) {
                    MLog.w("ignoring segment (reason: %s)", e.getMessage());
                    if (MLog.isVerboseEnabled()) {
                        MLog.e("Segment parsing error. This segment will not be used. Continue.", e);
                    }
                }
            }
        }
        return result;
    }

    private List<Beacon> loadBeaconsArray(JSONObject json) throws JSONException {
        // Required like places; a missing key fails the load.
        JSONArray arr = json.getJSONArray("beacons");
        if( arr == null ) {
            throw new JSONException("Invalid data. Missing beacons array");
        }
        List<Beacon> result = new LinkedList<>();
        for( int i = 0; i < arr.length(); ++i ) {
            try {
                Beacon beacon = Beacon.fromJson(arr.getJSONObject(i), _resolver);
                result.add(beacon);
                _resolver.add(beacon);
            } catch( Exception e ) {
                MLog.w("ignoring beacon (reason: %s)", e.getMessage());
                if( MLog.isVerboseEnabled() ) {
                    MLog.e("beacon parsing error. This beacon will not be used. Continue.", e);
                }
            }
        }
        return result;
    }

    /**
     * Missing key or JSON null gives an empty list. Labels parse without the resolver; the list
     * keeps the instance the resolver holds for the id, the one places and beacons already share.
     */
    private List<Label> loadLabelsArray(JSONObject json) throws JSONException {
        List<Label> result = new LinkedList<>();
        if( !json.isNull("labels") ) {
            JSONArray arr = json.getJSONArray("labels");
            for( int i = 0; i < arr.length(); ++i ) {
                try {
                    Label label = _resolver.add(Label.fromJson(arr.getJSONObject(i)));
                    result.add(label);
                } catch( Exception e ) {
                    MLog.w("ignoring label (reason: %s)", e.getMessage());
                    if( MLog.isVerboseEnabled() ) {
                        MLog.e("label parsing error. This label will not be used. Continue.", e);
                    }
                }
            }
        }
        return result;
    }

    public void print(PrintStream ps) {
        print(ps, 0);
    }

    /**
     * Sections print in the order beacons, places, segments, experiences, with items indented four
     * more than the given indent; labels, campaigns and campaign groups are not printed.
     */
    private void print( PrintStream ps, int indent ) {
        ps.println("ProximityData, v" + _version + ", createdAt " + _createdAt);
        // Only the section titles are indented; with the public overload's indent of 0 nothing is
        // printed here.
        for(int i = 0; i < indent; ++i ) {
            ps.print(" ");
        }
        ps.println("Beacons");
        for( Beacon b : _beacons ) {
            b.print(ps, indent + 4);
        }
        ps.println("Places");
        for( Place p : _places ) {
            p.print(ps, indent + 4);
        }
        ps.println("Segments");
        for( Segment seg : _segments ) {
            seg.print(ps, indent + 4);
        }
        ps.println("Experiences");
        for( Experience e : _experiences ) {
            e.print(ps, indent + 4);
        }
        ps.println();
    }

    /**
     * Matches on the experience id, not on any id of the action, and returns the first match's
     * action; null when none match, including when actionId is null.
     */
    Action findActionById(String actionId) {
        for( Experience e : _experiences ) {
            if( e.getId().equals(actionId) ) {
                return e.getAction();
            }
        }
        return null;
    }

    /**
     * First segment whose name matches without regard to case; a null name returns null without
     * scanning.
     */
    Segment findSegmentByName(String segmentName) {
        if( segmentName != null ) {
            for( Segment segment : _segments ) {
                if( segment.getName().equalsIgnoreCase(segmentName) ) {
                    return segment;
                }
            }
        }
        return null;
    }

    @Nullable Segment findSegmentById(@NonNull String segmentId) {
        // An empty id returns null without scanning; otherwise the match is exact and
        // case-sensitive.
        if( !segmentId.isEmpty() ) {
            for( Segment segment : _segments ) {
                if(segment.getId().equals(segmentId) ) {
                    return segment;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ProximityData that = (ProximityData) o;

        // Matching non-null digests settle equality even when the JSON text differs, for example
        // when the same data is serialized with keys in a different order.
        if (_digest != null && that._digest != null &&
                _digest.equals(that.getDigest()) ) return true;
        // Otherwise the JSON strings decide; two null strings count as equal.
        return !(_json != null ? !_json.equals(that._json) : that._json != null);
    }

    @Override
    public int hashCode() {
        // The digest alone, as equal digests make datasets equal; equal JSON holds equal digests.
        return _digest != null ? _digest.hashCode() : 0;
    }

    /**
     * Go through all the places, zones and beacons and set their current state
     * to Outside or Unknown if those are in a transition state {@link MOCARegionState#JustWentOutside}
     * or {@link MOCAProximity#JustWentUnknown}. Set current and previous state
     * to the same value after the change.
     */
    void setRegionsToOutsideAfterFired() {
        // Zones of all places are gathered first and reset in a second pass.
        List<MOCAZone> zones = new LinkedList<>();
        for( Place place : _places ) {
            MOCARegionState currentState = place.getCurrentState();
            // Only JustWentOutside is changed; every other state, including Inside or Unknown, is
            // left as it is.
            if( currentState == MOCARegionState.JustWentOutside ) {
                place.setCurrentState(MOCARegionState.Outside);
                place.setPreviousState(MOCARegionState.Outside);
            }
            zones.addAll(place.getZones());
        }
        for( MOCAZone zone : zones ) {
            MOCARegionState currentState = zone.getCurrentState();
            if( currentState == MOCARegionState.JustWentOutside ) {
                ((Zone)zone).setCurrentState(MOCARegionState.Outside);
                ((Zone)zone).setPreviousState(MOCARegionState.Outside);
            }
        }
        for( Beacon beacon : _beacons ) {
            MOCAProximity currentProx = beacon.getProximity();
            // Only JustWentUnknown is reset; beacons in any other proximity keep it.
            if( currentProx == MOCAProximity.JustWentUnknown ) {
                beacon.setCurrentProximity(MOCAProximity.Unknown);
                beacon.setPreviousProximity(MOCAProximity.Unknown);
            }
        }
    }

    /**
     * Set all the beacons that have Wifi providers to Unknown, both current
     * and previous proximity, and update their state accordingly.
     */
    void setWifiBeaconsToOutside() {
        for( Beacon beacon : _beacons ) {
            // Lower-cased with Locale.ROOT and trimmed, so " WiFi_Beacon " matches; both
            // spellings, with and without the underscore, count as Wi-Fi providers.
            String provider = beacon.getProvider().toLowerCase(Locale.ROOT).trim();
            if( provider.equals("wifi_beacon") || provider.equals("wifibeacon") ) {
                beacon.setCurrentProximity(MOCAProximity.Unknown);
                beacon.setPreviousProximity(MOCAProximity.Unknown);
                // A fresh BeaconState carrying only Unknown proximity is passed through
                // updateState, so the beacon's state follows the forced proximity.
                BeaconState unknownState = new BeaconState();
                unknownState.setProximity(MOCAProximity.Unknown);
                beacon.updateState(unknownState);
            }
        }
    }
}
