/*
 * Tells ActionCentral how an action came to be handled.
 */
package com.dortaro.moca.proximity;

public enum Situation {
    Proximity,
    PushClicked,
    RemotePushReceived
}
