/*
 * Relays each proximity event to every registered listener with the same arguments, in
 * registration order. It is itself an EventListener, so the sources of events see one listener
 * however many are registered. Each event method loops over the list with its own try block;
 * handleCustomTrigger differs in that it stops at the first listener that handles the trigger.
 */
package com.dortaro.moca.proximity;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCALabel;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCAProximity;
import com.dortaro.moca.MOCAProximityService;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCAZone;
import com.dortaro.moca.utils.logger.MLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans region events out to the registered event listeners (the app, Wi-Fi driver, NAO client).
 * Drivers report from their own threads, so the list is copy-on-write; a listener is held once,
 * and an exception thrown by one listener is logged and does not stop the others.
 */
class EventDelegate implements MOCAProximityService.EventListener {

    /**
     * Iteration walks a snapshot: a listener registered during a dispatch first hears the next
     * event, and one removed during a dispatch may still get the current one.
     */
    private final CopyOnWriteArrayList<MOCAProximityService.EventListener> _listeners =
            new CopyOnWriteArrayList<>();

    public void register(MOCAProximityService.EventListener listener) {
        // Null is never stored, so the loops never call into a null listener.
        if (listener != null) {
            // Matches by equals: registering the same listener twice keeps one entry, and one
            // unregister call removes it.
            _listeners.addIfAbsent(listener);
        }
    }

    public void unregister(MOCAProximityService.EventListener listener) {
        // Removing a listener that was never registered leaves the list unchanged.
        _listeners.remove(listener);
    }

    @Override
    public void didLoadedBeaconsData(List<MOCABeacon> beacons) {
        // The same beacons list object reaches every listener in turn.
        for (MOCAProximityService.EventListener l : _listeners) {
            try {
                l.didLoadedBeaconsData(beacons);
            } catch (Exception e) {
                MLog.e("Event listener failed on didLoadedBeaconsData", e);
            }
        }
    }

    @Override
    public void didEnterRange(MOCABeacon beacon, MOCAProximity proximity) {
        for (MOCAProximityService.EventListener l : _listeners) {
            try {
                l.didEnterRange(beacon, proximity);
            } catch (Exception e) {
                MLog.e("Event listener failed on didEnterRange", e);
            }
        }
    }

    @Override
    public void didExitRange(MOCABeacon beacon) {
        for (MOCAProximityService.EventListener l : _listeners) {
            try {
                l.didExitRange(beacon);
            } catch (Exception e) {
                MLog.e("Event listener failed on didExitRange", e);
            }
        }
    }

    @Override
    public void didBeaconProximityChange(MOCABeacon beacon, MOCAProximity oldProximity,
                                         MOCAProximity newProximity) {
        for (MOCAProximityService.EventListener l : _listeners) {
            try {
                l.didBeaconProximityChange(beacon, oldProximity, newProximity);
            } catch (Exception e) {
                MLog.e("Event listener failed on didBeaconProximityChange", e);
            }
        }
    }

    @Override
    public void didEnterZone(MOCAZone zone) {
        for (MOCAProximityService.EventListener l : _listeners) {
            try {
                l.didEnterZone(zone);
            } catch (Exception e) {
                MLog.e("Event listener failed on didEnterZone", e);
            }
        }
    }

    @Override
    public void didExitZone(MOCAZone zone) {
        for (MOCAProximityService.EventListener l : _listeners) {
            try {
                l.didExitZone(zone);
            } catch (Exception e) {
                MLog.e("Event listener failed on didExitZone", e);
            }
        }
    }

    @Override
    public void didEnterPlace(MOCAPlace place) {
        for (MOCAProximityService.EventListener l : _listeners) {
            try {
                l.didEnterPlace(place);
            } catch (Exception e) {
                MLog.e("Event listener failed on didEnterPlace", e);
            }
        }
    }

    @Override
    public void didExitPlace(MOCAPlace place) {
        for (MOCAProximityService.EventListener l : _listeners) {
            try {
                l.didExitPlace(place);
            } catch (Exception e) {
                MLog.e("Event listener failed on didExitPlace", e);
            }
        }
    }

    @Override
    public void didEnterLabel(MOCALabel label, MOCARegion region) {
        for (MOCAProximityService.EventListener l : _listeners) {
            try {
                l.didEnterLabel(label, region);
            } catch (Exception e) {
                MLog.e("Event listener failed on didEnterLabel", e);
            }
        }
    }

    @Override
    public void didExitLabel(MOCALabel label, MOCARegion region) {
        for (MOCAProximityService.EventListener l : _listeners) {
            try {
                l.didExitLabel(label, region);
            } catch (Exception e) {
                MLog.e("Event listener failed on didExitLabel", e);
            }
        }
    }

    /**
     * Listeners are asked in registration order until one handles the trigger. True if one did.
     */
    @Override
    public boolean handleCustomTrigger(String triggerId) {
        for (MOCAProximityService.EventListener l : _listeners) {
            try {
                // The first true ends the search: with A, B and C registered and B handling the
                // trigger, C is never asked.
                if (l.handleCustomTrigger(triggerId)) {
                    return true;
                }
            } catch (Exception e) {
                // A listener that throws counts as not handling the trigger, and the next one is
                // asked.
                MLog.e("Event listener failed on handleCustomTrigger", e);
            }
        }
        // Reached with no listeners registered or when none handled the trigger.
        return false;
    }
}
