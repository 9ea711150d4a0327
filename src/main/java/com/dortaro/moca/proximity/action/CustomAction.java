/*
 * Custom action that ActionFactory builds for "CustomAction". Its string value is passed unchanged
 * to didFiredCustomAction once canFireAction allows it. The SDK has no default handling for it, so
 * a value the app leaves unhandled is only logged.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Action implementation: its value goes to the app's ActionListener only.
 */
public class CustomAction extends BaseAction {
    private String _value;

    public CustomAction(JSONObject json) throws JSONException {
        _value = json.getString("actionValue");
    }

    @Override
    public boolean fire(Situation situation, ActionHandler actionHandler) {
        boolean result = false;
        // A null handler or a refusal returns false without dispatching, so the experience may try
        // again later.
        if (super.fire(situation, actionHandler)) {
            actionHandler.didFiredCustomAction(situation, this, _value);
            result = true;
        }
        return result;
    }

    @Override
    public String getCaption() {
        return "custom action";
    }

    @Override
    public Object getContent() {
        return _value;
    }
}
