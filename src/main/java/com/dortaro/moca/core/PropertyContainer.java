/*
 * Keeps named properties in a map of msgpack Values, encoding each value with PropertyCodec on
 * write and decoding it on read, so callers work with plain Java objects. Dimension overloads use
 * the dimension's name as the key. Typed getters decode first, then check the runtime type and
 * convert it or give up. Two constructors and asValueMap share the map itself, so changes made
 * through one holder are seen by the other. asJsonObject turns the decoded map into a JSONObject.
 */
package com.dortaro.moca.core;

import com.dortaro.moca.MOCAPropertyContainer;
import com.dortaro.moca.utils.PropertyCodec;
import com.dortaro.moca.utils.logger.MLog;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.type.Value;

public class PropertyContainer implements MOCAPropertyContainer, Serializable {

    private Map<String, Value> _properties;

    public PropertyContainer() {
        _properties = new HashMap<String, Value>();
    }

    public PropertyContainer(int capacity) {
        _properties = new HashMap<String, Value>(capacity);
    }

    protected PropertyContainer(PropertyContainer p) {
        // Assigns the other instance's map reference, so both containers read and write the same
        // entries from then on.
        _properties = p._properties;
    }

    /**
     * Creates a new PropertyContainer instance using the Map provided.
     * The instance share the Map with the provided parameter.
     * @param properties
     */
    public PropertyContainer(Map<String,Value> properties) {
        // Keeps the caller's map as the live store; its entries are expected to be already encoded
        // Values.
        _properties = properties;
    }

    public static PropertyContainer fromObjectMap(Map<String,Object> properties) {
        // Presized to the source map's entry count; each value is encoded one by one through
        // setProperty.
        PropertyContainer pc = new PropertyContainer(properties.size());
        for (Map.Entry<String,Object> e : properties.entrySet()) {
            pc.setProperty(e.getKey(), e.getValue());
        }
        return pc;
    }

    @Override
    public void setProperty(String key, Object value) {
        Value v = PropertyCodec.objectToValue(value);
        _properties.put(key, v);
    }

    public void setProperty(Dimension dim, Object value) {
        Value v = PropertyCodec.objectToValue(value);
        _properties.put(dim.getName(), v);
    }

    @Override
    public Object getProperty(String key) {
        Value v = _properties.get(key);
        // A missing key hands null to the codec, so the result depends on how valueToObject treats
        // null.
        return PropertyCodec.valueToObject(v);
    }

    public Object getProperty(Dimension d) {
        return getProperty(d.getName());
    }

    @Override
    public Set<String> propertySet() {
        // Returns the map's live key view, so removing a key from the set also removes the
        // property.
        return _properties.keySet();
    }

    @Override
    public boolean containsProperty(String key) {
        return _properties.containsKey(key);
    }

    public boolean containsProperty(final Dimension dim) {
        return _properties.containsKey(dim.getName());
    }

    public int size() {
        return _properties.size();
    }

    public long getLongProperty(final Dimension dim, final long defaultValue) {
        long result = defaultValue;
        Object obj = getProperty(dim.getName());
        if (obj != null) {
            // Only Long and Integer are read; a Double 5.0 or a String "5" falls through and the
            // default is returned.
            if (obj instanceof Long) {
                result = (Long)obj;
            } else if (obj instanceof Integer) {
                result = Long.valueOf((Integer)obj);
            }
        }
        return result;
    }

    public Long getLongProperty(final Dimension dim) {
        Long result = null;
        Object obj = getProperty(dim.getName());
        if (obj == null) {
            result = null;
        } else if (obj instanceof Long) {
            result = (Long)obj;
        } else if (obj instanceof Integer) {
            result = Long.valueOf((Integer)obj);
        }
        return result;
    }

    public String getStringProperty(Dimension dim) {
        return getStringProperty(dim.getName());
    }

    /**
     * Returns the property for the given dimension as a date
     * @param dim
     * @param date value returned when the property is missing or not a date
     * @return property value (can be null)
     */
    public Date getDateProperty(Dimension dim, Date date) {
        Date result = date;
        Object obj = getProperty(dim.getName());
        if (obj != null) {
            // A Long is read as epoch milliseconds, so 0L becomes the Date for
            // 1970-01-01T00:00:00Z.
            if (obj instanceof Long) {
                result = new Date((Long)obj);
            } else if (obj instanceof Date) {
                result = (Date)obj;
            }
        }
        return result;
    }

