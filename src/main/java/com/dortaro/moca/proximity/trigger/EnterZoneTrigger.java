/*
 * Fires when a zone is Inside and, for zones whose provider is not NAO, enough beacons are in
 * range. The minimum count comes from JSON and defaults to 1. Each evaluation reads the zone's
 * current state, beacon count and provider afresh.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.proximity.Zone;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.logger.MLog;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterZoneTrigger extends BaseTrigger
{
    private static final long ZONE_ENTER_DELAY_MILIS = 0;

    private final Zone _zone;
    /**
     * Only the JSON constructor sets this; the direct constructor leaves it at 0, so any beacon
     * count satisfies the check.
     */
    private int _minBeaconsInRange;

    protected EnterZoneTrigger(MOCAZone zone)
    {
        // The cast requires the argument to be a Zone; any other MOCAZone implementation throws
        // ClassCastException here.
        _zone = (Zone)zone;
    }

    public MOCAZone getZone()
    {
        return _zone;
    }

    protected EnterZoneTrigger(JSONObject json, Resolver resolver) throws JSONException
    {
        String id = json.getString(MOCA_TRIGGER_ZONE_ID_KEY);
        _zone = resolver.getZoneById(id);
        // An absent key defaults to 1; 0 or negatives are logged and raised to 1. This runs before
        // the zone check, so a missing zone can still log this error before throwing.
        _minBeaconsInRange = json.optInt(MOCA_TRIGGER_MIN_BEACONS_IN_RANGE,1);
        if (_minBeaconsInRange < 1) {
            MLog.e("Enter Zone Trigger. Invalid Trigger settings. Minimum beacons in range allowed is 1 "
            		+ "found: " + _minBeaconsInRange 
            		+ ". Changing to default (1) and continue.");
            _minBeaconsInRange = 1;
        }
        if (_zone == null) {
            throw new JSONException("Missing zone");
        }
    }

    public String getCaption()
    {
        return String.format("when a user enters %s zone", _zone.getName());
    }

    public boolean evaluateWithTime(Date date)
    {

        final MOCARegionState curState = _zone.getCurrentState();
        final boolean didEnterZone = (curState == MOCARegionState.Inside?true:false);
        final int currentBeaconsInRange = _zone.getBeaconsInRange();
        MLog.v("ZONE " + _zone.getName() + ": " + (didEnterZone?"INSIDE":"OUTSIDE"));
        
        String provider = _zone.getProvider();
        // A zone with no provider is treated as MOCA, which brings it under the beacon-count
        // check.
        provider = provider != null ? provider : "MOCA";
        // Only logs why entry is being held back; the result is decided below.
        if (didEnterZone && provider.equalsIgnoreCase("MOCA") && currentBeaconsInRange < _minBeaconsInRange) {
        	MLog.v("Currently seen " + currentBeaconsInRange + ". At least " + _minBeaconsInRange + " beacons "
        			+ "are required to be in range in order to trigger the experience.");
        }
        /*
         * NAO zones skip the minimum beacons in range check.
         */
        boolean status = didEnterZone;
        // Every provider except NAO (in any letter case) gets the count check, including
        // unrecognised ones. For example, with a minimum of 2 and 1 beacon seen, this returns
        // false even while Inside.
        if (!provider.equalsIgnoreCase("NAO")) {
            status = didEnterZone && currentBeaconsInRange >= _minBeaconsInRange;  
        }

        return status;
    }

    public TriggerSource getSource()
    {
        return new TriggerSource(_zone);
    }

}
