/*
 * Holds two ints as an immutable value made through of(), with ZERO as a shared (0, 0) instance.
 */
package com.welbezo.common.util.collections;

import java.io.Serializable;

/**
 * Immutable pair of ints whose equality and hash use both fields.
 */
public class IntPair implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final IntPair ZERO = new IntPair(0, 0);

	private final int first;
	private final int second;

	/**
	 * Always allocates a new instance, even for (0, 0), so compare with equals rather than with
	 * ZERO by reference.
	 */
	public static IntPair of(int first, int second) {
		return new IntPair(first, second);
	}

	private IntPair(int first, int second) {
		this.first = first;
		this.second = second;
	}

	public int getFirst() {
		return first;
	}

	public int getSecond() {
		return second;
	}

	@Override
	public String toString() {
		return "<" + first + ", " + second + ">";
	}

	@Override
	public boolean equals(Object o) {
		if ( o == null || !(o instanceof IntPair) ) return false;

		IntPair other = (IntPair)o;
		return (first == other.first) && (second == other.second);
	}

	@Override
	public int hashCode() {
		// Distinct pairs can share a hash; e.g. (1, 2) hashes to 33, the same as (0, 33).
		return first * 31 + second;
	}
}
