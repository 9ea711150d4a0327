/*
 * Wraps the region a trigger fired on and derives the related beacon, zone and place from the
 * region's type. Its id helpers return null when that level is absent.
 */
package com.dortaro.moca.proximity.trigger;

import com.dortaro.moca.MOCABeacon;
import com.dortaro.moca.MOCAPlace;
import com.dortaro.moca.MOCARegion;
import com.dortaro.moca.MOCAZone;

public class TriggerSource
{
    /**
     * Stays null for the no-argument constructor, which BaseTrigger uses as its default source.
     */
    private MOCARegion region;

    protected TriggerSource() {}

    protected TriggerSource(MOCARegion region)
    {
        this.region = region;
    }

    public MOCABeacon getBeacon()
    {
        MOCABeacon beacon;

        // Only a beacon region yields a beacon; zones and places give null.
        switch (region.getType()) {
            case Beacon:
                beacon = (MOCABeacon)region;
                break;
            default:
                beacon = null;
        }

        return beacon;
    }

    public MOCAZone getZone()
    {
        MOCAZone zone;

        // A beacon reports the zone it belongs to, which may be null; a place or any other type
        // gives null.
        switch (region.getType()) {
            case Beacon:
                zone = ((MOCABeacon)region).getZone();
                break;
            case Zone:
                zone = (MOCAZone)region;
                break;
            default:
                zone = null;
        }

        return zone;
    }

    /**
     * A beacon resolves through its zone, a zone to its place, a place to itself. A beacon with no
     * zone gives a null place instead of throwing.
     */
    public MOCAPlace getPlace()
    {
        MOCAPlace place;

        switch (region.getType()) {
            case Beacon:
                MOCAZone zone = ((MOCABeacon)region).getZone();
                place = zone != null ? zone.getPlace() : null;
                break;
            case Zone:
                place = ((MOCAZone)region).getPlace();
                break;
            case Place:
                place = (MOCAPlace)region;
                break;
            default:
                place = null;
        }

        return place;
    }

    public MOCARegion getRegion()
    {
        return region;
    }

    public String getBeaconId()
    {
        return id(getBeacon());
    }

    public String getZoneId()
    {
        return id(getZone());
    }

    public String getPlaceId()
    {
        return id(getPlace());
    }

    /**
     * Null-safe id lookup, so getBeaconId and the other id getters return null instead of throwing
     * when the derived region is missing.
     */
    private static String id(MOCARegion r)
    {
        return r != null ? r.getId() : null;
    }
}
