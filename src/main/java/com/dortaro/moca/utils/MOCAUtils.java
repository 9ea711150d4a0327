package com.dortaro.moca.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calendar arithmetic for repeat rules and file name helpers.
 * <p/>
 * The *SinceEraBetween methods count calendar units in the device time zone from the epoch to
 * each date and subtract, so they count unit boundaries crossed, not elapsed time: 23:00 to 01:00
 * the next day is one day, Sunday to Monday is one week, 31 January to 1 February is one month.
 */
public final class MOCAUtils {

    private static final long MS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * 1 January 1970 was a Thursday; weeks start on Monday, three days earlier.
     */
    private static final long DAYS_FROM_MONDAY_TO_EPOCH = 3;

    // prevent instantiations
    private MOCAUtils() {
    }

    public static long daysSinceEraBetween(Date from, Date to) {
        return daysSinceEra(to) - daysSinceEra(from);
    }

    public static long weeksSinceEraBetween(Date from, Date to) {
        return weeksSinceEra(to) - weeksSinceEra(from);
    }

    public static long monthsSinceEraBetween(Date from, Date to) {
        return monthsSinceEra(to) - monthsSinceEra(from);
    }

    private static long daysSinceEra(Date date) {
        long t = date.getTime();
        long local = t + TimeZone.getDefault().getOffset(t);
        return floorDiv(local, MS_PER_DAY);
    }

    private static long weeksSinceEra(Date date) {
        return floorDiv(daysSinceEra(date) + DAYS_FROM_MONDAY_TO_EPOCH, 7);
    }

    private static long monthsSinceEra(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return (cal.get(Calendar.YEAR) - 1970) * 12L + cal.get(Calendar.MONTH);
    }

    private static long floorDiv(long x, long y) {
        long q = x / y;
        if ((x % y != 0) && ((x < 0) != (y < 0))) {
            q--;
        }
        return q;
    }

    /**
     * Keeps letters, digits, '.', '-' and '_'; every other character becomes '_', so the result
     * is safe as part of a file name on any file system, e.g. "a/b:c" gives "a_b_c".
     */
    public static String sanitizeFileName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        return sb.toString();
    }
}
