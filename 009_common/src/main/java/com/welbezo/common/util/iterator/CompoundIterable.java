/*
 * Presents a sequence of iterables as one flat iterable that walks each inner iterable in turn.
 * The outer iterable is stored by reference, so each iterator() call sees its current contents.
 * Every iterator moves forward only and rejects remove.
 */
package com.welbezo.common.util.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class CompoundIterable<T> implements Iterable<T> {
  protected final Iterable<? extends Iterable<? extends T>> iterables;

  public static <T> Iterable<T> of(Iterable<? extends Iterable<? extends T>> iterables) {
    return new CompoundIterable<>(iterables);
  }

  private CompoundIterable(Iterable<? extends Iterable<? extends T>> iterables) {
    this.iterables = iterables;
  }

  @Override
  public Iterator<T> iterator() {
    return new InternalIterator();
  }

  private class InternalIterator implements Iterator<T> {
    private final Iterator<? extends Iterable<? extends T>> globalIterator;
    private Iterator<? extends T> localIterator;

    protected InternalIterator() {
      globalIterator = iterables.iterator();
      localIterator = null;

      // Positions on the first element at once, so empty leading iterables are skipped when the
      // iterator is built.
      validate();
    }

    @Override
    public boolean hasNext() {
      return validate();
    }

    @Override
    public T next() {
      if (!validate()) {
        throw new NoSuchElementException();
      }

      return localIterator.next();
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Moves to the next inner iterable that has elements, skipping empty ones; for [[],[1],[],[2]]
     * it yields 1 then 2. It returns false only when the outer iterator is also used up, and
     * calling it again while positioned changes nothing. A null inner iterable throws at the
     * iterator() call.
     */
    private boolean validate() {
      while ((localIterator == null) || !localIterator.hasNext()) {
        if (!globalIterator.hasNext()) {
          // no local elements left and no further iterables to move on to
          return false;
        } else {
          localIterator = globalIterator.next().iterator();
        }
      }
      return true;
    }
  }
}
