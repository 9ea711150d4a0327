/*
 * Implements the ProximityEventListener callbacks with empty bodies, so a subclass receives no
 * event it did not ask for. Campaign, sighting, range, proximity, zone, place and label events all
 * fall through without effect.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCAZone;

import java.util.List;

/**
 * Adapter that ignores every event, so subclasses override only the callbacks they need. It
 * handles no custom trigger.
 */
public class BaseProximityEventListener implements ProximityEventListener {

    @Override
    public void onRunCampaign() {
        // ignored
    }

    @Override
    public void didBeginSighting(MOCABeacon beacon) {
        // ignored
    }

    @Override
    public void didEndSighting(MOCABeacon beacon, double sightingDurationInSeconds) {
        // ignored
    }

    @Override
    public void didLoadedBeaconsData(List<MOCABeacon> beacons) {
        // ignored
    }

    @Override
    public void didEnterRange(MOCABeacon beacon, MOCAProximity proximity) {
        // ignored
    }

    @Override
    public void didExitRange(MOCABeacon beacon) {
        // ignored
    }

    @Override
    public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity oldProximity,
                                         MOCAProximity newProximity) {
        // ignored
    }

    @Override
    public void didEnterZone(MOCAZone zone) {
        // ignored
    }

    @Override
    public void didExitZone(MOCAZone zone) {
        // ignored
    }

    @Override
    public void didEnterPlace(MOCAPlace place) {
        // ignored
    }

    @Override
    public void didExitPlace(MOCAPlace place) {
        // ignored
    }

    @Override
    public void didEnterLabel(MOCALabel label, MOCARegion region) {
        // ignored
    }

    @Override
    public void didExitLabel(MOCALabel label, MOCARegion region) {
        // ignored
    }

    @Override
    public boolean handleCustomTrigger(String triggerId) {
        // Returning false lets a dispatcher such as EventDelegate go on to ask the next listener,
        // so a subclass that ignores triggers never hides them from others.
        return false;
    }
}
