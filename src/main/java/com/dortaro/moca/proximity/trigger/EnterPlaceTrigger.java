package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fires while the place's current state is Inside.
 */
public class EnterPlaceTrigger extends BaseTrigger
{
    private final MOCAPlace _place;

    /**
     * An id the resolver cannot find aborts parsing with JSONException.
     */
    protected EnterPlaceTrigger(JSONObject json, Resolver resolver) throws JSONException
    {
        String placeId = json.getString(MOCA_TRIGGER_PLACE_ID_KEY);
        _place = resolver.getPlaceById(placeId);

        if (_place == null) {
            throw new JSONException("Missing place");
        }
    }

    public String getCaption()
    {
        return String.format("when a user enters %s place", _place.getName());
    }

    /**
     * This is a level check, not a transition check, like the zone and label enter triggers.
     */
    public boolean evaluateWithTime(Date date)
    {
        return _place.getCurrentState() == MOCARegionState.Inside;
    }

    public TriggerSource getSource()
    {
        return new TriggerSource(_place);
    }

}
