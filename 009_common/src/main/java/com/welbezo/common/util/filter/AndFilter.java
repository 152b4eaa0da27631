/*
 * Combines several filters so that a candidate passes only when each of them passes. The filters
 * are collected through a Builder.
 */
package com.welbezo.common.util.filter;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;

public class AndFilter<T> extends Filter<T> {

    private final Collection<Filter<T>> filters;

    /**
     * Keeps the given collection itself, so filters added later through the same Builder also
     * apply to an AndFilter already built.
     */
    protected AndFilter(Collection<Filter<T>> filters) {
        this.filters = filters;
    }

    @Override
    public boolean passes(T candidate) {
        Iterator<Filter<T>> iter = filters.iterator();
        // Stops at the first failing filter and calls none after it. With no filters the loop
        // never runs and every candidate passes.
        while (iter.hasNext()) {
            Filter<T> filter = iter.next();
            if (!filter.passes(candidate)) {
                return false;
            }
        }

        return true;
    }

    public static <T> Builder<T> newBuilder() {
        return new Builder<>();
    }

    public static class Builder<T> {

        private final Collection<Filter<T>> filters = Lists.newArrayList();

        protected Builder() {
        }

        /**
         * Same as and. Both append to one list in call order, which is the order passes checks
         * them in.
         */
        public Builder<T> of(Filter<T> filter) {
            return and(filter);
        }

        public Builder<T> and(Filter<T>  filter) {
            filters.add(filter);
            return this;
        }

        public AndFilter<T> build() {
            return new AndFilter<>(filters);
        }

    }


}
