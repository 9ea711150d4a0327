/*
 * Shared base for the proximity triggers. It holds the listener and defines the JSON key names
 * that subclass JSON constructors read. It also supplies fallbacks, so a subclass that does not
 * override evaluation never fires and reports an empty source.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.proximity.Trigger;
import com.dortaro.moca.proximity.TriggerListener;

import java.util.Date;

public abstract class BaseTrigger implements Trigger, TriggerConstants
{
    static final String MOCA_TRIGGER_COMPOSITE_LIST_KEY = "list";
    static final String MOCA_TRIGGER_ZONE_ID_KEY = "zoneId";
    static final String MOCA_TRIGGER_PLACE_ID_KEY = "placeId";
    static final String MOCA_TRIGGER_BEACON_ID_KEY = "beaconId";
    static final String MOCA_TRIGGER_LABEL_KEY = "label";
    static final String MOCA_TRIGGER_MIN_BEACONS_IN_RANGE = "minBeaconsInRange";


    static final String MOCA_TRIGGER_PROXIMITY_KEY = "proximity";
    static final String MOCA_TRIGGER_ACCURACY_KEY = "accuracy";
    static final String MOCA_TRIGGER_CUSTOM_ATTR_KEY = "customAttribute";

    /** Trigger listener */
    protected TriggerListener _listener;

    public void setTriggerListener(TriggerListener listener)
    {
        _listener = listener;
    }

    public TriggerListener getTriggerListener()
    {
        return _listener;
    }

    /**
     * Default for subclasses that do not override it: the trigger never fires, whatever the date.
     */
    public boolean evaluateWithTime(Date date)
    {
        return false;
    }

    /**
     * Fallback source with no region, so its getRegion returns null.
     */
    public TriggerSource getSource()
    {
        return new TriggerSource();
    }
}
