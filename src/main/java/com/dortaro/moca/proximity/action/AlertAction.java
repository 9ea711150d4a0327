/*
 * Alert action that ActionFactory builds for "AlertAction". Once the handler allows it, the
 * message goes to didFiredDisplayAlert. By default that shows it in a dialog, or uses it as the
 * notification text when a proximity action fires in background.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alert Action implementation.
 */
public class AlertAction extends BaseAction {
    private String _message;

    public AlertAction(JSONObject json) throws JSONException {
        // The message is required, so a missing actionValue throws JSONException and the factory
        // rejects the alert.
        _message = json.getString("actionValue");
    }

    @Override
    public boolean fire(Situation situation, ActionHandler actionHandler) {
        boolean result = false;
        if (super.fire(situation, actionHandler)) {
            actionHandler.didFiredDisplayAlert(situation, this, _message);
            result = true;
        }
        return result;
    }

    @Override
    public String getCaption() {
        return "display alert";
    }

    @Override
    public Object getContent() {
        return _message;
    }
}
