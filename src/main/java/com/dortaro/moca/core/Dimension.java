/*
 * Lists the named properties an event or entity can carry. Each one pairs the key used for it in a
 * property container with a label for the kind of value it holds. Event stamps several of them on
 * creation and looks values up either by constant or by the constant's key string.
 */
package com.dortaro.moca.core;

/**
 * The label is only stored and returned by getDataType, and nothing here checks a value against
 * it. ordinal() follows declaration order, so inserting a constant shifts the ordinals after it.
 */
public enum Dimension {
    /**
     * EVENT_ID and ENTITY_ID share the key "_id", so a lookup by key string cannot tell them
     * apart.
     */
    EVENT_ID("_id", "string"),
    ENTITY_ID("_id", "string"),
    TYPE("type", "string"),
    /**
     * Event fills TIMESTAMP with System.currentTimeMillis() and LOCAL_TIMESTAMP with
     * SystemInfo.getLocalTimestampNow().
     */
    TIMESTAMP("t", "long"),
    LOCAL_TIMESTAMP("lt", "long"),
    APP_KEY("appKey", "string"),
    APP_VERSION("appVersion", "string"),
    INSTANCE_ID("instance", "string"),
    BIRTHDAY("birthDay", "long"),
    SESSION("session", "long"),
    SESSION_LENGTH("sessionLen", "long"),
    /**
     * Event sets this to null when the instance has no user.
     */
    USER_ID("user", "string"),
    DEVICE_ID("deviceId", "string"),
    COUNTRY("country", "string"),
    LANG("lang", "string"),
    CARRIER("carrier", "string"),
    OS("os", "string"),
    OS_VERSION("osVersion", "string"),
    DEVICE_TYPE("deviceType", "string"),
    DEVICE_MODEL("deviceModel", "string"),
    DEVICE_NAME("deviceName", "string"),
    LOCATION_STATUS("locationStatus", "string"),
    PUSH_STATUS("pushStatus", "string"),
    MOCA_VERSION("mocaVersion", "string"),
    CAMPAIGN("campaign", "string"),
    SOURCE("source", "string"),
    VERB("verb", "string"),
    CATEGORY("category", "string"),
    ITEM("item", "string"),
    /**
     * Event.setItems stores an Object[] under this array-typed key.
     */
    ITEMS("items", "array"),
    VALUE("value", "double"),
    VALUE_2("value2", "double"),
    SCREEN_WIDTH("screenWidth", "int"),
    SCREEN_HEIGHT("screenHeight", "int"),
    SCREEN_SCALE("screenScale", "double"),
    APP_STATE("appState", "string"),
    /**
     * Keys with dots, such as "push.token", are single strings here, and the enum does not split
     * them.
     */
    PUSH_TOKEN("push.token", "string"),
    PUSH_BADGE("push.badge", "int"),
    PUSH_ENABLED("push.enabled", "bool"),
    PUSH_QUIET_TIME("push.quietTime", "string"),
    PUSH_ALIAS("push.alias", "string"),
    PUSH_PROVIDER("push.provider", "string"),
    PUSH_ORIGIN("push.origin", "string"),
    PUSH_DISPLAYED("push.displayed", "long"),
    PUSH_RECEIVED("push.received", "long"),
    PUSH_OPENED("push.numOpened", "long"),
    LAST_PUSH_T("push.lastT", "long"),
    EXPERIENCE("experience", "string"),
    PLACE("place", "string"),
    ZONE("zone", "string"),
    BEACON("beacon", "string"),
    LABEL("label", "string"),
    PROXIMITY("proximity", "string"),
    RSSI("rssi", "int"),
    LAST_ACTION_T("action.lastT", "long"),
    LAST_SESSION_T("session.lastT", "long"),
    GEO_T("geo.timestamp", "long"),
    GEO_LATITUDE("geo.lat", "double"),
    GEO_LONGITUDE("geo.lon", "double"),
    GEO_ALTITUDE("geo.alt", "double"),
    GEO_ACCURACY("geo.accuracy", "double"),
    GEO_SPEED("geo.speed", "double"),
    GEO_HASH("geo.hash", "string"),
    GEO_BEARING("geo.bearing", "double"),
    GEO_SOURCE("geo.source", "string"),
    GEO_ISO_COUNTRY("geo.country", "string"),
    GEO_REGION("geo.region", "string"),
    GEO_COUNTY("geo.county", "string"),
    GEO_POSTAL_CODE("geo.postalCode", "string"),
    GEO_CITY("geo.city", "string"),
    GEO_CITY_AREA("geo.cityArea", "string"),
    GEO_STREET_ADDRESS("geo.street", "string"),
    APP_NAME("appName", "string"),
    APP_BUNDLE_ID("app.bundleId", "string"),
    APP_VENDOR_ID("app.vendorId", "string"),
    LOCAL_TIME_ZONE("ltz", "string"),
    CARRIER_COUNTRY("carrier.country", "string"),
    NETWORK_NAME("network.name", "string"),
    NETWORK_COUNTRY("network.country", "string"),
    WIFI_IP("wifi.ip", "string"),
    WIFI_NAME("wifi.name", "string"),
    CONNECTIVITY("connectivity", "string"),
    SUM_SESSION_LENGTHS("sumSessionLengths", "long"),
    TAGS("tags", "object"),
    INSTANCE_CLOUD_TAGS("cloud.tags", "object"),
    BEACONS("beacons", "object"),
    PLACES("places", "object"),
    TOP_LOCATIONS("visits", "object"),
    BEACONS_VISIT("push.visits", "long"),
    BEACONS_PASSERSBY("bh.passersby", "long"),
    BEACONS_ACTIONS_SENT("bh.actionsSent", "long"),
    /**
     * Event.setCustomProperty doesn't use this constant; it stores each custom value under its own
     * "c:"-prefixed key.
     */
    CUSTOM("custom", "object"),
    USER_EMAIL("user.email", "string"),
    /**
     * USER_BIRTH_DATE ("user.birthDay") differs from BIRTHDAY ("birthDay"), which Event fills from
     * the instance's birth date.
     */
    USER_BIRTH_DATE("user.birthDay", "long"),
    USER_LOGGED_IN("user.logged", "bool"),
    USER_CLOUD_TAGS("user.cloud.tags", "object"),
    VISIT_DWELL_TIME("visit.dwellTime", "long"),
    AD_ID("adid", "string"),
    AD_TRACKING_ENABLED("ad.track", "bool"),
    DISPLAYED("displayed", "int"),
    TAG_NAME("tag", "string"),
    TAG_VALUE("tag_value", "double"),
    TAG_DELTA("tag_delta", "double"),
    INSTALL_REFERRER("install_referrer", "string"),
    DIGEST("digest", "string"),
    AB_TEST_GROUP("abTestGroup", "int");

    /**
     * The key returned by getName, which Event.getString also uses to look properties up.
     */
    private final String _name;
    private final String _datatype;

    public String getName() {
        return this._name;
    }

    public String getDataType() {
        return this._datatype;
    }

    private Dimension(String name, String datatype) {
        this._name = name;
        this._datatype = datatype;
    }
}
