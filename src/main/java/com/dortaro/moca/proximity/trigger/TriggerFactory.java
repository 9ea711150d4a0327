/*
 * Turns one JSON trigger description into a trigger object. It reads the type name and hands the
 * whole object to the matching constructor, which pulls its own fields and resolves ids through
 * the resolver. Type names are compared ignoring case, so beaconproximitytrigger and
 * BeaconProximityTrigger pick the same class. Any JSONException from a constructor, such as a
 * missing zone, passes straight to the caller.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.Trigger;
import com.dortaro.moca.proximity.helpers.Resolver;

import org.json.JSONException;
import org.json.JSONObject;

public class TriggerFactory
{
    static final String MOCA_TRIGGER_TYPE_KEY = "@type";

    /**
     * The beacon-proximity type name builds an EnterBeaconRangeTrigger, not a class with a
     * matching name.
     */
    static final String MOCA_TRIGGER_TYPE_BEACON_PROXIMITY = "BeaconProximityTrigger";
    static final String MOCA_TRIGGER_TYPE_ENTER_ZONE = "EnterZoneTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_ZONE = "ExitZoneTrigger";
    static final String MOCA_TRIGGER_TYPE_ENTER_BEACON = "EnterBeaconTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_BEACON = "ExitBeaconTrigger";
    static final String MOCA_TRIGGER_TYPE_CUSTOM = "CustomTrigger";
    static final String MOCA_TRIGGER_TYPE_ENTER_PLACE = "EnterPlaceTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_PLACE = "ExitPlaceTrigger";
    static final String MOCA_TRIGGER_TYPE_COMPOSITE = "CompositeTrigger";
    static final String MOCA_TRIGGER_TYPE_ENTER_LABEL = "EnterLabelTrigger";
    static final String MOCA_TRIGGER_TYPE_EXIT_LABEL = "ExitLabelTrigger";

    public static Trigger triggerFromJson(JSONObject json, Resolver resolver) throws JSONException
    {
        // Checked only when assertions are enabled; otherwise a null json fails at the next call.
        assert json != null;

        BaseTrigger trigger;

        // org.json's getString throws JSONException when the key is absent.
        String type = json.getString(MOCA_TRIGGER_TYPE_KEY);

        if (type == null) {
            throw new JSONException("Expected trigger type");
        }

        if (MOCA_TRIGGER_TYPE_ENTER_PLACE.equalsIgnoreCase(type)) {
            trigger = new EnterPlaceTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_EXIT_PLACE.equalsIgnoreCase(type)) {
            trigger = new ExitPlaceTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_ENTER_ZONE.equalsIgnoreCase(type)) {
            trigger = new EnterZoneTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_EXIT_ZONE.equalsIgnoreCase(type)) {
            trigger = new ExitZoneTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_ENTER_BEACON.equalsIgnoreCase(type)) {
            trigger = new EnterBeaconTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_EXIT_BEACON.equalsIgnoreCase(type)) {
            trigger = new ExitBeaconTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_BEACON_PROXIMITY.equalsIgnoreCase(type)) {
            trigger = new EnterBeaconRangeTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_CUSTOM.equalsIgnoreCase(type)) {
            // The custom type is the only one built without the resolver.
            trigger = new CustomTrigger(json);
        } else if (MOCA_TRIGGER_TYPE_ENTER_LABEL.equalsIgnoreCase(type)) {
            trigger = new EnterLabelTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_EXIT_LABEL.equalsIgnoreCase(type)) {
            trigger = new ExitLabelTrigger(json, resolver);
        } else if (MOCA_TRIGGER_TYPE_COMPOSITE.equalsIgnoreCase(type)) {
            trigger = new CompositeTrigger(json, resolver);
        } else {
            // Unknown names fail with an exception instead of returning null, so callers always
            // get either a trigger or an exception.
            throw new JSONException("Unsupported trigger type " + type);
        }
        return trigger;
    }
}
