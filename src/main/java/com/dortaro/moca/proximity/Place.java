/*
 * Builds a place from its JSON description, with its zones, labels, optional circular geofence,
 * custom properties and optional location and floor plan providers, and then tracks whether the
 * user is inside it. Zones report back through didEnterZone and didExitZone. Both feed
 * updateState, which records the previous and current state. On a real change it notifies every
 * label of the place and then the optional listener. Equality and hashing depend only on the place
 * id.
 */
package com.dortaro.moca.proximity;

import android.location.Location;
import android.support.annotation.NonNull;

import com.dortaro.moca.MOCAGeoFence;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.location.GeoFence;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.JsonUtils;
import com.dortaro.moca.utils.logger.MLog;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place extends PropertyContainer implements MOCAPlace, Iterable<Zone> {
  private static final String MOCA_PLACE_NAME_KEY = "name";
  private static final String MOCA_PLACE_DESCRIPTION_KEY = "description";
  private static final String MOCA_PLACE_ZONES_KEY = "zones";
  private static final String MOCA_PLACE_PROPERTIES_KEY = "properties";
  private static final String MOCA_PLACE_LABELS_KEY = "labels";
  private static final String MOCA_PLACE_GEOFENCE_KEY = "geoFence";
  private static final String MOCA_PLACE_GEOFENCE_TYPE_KEY = "type";
  private static final String MOCA_PLACE_GEOFENCE_LATI_KEY = "latitude";
  private static final String MOCA_PLACE_GEOFENCE_LONGI_KEY = "longitude";
  private static final String MOCA_PLACE_GEOFENCE_RADIUS_KEY = "radius";
  private static final String MOCA_PLACE_ID_KEY = "placeId";
  private static final String MOCA_PLACE_CONFIG_KEY = "config";
  private static final String MOCA_WIFI_ENDPOINT_KEY = "wifiEndpoint";
  private static final String MOCA_INDOOR_PROVIDER_KEY = "locationProvider";
  private static final String MOCA_FLOORPLAN_PROVIDER = "floorPlan";
  private static final String MOCA_PLACE_LABEL_IDS_KEY = "labelIds";
  private String _description;
  private GeoFence _geoFence;
  private String _id;
  private String _name;
  private List<Zone> _zones = new LinkedList<Zone>();
  /**
   * The set is kept unmodifiable, and setLabels wraps whatever set it gets, so callers of
   * getLabels cannot alter it.
   */
  private Set<MOCALabel> _labels = Collections.unmodifiableSet(new HashSet<MOCALabel>());

  private ProximityEventListener _listener;
  private MOCARegionState _previousState = MOCARegionState.Unknown;
  private MOCARegionState _currentState = MOCARegionState.Unknown;

  private LocationProvider _locationProvider;
  private FloorplanProvider _floorplanProvider;

  @Override
  public MOCARegion.Type getType() {
    return MOCARegion.Type.Place;
  }

  /**
   * Keys read with get methods are required and throw JSONException when absent, which aborts the
   * whole parse; keys read with opt methods are optional. Zones are parsed with this place passed
   * in, before labels and properties are set.
   */
  public static Place fromJson(JSONObject json, Resolver resolver) throws JSONException {
    Place p = new Place();

    String id = json.getString(MOCA_PLACE_ID_KEY);
    p.setId(id);

    JSONObject cfgObj = json.getJSONObject(MOCA_PLACE_CONFIG_KEY);
    String name = cfgObj.getString(MOCA_PLACE_NAME_KEY);
    p.setName(name);
    p.setDescription(cfgObj.getString(MOCA_PLACE_DESCRIPTION_KEY));

    JSONObject geoObj = cfgObj.optJSONObject(MOCA_PLACE_GEOFENCE_KEY);
    if (geoObj != null) {
      int fenceType = geoObj.getInt(MOCA_PLACE_GEOFENCE_TYPE_KEY);
      // Only fence type 0 builds a circle from latitude, longitude and radius; any other type
      // leaves the place without a geofence.
      if (fenceType == 0) {
        double lati = geoObj.getDouble(MOCA_PLACE_GEOFENCE_LATI_KEY);
        double longi = geoObj.getDouble(MOCA_PLACE_GEOFENCE_LONGI_KEY);
        double radius = geoObj.getDouble(MOCA_PLACE_GEOFENCE_RADIUS_KEY);

        Location center = new Location("");
        center.setLatitude(lati);
        center.setLongitude(longi);

        p.setGeoFence(new GeoFence(center, radius));
      }
    }

    JSONArray arr = json.getJSONArray(MOCA_PLACE_ZONES_KEY);
    List<Zone> zones = loadZonesFromJson(p, arr, resolver);
    p.setZones(zones);

    JSONArray labelIdsArr = cfgObj.optJSONArray(MOCA_PLACE_LABEL_IDS_KEY);
    // Without a labelIds array the place keeps its empty label set.
    if(labelIdsArr != null) {
      Set<String> labelIds = JsonUtils.toStringSet(labelIdsArr);
      Set<MOCALabel> labels = resolver.addLabels(labelIds);
      p.setLabels(labels);
    }

    JSONObject propertiesObj = cfgObj.optJSONObject(MOCA_PLACE_PROPERTIES_KEY);
    if (propertiesObj != null) {
      p.putAll(JsonUtils.jsonToMap(propertiesObj));
    }

    // A broken provider is logged and skipped rather than failing the place, and hasIndoorLocation
    // then stays false.
    parseLocationProvider(json, p);

    JSONObject floorplaObj = json.optJSONObject(MOCA_FLOORPLAN_PROVIDER);
    if (floorplaObj != null) {
      p.setFloorplanProvider(new FloorplanProvider(floorplaObj));
    }

    // Both states start as Unknown, so the first zone report of Inside counts as a change.
    p.setPreviousState(MOCARegionState.Unknown);
    p.setCurrentState(MOCARegionState.Unknown);

    return p;
  }

  /**
   * Catches any exception, including the IllegalArgumentException from an unknown location type,
   * not only JSONException.
   */
  private static void parseLocationProvider(JSONObject json, Place p) {
    JSONObject locationProviderObj = json.optJSONObject(MOCA_INDOOR_PROVIDER_KEY);
    if (locationProviderObj != null) {
      try {
        p.setLocationProvider(new LocationProvider(locationProviderObj));
      } catch (Exception e) {
        MLog.e("Place " + p.getName() + " location provider not valid: " + e.getMessage());
      }
    }
  }

  private static List<Zone> loadZonesFromJson(Place p, JSONArray arr, Resolver r) throws JSONException {
    List<Zone> result = new LinkedList<Zone>();
    for (int i = 0; i < arr.length(); i++) {
      Zone zone = Zone.fromJson(arr.getJSONObject(i), p, r);
      result.add(zone);
    }
    return result;
  }

  protected Place() {}

  /**
   * A single zone entering is enough; if the place is already Inside, updateState sends no further
   * notifications.
   */
  public void didEnterZone(Zone z) {
    updateState(MOCARegionState.Inside);
  }

  public void didExitZone(Zone z) {
    // A zone leaving can only take the place out of Inside.
    if (_currentState != MOCARegionState.Inside) {
      return;
    }
    // Example: zones A Outside and B Unknown give unknowns 1, so the place goes to Unknown. With A
    // and B both Outside it goes to Outside. Either way it leaves Inside, so didExitPlace fires.
    int unknowns = 0;
    // Any zone still Inside keeps the place Inside, so the place exits only after its last inside
    // zone has left.
    for (Zone zone : _zones) {
      if (zone.getCurrentState() == MOCARegionState.Inside) {
        return;
      }
      else if (zone.getCurrentState() == MOCARegionState.Unknown) {
        unknowns++;
      }
    }
    if (unknowns > 0) {
      updateState(MOCARegionState.Unknown);
    } else {
      updateState(MOCARegionState.Outside);
    }
  }

  @Override
  public boolean equals(Object obj) {
    boolean same = true;
    if (this == obj) {
      same = true;
    }
    else if (obj == null) {
      same = false;
    }
    else if (getClass() != obj.getClass()) {
      same = false;
    }
    else {
      Place other = (Place) obj;
      if (_id == null) {
        if (other._id != null) {
          same = false;
        }
      }
      else if (_id.equals(other._id) == false) {
        same = false;
      }
    }
    return same;
  }

  @Override
  public MOCARegionState getCurrentState() {
    return _currentState;
  }

  public String getDescription() {
    return _description;
  }

  @Override
  public MOCAGeoFence getGeoFence() {
    return _geoFence;
  }

  @Override
  public String getId() {
    return _id;
  }

  @Override
  public String getName() {
    return _name;
  }
  public int getNumberOfBeacons() {
    // Sums the beacons of all zones; a beacon listed in two zones is counted twice.
    int cnt = 0;
    for (Zone zone : _zones) {
      cnt += zone.getBeacons().size();
    }
    return cnt;
  }
  @Override
  public MOCARegionState getPreviousState() {
    return _previousState;
  }

  @Override
  @NonNull
  public List<MOCAZone> getZones() {
    // Copies into a new list, so callers get MOCAZone views without being able to change the
    // internal zone list.
    List<MOCAZone> result = new ArrayList<MOCAZone>(_zones.size());
    for (Zone z : _zones)
      result.add(z);
    return result;
  }

  @Override
  public boolean hasIndoorLocation() {
    // Indoor location needs a provider that parsed, has an access key and a type, and is enabled.
    return _locationProvider != null && _locationProvider.isValid() && _locationProvider
        .isEnabled();
  }

  public LocationProvider getLocationProvider() {
    return _locationProvider;
  }

  public FloorplanProvider getFloorplanProvider() {
    return _floorplanProvider;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    // Uses only the id, matching equals; a null id hashes to 31.
    return prime + ((_id == null) ? 0 : _id.hashCode());
  }

  @Override
  public Iterator<Zone> iterator() {
    // Iterates the live zone list, so removing an element through this iterator changes the place.
    return _zones.iterator();
  }

  public void setCurrentState(MOCARegionState currentState) {
    _currentState = currentState;
  }
  private void setDescription(String description) {
    _description = description;
  }
  public void setGeoFence(GeoFence geoFence) {
    _geoFence = geoFence;
  }
  private void setId(String id) {
    _id = id;
  }

  public void setListener(ProximityEventListener listener) {
    _listener = listener;
  }

  private void setName(String name) {
    _name = name;
  }
  public void setPreviousState(MOCARegionState previousState) {
    _previousState = previousState;
  }
  private void setZones(List<Zone> zones) {
    _zones = zones;
  }

  public void setLocationProvider(LocationProvider locationProvider) {
    this._locationProvider = locationProvider;
  }

  public void setFloorplanProvider(FloorplanProvider floorplanProvider) {
    this._floorplanProvider = floorplanProvider;
  }

  /**
   * Main function to update current state of this place and react with appropriate actions.
   * @param newState The new state as given by any children zone.
   */
  void updateState(MOCARegionState newState) {
    MOCARegionState state = _previousState;
    // The previous state is overwritten with the current one on every call, even when newState is
    // unchanged, so after a repeated report the previous state equals the current state.
    _previousState = _currentState;
    if (newState != _currentState) {
      _currentState = newState;
      // Any new state other than Inside, Unknown included, is treated as an exit.
      if (newState == MOCARegionState.Inside) {
        didEnterPlace();
      }
      else {
        didExitPlace();
      }
    }
  }

  public void setAllZonesToState(MOCARegionState newState) {
    // Sets each zone's state through Zone.updateState, in list order.
    for (Zone zone : _zones) {
      zone.updateState(newState);
    }
  }

  private void didEnterPlace() {
    // Labels are told first, with this place as their region, and the listener after them.
    for (MOCALabel label : _labels)
      ((Label)label).didEnterLabel(this);
    if (_listener != null) {
      _listener.didEnterPlace(this);
    }
  }

  private void didExitPlace() {
    // Every entry must be a Label, or the cast throws ClassCastException.
    for (MOCALabel label : _labels)
      ((Label)label).didExitLabel(this);
    if (_listener != null) {
      _listener.didExitPlace(this);
    }
  }

  public void print(PrintStream ps) {
    print(ps, 0);
  }

  public void print(PrintStream ps, int indent) {
    ps.print("Place " + _id);
  }

  @Override
  public String toString() {
    return "MOCAPlace {" + getName() + "}";
  }

  @Override
  public Set<MOCALabel> getLabels() {
    return _labels;
  }

  public void setLabels(Set<MOCALabel> labels) {
    // A null argument becomes an empty set. A non-null set is wrapped, not copied, so later
    // changes to it show through getLabels.
    _labels = Collections.unmodifiableSet(labels == null ? new HashSet<MOCALabel>() : labels);
  }
}
