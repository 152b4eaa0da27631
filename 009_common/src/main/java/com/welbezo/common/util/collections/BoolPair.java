/*
 * Treats two booleans as one immutable value: of() hands out shared instances, and equals and
 * hashCode compare the two fields.
 */
package com.welbezo.common.util.collections;

import java.io.Serializable;

/**
 * Immutable pair of booleans. The four values are shared constants, so of() allocates nothing.
 */
public class BoolPair implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final BoolPair TT = new BoolPair(true, true);
	public static final BoolPair TF = new BoolPair(true, false);
	public static final BoolPair FT = new BoolPair(false, true);
	public static final BoolPair FF = new BoolPair(false, false);

	private final boolean first;
	private final boolean second;

	/**
	 * Maps each of the four inputs to its constant, e.g. of(false, true) returns FT.
	 */
	public static BoolPair of(boolean first, boolean second) {
		if (first) {
			return second ? TT : TF;
		}

		return second ? FT : FF;
	}

	private BoolPair(boolean first, boolean second) {
		this.first = first;
		this.second = second;
	}

	public boolean getFirst() {
		return first;
	}

	public boolean getSecond() {
		return second;
	}

	@Override
	public String toString() {
		return "<" + first + ", " + second + ">";
	}

	@Override
	public boolean equals(Object o) {
		// Fields are compared, not references, so a deserialized copy, which is not one of the
		// constants, still equals its constant.
		if ( o == null || !(o instanceof BoolPair) ) return false;

		BoolPair other = (BoolPair)o;
		return (first == other.first) && (second == other.second);
	}

	@Override
	public int hashCode() {
		// Each pair gets its own code from 0 to 3: TT is 3, TF is 2, FT is 1, FF is 0.
		return (first ? 2 : 0) + (second ? 1 : 0);
	}
}
