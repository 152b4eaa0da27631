/*
 * Immutable pair of a long and a boolean, built through of(), compared on both values and printed
 * as <first, second>.
 */
package com.welbezo.common.util.collections;

import java.io.Serializable;

public class LongBoolPair implements Serializable { 
	
	private static final long serialVersionUID = 1187505598841410888L;
	
	private final long first;
	private final boolean second;
	
	public static LongBoolPair of(long first, boolean second) {
		return new LongBoolPair(first, second);
	}
	
	private LongBoolPair(long first, boolean second) {
		this.first = first;
		this.second = second;
	}
	
	public long getFirst() {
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
		if ( o == null || !(o instanceof LongBoolPair) ) return false;
		
		LongBoolPair other = (LongBoolPair)o;
		return (first == other.first) && (second == other.second);
	}
	
	@Override
	public int hashCode() {
		// Combines the boxed hashes by XOR, so pairs that are equal under equals share a hash
		// code.
		return Long.valueOf(first).hashCode() ^ Boolean.valueOf(second).hashCode();
	}
}
