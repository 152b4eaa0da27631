/*
 * Presents a Trove long list as read-only by holding a reference to another TLongList, forwarding
 * every query to it, and throwing UnsupportedOperationException from each method that would change
 * the list. Nothing is copied, so a change made through another reference to the wrapped list is
 * visible through this wrapper. Iteration is routed through TImmutableLongIterator so removal is
 * blocked there too. The lists returned by grep, inverseGrep and subList, however, come straight
 * from the wrapped list.
 */
package com.welbezo.common.util.collections.immutable;

import gnu.trove.TLongCollection;
import gnu.trove.function.TLongFunction;
import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.procedure.TLongProcedure;

import java.util.Collection;
import java.util.Random;

public class TImmutableLongArrayList implements TLongList {

    /**
     * Backing list that answers all reads; since every mutator here throws, this class itself
     * never changes it.
     */
    private final TLongList internalList;

    /**
     * With no argument the wrapped list is a fresh TLongArrayList that no other code can reach, so
     * such an instance stays empty for good.
     */
    public TImmutableLongArrayList() {
        this(new TLongArrayList());
    }

    /**
     * Stores the given list by reference, with no copy and no null check; a null would surface as
     * a NullPointerException on the first forwarded call.
     */
    public TImmutableLongArrayList(final TLongList internalList) {
        this.internalList = internalList;
    }

    /**
     * All three bulk-add overloads refuse even an empty argument, because the throw happens before
     * the argument is looked at.
     */
    @Override
    public boolean addAll(final Collection<? extends Long> collection) {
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

    /**
     * Membership checks only read, so they pass through unchanged and reflect whatever the wrapped
     * list holds at call time.
     */
    @Override
    public boolean containsAll(final Collection<?> collection) {
        return internalList.containsAll(collection);
    }

    @Override
    public boolean containsAll(final TLongCollection collection) {
        return internalList.containsAll(collection);
    }

    @Override
    public boolean containsAll(final long[] array) {
        return internalList.containsAll(array);
    }

    /**
     * Wraps the backing iterator so that its remove throws instead of deleting from the wrapped
     * list; hasNext and next still read the backing list directly.
     */
    @Override
    public TLongIterator iterator() {
        return new TImmutableLongIterator(internalList.iterator());
    }

    /**
     * Removal and retention by collection throw whether or not anything would actually have been
     * removed.
     */
    @Override
    public boolean removeAll(final Collection<?> collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(final TLongCollection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeAll(final long[] array) {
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
    public boolean add(final long element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(final long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void add(final long[] array, final int offset, final int length) {
        throw new UnsupportedOperationException();
    }

    /**
     * Forwarded as is. The result only means something if the wrapped list is sorted, and sort on
     * this wrapper throws, so any ordering must already be present in the wrapped list.
     */
    @Override
    public int binarySearch(final long element) {
        return internalList.binarySearch(element);
    }

    @Override
    public int binarySearch(final long element, final int fromIndex, final int toIndex) {
        return internalList.binarySearch(element, fromIndex, toIndex);
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean contains(final long element) {
        return internalList.contains(element);
    }

    @Override
    public void fill(final long element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void fill(final int fromIndex, final int toIndex, final long element) {
        throw new UnsupportedOperationException();
    }

    /**
     * The procedure runs over the wrapped list's values; under Trove's contract the call returns
     * false when the procedure stops the walk early.
     */
    @Override
    public boolean forEach(final TLongProcedure procedure) {
        return internalList.forEach(procedure);
    }

    @Override
    public boolean forEachDescending(final TLongProcedure procedure) {
        return internalList.forEachDescending(procedure);
    }

    @Override
    public long get(final int index) {
        return internalList.get(index);
    }

    @Override
    public long getNoEntryValue() {
        return internalList.getNoEntryValue();
    }

    /**
     * Returns the wrapped list's own result without wrapping it in this class, so whether that
     * list can be changed depends on the wrapped list.
     */
    @Override
    public TLongList grep(final TLongProcedure condition) {
        return internalList.grep(condition);
    }

    @Override
    public int indexOf(final long element) {
        return internalList.indexOf(element);
    }

    @Override
    public int indexOf(final int offset, final long element) {
        return internalList.indexOf(offset, element);
    }

    @Override
    public void insert(final int offset, final long element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void insert(final int offset, final long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void insert(final int offset, final long[] array, final int arrayOffset, final int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public TLongList inverseGrep(final TLongProcedure condition) {
        return internalList.inverseGrep(condition);
    }

    @Override
    public boolean isEmpty() {
        return internalList.isEmpty();
    }

    @Override
    public int lastIndexOf(final long element) {
        return internalList.lastIndexOf(element);
    }

    @Override
    public int lastIndexOf(final int offset, final long element) {
        return internalList.lastIndexOf(offset, element);
    }

    @Override
    public long max() {
        return internalList.max();
    }

    @Override
    public long min() {
        return internalList.min();
    }

    /**
     * remove(long) works by value and remove(int, int) by range; both throw here, as do removeAt
     * and replace below.
     */
    @Override
    public boolean remove(final long element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void remove(final int offset, final int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long removeAt(final int offset) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long replace(final int offset, final long element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reverse() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reverse(final int from, final int to) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long set(final int offset, final long element) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(final int offset, final long[] array) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void set(final int offset, final long[] array, final int arrayOffset, final int length) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void shuffle(final Random rand) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        return internalList.size();
    }

    @Override
    public void sort() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sort(final int fromIndex, final int toIndex) {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike iterator, the sublist is passed back unwrapped, so this wrapper gives no read-only
     * guarantee for it.
     */
    @Override
    public TLongList subList(final int fromIndex, final int toIndex) {
        return internalList.subList(fromIndex, toIndex);
    }

    @Override
    public long sum() {
        return internalList.sum();
    }

    /**
     * Every array variant forwards directly. With the dest overloads, what gets written into the
     * caller's array is decided by the wrapped list.
     */
    @Override
    public long[] toArray() {
        return internalList.toArray();
    }

    @Override
    public long[] toArray(final long[] dest) {

        return internalList.toArray(dest);
    }

    @Override
    public long[] toArray(final int offset, final int length) {
        return internalList.toArray(offset, length);
    }

    @Override
    public long[] toArray(final long[] dest, final int offset, final int length) {
        return internalList.toArray(dest, offset, length);
    }

    @Override
    public long[] toArray(final long[] dest, final int sourceOffset, final int destOffset, final int length) {
        return internalList.toArray(dest, sourceOffset, destOffset, length);
    }

    /**
     * Rewriting values in place through a function is a mutation, so it throws like the other
     * changing methods.
     */
    @Override
    public void transformValues(final TLongFunction function) {
        throw new UnsupportedOperationException();
    }

}
