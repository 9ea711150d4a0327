package com.dortaro.moca.proximity;

import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-beacon detection settings from the beacon's "settings" object, kept as properties.
 */
public class BeaconSettings extends PropertyContainer {

    public static BeaconSettings fromJson(JSONObject json) throws JSONException {
        BeaconSettings settings = new BeaconSettings();
        settings.putAll(JsonUtils.jsonToMap(json));
        return settings;
    }
}
