package com.dortaro.moca.trackers;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.core.Instance;
import com.dortaro.moca.core.Profile;
import com.dortaro.moca.utils.logger.MLog;

/**
 * Records proximity and push activity in the instance profile (beacon and place history, push
 * counters).
 */
public class ProfileTracker {

    private final MOCA.LibContext _libContext;

    /**
     * Called while the context is being initialized, before the instance exists, so the profile
     * is looked up on each call.
     */
    public static ProfileTracker getInstance(MOCA.LibContext context) {
        return new ProfileTracker(context);
    }

    private ProfileTracker(MOCA.LibContext context) {
        _libContext = context;
    }

    // the instance profile, or null (logged) while there is no instance
    private Profile getProfile() {
        final Instance instance = _libContext.getInstance();
        if (instance == null) {
            MLog.w("ProfileTracker: no instance, event not recorded");
            return null;
        }
        return instance.getProfile();
    }

    public void trackEnterBeacon(String beaconId) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didEnterBeacon(beaconId);
        }
    }

    public void trackExitBeacon(String beaconId) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didExitBeacon(beaconId);
        }
    }

    public void trackBeginBeaconSighting(String beaconId) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didBeginSighting(beaconId);
        }
    }

    public void trackEndBeaconSighting(String beaconId, double dwellTimeSec) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didEndSighting(beaconId, dwellTimeSec);
        }
    }

    public void trackEnterPlace(String placeId) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didEnterPlace(placeId);
        }
    }

    public void trackExitPlace(String placeId) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didExitPlace(placeId);
        }
    }

    public void trackEnterZone(String zoneId) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didEnterZone(zoneId);
        }
    }

    public void trackExitZone(String zoneId) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didExitZone(zoneId);
        }
    }

    public void trackEnterLabel(String labelName) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didEnterLabel(labelName);
        }
    }

    public void trackExitLabel(String labelName) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didExitLabel(labelName);
        }
    }

    /**
     * @param actionId the action of the opened push, or null
     */
    public void trackPushOpened(String actionId) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didOpenedPush(actionId);
        }
    }

    /**
     * @param actionId the action of the displayed push, or null
     */
    public void trackPushDisplayed(String actionId) {
        final Profile profile = getProfile();
        if (profile != null) {
            profile.didDisplayedPush(actionId);
        }
    }
}
