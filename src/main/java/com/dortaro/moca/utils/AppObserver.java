package com.dortaro.moca.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import com.dortaro.moca.MOCA;
import com.dortaro.moca.utils.logger.MLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the application's activities to tell when the app comes to the foreground (its first
 * activity starts) and goes to the background (its last started activity stops). An activity
 * recreated for a configuration change (e.g. a rotation) does not count as leaving.
 * Lifecycle callbacks arrive on the main thread.
 */
public class AppObserver implements Application.ActivityLifecycleCallbacks {

    /**
     * Receives the application's foreground and background changes and the activity in front.
     */
    public interface Listener {

        void onEnterForeground();

        /**
         * @param foregroundDuration how long the app was in the foreground before it went to the
         *                           background, in milliseconds: the session length.
         */
        void onEnterBackground(long foregroundDuration);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);
    }

    private final Application _application;

    private final List<Listener> _listeners = new CopyOnWriteArrayList<>();

    /**
     * Activities started and not yet stopped.
     */
    private int _startedActivities = 0;

    /**
     * Set while an activity is being recreated for a configuration change, so the stop and start
     * around it are not reported.
     */
    private boolean _changingConfigurations = false;

    /**
     * SystemClock.elapsedRealtime() when the app last came to the foreground.
     */
    private long _foregroundSince = 0;

    public AppObserver(MOCA.LibContext context) {
        _application = context.getApplication();
        _application.registerActivityLifecycleCallbacks(this);
    }

    public void registerListener(Listener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        _listeners.remove(listener);
    }

    /**
     * Stops observing the activities and drops all listeners.
     */
    public void shutdown() {
        _application.unregisterActivityLifecycleCallbacks(this);
        _listeners.clear();
    }

    public boolean isApplicationInForeground() {
        return _startedActivities > 0 || _changingConfigurations;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        _startedActivities++;
        if (_startedActivities == 1) {
            if (_changingConfigurations) {
                _changingConfigurations = false;
            } else {
                _foregroundSince = SystemClock.elapsedRealtime();
                MLog.d("Application entered foreground");
                for (Listener listener : _listeners) {
                    listener.onEnterForeground();
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Listener listener : _listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Listener listener : _listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An activity started before this observer existed is not counted, so never go below 0.
        if (_startedActivities == 0) {
            return;
        }
        _startedActivities--;
        if (_startedActivities == 0) {
            if (activity.isChangingConfigurations()) {
                _changingConfigurations = true;
            } else {
                long foregroundTime = SystemClock.elapsedRealtime() - _foregroundSince;
                MLog.d("Application entered background after %d ms in foreground", foregroundTime);
                for (Listener listener : _listeners) {
                    listener.onEnterBackground(foregroundTime);
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
