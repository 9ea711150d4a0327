/*
 * Fires when a beacon moves into a configured proximity band, comparing the beacon's previous and
 * current proximity each time it is evaluated. It is built either directly from a beacon and a
 * proximity or from JSON, where the beacon id is looked up through the resolver.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterBeaconRangeTrigger extends BaseTrigger
{
    private MOCABeacon _beacon;
    private MOCAProximity _proximity;

    protected EnterBeaconRangeTrigger(MOCABeacon beacon, MOCAProximity proximity)
    {
        if (beacon == null) {
            throw new IllegalArgumentException("beacon must not be null");
        }

        if (proximity.equals(MOCAProximity.Unknown)) {
            throw new IllegalArgumentException("Proximitycannot be \"Unknown\"");
        }

        _beacon = beacon;
        _proximity = proximity;
    }

    protected EnterBeaconRangeTrigger(JSONObject json, Resolver resolver) throws JSONException
    {
        String id = json.getString(MOCA_TRIGGER_BEACON_ID_KEY);
        _beacon = resolver.getBeaconById(id);

        if (_beacon == null) {
            throw new JSONException("Missing beacon");
        }

        // Proximity is optional in JSON; a missing key passes null to fromString.
        _proximity = MOCAProximity.fromString(json.optString(MOCA_TRIGGER_PROXIMITY_KEY, null));
    }

    public String getCaption()
    {
        return String.format("when a user approaches '%s' beacon (%s)", _beacon.getName(), _proximity.name());
    }

    public boolean evaluateWithTime(Date date)
    {
        MOCAProximity prevState = _beacon.getPreviousProximity();
        MOCAProximity curState = _beacon.getProximity();

        // Fires only on the crossing: the current value must be at or below the target and the
        // previous one above it. For example, with a target value of 2, previous 3 and current 2
        // fires, while previous 2 and current 1 does not, since the beacon was already inside.
        return (curState.getValue() <= _proximity.getValue() && prevState.getValue() > _proximity.getValue());
    }

    public TriggerSource getSource()
    {
        return new TriggerSource(_beacon);
    }

    public MOCAProximity getProximity()
    {
        return _proximity;
    }

}
