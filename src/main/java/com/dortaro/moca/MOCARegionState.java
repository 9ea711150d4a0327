package com.dortaro.moca;

/**
 * Represents MOCA region entry/exit state
 * */
public enum MOCARegionState {
    Unknown,
    Inside,
    Outside,
    /**
     * Separate from Outside: it marks a region that was just left.
     */
    JustWentOutside
}
