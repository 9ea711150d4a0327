/*
 * Fires while a label's current region state is Inside; the label comes directly or from JSON
 * through the resolver.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCARegionState;
import com.dortaro.moca.proximity.Label;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterLabelTrigger extends BaseTrigger
{
    private final Label _label;

    protected EnterLabelTrigger(Label label)
    {
        _label = label;
    }

    protected EnterLabelTrigger(JSONObject json, Resolver resolver) throws JSONException
    {
        String label = json.getString(MOCA_TRIGGER_LABEL_KEY);
        _label = resolver.getLabelById(label);

        if (_label == null) {
            throw new JSONException("Missing label");
        }
    }

    public MOCALabel getLabel()
    {
        return _label;
    }

    public String getCaption()
    {
        return String.format("when a user enters %s label", _label.getName());
    }

    /**
     * Checks only the current state, so unlike the exit triggers it keeps returning true on every
     * evaluation while the label stays Inside.
     */
    public boolean evaluateWithTime(Date date)
    {
        return _label.getCurrentState() == MOCARegionState.Inside;
    }

    /**
     * The source is whatever region the label currently reports.
     */
    public TriggerSource getSource()
    {
        return new TriggerSource(_label.getCurrentRegion());
    }

}
