package com.dortaro.moca.utils.geo.geohash.util;

public class LongUtil {
    //gets the common prefix length of 2 longs. NOT the common prefix of two geohashes

    public static final long FIRST_BIT = 0x8000000000000000L;

    public static final int commonPrefixLength(long one, long other) {
        int idx = 0;
        // Compares from the most significant bit. The 64 limit makes equal inputs return 64;
        // 0x8000… against 0xC000… returns 1.
        while (idx < 64 && (one & FIRST_BIT) == (other & FIRST_BIT)) {
            idx++;
            one <<= 1;
            other <<= 1;
        }
        return idx;
    }
}
