/*
 * Holds two values of any types as an immutable pair made through of() or nulls(); only the
 * references are fixed, so mutable elements can still change.
 */
package com.welbezo.common.util.collections;

import com.welbezo.common.util.LangUtil;

import java.io.Serializable;

/**
 * Immutable pair whose equality and hash use both fields; either may be null.
 */
public class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A first;
	private final B second;

	public static <A, B> Pair<A, B> of(A first, B second) {
		return new Pair<A, B>(first, second);
	}

	/**
	 * Creates a new instance on each call; its type arguments come from the call site.
	 */
	public static <A, B> Pair<A, B> nulls() {
		return new Pair<A, B>(null, null);
	}

	private Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public String toString() {
		return "<" + first + ", " + second + ">";
	}

	@Override
	public boolean equals(Object o) {
		// The instanceof check ignores type arguments, so a Pair<String, Integer> can equal a
		// Pair<Object, Object> that holds the same elements.
		if ( o == null || !(o instanceof Pair) ) return false;

		Pair<?, ?> other = (Pair<?, ?>)o;
		return LangUtil.equals(first, other.first) && LangUtil.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return ((first == null) ? 0 : first.hashCode()) * 31 + ((second == null) ? 0 : second.hashCode());
	}
}
