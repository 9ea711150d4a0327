package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximityService;

/**
 * Internal receiver of region events: the public EventListener callbacks plus the ones only the
 * SDK uses (campaign runs and beacon sightings). Drivers and regions report to it.
 */
public interface ProximityEventListener extends MOCAProximityService.EventListener {

    /**
     * A driver saw a change that may fire experiences.
     */
    void onRunCampaign();

    /**
     * The beacon came Near or Immediate from Far or Unknown.
     */
    void didBeginSighting(MOCABeacon beacon);

    /**
     * The beacon left Near/Immediate after a sighting of the given length.
     */
    void didEndSighting(MOCABeacon beacon, double sightingDurationInSeconds);
}
