/*
 * A collection of item id strings that can be queried, counted, edited, iterated and cleared.
 */
package com.dortaro.moca.reco.rules;

import java.util.Iterator;

public interface IdList extends Iterable<String> {
    boolean contains(String itemId);

    boolean add(String itemId);

    int size();

    boolean remove(String itemId);

    Iterator<String> iterator();

    void clear();
}
