/*
 * Wraps a Trove long iterator so values read through to it while remove throws
 * UnsupportedOperationException; the immutable long list and set here hand it out from iterator().
 */
package com.welbezo.common.util.collections.immutable;

import gnu.trove.iterator.TLongIterator;

public class TImmutableLongIterator implements TLongIterator {

    private final TLongIterator internalIterator;

    public TImmutableLongIterator(final TLongIterator internalIterator) {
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
    public long next() {
        return internalIterator.next();
    }
}
