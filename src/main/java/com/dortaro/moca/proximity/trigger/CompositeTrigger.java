package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.Trigger;
import com.dortaro.moca.proximity.helpers.Resolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fires while all of its triggers fire. The children come from the "list" array, each built by
 * TriggerFactory; an empty list or a bad child aborts parsing with JSONException.
 */
public class CompositeTrigger extends BaseTrigger
{
    private final List<Trigger> _triggers;

    protected CompositeTrigger(JSONObject json, Resolver resolver) throws JSONException
    {
        JSONArray arr = json.getJSONArray(MOCA_TRIGGER_COMPOSITE_LIST_KEY);
        _triggers = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            _triggers.add(TriggerFactory.triggerFromJson(arr.getJSONObject(i), resolver));
        }

        if (_triggers.isEmpty()) {
            throw new JSONException("Empty composite trigger");
        }
    }

    public String getCaption()
    {
        StringBuilder sb = new StringBuilder();
        for (Trigger t : _triggers) {
            if (sb.length() > 0) {
                sb.append(" and ");
            }
            sb.append(t.getCaption());
        }
        return sb.toString();
    }

    /**
     * Children are evaluated in order and the first false one stops the evaluation, so the
     * children after it (including exit triggers that mark their region) are not run.
     */
    public boolean evaluateWithTime(Date date)
    {
        for (Trigger t : _triggers) {
            if (!t.evaluateWithTime(date)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The source of the first child.
     */
    public TriggerSource getSource()
    {
        return _triggers.get(0).getSource();
    }

}
