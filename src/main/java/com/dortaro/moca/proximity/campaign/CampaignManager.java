/*
 * Keeps a list of experiences from campaigns that are active now and whose segment matches. On
 * each execute it evaluates the enabled ones against the current time through the action handler.
 * The list is rebuilt at construction, on refresh, and inside execute once more than 60 seconds
 * have passed since the last build. After evaluating, execute asks the proximity manager to update
 * exit regions and Wi-Fi beacons.
 */
package com.dortaro.moca.proximity.campaign;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.proximity.ActionHandler;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.utils.logger.MLog;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CampaignManager {
    private static final int CAMPAIGN_UPDATE_INTERVAL_SEC = 60;
    
    private List<Campaign> _campaigns;
    private List<Experience> _activeExperiences;
    private Long _lastExecDate;
    private Long _lastSelectDate;
    private ActionHandler _handler;

    public CampaignManager(List<Campaign> campaigns) {
        super();
        if (campaigns == null) {
            throw new IllegalArgumentException("campagins must not be null");
        }
        _campaigns = campaigns;
        updateActiveExperiences();
        MLog.d("Active experiences: " + _activeExperiences.size());
    }

    public void setActionHandler(ActionHandler handler) {
        _handler = handler;
    }

    /**
     * Returns how many experiences fired. It does nothing and returns 0 until a handler is set and
     * MOCA is initialized.
     */
    public int execute() {
        
        int counter = 0;
        
        if (_handler != null && MOCA.initialized()) {
            
            Date now = new Date();
            if (shouldUpdateActiveSet(now)) {
                updateActiveExperiences();
            }
            
            if (_activeExperiences != null) {
                for (Experience e : _activeExperiences) {
                    if (e.isEnabled() && e.evaluateWithTime(now, _handler)) {
                        ++counter;
                    }
                }

                ProximityManager proxManager = MOCA.getLibContext().getProximityManager();
                proxManager.setExitRegionsIfNecessary();
                proxManager.setExitWifiBeacons();
            }
            
            _lastExecDate = now.getTime();
        }
        return counter;
    }
    
    public void refresh() {
        updateActiveExperiences();
    }

    private boolean shouldUpdateActiveSet(Date now) {
        boolean result = true;
        
        if (_lastSelectDate != null) {
            // Integer division truncates: 60999 ms gives 60 and keeps the current list, while
            // 61000 ms gives 61 and rebuilds it. A negative gap, from a clock set back, also
            // rebuilds it.
            long secondsBetween = (now.getTime() - _lastSelectDate) / 1000; 
            if (secondsBetween >= 0 && secondsBetween <= CAMPAIGN_UPDATE_INTERVAL_SEC) {
                result = false;
            }
        }
        return result;
    }
    
    private void updateActiveExperiences() {
        _activeExperiences = selectExperiences();
        // The timestamp is taken after selection, so the 60-second window counts from when the
        // list was built.
        _lastSelectDate = System.currentTimeMillis();
    }
    
    private List<Experience> selectExperiences() {
        List<Experience> result = new LinkedList<>();
        Date now = new Date();
        
        for (Campaign c : _campaigns) {
            if (c.isActive(now) && c.acceptSegment()) {
                for (Experience e : c.getExperiences()) {
                    // Exactly-once experiences that already fired are left out until the next
                    // selection. Disabled ones are kept and checked in execute.
                    if (!e.exactlyOnceFired()) {
                        result.add(e);
                    }
                }
            }
        }
        return result;
    }
    
}
