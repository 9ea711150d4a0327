/*
 * Fires once per Inside-to-Outside change of a label, by resetting the label's previous state
 * after firing.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.proximity.Label;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitLabelTrigger extends BaseTrigger
{
    private final Label _label;

    protected ExitLabelTrigger(Label label)
    {
        _label = label;
    }

    protected ExitLabelTrigger(JSONObject json, Resolver resolver) throws JSONException
    {
        String label = json.getString(MOCA_TRIGGER_LABEL_KEY);
        _label = resolver.getLabelById(label);

        if (_label == null) {
            throw new JSONException("Missing label");
        }
    }

    public String getCaption()
    {
        return String.format("when a user exists %s label", _label.getName());
    }

    public boolean evaluateWithTime(Date date)
    {
        MOCARegionState prevState = _label.getPreviousState();
        MOCARegionState curState = _label.getCurrentState();

        boolean exited = false;
        // Both states must match exactly; a current state such as JustWentOutside does not count
        // here.
        if (curState == MOCARegionState.Outside && prevState == MOCARegionState.Inside) {
            exited = true;
            // Setting previous to Outside makes the next evaluation return false until the label
            // records Inside again, so each exit is reported once.
            _label.setPreviousState(MOCARegionState.Outside);
        }
        return exited;
    }

    public TriggerSource getSource()
    {
        return new TriggerSource(_label.getCurrentRegion());
    }

}
