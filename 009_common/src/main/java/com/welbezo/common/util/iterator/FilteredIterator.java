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
  /**
   * Look-ahead slot. Null means exhausted, so the wrapped elements must be non-null.
   */
  private T next;
  /**
   * True when the look-ahead slot holds an element already returned and must be refilled.
   */
  private boolean stale;

  public FilteredIterator(Iterator<T> iterator, Filter<T> filter) {
    this.iterator = iterator;
    this.filter = filter;

    // Fetched eagerly so hasNext is right before the first next().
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
    if (stale) {
      stale = false;
      setNext();
    }
    return next != null;
  }

  @Override
  public T next() {
    // Refilled lazily so the wrapped iterator still points at the returned element.
    hasNext();
    T result = next;
    stale = true;
    return result;
  }

  @Override
  public void remove() {
    iterator.remove();
  }
}