    /**
     * Copy the whole content of the parameter properties inside this instance properties.
     * @param pc
     */
    public void putAll(PropertyContainer pc) {
        // Copies the encoded Values as they are, with no re-encoding; keys already present are
        // overwritten by pc's values.
        _properties.putAll(pc._properties);
    }

    /**
     * Add the content of a Map<String,Object> to his container properties.
     * @param properties
     */
    public void putAll(Map<String,Object> properties) {
        for (Map.Entry<String,Object> e : properties.entrySet()) {
            // Each value passes through setProperty, so it is encoded the same way as a single
            // set.
            setProperty(e.getKey(), e.getValue());
        }
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("{\n");

        for (String key : _properties.keySet()) {
            // Prints the encoded Value objects, not the decoded Java objects, one key per line.
            sb.append(key + " = " + _properties.get(key) + "\n");
        }

        sb.append("}\n");

        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = true;

        if (this != o) {
            if (!(o instanceof PropertyContainer)) {
                equal = false;
            } else {
                PropertyContainer that = (PropertyContainer)o;

                // Two containers are equal when their maps hold equal keys and encoded values;
                // hashCode below uses the same map, so the two stay consistent.
                if (_properties != null ? !_properties.equals(that._properties)
                        : that._properties != null) {
                    equal = false;
                }
            }
        }

        return equal;
    }

    @Override
    public Long getLongProperty(String key) {
        Object value = getProperty(key);
        // Any Number is accepted and narrowed, so a decoded Double 3.9 gives 3L.
        return (value != null && value instanceof Number) ? ((Number) value).longValue() : null;
    }

    @Override
    public Integer getIntegerProperty(String key) {
        Object value = getProperty(key);
        // Narrowing keeps only the low 32 bits: a Long 4294967297 (2^32 + 1) gives 1.
        return (value != null && value instanceof Number) ? ((Number) value).intValue() : null;
    }

    @Override
    public String getStringProperty(String key) {
        Object value = getProperty(key);
        // Any non-null decoded value is turned into text with toString, so a Long 7 gives "7".
        return value != null ? value.toString() : null;
    }

    @Override
    public Float getFloatProperty(String key) {
        Object value = getProperty(key);
        return (value != null && value instanceof Number) ? ((Number) value).floatValue() : null;
    }

    @Override
    public Double getDoubleProperty(String key) {
        Object value = getProperty(key);
        return (value != null && value instanceof Number) ? ((Number) value).doubleValue() : null;
    }

    public Double getDoubleProperty(Dimension dim) {
        return getDoubleProperty(dim.getName());
    }

    @Override
    public Boolean getBoolProperty(String key) {
        Object value = getProperty(key);
        // Only a decoded Boolean counts; the String "true" returns null.
        return (value != null && value instanceof Boolean) ? ((Boolean) value) : null;
    }

    @Override
    public Object[] getArrayProperty(String key) {
        Object value = getProperty(key);
        return (value != null && value.getClass().isArray()) ? (Object[]) value : null;
    }

    @Override
    public String[] getStringArrayProperty(String key) {
        String[] strings;
        Object value = getProperty(key);
        if (value != null && value.getClass().isArray()) {
            Object[] arr = (Object[]) value;
            // Every element must be a String or null, otherwise Arrays.copyOf throws
            // ArrayStoreException.
            strings = Arrays.copyOf(arr, arr.length, String[].class);
        } else {
            strings = null;
        }
        return strings;
    }

    @Override
    public int hashCode() {
        return (_properties != null ? _properties.hashCode() : 0);
    }

    public Map<String,Value> asValueMap() {
        // Returns the live map, not a copy, so writes through it bypass encoding and change this
        // container.
        return _properties;
    }

    public JSONObject asJsonObject() {
        JSONObject object;
        try {
            object = asJsonObjectSafe();
        } catch (JSONException e) {
            // Any JSONException, such as org.json rejecting a NaN or infinite number, discards the
            // whole result, and an empty object is returned instead.
            MLog.e("Error while serializing property container to JSON: " + e.getMessage());
            object = new JSONObject();
        }
        return object;
    }

    private JSONObject asJsonObjectSafe() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Value> entry : _properties.entrySet()) {
            // Every value is written decoded, keeping its JSON type: strings, numbers, booleans,
            // null, and arrays and maps as JSON arrays and objects.
            Object value = JSONObject.wrap(PropertyCodec.valueToObject(entry.getValue()));
            // Each key is put once, since the map's keys are unique, and the value is the wrapped
            // result of decoding.
            json.put(entry.getKey(), value);
        }
        return json;
    }
}
