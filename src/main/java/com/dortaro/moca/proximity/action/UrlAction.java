/*
 * URL action that ActionFactory builds for "UrlAction". Once allowed, its URL goes to
 * didFiredOpenUrl, whose default starts a view intent in a new task.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Open URL Action implementation.
 */
public class UrlAction extends BaseAction {
    private String _url;

    public UrlAction(JSONObject json) throws JSONException {
        _url = json.getString("actionValue");
    }

    @Override
    public boolean fire(Situation situation, ActionHandler actionHandler) {
        boolean result = false;
        if (super.fire(situation, actionHandler)) {
            // This is reached only after canFireAction agrees; otherwise fire returns false and
            // the action stays unfired.
            actionHandler.didFiredOpenUrl(situation, this, _url);
            result = true;
        }
        return result;
    }

    @Override
    public String getCaption() {
        return "open url";
    }

    @Override
    public Object getContent() {
        return _url;
    }
}
