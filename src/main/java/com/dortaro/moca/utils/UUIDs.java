package com.dortaro.moca.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Compact unique identifiers.
 */
public final class UUIDs {

    // prevent instantiations
    private UUIDs() {
    }

    /**
     * The 16 bytes of a random UUID in URL-safe Base64 without padding: 22 characters.
     */
    public static String newUUIDAsStringBase64() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return Base64.encodeToString(buffer.array(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
