package com.welbezo.common.util.collections.immutable;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.Collection;

/**
 * Read-only view over a TIntSet. Lookups go to the wrapped set, and every mutator throws
 * UnsupportedOperationException. The set is held by reference, not copied, so changes made through
 * another reference to it show up here.
 */
public class TImmutableIntHashSet implements TIntSet {

    private final TIntSet internalSet;

    public TImmutableIntHashSet() {
        // Wraps a new empty set that nothing else can reach, so this instance stays empty.
        this(new TIntHashSet());
    }

    /**
     * The argument is not checked, so a null set only fails with NullPointerException on the first
     * call.
     */
    public TImmutableIntHashSet(final TIntSet internalSet) {
        this.internalSet = internalSet;
    }

    @Override
    public boolean add(final int entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final Collection<? extends Integer> c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final TIntCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean addAll(final int[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(final int entry) {
        return internalSet.contains(entry);
    }

    @Override
    public boolean containsAll(final Collection<?> collection) {
        return internalSet.containsAll(collection);
    }

    @Override
    public boolean containsAll(final TIntCollection collection) {
        return internalSet.containsAll(collection);
    }

    @Override
    public boolean containsAll(final int[] array) {
        return internalSet.containsAll(array);
    }

    @Override
    public boolean forEach(final TIntProcedure procedure) {
        return internalSet.forEach(procedure);
    }

    @Override
    public int getNoEntryValue() {
        return internalSet.getNoEntryValue();
    }

    @Override
    public boolean isEmpty() {
        return internalSet.isEmpty();
    }

    @Override
    public TIntIterator iterator() {
        // Wrapped so that removal through the iterator is refused as well.
        return new TImmutableIntIterator(internalSet.iterator());
    }

    @Override
    public boolean remove(final int entry) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(final Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(final TIntCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(final int[] collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final TIntCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean retainAll(final int[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return internalSet.size();
    }

    @Override
    public int[] toArray() {
        return internalSet.toArray();
    }

    @Override
    public int[] toArray(final int[] dest) {
        return internalSet.toArray(dest);
    }

}
