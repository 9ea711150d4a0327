package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A zone of a place. MOCA zones are Inside while at least one of their beacons is in range; zones
 * of another provider ("nao") are driven directly through updateState. State changes are passed
 * to the place, the zone's labels and the listener. Equal by id.
 */
public class Zone extends PropertyContainer implements MOCAZone {
    private static final String MOCA_ZONE_ID_KEY = "zoneId";
    private static final String MOCA_ZONE_CONFIG_KEY = "config";
    private static final String MOCA_ZONE_NAME_KEY = "name";
    private static final String MOCA_ZONE_PROVIDER_KEY = "provider";
    private static final String MOCA_ZONE_CATEGORY_KEY = "category";
    private static final String MOCA_ZONE_SHAPE_KEY = "shape";
    private static final String MOCA_ZONE_FLOOR_NUMBER_KEY = "floorNumber";
    private static final String MOCA_ZONE_LABEL_IDS_KEY = "labelIds";
    private static final String MOCA_ZONE_PROPERTIES_KEY = "properties";

    private String _id;
    private String _name;
    private String _provider;
    private String _category;
    private JSONObject _shape;
    private int _floorNumber;
    private Place _place;
    private final List<Beacon> _beacons = new LinkedList<>();
    private Set<MOCALabel> _labels = Collections.unmodifiableSet(new HashSet<MOCALabel>());
    private ProximityEventListener _listener;

    private MOCARegionState _currentState = MOCARegionState.Unknown;
    private MOCARegionState _previousState = MOCARegionState.Unknown;
    private Date _currentStateTime = new Date();
    private int _beaconsInRange = 0;

    protected Zone() {}

    /**
     * zoneId, config and name are required. Provider, category, shape, floor number, labels and
     * properties are optional; a missing provider means a MOCA zone.
     */
    public static Zone fromJson(JSONObject json, Place place, Resolver resolver) throws JSONException {
        Zone z = new Zone();
        z._id = json.getString(MOCA_ZONE_ID_KEY);
        z._place = place;

        JSONObject cfgObj = json.getJSONObject(MOCA_ZONE_CONFIG_KEY);
        z._name = cfgObj.getString(MOCA_ZONE_NAME_KEY);
        z._provider = cfgObj.isNull(MOCA_ZONE_PROVIDER_KEY) ? null : cfgObj.getString(MOCA_ZONE_PROVIDER_KEY);
        z._category = cfgObj.isNull(MOCA_ZONE_CATEGORY_KEY) ? null : cfgObj.getString(MOCA_ZONE_CATEGORY_KEY);
        z._shape = cfgObj.optJSONObject(MOCA_ZONE_SHAPE_KEY);
        z._floorNumber = cfgObj.optInt(MOCA_ZONE_FLOOR_NUMBER_KEY, 0);

        JSONArray labelIdsArr = cfgObj.optJSONArray(MOCA_ZONE_LABEL_IDS_KEY);
        if (labelIdsArr != null) {
            Set<String> labelIds = JsonUtils.toStringSet(labelIdsArr);
            z._labels = Collections.unmodifiableSet(resolver.addLabels(labelIds));
        }

        JSONObject propertiesObj = cfgObj.optJSONObject(MOCA_ZONE_PROPERTIES_KEY);
        if (propertiesObj != null) {
            z.putAll(JsonUtils.jsonToMap(propertiesObj));
        }
        return z;
    }

    @Override
    public MOCARegion.Type getType() {
        return MOCARegion.Type.Zone;
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public Set<MOCALabel> getLabels() {
        return _labels;
    }

    @Override
    public MOCARegionState getCurrentState() {
        return _currentState;
    }

    @Override
    public MOCARegionState getPreviousState() {
        return _previousState;
    }

    @Override
    public Date getCurrentStateTime() {
        return _currentStateTime;
    }

    @Override
    public MOCAPlace getPlace() {
        return _place;
    }

    @Override
    public String getProvider() {
        return _provider;
    }

    @Override
    public String getCategory() {
        return _category;
    }

    /**
     * A new list each call.
     */
    @Override
    public List<MOCABeacon> getBeacons() {
        return new ArrayList<MOCABeacon>(_beacons);
    }

    @Override
    public JSONObject getShape() {
        return _shape;
    }

    @Override
    public int getFloorNumber() {
        return _floorNumber;
    }

    public int getBeaconsInRange() {
        return _beaconsInRange;
    }

    public void setListener(ProximityEventListener listener) {
        _listener = listener;
    }

    public void setCurrentState(MOCARegionState currentState) {
        _currentState = currentState;
    }

    public void setPreviousState(MOCARegionState previousState) {
        _previousState = previousState;
    }

    /**
     * Makes the beacon part of this zone.
     */
    public void addBeacon(Beacon beacon) {
        _beacons.add(beacon);
        beacon.setZone(this);
    }

    /**
     * One of the zone's beacons came in range; the first one puts the zone Inside.
     */
    public synchronized void didEnterBeacon() {
        ++_beaconsInRange;
        updateState(MOCARegionState.Inside);
    }

    /**
     * One of the zone's beacons went out of range; once none is left the zone is Outside.
     */
    public synchronized void didExitBeacon() {
        if (_beaconsInRange > 0) {
            --_beaconsInRange;
        }
        if (_beaconsInRange == 0) {
            updateState(MOCARegionState.Outside);
        }
    }

    /**
     * Sets the new state if it differs from the current one: the previous state takes the old
     * current one and the state time is stamped. Entering is reported to the place first, then to
     * the labels and the listener. Leaving Inside is reported to the labels, the listener and then
     * the place, which reads this zone's new state; a zone settled from Unknown to Outside (as on a
     * place's geofence exit) leaves the place's state alone.
     * @return true if the state changed
     */
    public synchronized boolean updateState(MOCARegionState newState) {
        if (newState == _currentState) {
            return false;
        }
        _previousState = _currentState;
        _currentState = newState;
        _currentStateTime = new Date();

        if (newState == MOCARegionState.Inside) {
            if (_place != null) {
                _place.didEnterZone(this);
            }
            for (MOCALabel label : _labels) {
                ((Label) label).didEnterLabel(this);
            }
            if (_listener != null) {
                _listener.didEnterZone(this);
            }
        } else {
            if (_previousState == MOCARegionState.Inside) {
                for (MOCALabel label : _labels) {
                    ((Label) label).didExitLabel(this);
                }
                if (_listener != null) {
                    _listener.didExitZone(this);
                }
                if (_place != null) {
                    _place.didExitZone(this);
                }
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Zone other = (Zone) o;
        return _id != null ? _id.equals(other._id) : other._id == null;
    }

    @Override
    public int hashCode() {
        return _id != null ? _id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "MOCAZone {" + getName() + "}";
    }
}
