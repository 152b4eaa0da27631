/*
 * A filter whose passes method accepts every candidate, null included.
 */
package com.welbezo.common.util.filter;

public class AllPassFilter<T> extends Filter<T> {
    @Override
    public boolean passes(T candidate) {
        return true;
    }
}
