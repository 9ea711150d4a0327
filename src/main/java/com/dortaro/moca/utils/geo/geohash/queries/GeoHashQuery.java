package com.dortaro.moca.utils.geo.geohash.queries;

import ch.hsr.geohash.GeoHash;
import ch.hsr.geohash.WGS84Point;

import java.util.List;

/**
 * An interface for GeoHash queries on top of GeoHashes.
 */
public interface GeoHashQuery {

    List<GeoHash> getSearchHashes();

    /**
     * Membership can be tested for a whole hash or for a single point.
     */
    boolean contains(GeoHash other);

    boolean contains(WGS84Point other);

    String getWktBox();
}
