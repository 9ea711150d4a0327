package com.dortaro.moca.history;

import com.dortaro.moca.MOCATag;
import com.dortaro.moca.utils.PropertyCodec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.msgpack.type.Value;

/**
 * Tags by name. Safe for use from several threads (tag sync runs off the main thread).
 */
public class TagCollection {
    private final Map<String, Tag> _tags = new HashMap<String, Tag>();

    /**
     * Adds a tag, replacing any tag with the same name.
     */
    public synchronized void addTag(Tag tag) {
        _tags.put(tag.getName(), tag);
    }

    /**
     * Returns the tag with this name, creating it with value 0 if absent.
     */
    public synchronized Tag add(String name) {
        Tag tag = _tags.get(name);
        if (tag == null) {
            tag = new Tag(name);
            _tags.put(name, tag);
        }
        return tag;
    }

    /**
     * Removes the tag with this name and returns it, or null if there was none.
     */
    public synchronized MOCATag removeTag(String name) {
        return _tags.remove(name);
    }

    public synchronized boolean containsTag(String name) {
        return _tags.containsKey(name);
    }

    /**
     * The value of the tag with this name, or null if there is none.
     */
    public synchronized Double getTagValue(String name) {
        final Tag tag = _tags.get(name);
        return tag != null ? tag.getValue() : null;
    }

    /**
     * A new set holding the tags; changing it leaves the collection untouched.
     */
    public synchronized Set<MOCATag> asSet() {
        return new HashSet<MOCATag>(_tags.values());
    }

    public synchronized String[] getTagNames() {
        return _tags.keySet().toArray(new String[_tags.size()]);
    }

    public synchronized void clear() {
        _tags.clear();
    }

    /**
     * A new map of tag name to tag value, as nested into a serialized profile.
     */
    public synchronized Map<String, Value> asValueMap() {
        final Map<String, Value> map = new HashMap<String, Value>(_tags.size());
        for (Tag tag : _tags.values()) {
            map.put(tag.getName(), PropertyCodec.objectToValue(tag.getValue()));
        }
        return map;
    }

    @Override
    public synchronized String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        for (Tag tag : _tags.values()) {
            sb.append(tag.toString()).append("\n");
        }
        sb.append("}\n");
        return sb.toString();
    }
}
