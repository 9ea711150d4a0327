package com.dortaro.moca.reco.core;

/**
 * How a LocalRecoClient decides whether a triggered update runs now.
 */
enum UpdateMode {
    /**
     * Updates only once the update interval since the last list has passed.
     */
    UpdateIfNecessary,

    /**
     * Always updates.
     */
    ForceNow,

    /**
     * Updates unless a request is already pending.
     */
    BeginNew
}
