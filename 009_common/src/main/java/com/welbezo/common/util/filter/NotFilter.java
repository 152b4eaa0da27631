package com.welbezo.common.util.filter;

/**
 * Passes exactly the candidates that the wrapped filter rejects.
 */
public class NotFilter<T> extends Filter<T> {

    private final Filter<T> filter;

    public NotFilter(Filter<T> filter) {
        this.filter = filter;
    }

    @Override
    public boolean passes(T candidate) {
        return !filter.passes(candidate);
    }
}
