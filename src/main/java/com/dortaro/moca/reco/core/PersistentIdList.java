/*
 * A set of item ids kept in memory and mirrored to the store under a single key. It is loaded once
 * at construction; each add or remove that changes the set, and every clear, writes the whole set
 * back, while reads never touch the store.
 */
package com.dortaro.moca.reco.core;

import com.dortaro.moca.reco.rules.IdList;

import java.util.Iterator;
import java.util.Set;

public class PersistentIdList implements IdList {
    private final RecoStore store;
    private final String key;
    private Set<String> itemIds;

    public PersistentIdList(RecoStore store, String key) {
        this.store = store;
        this.key = key;
        itemIds = store.getStringSet(this.key);
    }

    @Override
    public boolean contains(String itemId) {
        return itemIds.contains(itemId);
    }

    @Override
    public boolean add(String itemId) {
        boolean added = itemIds.add(itemId);
        if (added) {
            // A duplicate add returns false and writes nothing.
            store.setStringSet(key, itemIds);
        }
        return added;
    }

    @Override
    public int size() {
        return itemIds.size();
    }

    @Override
    public boolean remove(String itemId) {
        boolean removed = itemIds.remove(itemId);
        if (removed) {
            store.setStringSet(key, itemIds);
        }
        return removed;
    }

    @Override
    public Iterator<String> iterator() {
        return itemIds.iterator();
    }


    @Override
    public void clear() {
        itemIds.clear();
        // Writes even when the set was already empty.
        store.setStringSet(key, itemIds);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PersistentIdList list = (PersistentIdList) o;

        // Two lists are equal when they hold the same ids; store and key are not compared.
        return !(itemIds != null ? !itemIds.equals(list.itemIds) : list.itemIds != null);
    }

    @Override
    public int hashCode() {
        return itemIds != null ? itemIds.hashCode() : 0;
    }
}
