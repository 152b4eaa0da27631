/*
 * Delegates every Collection method to one wrapped collection held by reference, so changes made
 * through the wrapper act on that collection, and changes made elsewhere show through here.
 */
package com.welbezo.common.util.collections.wrapper;

import java.util.Collection;
import java.util.Iterator;

/**
 * A Collection that hands every call on to the wrapped collection; subclasses override what they
 * change.
 */
public class CollectionWrapper<E> implements Collection<E> {

    private final Collection<E> internalCollection;

    /**
     * The argument is not checked, so a null collection only fails with NullPointerException on
     * the first call.
     */
    public CollectionWrapper(final Collection<E> internalCollection) {
        this.internalCollection = internalCollection;
    }

    @Override
    public int size() {
        return internalCollection.size();
    }

    @Override
    public boolean isEmpty() {
        return internalCollection.isEmpty();
    }

    @Override
    public boolean contains(final Object o) {
        return internalCollection.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        // Returns the wrapped collection's own iterator, so a subclass that blocks remove must
        // also wrap this, or Iterator.remove still changes the collection.
        return internalCollection.iterator();
    }

    @Override
    public Object[] toArray() {
        return internalCollection.toArray();
    }

    @Override
    public <T> T[] toArray(final T[] a) {
        return internalCollection.toArray(a);
    }

    @Override
    public boolean add(final E e) {
        return internalCollection.add(e);
    }

    @Override
    public boolean remove(final Object o) {
        return internalCollection.remove(o);
    }

    @Override
    public boolean containsAll(final Collection<?> c) {
        return internalCollection.containsAll(c);
    }

    @Override
    public boolean addAll(final Collection<? extends E> c) {
        // Goes straight to the wrapped addAll, not through this.add, so a subclass that overrides
        // only add does not see elements added in bulk.
        return internalCollection.addAll(c);
    }

    @Override
    public boolean removeAll(final Collection<?> c) {
        return internalCollection.removeAll(c);
    }

    @Override
    public boolean retainAll(final Collection<?> c) {
        return internalCollection.retainAll(c);
    }

    @Override
    public void clear() {
        internalCollection.clear();
    }

    @Override
    public String toString() {
        return internalCollection.toString();
    }
}
