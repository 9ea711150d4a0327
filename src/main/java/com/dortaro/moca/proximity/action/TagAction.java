/*
 * Models an action that, when fired, asks the action handler to add a tag with an optional value.
 * It is built either from a string map tied to an experience or from JSON. fire reports the tag
 * only after the base class allows the fire.
 */
package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.Situation;
import com.dortaro.moca.proximity.campaign.Experience;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tag Action implementation.
 */
public class TagAction extends BaseAction {
    private String _tag;
    private String _value;

    protected TagAction(Experience experience, Map<String, String> content) {
        super(experience);
        _tag = content.get("tagName");
        if (_tag == null) {
            throw new IllegalArgumentException("tag name is empty");
        }
        _value = content.get("actionValue");
    }

    public TagAction(JSONObject json) throws JSONException {
        _tag = json.getString("tagName");

        if (_tag == null) {
            throw new JSONException("missing tag name");
        }

        // The null default keeps an absent value as null instead of turning it into an empty
        // string.
        _value = json.optString("actionValue", null);
    }

    @Override
    public boolean fire(Situation situation, ActionHandler actionHandler) {
        boolean result = false;
        if (super.fire(situation, actionHandler)) {
            // This runs only when the base fire returned true, so the method returns true exactly
            // when the handler was told to add the tag.
            actionHandler.didFiredAddTag(situation, this, _tag, _value);
            result = true;
        }
        return result;
    }

    @Override
    public String getCaption() {
        return "add tag";
    }

    @Override
    public Object getContent() {
        return String.format("tag %s, value %s", _tag, _value);
    }
}
