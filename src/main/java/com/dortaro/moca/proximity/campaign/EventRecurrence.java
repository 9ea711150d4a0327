/*
 * Describes when a recurring event is allowed, as an optional set of weekdays and an optional set
 * of hours parsed from JSON arrays. accept tests a date against both sets using the default
 * calendar. equals and hashCode compare the two sets, so equal recurrences hash alike.
 */
package com.dortaro.moca.proximity.campaign;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRecurrence implements Serializable {

	private static final long serialVersionUID = -899784998365146567L;

	/**
	 * Holds Calendar.DAY_OF_WEEK numbers, where Calendar.SUNDAY is 1 and Calendar.SATURDAY is 7;
	 * null means any day.
	 */
	private Set<Integer> daysOfWeek;

    /**
     * Holds 24-hour clock hours, 0 to 23; null means any hour.
     */
    private Set<Integer> hoursOfDay;

    public Set<Integer> getDaysOfWeek() {
        return daysOfWeek;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((daysOfWeek == null) ? 0 : daysOfWeek.hashCode());
        result = prime * result + ((hoursOfDay == null) ? 0 : hoursOfDay.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EventRecurrence other = (EventRecurrence) obj;
        if (daysOfWeek == null) {
            if (other.daysOfWeek != null){
                return false;
            }
        } else if (!daysOfWeek.equals(other.daysOfWeek)) {
            return false;
        }
        if (hoursOfDay == null) {
            if (other.hoursOfDay != null){
                return false;
            }
        } else if (!hoursOfDay.equals(other.hoursOfDay)){
            return false;
        }
        return true;
    }

    public void setDaysOfWeek(Set<Integer> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public Set<Integer> getHoursOfDay() {
        return hoursOfDay;
    }

    public void setHoursOfDay(Set<Integer> hoursOfDay) {
        this.hoursOfDay = hoursOfDay;
    }

    /**
     * A null set sets no limit, but an empty set rejects every date. Example: days {2} with hours
     * {9, 10} accept Monday at 10:30 local time and reject Monday at 11:00.
     */
    public boolean accept(Date date) {
        boolean result = false;

        // getInstance uses the default time zone and locale, so the same instant can fall on a
        // different day or hour on devices set differently.
        Calendar c = GregorianCalendar.getInstance();
        c.setTime(date);

        if (daysOfWeek != null) {
            int day = c.get(Calendar.DAY_OF_WEEK);
            if (!daysOfWeek.contains(day)) {
                return result;
            }
        }

        if (hoursOfDay != null) {
            int hour = c.get(Calendar.HOUR_OF_DAY);
            if (!hoursOfDay.contains(hour)) {
                return result;
            }
        }

        return true;
    }

    public static EventRecurrence fromJson(JSONObject json) throws JSONException {
        EventRecurrence r = new EventRecurrence();

        JSONArray dow = json.optJSONArray("daysOfWeek");
        if (dow != null) {
            Set<Integer> daysOfWeek = parseIntArray(dow);
            r.setDaysOfWeek(daysOfWeek);
        }

        JSONArray hod = json.optJSONArray("hoursOfDay");
        if (hod != null) {
            Set<Integer> hoursOfDay = parseIntArray(hod);
            r.setHoursOfDay(hoursOfDay);
        }

        return r;
    }

    /**
     * Duplicate values collapse in the set, and an element that is not an integer makes getInt
     * throw JSONException.
     */
    private static Set<Integer> parseIntArray(JSONArray arr) throws JSONException {

        Set<Integer> out = new HashSet<>();
        int len = arr.length();
        for (int i = 0; i < len; i++) {
            int value = arr.getInt(i);
            out.add(value);
        }
        return out;
    }
}
