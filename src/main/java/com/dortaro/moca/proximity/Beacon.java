/*
 * Holds a beacon's configuration, built by fromJson from a JSON object and a resolver that
 * supplies its zone and labels, together with its live ranging state. Each ranging result goes to
 * updateState, which lets internalSetState move the current proximity and accuracy into the
 * previous fields. When the proximity changes, transitionProximityFrom raises sighting and range
 * events on the zone, the labels and the listener. Identity comes from a key built from UUID,
 * major and minor, which each of those three setters recomputes.
 */
package com.dortaro.moca.proximity;

import android.location.Location;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.JsonUtils;
import com.dortaro.moca.utils.Strings;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Beacon extends PropertyContainer implements MOCABeacon{

  /**
   * Used only when the proximity is unchanged and known: an accuracy moving from 1.0 to 1.15
   * differs by 0.15, above this threshold, so updateState reports an event.
   */
  static final double MIN_ACCURACY_CHANGE_METERS = 0.1;
  private static final long DELAY_AFTER_BEACON_IS_UNKNOWN = 10 * 1000;
  private ProximityEventListener _listener;

  private String _code;
  private String description;
  private String _id;
  private long _createdAt;
  private UUID _proximityUUID;
  private int _major;
  private int _minor;
  private String _name;
  private Zone _zone;
  private MOCAProximity _proximity = MOCAProximity.Unknown;
  private MOCARegionState _state = MOCARegionState.Unknown;
  private int _floor = 0;
  private Date _currentStateTime;

  private String _key;
  private Location _geoLocation;
  private MOCAProximity _prevProximity = MOCAProximity.Unknown;
  /**
   * Start time in epoch milliseconds of the current sighting; null whenever the beacon is not in
   * sight.
   */
  private Long _sightingStartedAt;
  /**
   * These three use -1 for unknown, and internalSetState puts them back to -1 when a null state
   * arrives.
   */
  private int _rssi = -1; // unknown
  private double _prevAccuracy = -1; // unknown
  private double _accuracy = -1; // unknown

  /**
   * Never null: both the constructor and setLabels store an unmodifiable set, empty when no labels
   * are given, so the range loops need no null check.
   */
  private Set<MOCALabel> _labels;

  /**
   * Raised by beginUpdate and lowered by either updateState or endUpdate.
   */
  private boolean _pendingUpdate;
  private BeaconSettings _settings;

  private String _provider;

  public String getId() {
    return _id;
  }

  public MOCARegion.Type getType() {
    return MOCARegion.Type.Beacon;
  }

  public UUID getProximityUUID() {
    return _proximityUUID;
  }

  public int getMajor() {
    return _major;
  }

  public int getMinor() {
    return _minor;
  }

  public String getName() {
    return _name;
  }

  public MOCAZone getZone() {
    return _zone;
  }

  public MOCAPlace getPlace() {
    return _zone != null ? _zone.getPlace() : null;
  }

  public String getZoneId() {
    return _zone != null ? _zone.getId() : null;
  }

  public String getPlaceId() {
    return _zone != null ? _zone.getPlace().getId() : null;
  }

  public MOCARegionState getState() {
    return _state;
  }

  @Override
  public MOCAProximity getProximity() {
    return _proximity;
  }

  public MOCAProximity getPreviousProximity() {
    return _prevProximity;
  }

  public double getAccuracy() {
    return _accuracy;
  }

  public Location 	getLocation() {
    return _geoLocation;
  }

  public int getFloor(){
    return _floor;
  }

  @Override
  public int getRssi() {
    return _rssi;
  }

  @Override
  public double getPreviousAccuracy() {
    return _prevAccuracy;
  }

  public Date getCurrentStateTime() {
    return _currentStateTime;
  }

  /**
   * Only Near and Immediate count as in sight; Far and Unknown do not.
   */
  public boolean isSighting() {
    return _proximity == MOCAProximity.Immediate || _proximity == MOCAProximity.Near;
  }

  /**
   * Measured from the sighting start, so a sighting begun 4500 ms ago gives 4.5 seconds; any
   * beacon not in sight gives 0.
   */
  public double getDwellTimeSeconds() {
    return isSighting() && _sightingStartedAt != null
        ? (double)(System.currentTimeMillis() - _sightingStartedAt) / 1000.0
        : 0.0;
  }

  public void setListener(ProximityEventListener listener) {
    _listener = listener;
  }

  protected void setZone(Zone zone) {
    _zone = zone;
  }

  public void beginUpdate() {
    _pendingUpdate = true;
  }

  /**
   * A null state means the beacon was not seen, and it is treated as Unknown proximity with
   * accuracy -1. Returns true when a proximity transition or an accuracy change was raised.
   */
  public boolean updateState(BeaconState beaconState) {
    boolean raisedEvent = false;

    _pendingUpdate = false;

    // Captured before internalSetState overwrites the current proximity; afterwards it is only
    // available through this local.
    MOCAProximity prevProx = _proximity;
    MOCAProximity newProx;
    double newAcc;

    if (beaconState != null) {
      newProx = beaconState.getProximity();
      newAcc = beaconState.getAccuracy();
      internalSetState(beaconState);
    } else {
      newProx = MOCAProximity.Unknown;
      newAcc = -1;
      internalSetState(null);
    }

    if (prevProx != newProx) {
      transitionProximityFrom(prevProx, newProx);
      raisedEvent = true;
      // Beacon proximity has changed, update the beacon state and its time
      this._state = newProx == MOCAProximity.Unknown ? MOCARegionState.Outside : MOCARegionState.Inside;
      this._currentStateTime = new Date();
    } else {
      // Beacon proximity is the same, so check for an accuracy change
      double prevAcc = _prevAccuracy;
      if (newProx != MOCAProximity.Unknown && Math.abs(newAcc - prevAcc) > MIN_ACCURACY_CHANGE_METERS) {
        transitionAccuracy(newProx, prevAcc, newAcc);
        raisedEvent = true;
      }
    }

    return raisedEvent;
  }

  public void setCurrentProximity(MOCAProximity newProx) {
    this._proximity = newProx;
  }


  public void setPreviousProximity(MOCAProximity newProx) {
    this._prevProximity = newProx;
  }

  /**
   * Handles sighting and range separately. For example, Unknown to Near starts a sighting and
   * enters the range; Far to Near starts a sighting and reports a proximity change; Near to
   * Unknown ends the sighting and exits the range.
   */
  private void transitionProximityFrom(MOCAProximity prevProx, MOCAProximity newProx) {
    if (newProx == MOCAProximity.Near || newProx == MOCAProximity.Immediate) {
      // A move between Near and Immediate keeps the running sighting and its start time.
      if (prevProx == MOCAProximity.Unknown || prevProx == MOCAProximity.Far) {
        // The beacon is in sight
        _sightingStartedAt = System.currentTimeMillis();
        if (_listener != null) {
          _listener.didBeginSighting(this);
        }
      }
    } else if (_sightingStartedAt != null) {
      // Check if the beacon is out of sight; the proximity is already Far or Unknown, so the
      // dwell time is taken from the start time here.
      if (_listener != null) {
        _listener.didEndSighting(this, (double)(System.currentTimeMillis() - _sightingStartedAt) / 1000.0);
      }
      _sightingStartedAt = null;
    }

    // Check if beacon is in range or out of range
    if (prevProx == MOCAProximity.Unknown && newProx != MOCAProximity.Unknown) {
      didEnterRange(newProx);
    } else if (prevProx != MOCAProximity.Unknown && newProx == MOCAProximity.Unknown) {
      didExitBeaconRange();
    } else if (newProx != MOCAProximity.Unknown) {
      didBeaconRangeChanged(prevProx, newProx);
    }
  }

  /**
   * Notifies the zone first, then each label, then the listener; every label is cast to Label, so
   * the set must hold Label instances.
   */
  private void didEnterRange(MOCAProximity newProx) {
    if (_zone != null) {
      _zone.didEnterBeacon();
    }
    for (MOCALabel lbl : _labels) {
      ((Label) lbl).didEnterLabel(this);
    }
    if (_listener != null) {
      _listener.didEnterRange(this, newProx);
    }
  }

  private void didExitBeaconRange() {
    if (_zone != null) {
      _zone.didExitBeacon();
    }
    for (MOCALabel lbl : _labels) {
      ((Label) lbl).didExitLabel(this);
    }
    if (_listener != null) {
      _listener.didExitRange(this);
    }
  }

  private void didBeaconRangeChanged(MOCAProximity prevProx, MOCAProximity newProx) {
    if (_listener != null) {
      _listener.didBeaconProximityChange(this, prevProx, newProx);
    }
  }

  private void transitionAccuracy(MOCAProximity proximity, double prevAcc, double newAcc) {
  }

  /**
   * Shifts the current proximity and accuracy into the previous fields before overwriting them, so
   * one update moves the history back by exactly one step.
   */
  void internalSetState(BeaconState newState) {
    _prevProximity = _proximity;
    _prevAccuracy = _accuracy;

    if (newState != null) {
      _proximity = newState.getProximity();
      _accuracy = newState.getAccuracy();
      _rssi = newState.getRssi();
    } else {
      _proximity = MOCAProximity.Unknown;
      _accuracy = -1;
      _rssi = -1;
    }
  }

  public void endUpdate() {
    _pendingUpdate = false;
  }

  protected void setId(String id) {
    _id = id;
  }

  protected void setCreatedAt(long createdAt) {
    _createdAt = createdAt;
  }

  /**
   * UUID.fromString throws IllegalArgumentException for a malformed string, and in that case the
   * key is not recomputed.
   */
  protected void setProximityUUID(String proximityUUID) {
    _proximityUUID = UUID.fromString(proximityUUID);
    updateKey();
  }

  protected void setName(String name) {
    _name = name;
  }

  protected void setCode(String code) {
    _code = code;
  }

  protected void setMajor(int major) {
    _major = major;
    updateKey();
  }

  protected void setMinor(int minor) {
    _minor = minor;
    // In fromJson a missing major or minor arrives as -1 and becomes part of the key.
    updateKey();
  }

  protected void setGeoLocation(Location location) {
    _geoLocation = location;
  }

  protected void setFloor(int floor){
    _floor = floor;
  }

  public BeaconSettings getSettings() {
    return _settings;
  }

  public void setSettings(BeaconSettings settings) {
    this._settings = settings;
  }

  public Beacon() {
    _currentStateTime = new Date();
    _labels = Collections.unmodifiableSet(new HashSet<>());
  }

  public void print(PrintStream ps) {
    this.print(ps, 0);
  }

  public void print(PrintStream ps, int indentLevel) {
    Strings.indent(ps, indentLevel);
    ps.println("Beacon " + _id
        + ", name: " + _name
        + ", code: " + _code);
  }

  public String toString() {
    return "MOCABeacon {" + getName() + ", Code: " + _code + "}";
  }

  /**
   * Recomputed by the UUID, major and minor setters, so the key reflects whatever combination is
   * currently set.
   */
  protected void updateKey() {
    _key = BeaconKey.create(_proximityUUID, _major, _minor);
  }

  public String getBeaconKey() {
    return _key;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Beacon)) return false;

    Beacon beacon = (Beacon) o;

    // Equality depends only on the key, so two beacons with the same UUID, major and minor are
    // equal whatever their names or ids, and two beacons with a null key are equal.
    return !(_key != null ? !_key.equals(beacon._key) : beacon._key != null);
  }

  @Override
  public int hashCode() {
    return _key != null ? _key.hashCode() : 0;
  }

  /**
   * Any provider other than NAOMICRO counts, including a null provider.
   */
  public boolean isIBeaconCompatible() {
    return !isNaoBeacon();
  }

  public boolean isNaoBeacon() {
    return _provider != null  && _provider.equalsIgnoreCase("NAOMICRO");
  }

  public String getProvider() {
    return _provider;
  }
  public void setProvider(String provider) {
    _provider = provider;
  }

  public String getCode() {
    return _code;
  }

  @Override
  public Set<MOCALabel> getLabels() {
    return _labels;
  }

  public void setLabels(Set<MOCALabel> labels) {
    // A null set is replaced by an empty one, keeping the never-null rule for the label loops.
    _labels = Collections.unmodifiableSet(labels == null ? new HashSet<>() : labels);
  }
  /**
   * beaconId, createdAt, config, uuid and name are required, and missing ones throw JSONException;
   * all other fields are optional and fall back to defaults.
   */
  public static Beacon fromJson(JSONObject jsBeacon, Resolver resolver) throws JSONException {
    Beacon beacon = new Beacon();

    beacon.setId(jsBeacon.getString("beaconId"));
    beacon.setCreatedAt(jsBeacon.getLong("createdAt"));

    final JSONObject jsConfig = jsBeacon.getJSONObject("config");

    beacon.setProximityUUID(jsConfig.getString("uuid"));
    beacon.setName(jsConfig.getString("name"));
    beacon.setCode(jsConfig.optString("code"));
    beacon.setMajor(jsConfig.optInt("major", -1));
    beacon.setMinor(jsConfig.optInt("minor", -1));
    beacon.setDescription(jsConfig.optString("description", ""));

    // A missing geoCoordinate object throws inside this block and is ignored, leaving no location
    // and floor 0.
    try {
      final JSONObject jsCoordinate = jsBeacon.getJSONObject("geoCoordinate");
      final Location location = new Location(jsConfig.optString("provider"));
      location.setLatitude(jsCoordinate.optDouble("latitude", 0.0));
      location.setLongitude(jsCoordinate.optDouble("longitude", 0.0));
      location.setAltitude(jsCoordinate.optDouble("altitude", 0.0));
      // Read as a long, so a fractional accuracy such as 2.7 is cut to 2 before conversion to
      // float.
      location.setAccuracy((float)jsCoordinate.optLong("accuracy", 0));
      // Kept only when both coordinates are non-zero, so latitude 0 with longitude 5 is discarded
      // while the floor is still read.
      if (location.getLongitude() != 0 && location.getLatitude() != 0) {
        beacon.setGeoLocation(location);
      }
      beacon.setFloor(jsCoordinate.optInt("floor", 0));
    } catch (JSONException ignored) { }

    beacon.setProvider(jsConfig.optString("provider"));

    JSONObject jsSettings = jsBeacon.optJSONObject("settings");
    if (jsSettings != null) {
      beacon.setSettings(BeaconSettings.fromJson(jsSettings));
    }

    final String zoneId = jsBeacon.optString("zoneId");
    // An explicit JSON null comes back from optString as the text "null", which is skipped here.
    if (zoneId != null && !zoneId.equals("null")) {
      Zone zone = resolver.getZoneById(zoneId);
      if (zone != null) {
        // An id the resolver does not know leaves the beacon without a zone, so getZone, getPlace
        // and getZoneId return null.
        zone.addBeacon(beacon);
      }
    }

    JSONArray jsLabelIds = jsConfig.optJSONArray("labelIds");
    if (jsLabelIds != null) {
      Set<String> labelIds = JsonUtils.toStringSet(jsLabelIds);
      Set<MOCALabel> labels = resolver.addLabels(labelIds);
      beacon.setLabels(labels);
    }

    final JSONObject jsProperties = jsConfig.optJSONObject("properties");
    if (jsProperties != null) {
      final Map<String, Object> properties = JsonUtils.jsonToMap(jsProperties);
      // Custom properties are merged into the inherited property container alongside any existing
      // entries.
      beacon.putAll(properties);
    }

    return beacon;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getDescription(){
    return this.description;
  }
}
