/*
 * Wraps a collection so that collections of comparable elements can themselves be compared or
 * sorted; every Collection method delegates to the wrapped instance, which stays shared with
 * whoever passed it in, and only compareTo adds logic. The no-argument form wraps a new TreeSet,
 * so elements stay unique and iterate in natural order.
 */
package com.welbezo.common.util.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

public class ComparableCollection<E extends Comparable<E>> implements Collection<E>, Comparable<ComparableCollection<E>> {

	private final Collection<E> internalCollection;

	public ComparableCollection() {
		this(new TreeSet<E>());
	}

	public ComparableCollection(Collection<E> internalCollection) {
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
	public boolean contains(Object o) {
		return internalCollection.contains(o);
	}

	@Override
	public Iterator<E> iterator() {
		return internalCollection.iterator();
	}

	@Override
	public Object[] toArray() {
		return internalCollection.toArray();
	}

	@Override
	public <T> T[] toArray(T[] a) {
		return internalCollection.toArray(a);
	}

	@Override
	public boolean add(E e) {
		return internalCollection.add(e);
	}

	@Override
	public boolean remove(Object o) {
		return internalCollection.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return internalCollection.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		return internalCollection.addAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		return internalCollection.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		return internalCollection.retainAll(c);
	}

	@Override
	public void clear() {
		internalCollection.clear();
	}

	/**
	 * Orders by size first, ranking null below any collection, so sizes 3 and 5 give -2. Equal
	 * sizes compare element by element in iteration order and return the first non-zero result, so
	 * two sorted sets with the same elements give 0.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public int compareTo(ComparableCollection<E> o) {
		if (o == null) return 1;
		
		int sizeDif = size() - o.size(); 
		if (sizeDif != 0) {
			return sizeDif;
		}
		
		Iterator<E> thisIter = iterator();
		Iterator<E> otherIter = o.iterator();
		while (thisIter.hasNext() && otherIter.hasNext()) {
			E thisEl = thisIter.next();
			E otherEl = otherIter.next();
			
			int compResult = thisEl.compareTo(otherEl);
			if (compResult != 0) {
				return compResult;
			}
		}
		
		return 0;
	}
	
	@Override
	public String toString() {
		return internalCollection.toString();
	}
}
