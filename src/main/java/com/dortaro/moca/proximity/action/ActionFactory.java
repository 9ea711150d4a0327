package com.dortaro.moca.proximity.action;

import com.dortaro.moca.proximity.Action;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds actions from their JSON, as found in an experience or in a push message. The kind is
 * named by "@type", like triggers; each action reads its argument from "actionValue".
 */
public class ActionFactory {
    static final String MOCA_ACTION_TYPE_KEY = "@type";

    static final String MOCA_ACTION_TYPE_TAG = "TagAction";
    static final String MOCA_ACTION_TYPE_URL = "UrlAction";
    static final String MOCA_ACTION_TYPE_CUSTOM = "CustomAction";
    static final String MOCA_ACTION_TYPE_HTML = "HtmlAction";
    static final String MOCA_ACTION_TYPE_VIDEO = "VideoAction";
    static final String MOCA_ACTION_TYPE_PASS = "PassAction";
    static final String MOCA_ACTION_TYPE_IMAGE = "ImageAction";
    static final String MOCA_ACTION_TYPE_SOUND = "SoundAction";
    static final String MOCA_ACTION_TYPE_ALERT = "AlertAction";

    /**
     * Type names match case-insensitively. A missing or unknown type throws JSONException, as does
     * a missing argument (the values of tag and sound actions are optional). Each call returns a new
     * action with no experience assigned.
     */
    public static Action actionFromJson(JSONObject json) throws JSONException {
        assert json != null;

        BaseAction action;

        String type = json.getString(MOCA_ACTION_TYPE_KEY);

        if (MOCA_ACTION_TYPE_TAG.equalsIgnoreCase(type)) {
            action = new TagAction(json);
        } else if (MOCA_ACTION_TYPE_URL.equalsIgnoreCase(type)) {
            action = new UrlAction(json);
        } else if (MOCA_ACTION_TYPE_CUSTOM.equalsIgnoreCase(type)) {
            action = new CustomAction(json);
        } else if (MOCA_ACTION_TYPE_HTML.equalsIgnoreCase(type)) {
            action = new HtmlAction(json);
        } else if (MOCA_ACTION_TYPE_VIDEO.equalsIgnoreCase(type)) {
            action = new VideoAction(json);
        } else if (MOCA_ACTION_TYPE_PASS.equalsIgnoreCase(type)) {
            action = new PassAction(json);
        } else if (MOCA_ACTION_TYPE_IMAGE.equalsIgnoreCase(type)) {
            action = new ImageAction(json);
        } else if (MOCA_ACTION_TYPE_SOUND.equalsIgnoreCase(type)) {
            action = new SoundAction(json);
        } else if (MOCA_ACTION_TYPE_ALERT.equalsIgnoreCase(type)) {
            action = new AlertAction(json);
        } else {
            throw new JSONException("Unsupported action type " + type);
        }
        return action;
    }
}
