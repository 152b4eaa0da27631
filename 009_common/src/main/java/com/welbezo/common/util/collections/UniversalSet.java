package com.welbezo.common.util.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * A set that contains every element. It cannot be iterated, sized or changed.
 */
public class UniversalSet<T> extends AbstractSet<T> {

	@Override
	public boolean contains(Object o) {
		return true;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public Iterator<T> iterator() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		return Integer.MAX_VALUE;
	}
}
