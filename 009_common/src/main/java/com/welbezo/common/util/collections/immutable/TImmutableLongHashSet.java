/*
 * Gives a read-only view of a Trove long set. Queries, iteration and array export forward to the
 * held set. Each call that would add, remove or clear throws UnsupportedOperationException before
 * reading its argument. The held set is not copied, so changes made to it elsewhere show up here.
 */
package com.welbezo.common.util.collections.immutable;

import gnu.trove.TLongCollection;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.procedure.TLongProcedure;
import gnu.trove.set.TLongSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.Collection;

public class TImmutableLongHashSet implements TLongSet {

    /**
     * Backing set; this class only ever reads from it.
     */
    private final TLongSet internalSet;

    /**
     * The default constructor wraps a new TLongHashSet that no other code can reach, so that
     * instance is empty and stays empty.
     */
    public TImmutableLongHashSet() {
        this(new TLongHashSet());
    }

    /**
     * Keeps the given set by reference; a null is not rejected here and would fail on the first
     * forwarded call.
     */
    public TImmutableLongHashSet(final TLongSet internalSet) {
        this.internalSet = internalSet;
    }

    @Override
    public boolean add(final long entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final Collection<? extends Long> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final TLongCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    /**
     * Lookups and forEach read the backing set as it stands at call time, and forEach visits
     * values in the set's own iteration order.
     */
    @Override
    public boolean contains(final long entry) {
        return internalSet.contains(entry);
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        return internalSet.containsAll(collection);
    }

    @Override
    public boolean containsAll(final TLongCollection collection) {
        return internalSet.containsAll(collection);
    }

    @Override
    public boolean containsAll(final long[] array) {
        return internalSet.containsAll(array);
    }

    @Override
    public boolean forEach(final TLongProcedure procedure) {
        return internalSet.forEach(procedure);
    }

    @Override
    public long getNoEntryValue() {
        return internalSet.getNoEntryValue();
    }

    @Override
    public boolean isEmpty() {
        return internalSet.isEmpty();
    }

    /**
     * Wrapping the iterator blocks removal through iteration, since the returned iterator's remove
     * throws instead of reaching the backing set.
     */
    @Override
    public TLongIterator iterator() {
        return new TImmutableLongIterator(internalSet.iterator());
    }

    @Override
    public boolean remove(final long entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(final TLongCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(final long[] collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final TLongCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return internalSet.size();
    }

    /**
     * Array export is forwarded, so the returned array is whatever the backing set produces.
     */
    @Override
    public long[] toArray() {
        return internalSet.toArray();
    }

    @Override
    public long[] toArray(final long[] dest) {
        return internalSet.toArray(dest);
    }

}
