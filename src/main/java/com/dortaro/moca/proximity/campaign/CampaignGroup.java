/*
 * Holds a campaign group's display limits, parsed from JSON, along with its display count and last
 * display time. The count and time are kept in shared preferences under keys built from the group
 * id. fromJson sets the id, reads the optional cap and wait, then loads the stored state.
 * evaluateWithTime checks both limits against a date, and afterFired records one more display and
 * writes the new state back.
 */
package com.dortaro.moca.proximity.campaign;

import android.content.Context;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.helpers.Resolver;
import com.dortaro.moca.utils.AndroidUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.msgpack.annotation.NotNullable;

public class CampaignGroup {

    private static final String MOCA_CAMPAIGN_GROUP_LAST_DISPLAYED_AT_KEY = "MOCA_CAMPAIGN_GROUP_LAST_DISPLAYED_AT/%s";
    private static final String MOCA_CAMPAIGN_GROUP_DISPLAY_COUNTER_KEY = "MOCA_CAMPAIGN_GROUP_DISPLAY_COUNTER/%s";
    private static final String MOCA_CAMPAIGN_GROUP_DISPLAY_CAP_KEY = "displayCap";
    private static final String MOCA_CAMPAIGN_GROUP_DISPLAY_WAIT_MS_KEY = "displayWaitMs";
    private static final String MOCA_CAMPAIGN_GROUP_CONFIG_KEY = "config";
    private static final String MOCA_CAMPAIGN_GROUP_ID_KEY = "groupId";


    private String _id;
    private Long _displayWaitTimeMs;
    private Integer _displayCap;
    
    /**
     * Milliseconds since the epoch of the last display; 0 when nothing is stored.
     */
    private long _lastDisplayedAt;
    private long _displayCounter;

    public Long getDisplayWaitTimeMs() {
        return _displayWaitTimeMs;
    }

    public void setDisplayWaitTimeMs(Long displayWaitTimeMs) {
        _displayWaitTimeMs = displayWaitTimeMs;
    }

    public Integer getDisplayCap() {
        return _displayCap;
    }

    public void setDisplayCap(Integer displayCap) {
        _displayCap = displayCap;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    /**
     * Parses a campaign group and loads its persisted display state.
     */
    public static CampaignGroup fromJson(@NotNullable JSONObject json, Resolver resolver) throws JSONException {

        CampaignGroup group = new CampaignGroup();
        group.setId(json.getString(MOCA_CAMPAIGN_GROUP_ID_KEY));

        JSONObject cfgObj = json.getJSONObject(MOCA_CAMPAIGN_GROUP_CONFIG_KEY);

        // A missing cap defaults to -1 and leaves the cap null, which means no limit. An explicit
        // 0 is kept and blocks every display.
        int displayCap = cfgObj.optInt(MOCA_CAMPAIGN_GROUP_DISPLAY_CAP_KEY, -1);
        if (displayCap >= 0) {
            group.setDisplayCap(displayCap);
        }

        // Only a positive wait is kept, so 0 or a missing value means no wait between displays.
        long waitTimeMs = cfgObj.optLong(MOCA_CAMPAIGN_GROUP_DISPLAY_WAIT_MS_KEY, -1);
        if (waitTimeMs > 0) {
            group.setDisplayWaitTimeMs(waitTimeMs);
        }

        // This must run after setId because both preference keys are formatted with the id.
        group.loadLastDisplayed();
        return group;
    }

    private String getLastDisplayedAtKey(){
        return String.format(MOCA_CAMPAIGN_GROUP_LAST_DISPLAYED_AT_KEY, _id);
    }

    private String getDisplayCounterKey(){
        return String.format(MOCA_CAMPAIGN_GROUP_DISPLAY_COUNTER_KEY, _id);
    }

    private void loadLastDisplayed() {

        Context ctx = MOCA.getApplication();
        String lastDisplayedAtKey = getLastDisplayedAtKey();
        long lastDisplayedAt = AndroidUtils.getSharedLongPreference(ctx, lastDisplayedAtKey, 0L);
        if (lastDisplayedAt > 0) {
            _lastDisplayedAt = lastDisplayedAt;
        }

        long count = AndroidUtils.getSharedLongPreference(ctx, getDisplayCounterKey(), 0L);
        if (count > 0) {
            _displayCounter = count;
        }
    }
    
    /**
     * Both limits must pass, and a null limit always passes. Example: a cap of 3 with the counter
     * at 3 fails. A wait of 60000 ms after a display at 1000 allows dates from 61000 on.
     */
    public boolean evaluateWithTime(Date date) {
        return  // display cap
                (_displayCap == null || _displayCounter < _displayCap) &&

                // wait time ms
                (_displayWaitTimeMs == null || date.getTime() >= _lastDisplayedAt + _displayWaitTimeMs);
    }
    
    protected void afterFired(Date date) {
        _lastDisplayedAt = date.getTime();
        ++_displayCounter;
        
        // The counter and timestamp are stored under this group's id, so a new instance loaded by
        // fromJson continues with the same limits.
        Context ctx = MOCA.getApplication();
        AndroidUtils.putSharedLongPreference(ctx, getDisplayCounterKey(), _displayCounter);
        AndroidUtils.putSharedLongPreference(ctx, getLastDisplayedAtKey(), _lastDisplayedAt);
    }
}
