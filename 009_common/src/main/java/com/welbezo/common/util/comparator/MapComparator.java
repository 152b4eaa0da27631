/*
 * Orders objects by the int each one maps to in the given Trove map, smaller first; for example,
 * ranks 2 and 5 give 2 - 5 = -3.
 */
package com.welbezo.common.util.comparator;

import gnu.trove.map.TObjectIntMap;

import java.util.Comparator;

public class MapComparator<T> implements Comparator<T> {

    private final TObjectIntMap<T> order;

    public MapComparator(final TObjectIntMap<T> order) {
        this.order = order;
    }

    @Override
    public int compare(final T o1, final T o2) {
        return order.get(o1) - order.get(o2);
    }
}
