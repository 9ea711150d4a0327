/*
 * Maps item id strings to a double boost; iterating yields the ids, and get returns the boost
 * stored for one id.
 */
package com.dortaro.moca.reco.rules;

import java.util.Iterator;

public interface ScoreMap extends Iterable<String> {
    boolean contains(String itemId);

    void add(String itemId, double boost);

    int size();

    boolean remove(String itemId);

    Double get(String itemId);

    Iterator<String> iterator();

    void clear();
}
