/*
 * Holds the time and location filter switches in memory, loads both from the store at construction
 * with true as the default, and writes a switch back only when its value changes.
 */
package com.dortaro.moca.reco.core;

import com.dortaro.moca.reco.rules.Filters;

public class PersistentFilters implements Filters {
    private final RecoStore store;
    private final String key;
    private boolean time;
    private boolean location;

    public PersistentFilters(RecoStore store, String key) {
        this.store = store;
        this.key = key;
        this.time = store.getBoolProperty("time-filter", true);
        this.location = store.getBoolProperty("location-filter", true);
    }

    @Override
    public void setLocation(boolean enabled) {
        // Setting the current value again skips the store write.
        if (location != enabled) {
            location = enabled;
            store.setBoolProperty("location-filter", enabled);
        }
    }

    @Override
    public void setTime(boolean enabled) {
        if (time != enabled) {
            time = enabled;
            store.setBoolProperty("time-filter", enabled);
        }
    }

    @Override
    public boolean isLocationEnabled() {
        return location;
    }

    @Override
    public boolean isTimeEnabled() {
        return time;
    }
}
