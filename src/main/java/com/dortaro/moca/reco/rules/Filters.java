/*
 * Two on/off switches, one for location and one for time.
 */
package com.dortaro.moca.reco.rules;

public interface Filters {
    boolean isLocationEnabled();

    boolean isTimeEnabled();

    void setLocation(boolean enabled);

    void setTime(boolean enabled);
}
