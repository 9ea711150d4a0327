/*
 * Detects a zone exit by pairing a previous Inside state with a current Outside or JustWentOutside
 * state. On a match it rewrites the zone's current state to JustWentOutside. The zone comes
 * directly or from JSON through the resolver.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.Zone;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitZoneTrigger extends BaseTrigger
{
    private static final long ZONE_EXIT_DELAY_MILIS = 10000;

    private final MOCAZone _zone;

    protected ExitZoneTrigger(MOCAZone zone)
    {
        _zone = zone;
    }

    protected ExitZoneTrigger(JSONObject json, Resolver resolver) throws JSONException
    {
        String id = json.getString(MOCA_TRIGGER_ZONE_ID_KEY);
        _zone = resolver.getZoneById(id);

        if (_zone == null) {
            throw new JSONException("Missing zone");
        }
    }

    public MOCAZone getZone()
    {
        return _zone;
    }

    public String getCaption()
    {
        return String.format("when a user leaves %s zone", _zone.getName());
    }

    public boolean evaluateWithTime(Date date)
    {
        MOCARegionState prevState = _zone.getPreviousState();
        MOCARegionState curState = _zone.getCurrentState();

        boolean exited = false;

        // A zone whose previous state is anything other than Inside never fires, even if it reads
        // Outside now.
        if ((curState == MOCARegionState.Outside || curState == MOCARegionState.JustWentOutside) && prevState == MOCARegionState.Inside) {
            exited = true;
        }

        // Unlike the direct constructor, this step needs the zone to be a Zone instance, or the
        // cast throws ClassCastException.
        if (exited) {
            ((Zone)_zone).setCurrentState(MOCARegionState.JustWentOutside);
        }

        return exited;
    }

    public TriggerSource getSource()
    {
        return new TriggerSource(_zone);
    }

}
