/*
 * Yields nothing: hasNext is always false, next always throws, and remove is Iterator's default,
 * which throws UnsupportedOperationException.
 */
package com.welbezo.common.util.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over no elements.
 */
public class EmptyIterator<T> implements Iterator<T> {

  @Override
  public boolean hasNext() {
    return false;
  }

  @Override
  public T next() {
    throw new NoSuchElementException();
  }
}
