/*
 * Presents a ScoreMap as a list of item ids, each with a boost value, and forwards every call to
 * that map. Iteration yields ids only; a boost is read back one id at a time through get.
 */
package com.dortaro.moca.reco.rules;

import java.util.Iterator;

public class BoostList implements Iterable<String> {
    private ScoreMap inner;

    public BoostList(ScoreMap inner) {
        this.inner = inner;
    }

    public boolean contains(String itemId) {
        return inner.contains(itemId);
    }

    /**
     * Whether a repeated id replaces or keeps its earlier boost is up to the wrapped map.
     */
    public void add(String itemId, double boost) {
        inner.add(itemId, boost);
    }

    public int size() {
        return inner.size();
    }

    public boolean remove(String itemId) {
        return inner.remove(itemId);
    }

    public Double get(String itemId) {
        return inner.get(itemId);
    }

    @Override
    public Iterator<String> iterator() {
        return inner.iterator();
    }

    public void clear() {
        inner.clear();
    }

    public boolean isEmpty() {
        return inner.size() == 0;
    }
}
