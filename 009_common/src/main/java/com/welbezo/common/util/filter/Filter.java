/*
 * Abstract base for predicates over objects: subclasses define passes, and the final helpers apply
 * it to a collection. listFilter and split walk the candidates once, in iteration order, and build
 * new lists without touching the input. filter returns the same list that listFilter builds.
 */
package com.welbezo.common.util.filter;

import com.google.common.collect.Lists;
import com.welbezo.common.util.collections.Pair;

import java.util.Collection;
import java.util.List;

public abstract class Filter<T> {

    public abstract boolean passes(T candidate);

    public final Collection<T> filter(Collection<? extends T> candidates) {
        return listFilter(candidates);
    }

    public final List<T> listFilter(Collection<? extends T> candidates) {
        List<T> result = Lists.newArrayList();

        for (T candidate : candidates) {
            if (passes(candidate)) {
                result.add(candidate);
            }
        }

        return result;
    }

    /**
     * Every candidate lands in exactly one list. The Pair holds the passing list first and the
     * failing list second, and an empty input gives two empty lists.
     */
    public final Pair<List<T>, List<T>> split(Collection<? extends T> candidates) {
        List<T> passing = Lists.newArrayList();
        List<T> failing = Lists.newArrayList();

        for (T candidate : candidates) {
            if (passes(candidate)) {
                passing.add(candidate);
            } else {
                failing.add(candidate);
            }
        }

        return Pair.of(passing, failing);
    }

}
