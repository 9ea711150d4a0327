package com.dortaro.moca.proximity.campaign;

import java.util.Calendar;
import java.util.Date;

/**
 * How soon an experience may fire again. Intervals up to 24 hours count elapsed seconds; day, week
 * and month intervals count calendar units, as Experience.tryReset does.
 */
public enum ExperienceRepeat {
    Never(0, 0),
    Immediately(Calendar.SECOND, 1),
    After1Minute(Calendar.SECOND, 60),
    After3Minutes(Calendar.SECOND, 180),
    After5Minutes(Calendar.SECOND, 300),
    After15Minutes(Calendar.SECOND, 900),
    After30Minutes(Calendar.SECOND, 1800),
    After1Hour(Calendar.SECOND, 3600),
    After2Hours(Calendar.SECOND, 7200),
    After4Hours(Calendar.SECOND, 14400),
    After8Hours(Calendar.SECOND, 28800),
    After12Hours(Calendar.SECOND, 43200),
    After24Hours(Calendar.SECOND, 86400),
    After1Day(Calendar.DAY_OF_MONTH, 1),
    After2Days(Calendar.DAY_OF_MONTH, 2),
    After3Days(Calendar.DAY_OF_MONTH, 3),
    After5Days(Calendar.DAY_OF_MONTH, 5),
    After1Week(Calendar.WEEK_OF_YEAR, 1),
    After2Weeks(Calendar.WEEK_OF_YEAR, 2),
    After1Month(Calendar.MONTH, 1),
    After2Months(Calendar.MONTH, 2);

    private final int _unit;
    private final int _count;

    ExperienceRepeat(int unit, int count) {
        _unit = unit;
        _count = count;
    }

    /**
     * Name match ignoring case and surrounding blanks, e.g. "after1hour". Null, empty or unknown
     * text gives Never, so an experience with an unreadable setting fires only once.
     */
    public static ExperienceRepeat fromString(String str) {
        if (str != null) {
            String name = str.trim();
            for (ExperienceRepeat r : values()) {
                if (r.name().equalsIgnoreCase(name)) {
                    return r;
                }
            }
        }
        return Never;
    }

    /**
     * The earliest date the experience may fire again after firing at firedAt; null if it has not
     * fired or never repeats. Calendar intervals start from the beginning of the day, week or
     * month of firedAt (local time): fired on a Tuesday with After1Week gives the start of the
     * next week.
     */
    public Date nextFireDateIfFiredAt(Date firedAt) {
        if (firedAt == null || this == Never) {
            return null;
        }
        if (_unit == Calendar.SECOND) {
            return new Date(firedAt.getTime() + _count * 1000L);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(firedAt);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        if (_unit == Calendar.WEEK_OF_YEAR) {
            int daysIntoWeek = (c.get(Calendar.DAY_OF_WEEK) - c.getFirstDayOfWeek() + 7) % 7;
            c.add(Calendar.DAY_OF_MONTH, -daysIntoWeek);
        } else if (_unit == Calendar.MONTH) {
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        c.add(_unit, _count);
        return c.getTime();
    }
}
