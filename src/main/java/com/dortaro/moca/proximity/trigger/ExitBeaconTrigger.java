/*
 * Fires when a beacon that had a known proximity now reads Unknown or JustWentUnknown, and marks
 * the beacon as JustWentUnknown when it does. The beacon comes directly or from JSON through the
 * resolver.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.Beacon;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitBeaconTrigger extends BaseTrigger
{
    private MOCABeacon _beacon;

    protected ExitBeaconTrigger(MOCABeacon beacon)
    {
        if (beacon == null) {
            throw new IllegalArgumentException("beacon must not be null");
        }
        _beacon = beacon;
    }

    protected ExitBeaconTrigger(JSONObject json, Resolver resolver) throws JSONException
    {
        String id = json.getString(MOCA_TRIGGER_BEACON_ID_KEY);
        _beacon = resolver.getBeaconById(id);

        if (_beacon == null) {
            throw new JSONException("Missing beacon");
        }
    }

    public String getCaption()
    {
        return String.format("when a user leaves '%s' beacon", _beacon.getName());
    }

    public boolean evaluateWithTime(Date date)
    {
        MOCAProximity prevState = _beacon.getPreviousProximity();
        MOCAProximity curState = _beacon.getProximity();

        boolean exited = false;
        // Requires the previous proximity to be known, so a beacon that was never seen, or was
        // already lost on the previous reading, does not fire.
        if (prevState != MOCAProximity.Unknown && (curState == MOCAProximity.Unknown || curState == MOCAProximity.JustWentUnknown)) {
            exited = true;
        }
        
        // Writes shared beacon state that anything else reading this beacon will see; the beacon
        // must be a Beacon instance or the cast throws.
        if (exited) {
            ((Beacon)_beacon).setCurrentProximity(MOCAProximity.JustWentUnknown);
        }

        return exited;
    }

    public TriggerSource getSource()
    {
        return new TriggerSource(_beacon);
    }

}
