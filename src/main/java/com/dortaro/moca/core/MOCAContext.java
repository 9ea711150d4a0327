/*
 * Interface through which SDK parts reach the app key and secret, the current instance, the event
 * tracker, the application, its configuration, and the push, indoor, geo, recommendation,
 * proximity and profile-tracking managers plus the switchboard.
 */
package com.dortaro.moca.core;

import android.app.Application;

import com.dortaro.moca.MOCAConfig;
import com.dortaro.moca.MOCAInstance;
import com.dortaro.moca.indoor.IndoorManager;
import com.dortaro.moca.location.GeoManager;
import com.dortaro.moca.proximity.ProximityManager;
import com.dortaro.moca.push.PushManager;
import com.dortaro.moca.reco.core.RecoManager;
import com.dortaro.moca.switches.Switchboard;
import com.dortaro.moca.trackers.EventTracker;
import com.dortaro.moca.trackers.ProfileTracker;

public interface MOCAContext {
    public String getAppKey();
    public String getAppSecret();
    public MOCAInstance getInstance();
    public EventTracker getTracker();
    public Application getApplication();
    public MOCAConfig getConfig();
    public PushManager getPushManager();
    public IndoorManager getIndoorManager();
    public GeoManager getGeoManager();
    public RecoManager getRecoManager();
    public ProximityManager getProximityManager();
    public ProfileTracker getProfileTracker();
    public Switchboard switchboard();
}
