/*
 * Fires when a place that was Inside is now Outside or JustWentOutside, then marks the place as
 * JustWentOutside.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.proximity.Place;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitPlaceTrigger extends BaseTrigger
{
    private final MOCAPlace _place;

    protected ExitPlaceTrigger(MOCAPlace place)
    {
        _place = place;
    }

    protected ExitPlaceTrigger(JSONObject json, Resolver resolver) throws JSONException
    {
        String placeId = json.getString(MOCA_TRIGGER_PLACE_ID_KEY);
        _place = resolver.getPlaceById(placeId);

        if (_place == null) {
            throw new JSONException("Missing place");
        }
    }

    public String getCaption()
    {
        return String.format("when a user exists %s place", _place.getName());
    }

    public boolean evaluateWithTime(Date date)
    {
        MOCARegionState prevState = _place.getPreviousState();
        MOCARegionState curState = _place.getCurrentState();

        boolean exited = false;
        // The previous state must be Inside; a place that started Outside or was never entered
        // does not fire.
        if ((curState == MOCARegionState.Outside || curState == MOCARegionState.JustWentOutside) && prevState == MOCARegionState.Inside) {
            exited = true;
            // The cast requires a Place instance or it throws; writing JustWentOutside changes the
            // current state seen by every other reader of this place.
            Place mocaPlace = (Place)_place;
            mocaPlace.setCurrentState(MOCARegionState.JustWentOutside);
        }
        return exited;
    }

    public TriggerSource getSource()
    {
        return new TriggerSource(_place);
    }

}
