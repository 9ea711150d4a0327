/*
 * Sound action that ActionFactory builds for "SoundAction". Once allowed, its optional URL goes to
 * didFiredPlaySound. Unlike the other actions that the SDK shows itself, it never becomes a
 * background notification.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;

import org.json.JSONObject;

/**
 * Sound Action implementation. Without a sound URL the default notification sound plays.
 */
public class SoundAction extends BaseAction {
    private String _url;

    public SoundAction(JSONObject json) {
        // This never throws: a missing actionValue leaves the URL null, and getContent then also
        // returns null.
        _url = json.optString("actionValue", null);
    }

    @Override
    public boolean fire(Situation situation, ActionHandler actionHandler) {
        boolean result = false;
        if (super.fire(situation, actionHandler)) {
            actionHandler.didFiredPlaySound(situation, this, _url);
            result = true;
        }
        return result;
    }

    @Override
    public String getCaption() {
        return "play sound";
    }

    @Override
    public Object getContent() {
        return _url;
    }
}
