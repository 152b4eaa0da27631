/*
 * Holds three values as an immutable triple made through of(); it defines no equals or hashCode,
 * so two triples are equal only when they are the same object.
 */
package com.welbezo.common.util.collections;

import java.io.Serializable;

/**
 * Immutable triple; any field may be null.
 */
public class Triplet<A, B, C> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A first;
	private final B second;
	private final C third;

	public static <A, B, C> Triplet<A, B, C> of(A first, B second, C third) {
		return new Triplet<A, B, C>(first, second, third);
	}

	private Triplet(A first, B second, C third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	@Override
	public String toString() {
		return "<" + first + ", " + second + ", " + third + ">";
	}
}
