package com.dortaro.moca.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.msgpack.type.Value;

/**
 * A read-only snapshot of a property container. The properties are copied at construction, so
 * later changes to the source do not show here, and every mutator throws
 * UnsupportedOperationException.
 */
public class ImmutablePropertyContainer extends PropertyContainer {

    public ImmutablePropertyContainer(PropertyContainer source) {
        super(new HashMap<String, Value>(source.asValueMap()));
    }

    @Override
    public void setProperty(String key, Object value) {
        throw new UnsupportedOperationException("Property container is read-only");
    }

    @Override
    public void setProperty(Dimension dim, Object value) {
        throw new UnsupportedOperationException("Property container is read-only");
    }

    @Override
    public void putAll(PropertyContainer pc) {
        throw new UnsupportedOperationException("Property container is read-only");
    }

    @Override
    public void putAll(Map<String, Object> properties) {
        throw new UnsupportedOperationException("Property container is read-only");
    }

    @Override
    public Set<String> propertySet() {
        return Collections.unmodifiableSet(super.propertySet());
    }

    @Override
    public Map<String, Value> asValueMap() {
        return Collections.unmodifiableMap(super.asValueMap());
    }
}
