/*
 * A filter whose passes method rejects every candidate.
 */
package com.welbezo.common.util.filter;

public class NoPassFilter<T> extends Filter<T> {
    @Override
    public boolean passes(T candidate) {
        return false;
    }
}
