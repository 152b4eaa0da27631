/*
 * Passes a candidate when the given collection contains it, so a match follows that collection's
 * contains method.
 */
package com.welbezo.common.util.filter;

import java.util.Collection;

public class CollectionFilter<T> extends Filter<T> {

    private final Collection<T> group;

    public CollectionFilter(Collection<T> group) {
        // Rejects null up front, so passes never needs a null check.
        if (group == null) {
            throw new IllegalArgumentException();
        }
        // Stores the reference, so later changes to the collection change which candidates pass.
        this.group = group;
    }

    @Override
    public boolean passes(T candidate) {
        return group.contains(candidate);
    }
}
