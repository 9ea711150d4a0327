/*
 * Wraps another IdList and forwards every call to it unchanged, so membership, ordering and
 * duplicate handling are whatever the wrapped list provides; only isEmpty is worked out here, from
 * size.
 */
package com.dortaro.moca.reco.rules;

import java.util.Iterator;

public class BlackList implements IdList {
    /**
     * Holds every id; this class stores nothing of its own.
     */
    private IdList inner;

    public BlackList(IdList inner) {
        this.inner = inner;
    }

    @Override
    public boolean contains(String itemId) {
        return inner.contains(itemId);
    }

    @Override
    public boolean add(String itemId) {
        return inner.add(itemId);
    }

    @Override
    public int size() {
        return inner.size();
    }

    @Override
    public boolean remove(String itemId) {
        return inner.remove(itemId);
    }

    @Override
    public Iterator<String> iterator() {
        return inner.iterator();
    }

    @Override
    public void clear() {
        inner.clear();
    }

    public boolean isEmpty() {
        return inner.size() == 0;
    }
}
