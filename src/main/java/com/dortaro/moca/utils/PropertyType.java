package com.dortaro.moca.utils;

import java.util.Map;

/**
 * Type tests for property values.
 */
public final class PropertyType {

    // prevent instantiations
    private PropertyType() {
    }

    /**
     * True for any java.util.Map, which includes msgpack's MapValue and the Map&lt;String, Value&gt;
     * of PropertyContainer.asValueMap().
     */
    public static boolean isMap(Object o) {
        return o instanceof Map;
    }
}
