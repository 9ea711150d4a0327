package com.dortaro.moca.proximity;

import com.dortaro.moca.proximity.trigger.TriggerSource;

import java.util.Date;

/**
 * Condition of an experience, evaluated on each campaign pass.
 */
public interface Trigger {

    /**
     * True if the condition holds at the given time.
     */
    boolean evaluateWithTime(Date date);

    /**
     * Region the trigger watches, used when the fired action is tracked.
     */
    TriggerSource getSource();

    /**
     * Human readable description, e.g. "when a user enters Lobby zone".
     */
    String getCaption();

    void setTriggerListener(TriggerListener listener);

    TriggerListener getTriggerListener();
}
