package com.dortaro.moca.core;

/**
 * Whether the host application is in the foreground. The ordinal is the value sent in events, so
 * the declaration order must not change.
 */
public enum ApplicationState {
    Active,
    Background
}
