/*
 * Walks an org.json tree recursively: jsonToMap and jsonToArray pass every value through fromJson,
 * which dispatches on its type and calls back into them for nested objects and arrays. toStringSet
 * only reads one level of an array and does not recurse.
 */
package com.dortaro.moca.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Converts org.json values to the plain Java values PropertyContainer accepts: objects become
 * Map, arrays become Object[] (never List), JSONObject.NULL becomes null.
 */
public final class JsonUtils {

    // prevent instantiations
    private JsonUtils() {
    }

    /**
     * The string form of every element; null elements are skipped. Order is kept.
     */
    public static Set<String> toStringSet(JSONArray array) {
        // A LinkedHashSet keeps first-seen order and drops duplicates, e.g. ["a", 1, "a", null]
        // gives {"a", "1"}.
        Set<String> result = new LinkedHashSet<>();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            // A JSON null is JSONObject.NULL, whose toString would otherwise add the text "null".
            if (item != null && item != JSONObject.NULL) {
                result.add(item.toString());
            }
        }
        return result;
    }

    public static Map<String, Object> jsonToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        // A null object gives an empty map rather than null.
        if (object == null) {
            return map;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Each key comes from keys(), so get finds it. Nested values are converted before they
            // are stored.
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object[] jsonToArray(JSONArray array) throws JSONException {
        // Positions are kept, so a JSON null element becomes a null entry at the same index.
        Object[] result = new Object[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = fromJson(array.get(i));
        }
        return result;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value == null || value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return jsonToMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return jsonToArray((JSONArray) value);
        }
        // Strings, numbers and booleans are returned unchanged.
        return value;
    }
}
