/*
 * Reads one element ahead: the constructor and each next() call store the following passing
 * element, so hasNext only checks that stored value for null.
 */
package com.welbezo.common.util.iterator;

import com.welbezo.common.util.filter.Filter;

import java.util.Iterator;

/**
 * Iterator that only yields the elements of the wrapped iterator that pass the given filter.
 *
 * @param <T>
 */
public class FilteredIterator<T> implements Iterator<T> {
  private final Iterator<T> iterator;
  private final Filter<T> filter;
  private T next;

  public FilteredIterator(Iterator<T> iterator, Filter<T> filter) {
    this.iterator = iterator;
    this.filter = filter;

    setNext();
  }

  private void setNext() {
    while (iterator.hasNext()) {
      T candidate = iterator.next();

      if (filter.passes(candidate)) {
        next = candidate;
        return;
      }
    }

    next = null;
  }

  @Override
  public boolean hasNext() {
    // A passing null element looks the same as the end, so iteration stops there.
    return next != null;
  }

  @Override
  public T next() {
    // Past the end this returns null instead of throwing NoSuchElementException.
    T result = next;
    setNext();
    return result;
  }

  @Override
  public void remove() {
    iterator.remove();
  }
}
