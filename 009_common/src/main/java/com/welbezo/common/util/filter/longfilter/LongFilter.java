/*
 * Abstract predicate over primitive longs, working on Trove primitive collections without boxing.
 */
package com.welbezo.common.util.filter.longfilter;

import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;

public abstract class LongFilter {

    public abstract boolean passes(long candidate);

    /**
     * Returns a new TLongArrayList of the passing values in the input's iteration order and leaves
     * the input unchanged. Stateful subclasses such as the capped filter see their calls in that
     * same order.
     */
    public TLongCollection filter(TLongCollection candidates) {
        TLongArrayList list = new TLongArrayList();
        TLongIterator iter = candidates.iterator();
        while (iter.hasNext()) {
            long candidate = iter.next();
            if (passes(candidate)) {
                list.add(candidate);
            }
        }
        return list;
    }
}
