/*
 * Wraps a collection that may be null and treats null as empty: iterator() returns an
 * EmptyIterator and size() returns 0; otherwise both go to the live collection.
 */
package com.welbezo.common.util.iterator;

import java.util.Collection;
import java.util.Iterator;

public class SafeIterable<T> implements Iterable<T> {
  private Collection<T> internalCollection;

  public SafeIterable(Collection<T> internalCollection) {
    this.internalCollection = internalCollection;
  }

  @Override
  public Iterator<T> iterator() {
    if (internalCollection != null)
      return internalCollection.iterator();
    else
      return new EmptyIterator<T>();
  }

  public int size() {
    if (internalCollection == null)
      return 0;
    else
      return internalCollection.size();
  }
}
