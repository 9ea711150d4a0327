package com.dortaro.moca.proximity;

/**
 * Owner a trigger may report back to. A trigger holds at most one; the trigger factory attaches
 * none, so no callback is defined yet.
 */
public interface TriggerListener {
}
