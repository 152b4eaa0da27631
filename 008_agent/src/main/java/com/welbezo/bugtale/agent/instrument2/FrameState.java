/*
 * Tracks frame type entries in one array. pushTypesFrom appends entries and counts slots, with
 * long and double taking two; popTypes removes entries from the top; recomputeTops rebuilds the
 * counters from the array. stackTop counts entries and localTop counts slots, size is recomputed
 * by each operation, and Opcodes.TOP marks empty cells.
 */
package com.welbezo.bugtale.agent.instrument2;

import com.welbezo.bugtale.agent.org.objectweb.asm.Opcodes;

import java.io.Serializable;
import java.util.Arrays;

public final class FrameState {

	private Object[] values;
	private int size;
	private int stackTop;
	private int localTop;

	public FrameState() {
		this(0, 0);
	}

	public FrameState(int initSize, int capacity) {
		values = new Object[capacity];
		size = initSize;
		stackTop = initSize;
		// A fresh state starts with localTop at capacity, so pushes add nothing until clear resets
		// it to 0.
		localTop = capacity;
	}

	public final void ensureCapacity(int newCapacity) {
		if (values.length >= newCapacity) {
			return;
		}

		Object grown[] = new Object[newCapacity];
		Arrays.fill(grown, Opcodes.TOP);
		System.arraycopy(values, 0, grown, 0, values.length);
		values = grown;
	}

	public final void clear() {
		size = 0;
		stackTop = 0;
		localTop = 0;
		Arrays.fill(values, 0, values.length, Opcodes.TOP);
	}

	public final void append(FrameState otherState) {
		// The array must hold size plus the other state's size; otherwise arraycopy throws.
		System.arraycopy(otherState.values, 0, values, size, otherState.size);
		size += otherState.size;
		stackTop += otherState.stackTop;
		localTop += otherState.localTop;
	}

	public final int pushTypes(Object src[], int limit) {
		return pushTypesFrom(src, limit, 0);
	}

	public final int pushTypesFrom(Object src[], int limit, int offset) {
		int pos = localTop;
		int newStackTop = stackTop;
		int slotsCapacity = values.length;
		int bytecodeIndex = offset;
		// Stops when the source runs out or the slot count reaches capacity. After clear with
		// capacity 4, pushing INTEGER, LONG, INTEGER gives stackTop 3, localTop 4 and size 3, and
		// returns 3.
		for (; bytecodeIndex < limit && pos < slotsCapacity; ++newStackTop) {
			Object type = src[bytecodeIndex];
			values[newStackTop] = type;
			if (type == Opcodes.LONG || type == Opcodes.DOUBLE) {
				++pos;
			}
			++pos;
			++bytecodeIndex;
		}
		size = (newStackTop + (slotsCapacity - pos));
		stackTop = newStackTop;
		localTop = pos;
		return bytecodeIndex;
	}

	public final int popTypes(int maxPop) {
		int newTop = stackTop;
		int pos = 0;
		int nRemaining = maxPop;
		// Walks down from stackTop counting slots. With INTEGER, LONG, INTEGER on top and maxPop
		// 2, it removes two entries, pos reaches 3 and localTop drops by 3.
		for (; (nRemaining > 0) && newTop > 0; ++pos) {
			Object type;
			if ((type = values[newTop - 1]) == Opcodes.LONG || type == Opcodes.DOUBLE) {
				++pos;
			}
			--nRemaining;
			--newTop;
		}

		Arrays.fill(values, newTop, (newTop + pos), Opcodes.TOP);
		size -= stackTop - newTop;
		size += pos;
		stackTop = newTop;
		localTop -= pos;
		return maxPop - nRemaining;
	}

	@Override
	public final String toString() {
		return ("MI: " + size + ", IAI: " +
			stackTop + ", IAL: " +
			localTop + ", A: " +
			Arrays.toString(values));
	}

	public final boolean isStackEmpty() {
		return (stackTop == 0);
	}

	public final boolean isLocalsFull() {
		return (localTop == values.length);
	}

	public final boolean isComplete() {
		return (stackTop == size);
	}

	public final int getLocalTop() {
		return localTop;
	}

	public final int getStackTop() {
		return stackTop;
	}

	public final int getCapacity() {
		return values.length;
	}

	public final int getSize() {
		return size;
	}

	/**
	 * Returns the backing array itself, so writes through it change this state.
	 */
	public final Object[] getValues() {
		return values;
	}

	public final Object getValue(int idx) {
		return values[idx];
	}

	public final void setValue(int idx, Serializable type) {
		values[idx] = type;
	}

	public final void recomputeTops() {
		int pos = 0;
		int i = 0;
		Object type;
		// Scans up to the first TOP: INTEGER, LONG, TOP gives stackTop 2 and localTop 3, and size
		// becomes the full capacity.
		for (; i < values.length && (type = values[i]) != Opcodes.TOP; ++pos) {
			if (type == Opcodes.LONG || type == Opcodes.DOUBLE) {
				++pos;
			}
			++i;
		}

		localTop = pos;
		stackTop = i;
		size = values.length;
	}
}
