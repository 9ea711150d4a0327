package com.dortaro.moca.proximity;

import java.util.UUID;

/**
 * Builds the key that identifies a beacon in ranging results. It must equal the key MocaDriver
 * builds from the AltBeacon identifiers: each identifier as text, lowercased and followed by ";",
 * i.e. "uuid;major;minor;" with major and minor as unsigned 16-bit decimals.
 */
public final class BeaconKey {

    private BeaconKey() {}

    /**
     * Negative major or minor values are read as sign-extended 16-bit values, as MocaDriver does
     * when it builds the region: -1 (the JSON default) gives 65535. A null uuid leaves its part
     * empty, like a null identifier in MocaDriver.
     */
    public static String create(UUID uuid, int major, int minor) {
        StringBuilder sb = new StringBuilder();
        if (uuid != null) {
            sb.append(uuid.toString().toLowerCase());
        }
        sb.append(";");
        sb.append(toUnsigned16(major));
        sb.append(";");
        sb.append(toUnsigned16(minor));
        sb.append(";");
        return sb.toString();
    }

    private static int toUnsigned16(int value) {
        return value < 0 ? value + 65536 : value;
    }
}
