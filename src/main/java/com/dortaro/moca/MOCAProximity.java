package com.dortaro.moca;

/**
 * Estimated proximity between the device and a beacon.
 * The declaration order is the value stored in tracked events (ordinal), so it must not change.
 * getValue orders by distance: Immediate < Near < Far < Unknown.
 */
public enum MOCAProximity {
    Unknown(4),
    Immediate(1),
    Near(2),
    Far(3),
    /**
     * Transient state of a beacon that has just gone out of range; it is settled to Unknown once
     * the campaigns have run.
     */
    JustWentUnknown(5);

    private final int _value;

    MOCAProximity(int value) {
        _value = value;
    }

    /**
     * Distance rank; the smaller, the closer.
     */
    public int getValue() {
        return _value;
    }

    /**
     * Parses a proximity name, ignoring case and surrounding blanks.
     * Null, empty or unrecognised names give Near.
     */
    public static MOCAProximity fromString(String str) {
        if (str != null) {
            String name = str.trim();
            for (MOCAProximity p : values()) {
                if (p.name().equalsIgnoreCase(name)) {
                    return p;
                }
            }
        }
        return Near;
    }
}
