package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.ProximityManager;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fires when the app says so: its EventListener.handleCustomTrigger receives the trigger's custom
 * attribute and returns true.
 */
public class CustomTrigger extends BaseTrigger
{
    private final String _customAttribute;

    protected CustomTrigger(JSONObject json) throws JSONException
    {
        _customAttribute = json.getString(MOCA_TRIGGER_CUSTOM_ATTR_KEY);
    }

    public String getCaption()
    {
        return String.format("when the app accepts custom trigger '%s'", _customAttribute);
    }

    /**
     * False while MOCA is not initialized or has no proximity manager.
     */
    public boolean evaluateWithTime(Date date)
    {
        boolean result = false;
        if (MOCA.initialized()) {
            ProximityManager proxManager = MOCA.getLibContext().getProximityManager();
            result = proxManager != null && proxManager.handleCustomTrigger(_customAttribute);
        }
        return result;
    }

    /**
     * A custom trigger has no region, so its actions carry no beacon, zone or place.
     */
    public TriggerSource getSource()
    {
        return null;
    }

}
