/*
 * HTML action that ActionFactory builds for "HtmlAction". Once allowed, its markup goes to
 * didFiredShowHtml, whose default shows it in a WebView inside a dialog on the top activity.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTML Action implementation.
 */
public class HtmlAction extends BaseAction {
    private String _html;

    public HtmlAction(JSONObject json) throws JSONException {
        // The markup is required, so a missing actionValue throws JSONException.
        _html = json.getString("actionValue");
    }

    @Override
    public boolean fire(Situation situation, ActionHandler actionHandler) {
        boolean result = false;
        if (super.fire(situation, actionHandler)) {
            actionHandler.didFiredShowHtml(situation, this, _html);
            result = true;
        }
        return result;
    }

    @Override
    public String getCaption() {
        return "show html";
    }

    @Override
    public Object getContent() {
        return _html;
    }
}
