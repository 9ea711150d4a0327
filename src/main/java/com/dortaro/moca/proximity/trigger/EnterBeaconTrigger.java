package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fires when a beacon whose previous proximity was unknown comes in range. Mirror of
 * ExitBeaconTrigger.
 */
public class EnterBeaconTrigger extends BaseTrigger
{
    private MOCABeacon _beacon;

    protected EnterBeaconTrigger(JSONObject json, Resolver resolver) throws JSONException
    {
        String id = json.getString(MOCA_TRIGGER_BEACON_ID_KEY);
        _beacon = resolver.getBeaconById(id);

        if (_beacon == null) {
            throw new JSONException("Missing beacon");
        }
    }

    public String getCaption()
    {
        return String.format("when a user enters '%s' beacon", _beacon.getName());
    }

    /**
     * Fires on the step from Unknown to any known proximity (Immediate, Near or Far).
     */
    public boolean evaluateWithTime(Date date)
    {
        MOCAProximity prevState = _beacon.getPreviousProximity();
        MOCAProximity curState = _beacon.getProximity();

        return prevState == MOCAProximity.Unknown
                && curState != MOCAProximity.Unknown && curState != MOCAProximity.JustWentUnknown;
    }

    public TriggerSource getSource()
    {
        return new TriggerSource(_beacon);
    }

}
