/*
 * Builds analytics events as a PropertyContainer keyed by Dimension. The constructor that takes a
 * type requires a non-null type and a live MOCA instance. It stamps the id, times, app, instance,
 * session, user, ad id and connectivity. The map-taking constructor then overlays the caller's
 * values, and chainable setters add more. serialize hands the properties out wrapped in
 * ImmutablePropertyContainer.
 */
package com.dortaro.moca.core;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.MOCAUser;
import com.dortaro.moca.utils.NetworkUtils;
import com.dortaro.moca.utils.SystemInfo;
import com.dortaro.moca.utils.UUIDs;

import java.util.Map;

public class Event {
    /**
     * Filled by the constructors and changed afterwards only by the setters below. It is null only
     * if a null container is passed to the container constructor.
     */
    private PropertyContainer _props;

    public static Event create(String eventType, Map<Dimension, Object> properties) {
        return new Event(eventType, properties);
    }

    public static Event create(String eventType) {
        return new Event(eventType);
    }

    protected static Event create(PropertyContainer props) {
        return new Event(props);
    }

    /**
     * Throws IllegalArgumentException for a null type and IllegalStateException when the library
     * has no instance yet, in both cases before any property is set.
     */
    protected Event(String eventType) {
        if(eventType == null) {
            throw new IllegalArgumentException("Event type must not be null");
        } else {
            MOCAInstance instance = MOCA.getLibContext().getInstance();
            if(instance == null) {
                throw new IllegalStateException("Instance is not available");
            } else {
                this._props = new PropertyContainer();
                String eventId = UUIDs.newUUIDAsStringBase64();
                this._props.setProperty(Dimension.EVENT_ID, eventId);
                this._props.setProperty(Dimension.TYPE, eventType);
                this._props.setProperty(Dimension.TIMESTAMP, Long.valueOf(System.currentTimeMillis()));
                this._props.setProperty(Dimension.LOCAL_TIMESTAMP, Long.valueOf(SystemInfo.getLocalTimestampNow()));
                this._props.setProperty(Dimension.APP_KEY, MOCA.getAppKey());
                this._props.setProperty(Dimension.APP_VERSION, SystemInfo.getAppVersion());
                this._props.setProperty(Dimension.INSTANCE_ID, instance.getId());
                this._props.setProperty(Dimension.SESSION, Long.valueOf(instance.getSessionNumber()));
                this._props.setProperty(Dimension.BIRTHDAY, Long.valueOf(instance.getBirthDay().getTime()));
                MOCAUser user = instance.getUser();
                this._props.setProperty(Dimension.USER_ID, user != null ? user.getId() : null);
                // Casts to Instance, so an instance of another MOCAInstance type would throw
                // ClassCastException.
                this._props.setProperty(Dimension.AD_ID, ((Instance)instance).getAdId());
                this._props.setProperty(Dimension.CONNECTIVITY, NetworkUtils.getCurrentConnectivity().name());
            }
        }
    }

    protected Event(String eventType, Map<Dimension, Object> properties) {
        this(eventType);
        // Runs after the defaults, so a map entry such as TIMESTAMP replaces the stamped value; a
        // null map keeps just the defaults.
        if(properties != null) {
            this.setAll(properties);
        }

    }

    /**
     * Uses the container as given, with no type or instance check and no default stamping.
     */
    protected Event(PropertyContainer props) {
        this._props = props;
    }

    protected Object get(Dimension dimension) {
        return this._props.getProperty(dimension);
    }

    /**
     * Looks up by the dimension's key string, unlike get, which passes the Dimension itself.
     */
    protected String getString(Dimension d) {
        return this._props.getStringProperty(d.getName());
    }

    protected void setAll(Map<Dimension, Object> properties) {
        for (Map.Entry<Dimension, Object> e : properties.entrySet()) {
            this._props.setProperty(e.getKey(), e.getValue());
        }

    }

    public String getId() {
        return this._props.getStringProperty(Dimension.EVENT_ID);
    }

    public Long getTimestamp() {
        // Passes 0 as the fallback when no timestamp is stored.
        return this._props.getLongProperty(Dimension.TIMESTAMP, 0L);
    }

    public Event setVerb(String verb) {
        this._props.setProperty(Dimension.VERB, verb);
        return this;
    }

    public Event setCategory(String category) {
        this._props.setProperty(Dimension.CATEGORY, category);
        return this;
    }

    public Event setItem(String item) {
        this._props.setProperty(Dimension.ITEM, item);
        return this;
    }

    public Event setItems(Object[] items) {
        this._props.setProperty(Dimension.ITEMS, items);
        return this;
    }

    public Event setValue(Number value) {
        this._props.setProperty(Dimension.VALUE, value);
        return this;
    }

    public Event setValue2(Number value) {
        this._props.setProperty(Dimension.VALUE_2, value);
        return this;
    }

    /**
     * attrs must not be null; each entry goes through setCustomProperty.
     */
    public Event setCustomProperties(Map<String, Object> attrs) {
        for (Map.Entry<String, Object> e : attrs.entrySet()) {
            this.setCustomProperty(e.getKey(), e.getValue());
        }

        return this;
    }

    public Event setCustomProperty(String key, Object value) {
        // The prefix keeps custom keys apart from Dimension keys, none of which start with "c:":
        // key "size" is stored as "c:size".
        String customKey = "c:" + key;
        this._props.setProperty(customKey, value);
        return this;
    }

    /**
     * Callers get the wrapper rather than the live container.
     */
    public PropertyContainer serialize() {
        return new ImmutablePropertyContainer(this._props);
    }
}
