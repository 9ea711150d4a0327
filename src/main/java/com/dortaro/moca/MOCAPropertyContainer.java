package com.dortaro.moca;

import java.util.Set;

/**
 * An object holding named properties. The typed getters return null when the property is missing
 * or does not have the requested type.
 */
public interface MOCAPropertyContainer {

    void setProperty(String key, Object value);

    Object getProperty(String key);

    Set<String> propertySet();

    boolean containsProperty(String key);

    Long getLongProperty(String key);

    Integer getIntegerProperty(String key);

    String getStringProperty(String key);

    Float getFloatProperty(String key);

    Double getDoubleProperty(String key);

    Boolean getBoolProperty(String key);

    Object[] getArrayProperty(String key);

    String[] getStringArrayProperty(String key);
}
