/*
 * Maps item ids to boost factors in memory, loaded from the store under a single key at
 * construction. Every add, remove and clear writes the whole map back, and reads use only the
 * in-memory map.
 */
package com.dortaro.moca.reco.core;

import com.dortaro.moca.reco.rules.ScoreMap;

import java.util.Iterator;
import java.util.Map;

public class PersistentScoreMap implements ScoreMap {
    private final RecoStore store;
    private final String key;
    private Map<String, Double> map;

    public PersistentScoreMap(RecoStore store, String key) {
        this.store = store;
        this.key = key;
        map = store.getScoreMap(this.key);
    }

    @Override
    public boolean contains(String itemId) {
        // A null id answers false without reaching the map.
        return itemId == null ? false : map.containsKey(itemId);
    }

    @Override
    public void add(String itemId, double boost) {
        // Adding an id that is already present replaces its factor.
        map.put(itemId, boost);
        store.setScoreMap(key, map);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean remove(String itemId) {
        boolean removed = map.remove(itemId) != null;
        // Writes the map back even when nothing was removed.
        store.setScoreMap(key, map);
        return removed;
    }

    @Override
    public Double get(String itemId) {
        // Returns null for an id with no boost.
        return map.get(itemId);
    }

    @Override
    public Iterator<String> iterator() {
        return map.keySet().iterator();
    }

    @Override
    public void clear() {
        map.clear();
        store.setScoreMap(key, map);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PersistentScoreMap map = (PersistentScoreMap) o;

        // Equal when both maps hold the same entries; store and key are not compared.
        return !(this.map != null ? !this.map.equals(map.map) : map.map != null);
    }

    @Override
    public int hashCode() {
        return map != null ? map.hashCode() : 0;
    }
}
