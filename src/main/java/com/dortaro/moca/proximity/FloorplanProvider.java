package com.dortaro.moca.proximity;

import com.dortaro.moca.core.PropertyContainer;
import com.dortaro.moca.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Floor plan description of a place (its "floorPlan" object), kept as properties.
 */
public class FloorplanProvider extends PropertyContainer {

    protected FloorplanProvider(JSONObject json) throws JSONException {
        putAll(JsonUtils.jsonToMap(json));
    }
}
