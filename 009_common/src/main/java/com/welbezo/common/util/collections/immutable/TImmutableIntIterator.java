/*
 * Wraps a Trove int iterator so hasNext and next read straight through to the wrapped iterator,
 * while remove always throws UnsupportedOperationException.
 */
package com.welbezo.common.util.collections.immutable;

import gnu.trove.iterator.TIntIterator;

public class TImmutableIntIterator implements TIntIterator {

    private final TIntIterator internalIterator;

    public TImmutableIntIterator(final TIntIterator internalIterator) {
        this.internalIterator = internalIterator;
    }

    @Override
    public boolean hasNext() {
        return internalIterator.hasNext();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int next() {
        return internalIterator.next();
    }
}
