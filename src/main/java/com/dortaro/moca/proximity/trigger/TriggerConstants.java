package com.dortaro.moca.proximity.trigger;

/**
 * Shared by every trigger through BaseTrigger, which declares the JSON keys the triggers read.
 * Constants added here must not repeat those names.
 */
public interface TriggerConstants {
}
