/*
 * Collection wrapper that screens elements on the way in: add keeps an element only when the
 * filter passes it, and addAll hands the wrapped collection just what filter.filter returns.
 */
package com.welbezo.common.util.collections.wrapper;

import com.welbezo.common.util.filter.CollectionFilter;
import com.welbezo.common.util.filter.Filter;
import com.welbezo.common.util.filter.NotFilter;

import java.util.Collection;
import java.util.HashSet;

public class FilteredCollection<E> extends CollectionWrapper<E> {

    private final Filter<E> filter;

    /**
     * @param internalCollection the collection to create a wrapper around
     *
     */
    public FilteredCollection(final Collection<E> internalCollection, final Filter<E> filter) {
        super(internalCollection);

        // Checked after super because the superclass call must come first; without this check a
        // null filter would only fail later, on the first add.
        if (filter == null) {
            throw new IllegalArgumentException();
        }

        this.filter = filter;
    }

    @Override
    public boolean add(final E e) {
        if (filter.passes(e)) {
            return super.add(e);
        } else {
            // A rejected element is dropped silently, and the caller gets false.
            return false;
        }
    }

    @Override
    public boolean addAll(final Collection<? extends E> c) {
        return super.addAll(filter.filter(c));
    }

    /**
     * Wraps a new HashSet with a NotFilter around a CollectionFilter built from forbiddenElements.
     */
    public static <T> FilteredCollection<T> getFilteredHashSet(final Collection<T> forbiddenElements) {
        return new FilteredCollection<>(new HashSet<T>(), new NotFilter<>(new CollectionFilter<T>(forbiddenElements)));
    }

}
