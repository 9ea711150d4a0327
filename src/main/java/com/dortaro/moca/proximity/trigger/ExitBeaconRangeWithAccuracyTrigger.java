/*
 * Fires when a beacon's accuracy estimate moves from within a distance threshold to beyond it,
 * while the beacon is still detected.
 */
package com.dortaro.moca.proximity.trigger;

import android.annotation.SuppressLint;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAProximity;

import java.util.Date;

public class ExitBeaconRangeWithAccuracyTrigger extends BaseTrigger
{
    private MOCABeacon _beacon;
    /**
     * This initializer value never survives, since the only constructor overwrites it.
     */
    private double _accuracyThreshold = 1.0;

    protected ExitBeaconRangeWithAccuracyTrigger(MOCABeacon beacon, double accuracy)
    {
        if (beacon == null) {
            throw new IllegalArgumentException("beacon must not be null");
        }
        _beacon = beacon;
        _accuracyThreshold = accuracy;
    }

    @SuppressLint("DefaultLocale") 
    public String getCaption()
    {
        return String.format("when a user leaves '%s' beacon %.2f m proximity", _beacon.getName(), _accuracyThreshold);
    }

    public boolean evaluateWithTime(Date date)
    {
        MOCAProximity curState = _beacon.getProximity();
        // Previous accuracy must lie strictly between 0 and the threshold, and current accuracy
        // strictly above it. With threshold 1.0, previous 0.8 and current 1.3 fires, but previous
        // 0 or exactly 1.0 does not.
        double prevAccuracy = _beacon.getPreviousAccuracy();

        // defensive case prevAccuracy < 0
        return (curState != MOCAProximity.Unknown && prevAccuracy < _accuracyThreshold && prevAccuracy > 0.0 && _beacon.getAccuracy() > _accuracyThreshold);
    }

    public TriggerSource getSource()
    {
        return new TriggerSource(_beacon);
    }

}
